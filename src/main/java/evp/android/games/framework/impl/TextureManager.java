/*
 * Rebuilds and deletes the GL textures held in its map when the GL context comes and goes.
 * reloadTextures generates a fresh id for each texture. It then either allocates an empty colour
 * or depth texture of the stored size, or decodes the bitmap file again, with a mipmap chain when
 * asked. Finally it reapplies the stored filters. unloadTextures deletes every id and drops the
 * map, so a later reload does nothing until the map is set again. Calls must run on the thread
 * that owns the GL context.
 */
package evp.android.games.framework.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public final class TextureManager {

	protected Map<String, GLTexture> textures;

	protected GLGame game;

	public TextureManager(final GLGame game) {
		this.game = game;
	}

	public final void reloadTextures() {
		if (this.textures != null) {

			final Iterator<GLTexture> iterator = this.textures.values().iterator();

			while (iterator.hasNext()) {

				final GLTexture texture = iterator.next();

				// A non-null GL10 selects the GL10 calls for id generation and binding; otherwise
				// GLES20 is used.
				final GL10 gl = texture.viewport.gl;
				final int[] textureIds = new int[1];
				if (gl != null) {
					gl.glGenTextures(1, textureIds, 0);
				}
				else {
					GLES20.glGenTextures(1, textureIds, 0);
				}
				texture.textureId = textureIds[0];

				if (texture.fileName == null) {
					// No file: allocate an empty colour or depth texture of the stored size
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
					if (!texture.depth) {
						// Passing null data reserves storage without filling it.
						GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, texture.width, texture.height, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, null);
					}
					else {
						GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_DEPTH_COMPONENT, texture.width, texture.height, 0, GLES20.GL_DEPTH_COMPONENT, GLES20.GL_UNSIGNED_INT, null);
					}
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
					// The stored filters reapplied after the branch take the place of these.
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				}else {
					InputStream in = null;
					try {
						in = texture.fileIO.readFile(texture.fileName);
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						if (texture.mipmapped) {
							if (gl != null) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
								texture.width = bitmap.getWidth();
								texture.height = bitmap.getHeight();
								// This GL10 path uses GL_LINEAR_MIPMAP_NEAREST while loadMipmaps
								// uses GL_LINEAR_MIPMAP_LINEAR, so the min filter depends on the
								// path.
								texture.setFilters(GL10.GL_LINEAR_MIPMAP_NEAREST, GL10.GL_LINEAR);
								int mipWidth = texture.width;
								int mipHeight = texture.height;
								int level = 0;

								while (true) {
									GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
									if (mipWidth == 1 && mipHeight == 1) {
										break;
									}
									mipWidth = Math.max(mipWidth / 2, 1);
									mipHeight = Math.max(mipHeight / 2, 1);

									final Bitmap halved = Bitmap.createBitmap(mipWidth, mipHeight, bitmap.getConfig());
									final Canvas canvas = new Canvas(halved);
									final Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
									final Rect target = new Rect(0, 0, mipWidth, mipHeight);

									canvas.drawBitmap(bitmap, source, target, null);
									// Each level's source bitmap is recycled once its halved copy
									// is drawn, and the last 1x1 bitmap is recycled after the
									// loop.
									bitmap.recycle();
									bitmap = halved;
									++level;
								}

								gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
								bitmap.recycle();
							}
							else {
								texture.loadMipmaps(bitmap);
							}
							// setFilters records its arguments, so the reapply at the end of the
							// loop keeps the mipmap min filter that the upload set.
							texture.setFilters(texture.minFilter, GLES20.GL_LINEAR);
						}
						else {
							if (gl != null) {
								gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
								GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
								texture.setFilters(GL10.GL_LINEAR, GL10.GL_LINEAR);
								gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
							}else {
								GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
								GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
								texture.setFilters(GLES20.GL_LINEAR, GLES20.GL_LINEAR);
								GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
							}

							// Size comes from the decoded bitmap, so the texture's width and
							// height follow the file.
							texture.width = bitmap.getWidth();
							texture.height = bitmap.getHeight();
							bitmap.recycle();
						}
					}
					catch (IOException ex) {
						throw new RuntimeException("Couldn't load texture '" + texture.fileName + "'", ex);
					}finally {

						if (in != null) {
							try {
								// Close errors are ignored so they do not hide the load result.
								in.close();
							}
							catch (IOException ex2) {
							}
						}
					}
				}
				if (gl != null) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
				}else {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
				}

				// Reapplies the stored filters to the new id while it is bound, so values set
				// through setFilters survive a context loss.
				texture.setFilters(texture.minFilter, texture.magFilter);

				if (gl != null) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				}
				else {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				}
			}

		}
	}

	public final void unloadTextures() {
		if (this.textures != null) {
			final Iterator<GLTexture> iterator = this.textures.values().iterator();

			while (iterator.hasNext()) {
				final GLTexture texture = iterator.next();
				final GL10 gl = texture.viewport.gl;
				final int[] textureIds = { texture.textureId };
				if (gl != null) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
				}else {
					GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				}
				if (gl != null) {
					gl.glDeleteTextures(1, textureIds, 0);
				}
				else {
					GLES20.glDeleteTextures(1, textureIds, 0);
				}
			}
			// Once the map is null, the manager no longer tracks these textures and reloadTextures
			// returns at once.
			this.textures = null;
		}
	}

}
