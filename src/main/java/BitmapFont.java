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

	public BitmapFont(Image image, DataInputStream datainputstream, Font font) {
		// Only the listed locales use the bitmap font; others fall back to the system Font for all
		// measuring and drawing.
		if (!DeviceUtil.getLocale().equals("xx") && !DeviceUtil.getLocale().equals("en") && !DeviceUtil.getLocale().equals("us") && !DeviceUtil.getLocale().equals("fr") && !DeviceUtil.getLocale().equals("it") && !DeviceUtil.getLocale().equals("de") && !DeviceUtil.getLocale().equals("es") && !DeviceUtil.getLocale().equals("pt"))
			image = null;
		this.font = font;
		if (image == null)
			return;
		this.image = image;
		try {
			int l1 = datainputstream.readUnsignedByte();
			charMap = new int[l1];
			for (int i1 = 0; i1 < l1; i1++)
				charMap[i1] = datainputstream.readUnsignedByte();

			metrics = new int[8];
			for (int j1 = 0; j1 < 8; j1++)
				metrics[j1] = datainputstream.readUnsignedByte();

			// Stored spacing is one above the real value, so a stored 0 means -1 pixel.
			metrics[6]--;
			int k1 = datainputstream.readUnsignedByte();
			glyphOffsetY = new int[k1];
			glyphX = new int[k1];
			glyphY = new int[k1];
			glyphWidth = new int[k1];
			glyphHeight = new int[k1];
			for (int l2 = 0; l2 < k1; l2++) {
				glyphOffsetY[l2] = datainputstream.readByte();
				glyphX[l2] = datainputstream.readUnsignedByte();
				glyphY[l2] = datainputstream.readShort();
				glyphWidth[l2] = datainputstream.readUnsignedByte();
				glyphHeight[l2] = datainputstream.readUnsignedByte();
			}

		} catch (Exception e) {
			// Unreadable font data leaves the system Font in use, as without an image.
			this.image = null;
			return;
		}
	}

	/**
	 * Two character ranges map by subtracting a base; 8482 uses the last map entry, anything else
	 * maps to entry 0.
	 */
	private final int glyphIndex(int i1) {
		if (i1 >= metrics[0] && i1 <= metrics[1])
			return i1 - metrics[2];
		if (i1 >= metrics[3] && i1 <= metrics[4])
			return i1 - metrics[5];
		if (i1 == 8482)
			return charMap.length - 1;
		else
			return 0;
	}

	public final int getStringWidth(String s) {
		return computeStringWidth(s);
	}

	public final int computeStringWidth(String s) {
		if (image == null || disabled)
			return font.stringWidth(s);
		int i1 = 0;
		int j1 = s.length();
		do {
			int i2;
			if ((i2 = j1--) == 0)
				break;
			char c1 = s.charAt(j1);
			i1 += glyphWidth[charMap[glyphIndex(c1)]];
		} while (true);
		// With negative spacing the last character's gap is removed; example: widths totalling 30,
		// 5 characters and spacing -1 give 26.
		if (metrics[6] < 0)
			return i1 + s.length() * metrics[6] - metrics[6];
		else
			return i1 + s.length() * metrics[6];
	}

	public final int getHeight() {
		if (image == null || disabled)
			return font.getHeight();
		else
			return Math.max(metrics[7], font.getHeight());
	}

	public final void drawString(Graphics graphics, String s, int i1, int j1, int k1) {
		renderString(graphics, s, i1, j1, k1);
	}

	public final void renderString(Graphics graphics, String s, int i1, int j1, int k1) {
		if (image == null || disabled) {
			graphics.setFont(font);
			graphics.drawString(s, i1, j1, k1);
			return;
		}
		// Text is drawn two pixels higher than requested.
		j1 -= 2;
		// Anchor bits follow Graphics: 1 horizontal centre, 8 right, 2 vertical centre, 32 bottom.
		if ((k1 & 1) != 0)
			i1 -= computeStringWidth(s) >> 1;
		else if ((k1 & 8) != 0)
			i1 -= computeStringWidth(s);
		if ((k1 & 2) != 0)
			j1 -= metrics[7] >> 1;
		else if ((k1 & 0x20) != 0)
			j1 -= metrics[7];
		int l1 = graphics.getClipX();
		int i2 = graphics.getClipY();
		int j2 = graphics.getClipWidth();
		int k2 = graphics.getClipHeight();
		for (int l2 = 0; l2 < s.length(); l2++) {
			char c1;
			if ((c1 = s.charAt(l2)) == ' ') {
				// Space advances by the glyph width of map entry 0 without drawing.
				i1 += glyphWidth[charMap[0]] + metrics[6];
				continue;
			}
			int i3 = charMap[glyphIndex(c1)];
			int j3 = glyphWidth[i3];
			int k3 = glyphOffsetY[i3];
			int l3 = l1 + j2;
			int i4 = i2 + k2;
			// clip to the glyph's cell within the original clip area
			int j4 = Math.max(l1, i1);
			int k4 = Math.max(i2, j1 + k3);
			int l4 = Math.max(j4, Math.min(l3, i1 + j3));
			int i5 = Math.max(k4, Math.min(i4, j1 + k3 + glyphHeight[i3]));
			if (l4 - j4 > 0 && i5 - k4 > 0) {
				// Each glyph is cut from the shared sheet by narrowing the clip to its cell,
				// intersected with the caller's clip, which is restored afterwards.
				graphics.setClip(j4, k4, l4 - j4, i5 - k4);
				graphics.drawImage(image, i1 - glyphX[i3], (j1 - glyphY[i3]) + k3, 20);
			}
			i1 += j3 + metrics[6];
		}

		graphics.setClip(l1, i2, j2, k2);
	}

	public final boolean isLoaded() {
		if (image != null)
			return true;
		else
			return false;
	}

	public static void setEnabled(boolean flag) {
		disabled = !flag;
	}
}
