/*
 * Live wallpaper that draws with Lesson1Renderer through the shared ES 2.0 engine.
 */
package evp.android.hybride.livewallpaper;

import android.opengl.GLSurfaceView;

public class Lesson1WallpaperService extends OpenGLES2WallpaperService
{
	@Override
	GLSurfaceView.Renderer createRenderer()
	{
		return new Lesson1Renderer();
	}
}
