package evp.android.hybride.livewallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService
{
	private static boolean debug = true;
	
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
	     * Must run after onCreate has created glView and before setRenderer2, because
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
	    protected final void setRenderer2(GLSurfaceView.Renderer renderer)
	    {
			if (GLWallpaperService.debug)
			{
				new StringBuilder().append("setRenderer(").append(renderer).append(")");
			}
			
	        this.glView.setRenderer(renderer);
	        this.rendererSet = true;
	    }
		
	    public void onCreate(final SurfaceHolder holder)
	    {
			if (GLWallpaperService.debug)
			{
				new StringBuilder().append("onCreate(").append(holder).append(")");
			}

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
			if (GLWallpaperService.debug)
			{
				new StringBuilder().append("onVisibilityChanged(").append(visible).append(")");
			}

	        super.onVisibilityChanged(visible);
	    }
		
		public final class WallpaperGLSurfaceView extends GLSurfaceView
		{
			WallpaperGLSurfaceView(Context context)
			{
				super(context);
				
				if (GLWallpaperService.debug)
				{
					new StringBuilder().append("WallpaperGLSurfaceView(").append(context).append(")");
				}
			}
	
	        public final void detach()
	        {
	            super.onDetachedFromWindow();
	        }
	
			// The view draws into the wallpaper engine's surface instead of its own
			@Override
			public final SurfaceHolder getHolder()
			{
				if (GLWallpaperService.debug)
				{
					new StringBuilder().append("getHolder(): returning ").append(GLEngine.this.getSurfaceHolder());
				}
				
			    return GLEngine.this.getSurfaceHolder();
			}
		};
	};
}
