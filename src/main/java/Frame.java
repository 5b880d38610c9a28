import javax.microedition.lcdui.Image;

/**
 * One frame of an animation: an image shown for a time.
 */
public final class Frame {
	public final Image image;
	public final int duration;

	public Frame(Image image, int duration) {
		this.image = image;
		this.duration = duration;
	}

	/** Frames used as tiles are square: the size is the width. */
	public int getSize() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}
}
