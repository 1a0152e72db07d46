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

	Viewport glGame;

	public int width;

	public int height;

	int textureId;

	int minFilter;

	int magFilter;

	String fileName;

	boolean mipmapped;

	FileIO fileIO;

	boolean depth = false;

	/**
	 * Stores the filters so a reload can reapply them, and sets them on whatever texture is
	 * currently bound, through GL10 when glGame.gl is set.
	 */
	final void setFilters(final int minFilter, final int magFilter) {
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		final GL10 gl = this.glGame.gl;
		if (gl != null) {
			gl.glTexParameterf(3553, 10241, (float)minFilter);
			gl.glTexParameterf(3553, 10240, (float)magFilter);
		}
		else {
			GLES20.glTexParameterf(3553, 10241, (float)minFilter);
			GLES20.glTexParameterf(3553, 10240, (float)magFilter);
		}
	}

	protected GLTexture() {
	}

	/**
	 * Recycles the given bitmap and each smaller copy, so the caller must not use it afterwards. A
	 * 64x64 bitmap uploads seven levels, 64 down to 1.
	 */
	final void loadMipmaps(final Bitmap bitmap) {
		GLES20.glBindTexture(3553, this.textureId);
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.setFilters(9987, 9729);
		GLES20.glTexParameteri(3553, 10242, 33071);
		GLES20.glTexParameteri(3553, 10243, 33071);
		int width = this.width;
		int height = this.height;
		int level = 0;
		Bitmap bitmap2 = bitmap;

		// Upload each level, halving each side but not below one, until the bitmap is 1x1
		while (true) {
			GLUtils.texImage2D(3553, level, bitmap2, 0);
			if (width == 1 && height == 1) {
				break;
			}
			width = Math.max(width / 2, 1);
			height = Math.max(height / 2, 1);
			final Bitmap bitmap3 = Bitmap.createBitmap(width, height, bitmap2.getConfig());
			final Canvas canvas = new Canvas(bitmap3);
			final Rect source = new Rect(0, 0, bitmap2.getWidth(), bitmap2.getHeight());
			final Rect target = new Rect(0, 0, width, height);
			canvas.drawBitmap(bitmap2, source, target, null);
			bitmap2.recycle();
			bitmap2 = bitmap3;
			++level;
		}
		GLES20.glBindTexture(3553, 0);
		bitmap2.recycle();
	}

	/**
	 * Thirty-two consecutive values, so index i maps to 33984 + i.
	 */
	protected int[] textureUnits = {33984, 33985, 33986, 33987, 33988, 33989, 33990, 33991, 33992, 33993, 33994, 33995, 33996, 33997, 33998, 33999, 34000, 34001, 34002, 34003, 34004, 34005, 34006, 34007, 34008, 34009, 34010, 34011, 34012, 34013, 34014, 34015};
}
