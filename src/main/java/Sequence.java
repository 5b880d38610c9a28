import java.util.Vector;

/**
 * An animation: an origin and layers of frames. Its data file /a/ID has lines
 * "origin X Y" and "frame LAYER IMAGE_ID MILLISECONDS".
 */
public final class Sequence {
	/** The frames of one layer, played in order. */
	public static final class Layer {
		private final Frame[] frames;

		Layer(Frame[] frames) {
			this.frames = frames;
		}

		/** Copies as many frames as fit into out and answers how many the layer has. */
		public int getFrames(Frame[] out) {
			// An out shorter than the layer gets only the first frames. The full count is still
			// returned, so the caller can size an array and ask again.
			System.arraycopy(frames, 0, out, 0, Math.min(out.length, frames.length));
			return frames.length;
		}

		public int getFrameCount() {
			return frames.length;
		}
	}

	public final int originX;
	public final int originY;
	private final Layer[] layers;

	Sequence(int originX, int originY, Vector[] layerFrames) {
		this.originX = originX;
		this.originY = originY;
		layers = new Layer[layerFrames.length];
		for (int i = 0; i < layers.length; i++) {
			// The frame lists are copied, so a layer's frames are fixed once built.
			Frame[] frames = new Frame[layerFrames[i].size()];
			layerFrames[i].copyInto(frames);
			layers[i] = new Layer(frames);
		}
	}

	public Layer getLayer(int index) {
		// index must be below the layer count. A file without frame lines has no layers.
		return layers[index];
	}
}
