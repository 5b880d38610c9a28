/*
 * Draws text from a glyph atlas image described by a binary stream, falling back to a system Font
 * when the locale is not listed, no image is given, the stream cannot be read, or bitmap text is
 * switched off. The constructor reads a character map, eight metric bytes and glyph rectangles.
 * glyphIndex turns a char into a charMap slot, and charMap gives the glyph row that both measuring
 * and drawing use. Drawing clips to each glyph's cell and draws the whole atlas offset so only
 * that glyph shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private Image image;
	private int[] charMap;
	private int[] glyphOffsetY;
	private int[] glyphX;
	private int[] glyphY;
	private int[] glyphWidth;
	private int[] glyphHeight;
	// character ranges, letter spacing (index 6) and line height (index 7)
	private int[] metrics;
	private Font font;
	private static boolean disabled;

	/**
	 * Any locale outside the listed codes drops the image, so the instance acts as a plain system
	 * font; font is stored before that check so the fallback always has a Font.
	 */
	public BitmapFont(Image image, DataInputStream in, Font font) {
		if (!DeviceUtil.getLocale().equals("xx") && !DeviceUtil.getLocale().equals("en") && !DeviceUtil.getLocale().equals("us") && !DeviceUtil.getLocale().equals("fr") && !DeviceUtil.getLocale().equals("it") && !DeviceUtil.getLocale().equals("de") && !DeviceUtil.getLocale().equals("es") && !DeviceUtil.getLocale().equals("pt"))
			image = null;
		this.font = font;
		if (image == null)
			return;
		this.image = image;
		try {
			int charCount = in.readUnsignedByte();
			charMap = new int[charCount];
			for (int i = 0; i < charCount; i++)
				charMap[i] = in.readUnsignedByte();

			metrics = new int[8];
			for (int i = 0; i < 8; i++)
				metrics[i] = in.readUnsignedByte();

			// Letter spacing is stored one higher than used, so a stored byte of 0 gives a spacing
			// of -1 and neighbouring glyphs overlap by one pixel.
			metrics[6]--;
			int glyphCount = in.readUnsignedByte();
			glyphOffsetY = new int[glyphCount];
			glyphX = new int[glyphCount];
			glyphY = new int[glyphCount];
			glyphWidth = new int[glyphCount];
			glyphHeight = new int[glyphCount];
			// Each glyph record is six bytes: signed vertical offset, atlas x, signed 16-bit atlas
			// y, width and height.
			for (int i = 0; i < glyphCount; i++) {
				glyphOffsetY[i] = in.readByte();
				glyphX[i] = in.readUnsignedByte();
				glyphY[i] = in.readShort();
				glyphWidth[i] = in.readUnsignedByte();
				glyphHeight[i] = in.readUnsignedByte();
			}

		} catch (Exception e) {
			// Unreadable font data leaves the system Font in use, as without an image.
			this.image = null;
			return;
		}
	}

	/**
	 * Inside the first range the char has metrics[2] subtracted, inside the second metrics[5];
	 * code 8482 takes the last charMap slot and every other char falls to slot 0.
	 */
	private final int glyphIndex(int c) {
		if (c >= metrics[0] && c <= metrics[1])
			return c - metrics[2];
		if (c >= metrics[3] && c <= metrics[4])
			return c - metrics[5];
		if (c == 8482)
			return charMap.length - 1;
		else
			return 0;
	}

	public final int getStringWidth(String s) {
		return computeStringWidth(s);
	}

	/**
	 * Sums glyph widths from the last char to the first, then adds spacing per char; a negative
	 * spacing is applied once fewer, so widths 5, 5, 5 with spacing -1 give 15 - 3 + 1 = 13.
	 */
	public final int computeStringWidth(String s) {
		if (image == null || disabled)
			return font.stringWidth(s);
		int width = 0;
		int i = s.length();
		do {
			if (i-- == 0)
				break;
			width += glyphWidth[charMap[glyphIndex(s.charAt(i))]];
		} while (true);
		if (metrics[6] < 0)
			return width + s.length() * metrics[6] - metrics[6];
		else
			return width + s.length() * metrics[6];
	}

	public final int getHeight() {
		if (image == null || disabled)
			return font.getHeight();
		else
			return Math.max(metrics[7], font.getHeight());
	}

	public final void drawString(Graphics graphics, String s, int x, int y, int anchor) {
		renderString(graphics, s, x, y, anchor);
	}

	public final void renderString(Graphics graphics, String s, int x, int y, int anchor) {
		if (image == null || disabled) {
			graphics.setFont(font);
			graphics.drawString(s, x, y, anchor);
			return;
		}
		// Text sits two pixels above the given y; VCENTER and BOTTOM use the bitmap line height,
		// not getHeight, which may be larger.
		y -= 2;
		if ((anchor & Graphics.HCENTER) != 0)
			x -= computeStringWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= computeStringWidth(s);
		if ((anchor & Graphics.VCENTER) != 0)
			y -= metrics[7] >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= metrics[7];
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A space draws nothing and advances by the width of slot 0's glyph plus spacing.
			if (c == ' ') {
				x += glyphWidth[charMap[0]] + metrics[6];
				continue;
			}
			int glyph = charMap[glyphIndex(c)];
			int width = glyphWidth[glyph];
			int offsetY = glyphOffsetY[glyph];
			int clipRight = clipX + clipWidth;
			int clipBottom = clipY + clipHeight;
			// clip to the glyph's cell within the original clip area
			int left = Math.max(clipX, x);
			int top = Math.max(clipY, y + offsetY);
			int right = Math.max(left, Math.min(clipRight, x + width));
			int bottom = Math.max(top, Math.min(clipBottom, y + offsetY + glyphHeight[glyph]));
			if (right - left > 0 && bottom - top > 0) {
				graphics.setClip(left, top, right - left, bottom - top);
				// The atlas is placed so the glyph at (glyphX, glyphY) lands at (x, y + offsetY),
				// and the clip set above hides the rest; a glyph wholly outside the clip is
				// skipped but still advances x.
				graphics.drawImage(image, x - glyphX[glyph], (y - glyphY[glyph]) + offsetY, Graphics.TOP | Graphics.LEFT);
			}
			x += width + metrics[6];
		}

		// Each glyph replaced the clip, so the caller's clip is put back here.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final boolean isLoaded() {
		return image != null;
	}

	/**
	 * Static, so it switches every instance between bitmap and system font at once.
	 */
	public static void setEnabled(boolean enabled) {
		disabled = !enabled;
	}
}
