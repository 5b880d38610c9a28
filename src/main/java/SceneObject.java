/*
 * Builds one placed object of a 3D scene and animates it each frame. The constructor picks meshes
 * by type, clones them from SceneRenderer so each object has its own transform, and registers the
 * clones. animate() then moves, spins, scales, shows or hides those clones from GameState's tick,
 * trigger times and item table. Type 50 makes no mesh; it draws shared strip geometry that
 * initResources builds once, updateWave reshapes each tick and drawAt renders at once, so
 * initResources must run before any type 50 object is animated.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * In-scene 3D object.
 */
public final class SceneObject {

	/**
	 * Chooses both the meshes loaded in the constructor and the branch animate() takes.
	 */
	private int type;

	/**
	 * Slot of this object in GameState's trigger-time and item arrays.
	 */
	private int index;

	public float x;

	public float y;

	public float z;

	/**
	 * For type 50 this is a fraction of a full turn, which drawAt converts to degrees.
	 */
	private float orientation;

	/**
	 * Primary clone, or null when the type has no mesh, in which case animate() only does the type
	 * 50 drawing.
	 */
	private MeshNode model;

	private MeshNode node2;

	private MeshNode node3;

	/**
	 * Base position of each of the five strips; initResources scales every entry by 400 in place,
	 * so {1, -1} becomes {400, -400}.
	 */
	private static int[][] segmentDirections = {
		{ 0, 0 },
		{ 1, 1 },
		{ 1, -1 },
		{ -1, -1 },
		{ -1, 1 }
	};

	/**
	 * Sway direction per strip; initResources rescales each to length 360, e.g. {10, 5} has length
	 * about 11.18 and becomes {321, 160} after truncation.
	 */
	private static int[][] segmentMovements;

	static {
		segmentMovements = new int[][] {
			{ 10, 5 },
			{ 10, -7 },
			{ -10, -10 },
			{ -10, 13 },
			{ 10, 8 }
		};
	}

	/**
	 * Creates object.
	 */
	public SceneObject(int index, int type, float x, float y, float z, float orientation) {
		this.type = type;
		this.index = index;
		this.x = x;
		this.y = y;
		this.z = z;
		this.orientation = orientation;

		// Types 66 to 95 map in order to mesh ids 301 to 330; type 70, for example, loads 305.
		MeshNode model = null;
		switch (this.type) {
		case 46:
			model = SceneRenderer.getMesh(410, 2, true);
			break;

		default:
			if (this.type >= 66 && this.type <= 95)
				model = SceneRenderer.getMesh(this.type - 66 + 301, 3, true);
			break;
		}

		if (model != null) {
			// Cloning gives this object its own transform; the clone starts disabled and is placed
			// once here.
			this.model = model.cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.model.translate(this.x, this.y, this.z);
			this.model.rotate(this.orientation, 0, 0, 1);
		}

		// This switch can replace a model set above; the types handled here are separate from 46
		// and 66 to 95, so none of them is overwritten.
		switch (this.type) {
		case 1:
			this.model = SceneRenderer.getMesh(117, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.model.translate(this.x, this.y, this.z + 10);
			this.model.rotate(this.orientation, 0, 0, 1);
			break;

		case 2:
		case 3:
			this.model = SceneRenderer.getMesh(118, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.model.resetTransform();
			this.model.translate(this.x, this.y, this.z);
			// Tilts the mesh by 0.074 about the axis matching the tile's slope, so it
			// sits flush on the ramp.
			switch (RaceRenderer.tileAt(x, y)) {
			case 2:
				this.model.rotate(-0.074f, 0, 1, 0);
				break;

			case 3:
				this.model.rotate(0.074f, 1, 0, 0);
				// The x-axis ramp tilt also gets a lift of 31 units, which the other slopes do
				// not.
				this.model.translate(0, 0, -1 + 32);
				break;

			case 4:
				this.model.rotate(-0.074f, 1, 0, 0);
				break;

			case 5:
				this.model.rotate(0.074f, 0, 1, 0);
				break;
			}
			if (this.type == 3)
				this.model.translate(0, 60, 0);
			this.model.translate(0, 0, 10);
			break;

		case 6:
			this.model = SceneRenderer.getMesh(407, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.node2 = SceneRenderer.getMesh(408, 2, true).cloneNode();
			this.node2.initInstance();
			this.node2.setEnabled(false);
			break;

		case 42:
			this.model = SceneRenderer.getMesh(402, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.node2 = SceneRenderer.getMesh(414, 2, true).cloneNode();
			this.node2.initInstance();
			this.node2.setEnabled(false);
			this.node3 = SceneRenderer.getMesh(415, 2, true).cloneNode();
			if (this.node3 != null) {
				this.node3.initInstance();
				this.node3.setEnabled(false);
			}
			break;

		case 43:
			this.model = SceneRenderer.getMesh(403, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.node2 = SceneRenderer.getMesh(404, 2, true).cloneNode();
			this.node2.initInstance();
			this.node2.setEnabled(false);
			this.node3 = SceneRenderer.getMesh(419, 2, true).cloneNode();
			this.node3.initInstance();
			this.node3.setEnabled(false);
			break;

		case 44:
			this.model = SceneRenderer.getMesh(401, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.node2 = SceneRenderer.getMesh(416, 2, true).cloneNode();
			this.node2.initInstance();
			this.node2.setEnabled(false);
			break;

		case 45:
			this.model = SceneRenderer.getMesh(413, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.node2 = SceneRenderer.getMesh(411, 2, true).cloneNode();
			this.node2.initInstance();
			this.node2.setEnabled(false);
			break;

		case 48:
			this.model = SceneRenderer.getMesh(409, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			this.node2 = SceneRenderer.getMesh(408, 2, true).cloneNode();
			this.node2.initInstance();
			this.node2.setEnabled(false);
			break;

		case 49:
			this.model = SceneRenderer.getMesh(405, 2, true).cloneNode();
			this.model.initInstance();
			this.model.setEnabled(false);
			break;

		case 50:
			// Low two bits of the index pick a quarter turn. Index 6 gives 2 * 0.25 = 0.5, and
			// drawAt multiplies by 360, so 180 degrees. Type 50 creates no mesh and draws through
			// the shared strip geometry.
			this.orientation = index & 3;
			this.orientation *= 0.25f;
			break;
		}

		// Registration comes after all transforms are set; a type with no meshes, such as 50,
		// registers nothing.
		if (this.model != null)
			SceneRenderer.addMesh(this.model);
		if (this.node2 != null)
			SceneRenderer.addMesh(this.node2);
		if (this.node3 != null)
			SceneRenderer.addMesh(this.node3);
	}

	/**
	 * Renders the object.
	 */
	public final void animate() {
		// Type 50 renders immediately, then returns at the null-model check below because it never
		// has a model.
		if (type == 50) {
			updateWave(GameState.tick);
			// Half the time since the object's trigger, clamped to 0..1024 and inverted. The
			// squared value >> 11 lies in 0..512, so the sine index stays within 256..768.
			int t = GameState.tick - GameState.getTriggerTimes()[index] >> 1;
			if (t > 1024)
				t = 1024;
			if (t < 0)
				t = 0;
			t = 1024 - t;
			t = t * t >> 11;
			float scale = 1.0f - 1.3f * GameState.sineTable[256 + t] / 1024f;
			drawAt(x, y, z, orientation, scale);
		}
		if (model == null)
			return;
	    float scaleZ;
		switch (type) {
		case 1:
			scaleZ = 1.0f;
			// Ticks since this object's trigger. It is reused by case 42 below, since a switch
			// shares one scope.
			int elapsed = GameState.tick - GameState.getTriggerTimes()[index];
			// In this state the item flattens and recovers: 200 ticks gives 0.8, squared to 0.64;
			// 700 gives 0.49; from 1000 ticks on it stays 1.
			if (GameState.values[4] == 9) {
				if (elapsed < 500)
					scaleZ = (1000 - elapsed) / 1000f;
				else if (elapsed < 1000)
					scaleZ = elapsed / 1000f;
				if (scaleZ > 0.01)
					scaleZ *= scaleZ;
			}
			model.resetTransform();
			model.translate(x, y, z);
			// & binds looser than + and -, so the sum is masked to 0..4095 and becomes a fraction
			// of a turn. Adding 2x + 2y puts neighbours out of step; for tick 5000, x 10 and y 0,
			// 5020 & 4095 = 924, which is about 0.226 turn.
			model.rotate((GameState.tick + ((int) x << 1) + ((int) y << 1) & 4096 - 1) / 4096f, 0, 0, 1);
			if (scaleZ != 1.0F) {
				model.scale(1.0F, 1.0F, scaleZ);
			}            
			model.applyTransform();
			break;

		case 2:
		case 3:
			// Types 2 and 3 were placed in the constructor, so only the stored transform is
			// reapplied.
			model.applyTransform();
			if (node2 != null) {
				node2.resetTransform();
				node2.translate(x, y, z + 50);
				node2.rotate((GameState.tick + ((int) x << 1) + ((int) y << 1) & 2048 - 1) / 2048f, 0, 0, 1);
				node2.scale(0.3f, 0.3f, 0.3f);
				node2.applyTransform();
			}
			break;

		case 6:
		case 48:
			// While the item table still holds this type the pickup spins in place; otherwise both
			// parts are hidden.
			if (GameState.getObjectItems()[index][0] == type) {
				model.resetTransform();
				model.translate(x, y, z);
				model.rotate((GameState.tick + ((int) x << 1) + ((int) y << 1) & 4096 - 1) / 4096f, 0, 0, 1);
				model.applyTransform();
				if (node2 != null) {
					node2.resetTransform();
					node2.translate(x, y, z);
					// Tilts to match the ramp the same way the constructor does for types 2 and 3.
					switch (RaceRenderer.tileAt(x, y)) {
					case 2:
						node2.rotate(-0.074f, 0, 1, 0);
						break;

					case 3:
						node2.rotate(0.074f, 1, 0, 0);
						break;

					case 4:
						node2.rotate(-0.074f, 1, 0, 0);
						break;

					case 5:
						node2.rotate(0.074f, 0, 1, 0);
						break;
					}
					node2.translate(0, 0, 10);
					node2.rotate((GameState.tick + ((int) x << 1) + ((int) y << 1) & 4096 - 1) / 4096f, 0, 0, 1);
					node2.applyTransform();
				}
			} else {
				model.hide();
				if (node2 != null)
					node2.hide();
			}
			break;

		case 42: {
			if (GameState.getObjectItems()[index][0] == type) {
				node2.hide();
				if (node3 != null)
					node3.hide();
				model.resetTransform();
				model.translate(x, y, z);
				model.rotate((GameState.tick + ((int) x << 1) + ((int) y << 1) & 4096 - 1) / 4096f, 0, 0, 1);
				model.applyTransform();
			} else {
				// After pickup, node3 grows from 1.5 to 2.5 over 200 ticks and then hides. node2
				// grows by 1 + elapsed/150 and hides once that passes 3.5, which is after 375
				// ticks.
				elapsed = GameState.tick - GameState.getTriggerTimes()[index];
				if (node3 != null)
					if (elapsed > 200) {
						node3.hide();
					} else {
						scaleZ = 1.5f + elapsed / 200f;
						node3.show();
						node3.resetTransform();
						node3.translate(x, y, z + 20);
						node3.scale(scaleZ, scaleZ, scaleZ);
						node3.applyTransform();
					}
				scaleZ = 1 + elapsed / 150f;
				if (scaleZ > 3.5f) {
					model.hide();
					node2.hide();
				} else {
					model.hide();
					node2.show();
					node2.resetTransform();
					node2.translate(x, y, z + 20);
					node2.scale(scaleZ, scaleZ, 1);
					node2.rotate((elapsed & 2048 - 1) / 2048f, 0, 0, 1);
					node2.applyTransform();
				}
			}
			break;
		}

		case 43: {
			model.resetTransform();
			model.translate(x, y, z + 200);
			model.applyTransform();
			node2.resetTransform();
			node2.translate(x, y, z + 200);
			// node2 turns about y once every 4096 ticks; node3 is turned a quarter turn about z,
			// then spins about x every 1024 ticks.
			node2.rotate((GameState.tick & 4096 - 1) / 4096f, 0, 1, 0);
			node2.applyTransform();
			node3.resetTransform();
			node3.translate(x, y - 200, z + 200);
			node3.rotate(0.25f, 0, 0, 1);
			node3.rotate((GameState.tick & 1024 - 1) / 1024f, 1, 0, 0);
			node3.applyTransform();
			break;
		}

		case 44: {
			model.resetTransform();
			model.translate(x, y + 70, z);
			model.applyTransform();
			// Counts down from 2047 to 0 on each 2048-tick cycle, phased by position. node2 shows
			// in the last 1600 ticks: at 1599, s is about 0.89 and posY about y - 442; at 0, s is
			// 0.5 and posY is y - 130.
			int countdown = 2047 - ((int) (GameState.tick + x + y) & 2048 - 1);
			if (countdown < 1600) {
				float f = countdown / 2048f;
				float s = f * 0.5f + 0.5f;
				float posY = y - 200 - countdown * 0.1953125f + 70;
				node2.show();
				node2.resetTransform();
				node2.translate(x, posY, z + 100);
				node2.scale(s, s, s);
				node2.applyTransform();
			} else {
				node2.hide();
			}
			break;
		}

		case 45: {
			int t = GameState.tick - GameState.getTriggerTimes()[index];
			if (t > 1024)
				t = 1024;
			if (t < 0)
				t = 0;
			t = 1024 - t;
			t = t * t >> 11;
			// The model rises by 240 times this value, and node2 stretches in z to fill the gap
			// only while the value exceeds 0.1.
			scaleZ = -GameState.sineTable[256 + t] / 1024f;
			model.resetTransform();
			model.translate(x, y, z + 240 * scaleZ);
			model.applyTransform();
			if (scaleZ > 0.1f) {
				node2.show();
				node2.resetTransform();
				node2.translate(x, y, z);
				node2.scale(1, 1, scaleZ);
				node2.applyTransform();
			} else {
				node2.hide();
			}
			break;
		}

		case 49:
			model.resetTransform();
			model.translate(x, y, z + 10);
			model.rotate((GameState.tick + ((int) x << 1) + ((int) y << 1) & 4096 - 1) / 4096f, 0, 0, 1);
			model.applyTransform();
			break;

		case 46: {
			if (GameState.getObjectItems()[index][0] != 46) {
				model.hide();
			} else {
				int t = GameState.tick - GameState.getTriggerTimes()[index];
				if (t > 512)
					t = 512;
				if (t < 0)
					t = 0;
				t = 512 - t;
				// Over a 512 range the square >> 9 keeps t within 0..512.
				t = t * t >> 9;
				// At the trigger t = 512 and the index is 768; from 512 ticks on the index is 256.
				scaleZ = 1.0f + GameState.sineTable[256 + t] / -2048f;
				model.resetTransform();
				model.translate(x, y, z);
				model.scale(scaleZ, scaleZ, scaleZ);
				model.applyTransform();
			}
			break;
		}

		default:
			if (model != null)
				model.applyTransform();
			break;
		}
	}

	/**
	 * Initialises static resources.
	 */
	public static void initResources() {
		// Only the first call builds anything, so the in-place rescaling of the two tables happens
		// once.
		if (vertexBuffer != null)
			return;

		for (int i = 0; i < segmentDirections.length; i++) {
			segmentDirections[i][0] = (int) (400.0f * segmentDirections[i][0]);
			segmentDirections[i][1] = (int) (400.0f * segmentDirections[i][1]);
		}
		for (int i = 0; i < segmentMovements.length; i++) {
			float f1 = segmentMovements[i][0];
			float f2 = segmentMovements[i][1];
			float f3 = 1f / (float) Math.sqrt(f1 * f1 + f2 * f2);
			f1 *= f3 * 360.0f;
			f2 *= f3 * 360.0f;
			segmentMovements[i][0] = (int) f1;
			segmentMovements[i][1] = (int) f2;
		}

		transform = new Transform();
		vertexBuffer = new VertexBuffer();
		PolygonMode po = new PolygonMode();
		po.setCulling(PolygonMode.CULL_NONE);
		appearance = new Appearance();
		appearance.setPolygonMode(po);

		// Five strips of five vertices: positions are three shorts each and colours are three
		// bytes each.
		int vvertices = 5 * 5;
		vertexArray = new VertexArray(vvertices, 3, 2);
		colorArray = new VertexArray(vvertices, 3, 1);
		vertexBuffer.setColors(colorArray);
		// A scale of 0.1 makes one short unit a tenth of a scene unit.
		vertexBuffer.setPositions(vertexArray, 0.1f, null);

		vertices = new short[vvertices * 3];
		colors = new byte[vvertices * 3];

		// Only the two fixed end points of each strip are written here, at the base plus and minus
		// 1.5 sway. The skip of 9 leaves vertices 2 to 4 for updateWave. For strip 0 the ends are
		// (-481, -240) and (481, 240).
		int ioff = 0;
		for (int i = 0; i < 5; i++) {
			// points
			vertices[ioff++] = (short) (segmentDirections[i][0] - segmentMovements[i][0] * 3 / 2);
			vertices[ioff++] = (short) (segmentDirections[i][1] - segmentMovements[i][1] * 3 / 2);
			vertices[ioff++] = (short) 0;
			vertices[ioff++] = (short) (segmentDirections[i][0] + segmentMovements[i][0] * 3 / 2);
			vertices[ioff++] = (short) (segmentDirections[i][1] + segmentMovements[i][1] * 3 / 2);
			vertices[ioff++] = (short) 0;
			ioff += 9;
		}
		
		// Each strip of 5 indices forms three triangles, and strip k uses vertices 5k to 5k + 4.
		int[] indices = new int[vvertices];
		int[] lengths = new int[5];
		for (int i = 0; i < 5; i++)
			lengths[i] = 5;
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
		indexBuffer = new TriangleStripArray(indices, lengths);
	}

	/**
	 * Updates the animated strip geometry and colours.
	 */
	private static void updateWave(int time) {
		// Rebuilding is skipped when several type 50 objects animate on the same tick.
		if (lastTime == time)
			return;
		lastTime = time;
		int j = 0;
		// j is the vertex position within a strip. The first two, the fixed ends, get colour
		// 200/255/200; the rest get 50 for red and blue and 170 plus a wave for green.
		for (int i = 0; i < 5 * 5; i++) {
			// The index is (i * 140 - time) & 1023, so the wave moves along the vertices over
			// time.
			int wave = GameState.sineTable[i * 5 * 28 - time & 1024 - 1] >> 4;
			byte dim = (byte) (j < 2 ? 200 : 50);
			byte bright = (byte) (j < 2 ? 255 : 170 + wave);
			if (bright > 255)
				bright = (byte) 255;
			colors[3 * i + 0] = dim;
			colors[3 * i + 1] = bright;
			colors[3 * i + 2] = dim;
			if (++j >= 5)
				j = 0;
		}
		// Per strip, vertex 2 and vertex 3 swing along the sway direction by sinusA * d / 1024
		// around base - d and base + d at half height; vertex 4 is the apex above the base.
		for (int i = 0; i < 5; i++) {
			short sinusA = GameState.sineTable[i * 5 * 28 - time & 1024 - 1];
			int sinusB = i * 32 * 5 - time / 2 & 1024 - 1;
			// Squaring and shifting keeps the index within 0..1022, e.g. 1000 gives 976, and makes
			// the height change speed up along the cycle.
			sinusB = (sinusB * sinusB) >> 10;
			short z = (short) (2300 - GameState.sineTable[sinusB]);
			int baseX = segmentDirections[i][0];
			int baseY = segmentDirections[i][1];
			int dX = segmentMovements[i][0];
			int dY = segmentMovements[i][1];
			int i1 = (i * 5 + 2) * 3;
			vertices[i1++] = (short) (baseX - dX + (sinusA * dX >> 10));
			vertices[i1++] = (short) (baseY - dY + (sinusA * dY >> 10));
			vertices[i1++] = (short) (z >> 1);
			vertices[i1++] = (short) (baseX + dX + (sinusA * dX >> 10));
			vertices[i1++] = (short) (baseY + dY + (sinusA * dY >> 10));
			vertices[i1++] = (short) (z >> 1);
			vertices[i1++] = (short) baseX;
			vertices[i1++] = (short) baseY;
			vertices[i1++] = (short) z;
		}
		// Copies the rebuilt arrays into the VertexArrays used by vertexBuffer.
		vertexArray.set(0, 5 * 5, vertices);
		colorArray.set(0, 5 * 5, colors);
	}

	/**
	 * Reuses one shared Transform: it moves to the object, turns rotation * 360 degrees about z,
	 * scales z only, then renders straight through SceneRenderer's Graphics3D.
	 */
	private static void drawAt(float xPos, float yPos, float zPos, float rotation, float scale) {
        transform.setIdentity();        
        transform.postTranslate(xPos, yPos, zPos);
        transform.postRotate(rotation * 360f, 0, 0, 1);
        transform.postScale(1, 1, scale);
        Graphics3D g3d = SceneRenderer.getGraphics3D();
        g3d.render(vertexBuffer, indexBuffer, appearance, transform);
	}

	private static VertexBuffer vertexBuffer;

	private static IndexBuffer indexBuffer;

	private static VertexArray vertexArray;

	private static VertexArray colorArray;

	private static Appearance appearance;

	private static short[] vertices;

	private static byte[] colors;

	private static Transform transform;

	/**
	 * Tick of the last updateWave rebuild.
	 */
	private static int lastTime;
}
