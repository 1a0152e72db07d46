/*
 * Robolectric tests of the texture manager behind GLGame, driven through a real Game activity.
 * Each test replaces the manager's texture map with an empty one and fills it with GLTexture
 * objects set up by hand. add gives a texture of a fixed size, and addFile gives one that reads an
 * in-memory PNG through its own FileIO lambda. The tests check reloading on each new surface,
 * mipmap loading, the GL10 path and the error raised when a file can't be read.
 */
package evp.android.games.framework.impl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import proxy.android.hybride.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TextureManagerTest
{
	private ActivityController<Game> controller;
	private GLGame game;

	@Before
	public void start()
	{
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
		// Replacing the map drops whatever the activity registered, so each test sees only the
		// textures it adds.
		game.textureManager.textures = new HashMap<>();
	}

	private GLTexture add(String name, int width, int height)
	{
		GLTexture texture = new GLTexture();
		texture.viewport = game.viewport;
		texture.width = width;
		texture.height = height;
		// Both filters start at GL_NEAREST, so a change to a mipmap filter shows up in the
		// assertions.
		texture.minFilter = texture.magFilter = GLES20.GL_NEAREST;
		game.textureManager.textures.put(name, texture);
		return texture;
	}

	private static byte[] png(int width, int height)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private GLTexture addFile(String name, boolean mipmapped, int width, int height)
	{
		GLTexture texture = add(name, 0, 0);
		byte[] data = png(width, height);
		texture.fileName = name;
		texture.mipmapped = mipmapped;
		// Each open returns a new stream over the same bytes, so the file can be read again on
		// every reload.
		texture.fileIO = file -> new ByteArrayInputStream(data);
		return texture;
	}

	@Test
	public void eachNewSurfaceReloadsUnderNewNamesAndTheEndUnloads()
	{
		GLTexture empty = add("empty", 64, 32);
		GLTexture depth = add("depth", 16, 16);
		depth.depth = true;
		GLTexture file = addFile("file.png", false, 8, 4);
		GLTexture mipmapped = addFile("mip.png", true, 16, 16);

		game.onSurfaceCreated(null, null);
		// Names from the first surface are kept before the second reload. The set below holds
		// eight only if no name is reused across the two reloads and no two textures share one.
		int[] names = {empty.textureId, depth.textureId, file.textureId, mipmapped.textureId};
		game.onSurfaceCreated(null, null);

		Set<Integer> all = new java.util.HashSet<>();
		for (GLTexture texture : new GLTexture[] {empty, depth, file, mipmapped})
			all.add(texture.textureId);
		for (int name : names)
			all.add(name);
		assertEquals(8, all.size());
		// Sizes set by hand survive the reload, while file textures take theirs from the decoded
		// PNG: 8 by 4 here, though they were added as 0 by 0.
		assertEquals(64, empty.width);
		assertEquals(32, empty.height);
		assertEquals(16, depth.width);
		assertEquals(8, file.width);
		assertEquals(4, file.height);
		assertEquals(16, mipmapped.width);
		assertEquals(GLES20.GL_LINEAR_MIPMAP_LINEAR, mipmapped.minFilter);
		assertEquals(GLES20.GL_NEAREST, empty.minFilter);

		// Finishing before the pause makes onPause see isFinishing(), so it disposes the screen
		// and unloads the textures, leaving the map null.
		game.finish();
		controller.pause();
		assertNull(game.textureManager.textures);
	}

	@Test
	public void mipmapsOfAWideBitmapRecycleEveryLevel()
	{
		GLTexture texture = add("mip", 0, 0);
		// No surface has run, so the id is set directly.
		texture.textureId = 1;
		// A bitmap wider than tall; the passed bitmap must be recycled once its levels are loaded.
		Bitmap bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
		texture.loadMipmaps(bitmap);

		assertTrue(bitmap.isRecycled());
		assertEquals(64, texture.width);
		assertEquals(GLES20.GL_LINEAR_MIPMAP_LINEAR, texture.minFilter);
	}

	@Test
	public void gl10ReloadsAWideMipmappedTextureAndKeepsItsMipmapFilter()
	{
		// A GL10 proxy whose methods all return null makes the viewport report GL ES 1.x, so
		// reloading takes the GL10 path.
		game.viewport.gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] {GL10.class}, (proxy, method, args) -> null);
		GLTexture texture = addFile("wide.png", true, 16, 4);
		game.textureManager.reloadTextures();

		assertEquals(16, texture.width);
		// On the GL10 path a mipmapped texture ends with GL_LINEAR_MIPMAP_NEAREST, not the GL ES
		// 2.0 filter checked above.
		assertEquals(GL10.GL_LINEAR_MIPMAP_NEAREST, texture.minFilter);
	}

	@Test
	public void aReadFailureNamesTheFile()
	{
		GLTexture texture = add("missing.png", 0, 0);
		texture.fileName = "missing.png";
		texture.fileIO = file -> {
			throw new IOException("gone");
		};

		try
		{
			game.onSurfaceCreated(null, null);
			// Reached only if nothing was thrown. AssertionError is not a RuntimeException, so the
			// catch below doesn't take it.
			throw new AssertionError("no error");
		}
		catch (RuntimeException e)
		{
			// The wrapped failure names the texture's file.
			assertEquals("Couldn't load texture 'missing.png'", e.getMessage());
		}
	}
}
