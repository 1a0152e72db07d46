package evp.android.hybride.livewallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService
{
	/**
	 * Hosts a GLSurfaceView that renders into this engine's wallpaper surface.
	 */
	public class GLEngine extends Engine
	{
		protected WallpaperGLSurfaceView glView;
		private boolean rendererSet;
		
		public GLEngine()
		{
			super();
		}
		
	    /**
	     * Must run after onCreate has created glView and before setRenderer, because
	     * GLSurfaceView rejects a version change once a renderer is set.
	     */
	    protected final void setGlesVersion2()
	    {
	        this.glView.setEGLContextClientVersion(2);
	    }
	    
	    /**
	     * GLSurfaceView accepts only one setRenderer call per view, and that call starts its
	     * render thread.
	     */
	    protected final void setRenderer(GLSurfaceView.Renderer renderer)
	    {
	        this.glView.setRenderer(renderer);
	        this.rendererSet = true;
	    }
		
	    public void onCreate(final SurfaceHolder holder)
	    {
	        super.onCreate(holder);
	        // The view is created after super.onCreate, so the engine's surface holder is
	        // available to getHolder.
	        this.glView = new WallpaperGLSurfaceView(GLWallpaperService.this);
	    }

	    public void onDestroy()
	    {
	        super.onDestroy();
	        // The view is never added to a window, so the detach callback is invoked directly to
	        // stop its GL thread.
	        this.glView.detach();
	    }

	    public void onVisibilityChanged(boolean visible)
	    {
	        super.onVisibilityChanged(visible);
	    }
		
		public final class WallpaperGLSurfaceView extends GLSurfaceView
		{
			WallpaperGLSurfaceView(Context context)
			{
				super(context);
			}
	
	        public final void detach()
	        {
	            super.onDetachedFromWindow();
	        }
	
			// The view draws into the wallpaper engine's surface instead of its own
			@Override
			public final SurfaceHolder getHolder()
			{
			    return GLEngine.this.getSurfaceHolder();
			}
		};
	};
}
