/*
 * Holds one GL texture's id, size, filters and reload data, and uploads bitmaps into it. Filters
 * go through GL10 when the viewport holds a GL10 object and through GLES20 otherwise. loadMipmaps
 * builds a full mipmap chain in software on GLES20. TextureManager reads fileName, fileIO,
 * mipmapped, depth and the stored filters to rebuild the texture after the GL context is lost, so
 * these fields must stay set for reloads to work.
 */
package evp.android.games.framework.impl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import evp.android.games.framework.FileIO;

import javax.microedition.khronos.opengles.GL10;

public final class GLTexture
{

	/**
	 * Its gl field decides whether filters and texture ids go through GL10 or GLES20.
	 */
	Viewport viewport;

	public int width;

	public int height;

	/**
	 * GL name from glGenTextures, replaced by each reload.
	 */
	int textureId;

	int minFilter;

	int magFilter;

	String fileName;

	boolean mipmapped;

	FileIO fileIO;

	/**
	 * Read on reload only when fileName is null, where it picks a depth-component texture over an
	 * RGB 565 one.
	 */
	boolean depth = false;

	/**
	 * Stores the filters so a reload can reapply them, and sets them on whatever texture is
	 * currently bound, through GL10 when viewport.gl is set.
	 */
	final void setFilters(final int minFilter, final int magFilter) {
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		final GL10 gl = this.viewport.gl;
		if (gl != null) {
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, minFilter);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, magFilter);
		}
		else {
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
		}
	}

	protected GLTexture() {
	}

	/**
	 * Consumes the bitmap: every level, including the one passed in, is recycled, so callers must
	 * not use it afterwards. The texture is left unbound on return.
	 */
	final void loadMipmaps(final Bitmap bitmap) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.setFilters(GLES20.GL_LINEAR_MIPMAP_LINEAR, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		int mipWidth = this.width;
		int mipHeight = this.height;
		int level = 0;
		Bitmap levelBitmap = bitmap;

		// Upload each level, halving each side but not below one, until the bitmap is 1x1
		while (true) {
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, level, levelBitmap, 0);
			if (mipWidth == 1 && mipHeight == 1) {
				break;
			}
			// For 256x64 the levels are 256x64, 128x32, 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and 1x1,
			// which is nine levels numbered 0 to 8.
			mipWidth = Math.max(mipWidth / 2, 1);
			mipHeight = Math.max(mipHeight / 2, 1);
			final Bitmap halved = Bitmap.createBitmap(mipWidth, mipHeight, levelBitmap.getConfig());
			final Canvas canvas = new Canvas(halved);
			final Rect source = new Rect(0, 0, levelBitmap.getWidth(), levelBitmap.getHeight());
			final Rect target = new Rect(0, 0, mipWidth, mipHeight);
			canvas.drawBitmap(levelBitmap, source, target, null);
			levelBitmap.recycle();
			levelBitmap = halved;
			++level;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		levelBitmap.recycle();
	}

	/**
	 * Thirty-two consecutive values, so index i maps to GL_TEXTURE0 + i.
	 */
	protected int[] textureUnits = {
		GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7,
		GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9, GLES20.GL_TEXTURE10, GLES20.GL_TEXTURE11, GLES20.GL_TEXTURE12, GLES20.GL_TEXTURE13, GLES20.GL_TEXTURE14, GLES20.GL_TEXTURE15,
		GLES20.GL_TEXTURE16, GLES20.GL_TEXTURE17, GLES20.GL_TEXTURE18, GLES20.GL_TEXTURE19, GLES20.GL_TEXTURE20, GLES20.GL_TEXTURE21, GLES20.GL_TEXTURE22, GLES20.GL_TEXTURE23,
		GLES20.GL_TEXTURE24, GLES20.GL_TEXTURE25, GLES20.GL_TEXTURE26, GLES20.GL_TEXTURE27, GLES20.GL_TEXTURE28, GLES20.GL_TEXTURE29, GLES20.GL_TEXTURE30, GLES20.GL_TEXTURE31
	};
}
