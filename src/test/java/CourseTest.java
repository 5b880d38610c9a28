/*
 * Checks the first hole as loaded, the camera projection and terrain lookups, triangle containment
 * and angles in turns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first hole as the MIDlet loads it, and the rules the renderers rest on. */
public class CourseTest {
	/**
	 * Loads once; every test reads the same hole.
	 */
	@BeforeClass
	public static void loadFirstHole() throws Exception {
		GameDriver.startToMenu();
		GameDriver.playFirstHole();
	}

	@Test
	public void holeLoadsInTenStepsWithItsObjectsWallsAndCameras() throws Exception {
		GameState board = GameDriver.board();
		// A finished load reports step 11, checked on the display thread.
		assertTrue(GameDriver.onGameThread(() -> board.loadStep() == 11));
		assertEquals(0, GameState.values[36]);
		assertEquals(6, GameState.getObjects().length);
		assertEquals(4, GameState.walls.length);
		assertEquals(3, RaceRenderer.cameraZones.length);
		assertEquals(2, board.markers.length);
		assertNotNull(RaceRenderer.startTriangle);
		assertEquals(-4, RaceRenderer.cameraState);
		// the ball waits on the tee, aimed straight at the hole (+y, a quarter turn)
		assertEquals(300, GameState.values[15] / 8.533334f, 1);
		assertEquals(300, GameState.values[16] / 8.533334f, 1);
		assertEquals(256, GameState.values[7], 1);
		GameDriver.paint();
	}

	@Test
	public void pointsOnOneRayFromTheCameraProjectToOneScreenPoint() throws Exception {
		GameDriver.run(() -> {
			float[] eye = {0, 0, 0, 1};
			// With w 0 the direction is rotated but not moved. Points one and three steps along it
			// must project within half a pixel of each other.
			float[] ray = {10, 5, -50, 0};
			SceneRenderer.getCameraTransform().transform(eye);
			SceneRenderer.getCameraTransform().transform(ray);
			float[] near = {eye[0] + ray[0], eye[1] + ray[1], eye[2] + ray[2], 1};
			float[] far = {eye[0] + 3 * ray[0], eye[1] + 3 * ray[1], eye[2] + 3 * ray[2], 1};
			SceneRenderer.projectPoint(near);
			SceneRenderer.projectPoint(far);
			assertEquals(near[0], far[0], 0.5f);
			assertEquals(near[1], far[1], 0.5f);
		});
	}

	@Test
	public void slopeFallsAcrossItsCellAndFlatFloorIsLevel() {
		// row 5 of the first course falls toward +y, from the height of row 4 (60) to row 6 (0)
		assertEquals(4, RaceRenderer.tileAt(300, 610));
		// Row 5 spans y 600 to 720, so y 610 is 10/120 in: 60 - 5 = 55. y 710 gives 60 - 55 = 5.
		assertEquals(55, RaceRenderer.heightAt(300, 610), 1);
		assertEquals(5, RaceRenderer.heightAt(300, 710), 1);
		assertEquals(1, RaceRenderer.tileAt(300, 300));
		assertEquals(60, RaceRenderer.heightAt(300, 300), 1);
		assertEquals(0, RaceRenderer.tileAt(30, 300));
	}

	@Test
	public void containsPointTellsInsideEdgeAndOutside() {
		float[] triangle = {0, 0, 100, 0, 0, 100};
		assertTrue(RoadRenderer.containsPoint(20, 20, triangle));
		// (50, 50) lies on the hypotenuse and counts as inside; (60, 60) lies past it.
		assertTrue(RoadRenderer.containsPoint(50, 50, triangle));
		assertFalse(RoadRenderer.containsPoint(60, 60, triangle));
		assertFalse(RoadRenderer.containsPoint(-1, 10, triangle));
	}

	@Test
	public void angleOfCountsTurnsFromTheYAxis() {
		assertEquals(0f, MathUtil.angleOf(0, 1), 0.002f);
		assertEquals(0.125f, MathUtil.angleOf(1, 1), 0.002f);
		assertEquals(0.25f, MathUtil.angleOf(1, 0), 0.002f);
		assertEquals(0.5f, MathUtil.angleOf(0, -1), 0.002f);
		assertEquals(0.75f, MathUtil.angleOf(-1, 0), 0.002f);
		// Direction at -0.2π radians is -0.1 turn, which wraps to 0.9.
		assertEquals(0.9f, MathUtil.angleOf((float) Math.sin(-0.2 * Math.PI), (float) Math.cos(-0.2 * Math.PI)), 0.002f);
	}
}
