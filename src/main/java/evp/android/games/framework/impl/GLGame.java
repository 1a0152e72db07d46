package evp.android.games.framework.impl;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

import evp.android.games.framework.GameHost;
import evp.android.games.framework.Input;
import evp.android.games.framework.Screen;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * An activity that runs one screen on a GLSurfaceView. The screen is created in onCreate,
 * resumed by the render thread once a new surface has its size, updated and presented each
 * frame, and paused (disposed when finishing) by onPause on the main thread. Frames and those
 * changes share stateLock, so they never overlap and nothing waits for the render thread.
 */
public abstract class GLGame extends Activity implements GameHost, GLSurfaceView.Renderer
{
	public enum GLVersion
	{
		ES20
	}

	private final GLVersion glVersion;
	GLSurfaceView glView;
	AndroidInput input;
	final Viewport viewport = new Viewport();
	TextureManager textureManager;
	protected Screen currentScreen;

	private final Object stateLock = new Object();
	private boolean running = false;
	private boolean screenResumed = false;

	public GLGame(GLVersion glVersion)
	{
		this.glVersion = glVersion;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		glView = new GLSurfaceView(this);
		if ( glVersion == GLVersion.ES20 )
			glView.setEGLContextClientVersion(2);
		glView.setRenderer(this);
		setContentView(glView);

		input = new AndroidInput(this, new MultiTouchHandler(glView, 1, 1));
		textureManager = new TextureManager(this);
		currentScreen = getStartScreen();
	}

	public abstract Screen getStartScreen();

	public Screen getCurrentScreen()
	{
		return currentScreen;
	}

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

	/**
	 * A new surface has a new GL context, so every texture is uploaded again.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		synchronized( stateLock )
		{
			textureManager.reloadTextures();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		synchronized( stateLock )
		{
			viewport.width = width;
			viewport.height = height;
			viewport.display.rotation = getWindowManager().getDefaultDisplay().getRotation();

			if ( running && !screenResumed )
			{
				currentScreen.resume();
				screenResumed = true;
			}
		}
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		synchronized( stateLock )
		{
			if ( !screenResumed )
				return;

			input.touchHandler.flushEvents();
			currentScreen.update();
			currentScreen.present();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		synchronized( stateLock )
		{
			running = true;
		}
		glView.onResume();
		input.start();
	}

	@Override
	public void onPause()
	{
		synchronized( stateLock )
		{
			running = false;

			if ( screenResumed )
			{
				currentScreen.pause();
				screenResumed = false;
			}

			if ( isFinishing() )
			{
				currentScreen.dispose();
				textureManager.unloadTextures();
			}
		}
		glView.onPause();
		input.stop();

		super.onPause();
	}

	@Override
	public void onBackPressed()
	{
		currentScreen.onBackPressed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ( keyCode == KeyEvent.KEYCODE_MENU )
		{
			currentScreen.onMenuPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
