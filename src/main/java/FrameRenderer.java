import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws animation frames on the graphics of the current paint, which begin hands in.
 */
public final class FrameRenderer {
	private Graphics graphics;

	/**
	 * Must be called in each paint before drawFrame; the graphics is kept until the next call.
	 */
	public void begin(Graphics g) {
		graphics = g;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	/**
	 * Draws the frame with its top-left corner at x, y. Transform 0 draws it as it is, 1 mirrors
	 * it, 2 flips it upside down, 8 turns it half round, 4 and 16 a quarter turn either way.
	 */
	public void drawFrame(Frame frame, int x, int y, int transform, int anchor) {
		// anchor is not used: the frame is always placed by its top-left corner.
		drawFrame(graphics, frame, x, y, transform);
	}

	static void drawFrame(Graphics g, Frame frame, int x, int y, int transform) {
		int t;
		switch (transform) {
			case 1:
				t = Sprite.TRANS_MIRROR;
				break;
			case 2:
				t = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 4:
				t = Sprite.TRANS_ROT90;
				break;
			case 8:
				t = Sprite.TRANS_ROT180;
				break;
			case 16:
				t = Sprite.TRANS_ROT270;
				break;
			default:
				// Any other transform value draws the frame unchanged.
				t = Sprite.TRANS_NONE;
				break;
		}
		g.drawRegion(frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
