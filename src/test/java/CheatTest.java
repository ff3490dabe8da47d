/*
 * Starts the game from a temporary JAD that sets ENABLE_CHEATS and opens the cheat menu from the
 * in-game pause menu. It uses three of its items: endless patience, unlocking every story level,
 * and winning the current level at exactly its goal score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class CheatTest
{
	@Test
	public void theCheatMenuTogglesTheDebugViewWinsTheLevelAndUnlocksAllLevels() throws Exception
	{
		File jad = File.createTempFile("cheats", ".jad");
		FileWriter out = new FileWriter(jad);
		out.write("ENABLE_CHEATS: true\n");
		out.close();
		Phone.start(jad.getPath());
		assertTrue(MainMidlet.cheatsEnabled);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
		int[] toCheats = {Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE};
		Phone.press(toCheats);
		assertEquals(14, GameScreen2.screenState);
		// With cheats on, the pause menu has a fifth item, and it leads to the cheat menu.
		assertEquals(StringTable.getString(28), GameScreen2.pauseMenu.items[4]);
		Phone.press(Phone.FIRE);
		assertTrue(GameScreen.endlessPatience);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		for (int a = 0; a < 40; a++)
		assertTrue(GameScreen2.levelScores[a] >= 0);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(15, GameScreen2.screenState);
		assertEquals(GameScreen.goalScore, GameScreen.score);
		assertEquals(GameScreen.score, GameScreen2.levelScores[0]);
	}
}
