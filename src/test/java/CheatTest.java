/*
 * Enters a key code during play and checks three things. The code opens four worlds and shows a
 * message. # then ends the hole with no strokes and a 1000 bonus. The saved record stays byte for
 * byte as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	@Test
	public void cheatOpensAllWorldsUnsavedAndHashFinishesTheHole() throws Exception {
		GameDriver.startToMenu();
		GameDriver.playFirstHole();
		GameDriver.toPlay();
		// Snapshot taken before the code, compared at the end.
		byte[] saved = DeviceUtil.loadRecord("DCGGmS");
		int[] code = {'6', '2', '3', '6', '3', '7', '7'};
		for (int i = 0; i < code.length; i++)
			GameDriver.press(code[i]);
		GameDriver.waitForScreen(115);
		assertEquals(4, DCValley3D.worldsCleared);
		Thread.sleep(500);
		assertTrue(GameDriver.message().startsWith("Cheat on"));
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(36);
		GameDriver.press('#');
		GameDriver.waitForScreen(34);
		Thread.sleep(500);
		assertEquals("Strokes: 0  Bonus: 1000 ", GameDriver.message());
		GameDriver.press(GameDriver.SOFT_LEFT);
		GameDriver.waitForScreen(37);
		assertTrue(java.util.Arrays.equals(saved, DeviceUtil.loadRecord("DCGGmS")));
	}
}
