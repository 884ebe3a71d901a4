/*
 * Renders text from a bitmap font made of a PNG glyph sheet and a binary .xfont descriptor, which
 * holds the line height, character map, page table, per-glyph widths and an optional spacing byte.
 * The constructor reads the descriptor once and lays glyphs left to right across the sheet,
 * starting a new row when a glyph would pass the image width. Characters are looked up by high
 * byte (page) and low byte (code). Unknown ones fall back to the '?' glyph, or to width 0 if there
 * is none. Measuring, drawing and wrapping all subtract the spacing value between neighbouring
 * glyphs, so their layouts agree.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	
	/**
	 * Top-left corner of one glyph in the sheet plus its width; every glyph uses the font-wide
	 * height.
	 */
	static final class Glyph {
		short x, y;
		byte width;
		
		Glyph(int x, int y, int width) {
			this.x = (short) x;
			this.y = (short) y;
			this.width = (byte) width;
		}
	}
	
	public final int height;
	public final int spacing;
	
	private Image image = null;
	private int pageCount = 0;
	private int[] pageIds = null;
	private Glyph[][] glyphs = null;
	private Glyph fallbackGlyph = null;
	
	public BitmapFont(String path) throws Exception {
		this(path, Image.createImage(path + ".png"));
	}

	public BitmapFont(String path, Image sourceImage) throws Exception {
		this.image = sourceImage;
		
		InputStream inputStream = getClass().getResourceAsStream(path + ".xfont");
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		this.height = dataInputStream.read();
		String charMap = dataInputStream.readUTF();
		this.pageCount = dataInputStream.read();
		this.pageIds = new int[this.pageCount];
		this.glyphs = new Glyph[this.pageCount][];
		for (int i = 0; i < this.pageCount; i++) {
			this.pageIds[i] = dataInputStream.read();
			// The stored byte is the highest code in the page, so 127 gives 128 slots; larger
			// codes index out of range.
			this.glyphs[i] = new Glyph[dataInputStream.read() + 1];
		}
		
		int charMapLength = charMap.length();
		int imageWidth = this.image.getWidth();
		int glyphX = 0;
		int glyphY = 0;
		for (int i = 0; i < charMapLength; i++) {
			int width = dataInputStream.read();
			
			// Example: with imageWidth 100, glyphX 95 and width 8, the glyph moves to x 0 on the
			// next row down.
			if (glyphX + width > imageWidth) {
				glyphX = 0;
				glyphY += this.height;
			}
			
			final char c = charMap.charAt(i);
			// Example: 'é' (U+00E9) maps to page 0, code 0xE9.
			final int page = (c >> 8) & 0xFF;
			final int charCode = c & 0xFF;
			for (int j = 0; j < this.pageCount; j++) {
				if (this.pageIds[j] != page) {
					continue;
				}
				this.glyphs[j][charCode] = new Glyph(glyphX, glyphY, width);
				if (c == '?') {
					this.fallbackGlyph = this.glyphs[j][charCode];
				}
				break;
			}
			
			glyphX += width;
		}
		
		// The spacing byte is optional at the end of the descriptor; without it spacing is 0.
		this.spacing = dataInputStream.available() >= 1 ? dataInputStream.read() : 0;
		
		dataInputStream.close();
	}
	
	
	public final int charWidth(char c) {
		
		if (c == '\u00A0') {
			c = ' '; /* non-breaking spaces -> normal spaces */
		}
		
		final int page = (c >> 8) & 0xFF;
		final int charCode = c & 0xFF;
		try {
			for (int i = 0; i < this.pageCount; i++) {
				if (this.pageIds[i] == page) {
					// A null slot throws NullPointerException and a code beyond the array throws
					// index errors; both are caught so the fallback below is used.
					return this.glyphs[i][charCode].width;
				}
			}
		} catch (Exception e) {
			/* fails when out of range or the glyph is missing */
		}
		
		/* unsupported */
		if(this.fallbackGlyph != null) {
			return this.fallbackGlyph.width;
		} else {
			return 0;
		}		
	}
	
	
	public final int stringWidth(String str) {
		int width = 0;
		
		final int l = str.length();
		if (l > 0) {
			
			for (int i = l - 1; i >= 0; i--) {
				width += charWidth(str.charAt(i));
			}
			
			// Spacing is removed once per adjacent pair: widths 5, 6 and 7 with spacing 1 give 18
			// - 2 = 16.
			width -= (l - 1) * this.spacing;
		}
	
		return width;
	}
	
	
	public final int substringWidth(String str, int offset, int len) {
		int strWidth = 0;
		
		if (len > 0) {
			
			for (int i = (offset + len) - 1; i >= offset; i--) {
				strWidth += charWidth(str.charAt(i));
			}
			
			strWidth -= (len - 1) * this.spacing;
		}
	
		return strWidth;
	}
	
	
	public final void drawString(Graphics g, String str, int x, int y, int anchor) {
		final int strWidth = stringWidth(str);

		int xOffset;
		if ((anchor & Graphics.HCENTER) != 0) {
			xOffset = x - (strWidth >> 1);
		} else if ((anchor & Graphics.RIGHT) != 0) {
			xOffset = x - strWidth;
		} else {
			xOffset = x;
		}

		int yOffset;
		if ((anchor & Graphics.VCENTER) != 0)  {
			yOffset = y - (this.height >> 1);
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			yOffset = y - this.height;
		} else {
			yOffset = y;
		}
		
		Glyph glyph = null;
		final int l = str.length();
		for (int i = 0; i < l; i++) {
			glyph = null;
			
			char c = str.charAt(i);
			if (c == '\u00A0') {
				c = ' '; /* non-breaking spaces -> normal spaces */
			}
			
			final int page = (c >> 8) & 0xFF;
			final int charCode = c & 0xFF;
			try {
				for (int j = 0; j < this.pageCount; j++) {
					if (this.pageIds[j] == page) {
						glyph = this.glyphs[j][charCode];
					}
				}
			} catch (Exception e) {
				/* char code out of page range */
			}

			if (glyph == null) {
				glyph = this.fallbackGlyph; /* fallback */
			}
			if (glyph != null) {
				drawGlyph(g, glyph, xOffset, yOffset);
				// Advancing by width minus spacing matches the total that stringWidth used for
				// anchoring.
				xOffset += (glyph.width - this.spacing);
			}
		}
	}
	
	
	private void drawGlyph(Graphics g, Glyph glyph, int x, int y) {
		g.drawRegion(this.image, glyph.x, glyph.y, glyph.width, this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	
	/**
	 * Splits text into lines no wider than maxLineWidth. A space or backslash is a break point
	 * that is dropped from the line, a hyphen stays at the line end, and a backslash always forces
	 * a break.
	 */
	public final Vector wrapText(String text, int maxLineWidth) {
		final Vector lines = new Vector();
			
		int lineOffset = 0;
		int breakChar = -1;
		boolean breakHyphen = false;
		int lineWidth = 0;
		
		final int spaceWidth = charWidth(' ');
	
		final int l = text.length();
		for (int i = 0; i < l; i++) {
			final char c = text.charAt(i);
			// Each char adds width minus spacing, so the true line width is lineWidth + spacing,
			// as in stringWidth.
			lineWidth += charWidth(c) - this.spacing;
			if (c == ' ' || c == '\\') {
				breakChar = i;
				breakHyphen = false;
			} else if (c == '-') {
				breakChar = i;
				breakHyphen = true;
			}
			
			if ((lineWidth + this.spacing) > maxLineWidth || c == '\\') {
				// A space that overflows is skipped if the line fits without it; it stays recorded
				// as breakChar for the next break.
				if (c == ' ' && (lineWidth - spaceWidth) <= maxLineWidth) {
					continue; /* ignore edge spaces */
				}
				
				// With no break point on this line, the word is cut so that the line ends just
				// before c.
				if (breakChar < lineOffset) {
					breakChar = i - 1;
					breakHyphen = true;
				}
				lines.addElement(text.substring(lineOffset, breakChar + (breakHyphen ? 1 : 0)));
				
				if (c == '\\') {
					lineWidth = 0;
				} else {
					// Only the emitted part and its break char are removed; the chars after
					// breakChar carry over to the next line.
					lineWidth -= (substringWidth(text, lineOffset, breakChar - lineOffset + 1) - this.spacing);
				}
				lineOffset = breakChar + 1;
			}
		}

		// The remaining text is always added, so empty input yields one empty line.
		lines.addElement(text.substring(lineOffset));
		
		return lines;
	}
	
}
