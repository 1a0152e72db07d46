package evp.android.games.framework.impl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.WindowManager;

import evp.android.games.framework.GameHost;
import evp.android.games.framework.Input;
import evp.android.games.framework.Screen;
import evp.android.hybride.livewallpaper.Kn3DWallpaper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs one screen on a live wallpaper's GLSurfaceView. The first surface change while RUNNING
 * creates the start screen; the screen is resumed once per RUNNING period and paused when the
 * state leaves RUNNING. Frames and state changes share this runner's lock, so they never overlap
 * and nothing waits for the render thread.
 */
public abstract class GameRunner implements GameHost, GLSurfaceView.Renderer
{
	public enum State
	{
		RUNNING, PAUSED, DESTROYED
	}

	/// What the runner is started as.
	public static final class Mode
	{
		public static final int WALLPAPER = 1;
	}

	public State state = State.PAUSED;
	public boolean active = false;
	public GLSurfaceView surfaceView;
	public final Viewport viewport = new Viewport();
	protected Screen currentScreen;

	final int mode;
	private Kn3DWallpaper wallpaper;
	private final AndroidInput input;
	private boolean screenResumed = false;

	public GameRunner(int mode, Kn3DWallpaper wallpaper)
	{
		this.mode = mode;
		this.wallpaper = wallpaper;
		input = new AndroidInput(wallpaper, new MultiTouchHandler(wallpaper));
	}

	public abstract Screen getStartScreen();

	@Override
	public Input getInput()
	{
		return input;
	}

	@Override
	public Viewport getGraphics()
	{
		return viewport;
	}

	public final synchronized void attach(Kn3DWallpaper wallpaper, GLSurfaceView surfaceView)
	{
		this.wallpaper = wallpaper;
		this.surfaceView = surfaceView;
	}

	public final synchronized void resume()
	{
		state = State.RUNNING;
		active = true;
		surfaceView.onResume();
		input.start();
		resumeScreen();
	}

	private void resumeScreen()
	{
		if ( state == State.RUNNING && currentScreen != null && !screenResumed )
		{
			currentScreen.resume();
			screenResumed = true;
		}
	}

	/**
	 * Leaving RUNNING pauses the screen; DESTROYED also disposes it.
	 */
	public final synchronized void setState(State state)
	{
		this.state = state;

		if ( state != State.RUNNING )
		{
			input.stop();

			if ( screenResumed )
			{
				currentScreen.pause();
				screenResumed = false;
			}

			if ( state == State.DESTROYED && currentScreen != null )
				currentScreen.dispose();
		}
	}

	/**
	 * The change is complete when this returns, as frames take the same lock, so the render
	 * thread is never waited for and the timeout is not needed.
	 */
	public final void changeState(State state, int timeout)
	{
		setState(state);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public final synchronized void onSurfaceChanged(GL10 gl, int width, int height)
	{
		viewport.width = width;
		viewport.height = height;
		viewport.display.rotation = ((WindowManager) wallpaper.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();

		if ( state == State.RUNNING && currentScreen == null )
			currentScreen = getStartScreen();

		resumeScreen();
	}

	@Override
	public final synchronized void onDrawFrame(GL10 gl)
	{
		if ( state != State.RUNNING || !active || !screenResumed )
			return;

		input.touchHandler.flushEvents();
		currentScreen.update();
		currentScreen.present();
	}
}
