package proxy.android.hybride;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import evp.android.games.framework.impl.TextureRegion;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Font texture builder encapsulates classes and methods that used to create font texture.
 ***************************************************************************** @{
 */
public final class FontAtlasBuilder
{
	/////////////////////////////////////////////////////////////////////////////
	// Nested declarations
	/**
	 * Represents information about each glyph.
	 ********************************************************************************/
	private final class Glyph
	{
		/// Glyph area at texture.
		TextureRegion uvRect;
		/// Glyph size.
		float width;
		float height;

		/**
		 * Constructor.
		 ****************************************************************************/
		Glyph(TextureRegion rect, float w, float h)
		{
			uvRect = rect;
			width  = w;
			height = h;
		}
	}


	/////////////////////////////////////////////////////////////////////////////
	// Instance variables
	/// Final image encapsulated in the PNG.
	public ArrayList<byte[]> pngs = new ArrayList<byte[]>();
	/// Final text result.
	public ArrayList<String>  texts = new ArrayList<String>();
	

	/**
	 * Font metrics.
	 **************************************************************************/
	// maximum height above the canonical baseline.
	private float ascent;
	// maximum depth below the canonical baseline
	private float descent;
	

	/**
	 * Builds the text that travels with one atlas PNG. The first line is "ascent,descent". Each
	 * glyph line then holds the character (or its spacingMap substitute), followed directly with
	 * no separator by u1,u2,v1,v2,width,height. For example: "A0.1,0.12,0.0,0.05,9.0,13.0".
	 */
	private String describeGlyphs(Map<Character, Glyph> glyphs, String characters, Map<Character, Character> spacingMap)
	{
		StringBuilder result = new StringBuilder();
		Glyph glyph;

		result.append(ascent);
		result.append(",");
		result.append(descent);
		result.append("\n");

		// Only characters present in the input string are written, so the special glyphs 1 and 2
		// appear only if the caller includes them. Characters without a glyph are skipped
		// silently.
		for (char chr : characters.toCharArray())
		{
			glyph = glyphs.get(chr);

			if (glyph != null)
			{
				Character substitute = spacingMap.get(chr);
				if (substitute != null)
					chr = substitute;

				result.append(chr);
				result.append(glyph.uvRect.u1);
				result.append(",");
				result.append(glyph.uvRect.u2);
				result.append(",");
				result.append(glyph.uvRect.v1);
				result.append(",");
				result.append(glyph.uvRect.v2);
				result.append(",");
				result.append(glyph.width);
				result.append(",");
				result.append(glyph.height);
				result.append("\n");
			}
		}

		return result.toString();
	}

	private Map<Character, Glyph> drawGlyphs(Canvas canvas, float size, String characters)
	{
		Paint strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint  .setStyle(Paint.Style.FILL);

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setTextSize(size);
		fillPaint.setAntiAlias(true);

		Paint.FontMetrics metrics = fillPaint.getFontMetrics();
		float l = 0.0f;
		// t is the baseline of the current row, and the first row starts one ascent below the top.
		// For example, ascent 9.3 and descent 2.4 round up to 10 and 3, giving a baseline at 10
		// and a row height h of 13.
		float t = ascent  = (float)Math.ceil(Math.abs(metrics.ascent));
		float r = l;
		descent = (float)Math.ceil(Math.abs(metrics.descent));
		float b = t + descent;
		int   h = (int)Math.ceil(b);
		Map<Character, Glyph> glyphs = new HashMap<Character, Glyph>();


		// special cases: 
		// box
		float gw = l + 2.0f;
		float gh = h;
		float pw = canvas.getWidth();
		float ph = canvas.getHeight();
		// Glyph 1 is a 2-pixel-wide bar at the left edge of the first row. Its UVs are normalised
		// by the canvas size, so 2/512 wide on the 512 atlas.
		glyphs.put((char)1, new Glyph(new TextureRegion((l) / pw, (t- ascent) / ph, (l + gw) / pw, (t + descent) / ph), gw, gh));

		canvas.drawRect(0.0f, t - ascent, 2.0f, t + descent, fillPaint);

		fillPaint.setAntiAlias(false);

		// filled block as wide as the font size
		gw = size + 3.0f;
		gh = h;
		pw = canvas.getWidth();
		ph = canvas.getHeight();
		// Glyph 2 spans x 3..size+3 but reports its width as size. At size 10, u runs from 3/512
		// to 13/512.
		glyphs.put((char)2, new Glyph(new TextureRegion(3.0f / pw, (t - ascent) / ph, gw / pw, (t + descent) / ph), size, gh));

		canvas.drawRect(3.0f, t - ascent, gw - 1.0f, t+descent - 1.0f, fillPaint);

		fillPaint.setAntiAlias(true);

		// characters follow the filled block
		r = gw;

		// drawing all chars
		final int colors[] = {Color.RED, Color.GREEN, Color.BLUE};
		Rect boundsRect = new Rect();

		int currentColor = 0;
		for (char c : characters.toCharArray())
		{
			// get bounds (pixels on texture, offset for specific pixels) for all glyphs
			fillPaint.getTextBounds(String.valueOf(c), 0, 1, boundsRect);

			// obtain proportional size rect
			float gWidth = 0;
			// Glyphs with empty ink bounds, such as a space, take their advance width instead. The
			// bounds are zeroed so that no left-bearing offset is applied when drawing.
			if (boundsRect.width() == 0)
			{
				gWidth = (float)Math.ceil( fillPaint.measureText( String.valueOf(c) ) );
				// leave empty rect for render
				boundsRect.set(0, 0, 0, 0);
			}
			else
			{
				gWidth = (float)Math.ceil( boundsRect.width() );
				// Both positive and negative left bearings widen the slot by |left|. A negative
				// bearing also shifts the draw position right by the same amount, so ink never
				// crosses into the previous slot.
				if (boundsRect.left > 0)
					gWidth += (float)Math.ceil( boundsRect.left );
				else if (boundsRect.left < 0)
					gWidth += (float)Math.ceil( -boundsRect.left );
			}
			// while filling in, don't forget about glyph size.
			if (r + gWidth >= canvas.getWidth())
			{
				// put on new line
				r = l;
				t = t + h + 3.0f;
			}
			// if glyphs can't be drawn. raise error.
			if (t + gh > canvas.getHeight())
				throw new RuntimeException("Can't draw font.");

			glyphs.put(c, new Glyph(new TextureRegion((r) / pw, (t - ascent) / ph, (r + gWidth) / pw, (t + descent) / ph), gWidth, gh));

			strokePaint.setColor(colors[currentColor]);
			currentColor = (currentColor + 1) % 3;
			fillPaint.setColor(Color.BLACK);
			// Drawing black one pixel lower before the white pass leaves a one-pixel drop shadow
			// under each glyph.
			canvas.drawText(String.valueOf(c), r - (boundsRect.left < 0 ? boundsRect.left : 0), t + 1.0f, fillPaint);   // +1 for shadow
			fillPaint.setColor(Color.WHITE);
			canvas.drawText(String.valueOf(c), r - (boundsRect.left < 0 ? boundsRect.left : 0), t, fillPaint);
			// A one-pixel gap separates neighbouring glyph slots.
			r = r + gWidth + 1.0f;
		}

		return glyphs;
	}

	/**
	 * The same 512x512 bitmap is redrawn for each size. Each pass must therefore be compressed
	 * before the next one clears it. pngs[i] and texts[i] describe the same size.
	 */
	public final void buildAtlas(String characters)
	{
		final int width = 512;
		Bitmap image = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);

		// character substitutions for the glyph description
		Map<Character, Character> spacingMap = new HashMap<Character, Character>();

		// Runs exactly four times, for sizes 10, 20, 30 and 40; these float steps are exact.
		for (float size = 10.0f; size <= 40.0f; size += 10.0f)
		{
			Map<Character, Glyph> glyphs = drawGlyphs(canvas, size, characters);
			String resultStr = describeGlyphs(glyphs, characters, spacingMap);

			String outputFilename = null;

			// compress image to PNG.
			ByteArrayOutputStream saveStream = new ByteArrayOutputStream();
			try
			{
				image.compress(Bitmap.CompressFormat.PNG, 100, saveStream);
			}
			catch (Exception e)
			{
				throw new RuntimeException("Can't compress file: " + outputFilename);
			}

			// keep the PNG data.
			pngs.add(saveStream.toByteArray());

			texts.add(resultStr);
		}

	}
}
/** @} */
