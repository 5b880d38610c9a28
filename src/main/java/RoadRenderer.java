import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * The course floor and its static walls, built as geometry from the level data. Floor polygons
 * are rows {column, row, tile type, height}; walls are rows {flag, x1, y1, x2, y2, move type} in
 * 60-unit half steps; every hole (object type 1) gets a dark cup on the floor.
 */
public final class RoadRenderer {
	/** Floor colour of each world's look. */
	private static final int[] floorColors = {0x3c9a3c, 0x58a848, 0x8c9a3c, 0x2f8a5c, 0x6a9ad0};
	private static final int WALL_HEIGHT = 40;

	private final VertexBuffer[] parts = new VertexBuffer[3];
	private final TriangleStripArray[] strips = new TriangleStripArray[3];
	private final Appearance appearance = new Appearance();
	private final Transform identity = new Transform();

	public RoadRenderer() {
		PolygonMode mode = new PolygonMode();
		// No culling, so walls and floor show from either side.
		mode.setCulling(PolygonMode.CULL_NONE);
		appearance.setPolygonMode(mode);
	}

	public void load(byte[][] walls, byte[][] polygons, byte[][] objects, int param) {
		// Parts from an earlier course are dropped first, so an empty part is not drawn from stale
		// data.
		clear();
		// 12 shorts per quad: four corners of x, y, z.
		short[] floor = new short[polygons.length * 12];
		for (int i = 0; i < polygons.length; i++) {
			// Floor cells are 120 units wide. A byte index times 120 stays within ±15360, inside
			// the short range.
			int x = polygons[i][0] * 120, y = polygons[i][1] * 120;
			for (int c = 0; c < 4; c++) {
				// corners in strip order: (0,0) (1,0) (0,1) (1,1), sampled just inside the cell
				int cx = x + (c & 1) * 120, cy = y + (c >> 1) * 120;
				// Each corner is sampled one unit toward the cell's inside, so its height comes
				// from this cell and not from a neighbour. Corner (120, 0) is read at (119, 1).
				float h = RaceRenderer.heightAt(cx + ((c & 1) == 0 ? 1 : -1), cy + ((c >> 1) == 0 ? 1 : -1));
				floor[i * 12 + c * 3] = (short) cx;
				floor[i * 12 + c * 3 + 1] = (short) cy;
				floor[i * 12 + c * 3 + 2] = (short) h;
			}
		}
		set(0, floor, floorColors[param >= 0 && param < 5 ? param : 0]);
		short[] sides = new short[walls.length * 12];
		for (int i = 0; i < walls.length; i++) {
			int x1 = walls[i][1] * 60, y1 = walls[i][2] * 60, x2 = walls[i][3] * 60, y2 = walls[i][4] * 60;
			// Both ends take the floor height at the wall's midpoint.
			int z = (int) RaceRenderer.heightAt((x1 + x2) / 2, (y1 + y2) / 2);
			// Bottom edge, then top edge: strip order for two triangles.
			short[] quad = {(short) x1, (short) y1, (short) z, (short) x2, (short) y2, (short) z,
				(short) x1, (short) y1, (short) (z + WALL_HEIGHT), (short) x2, (short) y2, (short) (z + WALL_HEIGHT)};
			System.arraycopy(quad, 0, sides, i * 12, 12);
		}
		set(1, sides, 0xf0f0f0);
		int holes = 0;
		// Counted first, so cups gets the exact size.
		for (int i = 0; i < objects.length; i++)
			if (objects[i][0] == 1)
				holes++;
		short[] cups = new short[holes * 12];
		for (int i = 0, k = 0; i < objects.length; i++) {
			if (objects[i][0] != 1)
				continue;
			// Objects use 60-unit steps with a 60 offset, so index 2 gives 180.
			int x = objects[i][1] * 60 + 60, y = objects[i][2] * 60 + 60;
			// One unit above the floor, so the cup does not lie in the floor's plane.
			int z = (int) RaceRenderer.heightAt(x, y) + 1;
			short[] quad = {(short) (x - 20), (short) (y - 20), (short) z, (short) (x + 20), (short) (y - 20), (short) z,
				(short) (x - 20), (short) (y + 20), (short) z, (short) (x + 20), (short) (y + 20), (short) z};
			System.arraycopy(quad, 0, cups, k++ * 12, 12);
		}
		set(2, cups, 0x101010);
	}

	/** Part i from quads of four vertices each, one strip a quad. */
	private void set(int part, short[] quads, int color) {
		int quadCount = quads.length / 12;
		// An empty part stays null and render skips it.
		if (quadCount == 0)
			return;
		// Three shorts per vertex at scale 1 with no bias, so positions are world units.
		VertexArray positions = new VertexArray(quadCount * 4, 3, 2);
		positions.set(0, quadCount * 4, quads);
		parts[part] = new VertexBuffer();
		parts[part].setPositions(positions, 1f, null);
		parts[part].setDefaultColor(color);
		int[] lengths = new int[quadCount];
		for (int i = 0; i < quadCount; i++)
			lengths[i] = 4;
		// Strips start at vertex 0 and follow each other, four vertices each.
		strips[part] = new TriangleStripArray(0, lengths);
	}

	public void render(Graphics3D g3d) {
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null)
				g3d.render(parts[i], strips[i], appearance, identity);
	}

	public void clear() {
		for (int i = 0; i < parts.length; i++) {
			parts[i] = null;
			strips[i] = null;
		}
	}

	/** Whether (x, y) lies inside the triangle {x0, y0, x1, y1, x2, y2}, edges included. */
	public static boolean containsPoint(float x, float y, float[] t) {
		float d1 = (x - t[2]) * (t[1] - t[3]) - (t[0] - t[2]) * (y - t[3]);
		float d2 = (x - t[4]) * (t[3] - t[5]) - (t[2] - t[4]) * (y - t[5]);
		float d3 = (x - t[0]) * (t[5] - t[1]) - (t[4] - t[0]) * (y - t[1]);
		boolean negative = d1 < 0 || d2 < 0 || d3 < 0;
		boolean positive = d1 > 0 || d2 > 0 || d3 > 0;
		// Inside when no two edge tests differ in sign. A zero, on an edge, counts as inside for
		// either winding.
		return !(negative && positive);
	}
}
