/*
 * Runs a game engine as a live wallpaper's OpenGL ES 2.0 renderer. The engine casts the inherited
 * renderer to Game.LiveWallpaperEngine. Surface-size and show work is posted to a Handler, so the
 * game is attached, resumed and paused on that handler's thread. Game settings move as a string:
 * they are read from default shared preferences when the renderer is built, fetched from the game
 * when an engine is destroyed, and committed back when the service is destroyed.
 */
package evp.android.hybride.livewallpaper;

import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import evp.android.games.framework.impl.GameRunner;
import evp.android.games.framework.impl.TouchEventSource;
import evp.android.games.framework.impl.Viewport;
import proxy.android.hybride.Game;

public class Kn3DWallpaper extends OpenGLES2WallpaperService
{
	/**
	 * Bound to the looper of the thread that constructs the service; every posted runnable below
	 * runs there.
	 */
	private Handler handler = new Handler();
	
	public TouchEventSource touchHandler = null;
	
	final class Kn3DEngine extends OpenGLES2Engine
	{
		Game.LiveWallpaperEngine game = null;
		boolean surfaceReady = false;
		
		public final void onCreate(SurfaceHolder holder)
		{
			super.onCreate(holder);
			// The cast holds because this service's createRenderer returns a
			// Game.LiveWallpaperEngine.
			this.game = (Game.LiveWallpaperEngine) this.renderer;
		}
		
		@Override
		public final void onDestroy()
		{
			// The archive is fetched after the DESTROYED state change, and the string waits in
			// settings until the service's onDestroy writes it.
			this.game.changeState(GameRunner.State.DESTROYED, -1);
			
			//Save game settings before destroying
			Kn3DWallpaper.this.settings = this.game.fetchArchive();

			super.onDestroy();
		}
		
		/**
		 * Setup waits for onSurfaceChanged, which supplies the width and height.
		 */
		@Override
		public final void onSurfaceCreated(SurfaceHolder holder)
		{
		}
		
		@Override
		public final void onSurfaceChanged(SurfaceHolder holder, int format, final int width, final int height)
		{
			//Post to the service's main thread handler
			Kn3DWallpaper.this.handler.post(new Runnable()
			{
				public final void run()
				{		
					Kn3DEngine.this.game.fetchArchive();

					// The game is attached to the view, resumed and told the size before the
					// viewport is updated. For example, 1080 by 1920 sets viewport.width to 1080
					// and viewport.height to 1920.
					Kn3DEngine.this.game.attach(Kn3DWallpaper.this, Kn3DEngine.this.glView);
					Kn3DEngine.this.game.resume();
					
					//Call the surface changed of the actual game loop
					Kn3DEngine.this.game.onSurfaceChanged(null, width, height);

					//Set viewport
					Viewport viewport = Kn3DEngine.this.game.viewport;
					viewport.width = width;
					viewport.height = height;
					
					//Make it known the surface is ready
					Kn3DEngine.this.surfaceReady = true;
				}
			});
		}
		
		@Override
		public final void onTouchEvent(MotionEvent event)
		{
			if (Kn3DWallpaper.this.touchHandler != null)
			{
				Kn3DWallpaper.this.touchHandler.onTouch(null, event);
			}
		}
		
		@Override
		public final void onVisibilityChanged(final boolean visible)
		{
			super.onVisibilityChanged(visible);
			
			// Hiding deactivates the game at once on the calling thread, while showing reactivates
			// it only inside the posted runnable.
			if (!visible)
			{
				this.game.setActive(visible);
			}
			
	      	// Before the first surface-change runnable has run, the only effect is the immediate
	      	// deactivation above; nothing is posted.
	      	if (this.surfaceReady)
	      	{
				Kn3DWallpaper.this.handler.post(new Runnable()
			   	{
					public final void run()
					{
						if (visible)
						{
				      		Kn3DEngine.this.game.resume();
				      		Kn3DEngine.this.game.setActive(visible);
						}
						else
						{
							//Pause the game loop and its view
							GameRunner runner = Kn3DEngine.this.game;
							runner.active = false;
							// Only a RUNNING game becomes PAUSED, so other states are kept, but
							// the surface view is paused in every case.
							if (runner.state == GameRunner.State.RUNNING)
							{
								runner.setState(GameRunner.State.PAUSED);
							}
							runner.surfaceView.onPause();
						}
					}
				});
	      	}
		}
	};
	
	private String settings = null;
	
	@Override
	GLSurfaceView.Renderer createRenderer()
	{
		// Uses the same key as onDestroy; when nothing has been saved, the default is empty, and
		// the engine always receives a non-null string.
		String savedSettings = PreferenceManager.getDefaultSharedPreferences(this).getString("Kn3dWallpaperSettings", "");
		return new Game.LiveWallpaperEngine(GameRunner.Mode.WALLPAPER, this.getAssets(), this, savedSettings == null ? "" : savedSettings);
	}

	@Override
	public Engine onCreateEngine()
	{
		return new Kn3DEngine();
	}

	public void onDestroy()
	{
		// settings is set only by an engine's onDestroy, so until then the previously stored
		// preferences stay untouched; commit writes synchronously.
		if (this.settings != null)
		{
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putString("Kn3dWallpaperSettings", this.settings);
	    	editor.commit();
		}
		
		super.onDestroy();
	}
}
