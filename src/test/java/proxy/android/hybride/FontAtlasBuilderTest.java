/*
 * Robolectric tests of FontAtlasBuilder. One builds atlases for a three-character string and
 * checks the format of each PNG and its glyph text. The other checks that a string too large for
 * the atlas fails with a fixed message.
 */
package proxy.android.hybride;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FontAtlasBuilderTest
{
	@Test
	public void fourSizesEachWithAPngAndAGlyphText()
	{
		FontAtlasBuilder builder = new FontAtlasBuilder();
		builder.buildAtlas("Ab ");

		assertEquals(4, builder.pngs.size());
		assertEquals(4, builder.texts.size());
		for (int i = 0; i < 4; i++)
		{
			// Bytes 1 to 3 of the PNG signature spell PNG.
			assertEquals("PNG", new String(builder.pngs.get(i), 1, 3));
			String[] lines = builder.texts.get(i).split("\n");
			assertEquals(4, lines.length);
			// The first line is two decimal numbers joined by a comma, and the following lines
			// hold one glyph each, in input order.
			assertTrue(lines[0].matches("\\d+\\.\\d+,\\d+\\.\\d+"));
			float[] a = glyph(lines[1], 'A');
			float[] b = glyph(lines[2], 'b');
			glyph(lines[3], ' ');
			// characters start after the filled block of glyph 2, at size + 3 pixels on the
			// 512 atlas, for sizes 10, 20, 30, 40, and keep a one-pixel gap between slots
			float size = 10 * (i + 1);
			// For size 10, a's u1 is 13/512, about 0.0254.
			assertEquals((size + 3) / 512, a[0], 1e-6);
			assertEquals(a[1] + 1f / 512, b[0], 1e-6);
		}
	}

	/** u1,u2,v1,v2,width,height after the character. */
	private static float[] glyph(String line, char character)
	{
		assertEquals(character, line.charAt(0));
		// The character is taken first, so a glyph for a comma or space still parses, because
		// splitting starts after it.
		String[] fields = line.substring(1).split(",");
		assertEquals(6, fields.length);
		float[] values = new float[6];
		for (int i = 0; i < 6; i++)
			values[i] = Float.parseFloat(fields[i]);
		return values;
	}

	@Test
	public void glyphsThatDoNotFitFail()
	{
		try
		{
			// 60000 copies of W are more than the atlas can hold.
			new FontAtlasBuilder().buildAtlas("W".repeat(60000));
			throw new AssertionError("no error");
		}
		catch (RuntimeException e)
		{
			assertEquals("Can't draw font.", e.getMessage());
		}
	}
}
