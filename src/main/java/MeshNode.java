import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

/**
 * A mesh with a transform built by translate, rotate and scale (angles in turns). A node of the
 * scene graph takes its transform with resetTransform ... applyTransform and is drawn by
 * SceneRenderer.render; a node outside it is drawn at once by beginTransform ... endTransform.
 * setEnabled switches picking, hide and show switch rendering.
 */
public final class MeshNode {
	public final Mesh mesh;
	public final Node node;
	/**
	 * One transform serves both drawing paths. Each call post-multiplies it, so the last call made
	 * acts first on the point.
	 */
	private final Transform work = new Transform();

	public MeshNode(Mesh mesh) {
		this.mesh = mesh;
		// mesh and node are the same object, seen through two types.
		this.node = mesh;
	}

	/** A copy with its own transform, for one more instance of the same model. */
	public MeshNode cloneNode() {
		return new MeshNode((Mesh) mesh.duplicate());
	}

	/** Identity transform, shown, animation at its start. */
	public void initInstance() {
		work.setIdentity();
		node.setTransform(work);
		node.setRenderingEnable(true);
		node.animate(0);
	}

	public void setEnabled(boolean enabled) {
		node.setPickingEnable(enabled);
	}

	public void hide() {
		node.setRenderingEnable(false);
	}

	public void show() {
		node.setRenderingEnable(true);
	}

	public void resetTransform() {
		work.setIdentity();
	}

	public void applyTransform() {
		node.setTransform(work);
	}

	public void beginTransform() {
		work.setIdentity();
	}

	/** Draws the node now with the transform built since beginTransform. */
	public void endTransform() {
		SceneRenderer.getGraphics3D().render(node, work);
	}

	public void translate(float x, float y, float z) {
		work.postTranslate(x, y, z);
	}

	public void rotate(float turns, float ax, float ay, float az) {
		// Transform.postRotate takes degrees, so 0.25 turn becomes 90.
		work.postRotate(turns * 360f, ax, ay, az);
	}

	public void scale(float x, float y, float z) {
		work.postScale(x, y, z);
	}

	/** Keyframe time of the model's animation. */
	public void setTime(int time) {
		node.animate(time);
	}

	/** Transforms the point (x, y, z, w) in place. */
	public void getPosition(float[] point) {
		// point needs four entries: w = 1 moves it as a position, w = 0 turns it as a direction.
		work.transform(point);
	}

	/** The transform as a row-major 4x4 matrix. */
	public void getMatrix(float[] matrix) {
		// matrix needs at least 16 entries.
		work.get(matrix);
	}

	/** A moving wall piece slides across its length, as the board moves it (GameState.wallShift). */
	public void advanceMotion() {
		// The shift goes onto a copy. It is not folded into work, so it does not add up frame
		// after frame.
		Transform moved = new Transform(work);
		moved.postTranslate(GameState.wallShift(), 0, 0);
		node.setTransform(moved);
	}

	public void updateAppearance() {
		node.animate(GameState.tick);
	}

	/** A piece that does not move rests where it was placed. */
	public void idle() {
		node.setTransform(work);
	}
}
