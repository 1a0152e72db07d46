package evp.android.games.framework.impl;

import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing surface: its size in pixels, the display rotation and, for GL ES 1.x, the GL10
 * interface (null for GL ES 2.0, where GLES20 is used).
 */
public final class Viewport
{
	public static final class Display
	{
		/// Surface.ROTATION_0 .. ROTATION_270, that is 0..3.
		public int rotation;
	}

	public GL10 gl;
	public int width;
	public int height;
	public final Display display = new Display();

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
