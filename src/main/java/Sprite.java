import javax.microedition.lcdui.Graphics;

/**
 * Plays the first layer of an animation. Drawing at x, y puts the animation's origin there;
 * render draws on the graphics of the current paint (FrameRenderer.begin).
 */
public final class Sprite {
	private final Sequence sequence;
	private final Frame[] frames;
	private int frame;
	private int time;

	public Sprite(Sequence sequence) {
		this.sequence = sequence;
		// The sequence needs a layer 0 with at least one frame; update and paint index
		// frames[frame] unchecked.
		Sequence.Layer layer = sequence.getLayer(0);
		frames = new Frame[layer.getFrameCount()];
		layer.getFrames(frames);
	}

	/** Advances the animation by ms, looping. */
	public void update(int ms) {
		time += ms;
		// A large ms passes several frames. With durations of 100 and time 250, two frames pass
		// and 50 is left. A frame of duration 0 or less holds the animation there for good.
		while (frames[frame].duration > 0 && time >= frames[frame].duration) {
			time -= frames[frame].duration;
			// After the last frame play wraps to the first.
			frame = (frame + 1) % frames.length;
		}
	}

	public void render(int x, int y) {
		paint(DeviceUtil.getFrameRenderer().getGraphics(), x, y);
	}

	public void paint(Graphics g, int x, int y) {
		if (g != null && frames[frame].image != null)
			FrameRenderer.drawFrame(g, frames[frame], x - sequence.originX, y - sequence.originY, 0);
	}

	public int getX() {
		return sequence.originX;
	}

	public int getY() {
		return sequence.originY;
	}

	public int getWidth() {
		return frames[frame].image.getWidth();
	}

	public int getHeight() {
		return frames[frame].image.getHeight();
	}
}
