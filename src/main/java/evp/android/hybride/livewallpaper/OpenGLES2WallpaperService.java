/*
 * Abstract wallpaper service whose engine checks the device's OpenGL ES version. When 2.0 is
 * supported, it asks the subclass for a renderer and installs it on the engine's GL view.
 * Subclasses only supply createRenderer.
 */
package evp.android.hybride.livewallpaper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

public abstract class OpenGLES2WallpaperService extends GLWallpaperService
{
	class OpenGLES2Engine extends GLWallpaperService.GLEngine
	{
		GLSurfaceView.Renderer renderer;
		
		OpenGLES2Engine()
		{
			super();
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			
			final ActivityManager activityManager = (ActivityManager) OpenGLES2WallpaperService.this.getSystemService(Context.ACTIVITY_SERVICE);
	        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
	        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0;
	        // 0x30000 passes and 0x10001 (1.1) fails.
	        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
			
			// Without ES 2.0, no version or renderer is set and the renderer field stays null.
			if (supportsEs2)
			{
				// The version must be set before setRenderer.
				setGlesVersion2();
				
		        // Set the renderer supplied by the subclass.
		        renderer = createRenderer();
		        
		        setRenderer(renderer);
			}
		}
	}
	
	/**
	 * Called from each engine's onCreate.
	 */
	abstract GLSurfaceView.Renderer createRenderer();
	
	public Engine onCreateEngine()
	{
		return new OpenGLES2Engine();
	}
}
