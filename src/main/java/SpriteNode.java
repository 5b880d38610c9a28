/*
 * Collects places for one scaled sprite and draws them together. begin empties the batch, and each
 * place appends x, y and z to a flat array. end renders the same Sprite3D once at every stored
 * point, then empties the batch, so places from one frame never carry into the next.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;

/**
 * A scaled sprite drawn at points of the scene: begin, place it as often as needed, end draws
 * one sprite per place.
 */
public final class SpriteNode {
	private final Sprite3D sprite;
	private final float size;
	private final Transform transform = new Transform();
	private float[] places = new float[12];
	private int count;

	public SpriteNode(Image2D image, int size) {
		Appearance appearance = new Appearance();
		appearance.setCompositingMode(new CompositingMode());
		sprite = new Sprite3D(true, image, appearance);
		this.size = size;
	}

	public void begin() {
		count = 0;
	}

	public void place(float x, float y, float z) {
		// Each place takes three floats. The array starts with room for four places and doubles
		// when full: the fifth place (count 4, needing 15 floats) grows it from 12 to 24.
		if (count * 3 + 3 > places.length) {
			float[] grown = new float[places.length * 2];
			System.arraycopy(places, 0, grown, 0, places.length);
			places = grown;
		}
		places[count * 3] = x;
		places[count * 3 + 1] = y;
		places[count * 3 + 2] = z;
		count++;
	}

	public void end() {
		for (int i = 0; i < count; i++) {
			transform.setIdentity();
			transform.postTranslate(places[i * 3], places[i * 3 + 1], places[i * 3 + 2]);
			// Scaling after the translation sizes the sprite without moving its point.
			transform.postScale(size, size, size);
			SceneRenderer.getGraphics3D().render(sprite, transform);
		}
		count = 0;
	}
}
