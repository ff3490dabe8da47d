/*
 * Plays story levels in one session, a before b. Test a wins level 2 and checks that level 3 opens
 * and is saved. Test b quits level 3, unlocks up to level 10, wins it and follows the world map
 * into level 11 of the next world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start(null);
	}

	// from the briefing: fire once it has slid in, then the level plays
	static void play()
	{
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
	}

	@Test
	public void a_aClearedLevelOpensTheNextOneAndIsSaved()
	{
		GameScreen2.levelScores[0] = 900;
		GameScreen2.levelScores[1] = 0;
		Phone.press(Phone.FIRE);
		assertEquals(12, GameScreen2.screenState);
		assertEquals(1, GameScreen2.levelCursor);
		// Level 3 is locked, so RIGHT cannot move the cursor past level 2.
		Phone.press(Phone.RIGHT);
		assertEquals(1, GameScreen2.levelCursor);
		Phone.press(Phone.LEFT);
		assertEquals(0, GameScreen2.levelCursor);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(16, GameScreen2.screenState);
		assertEquals(2, GameScreen2.levelNumber);
		play();
		assertTrue(Phone.serveUntil(15, 300000));
		assertTrue(GameScreen.score + " < " + GameScreen.goalScore, GameScreen.score >= GameScreen.goalScore);
		Phone.confirm();
		// The next level is unlocked as soon as the results are confirmed, before its briefing
		// appears.
		assertEquals(0, GameScreen2.levelScores[2]);
		assertTrue(Phone.until(16, 3000));
		assertEquals(3, GameScreen2.levelNumber);
		int score = GameScreen2.levelScores[1];
		GameScreen2.levelScores = null;
		MainMidlet.loadGame();
		assertEquals(score, GameScreen2.levelScores[1]);
		assertEquals(0, GameScreen2.levelScores[2]);
		assertEquals(-1, GameScreen2.levelScores[3]);
	}

	@Test
	public void b_theWorldChangesAfterTheTenthLevel()
	{
		play();
		// Pause menu, its fourth item (quit), then FIRE to confirm.
		int[] quit = {Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE};
		Phone.press(quit);
		assertEquals(3, GameScreen2.screenState);
		// Scores of 0 unlock levels 4 to 10, so the level menu opens on level 10.
		for (int a = 3; a < 10; a++)
		GameScreen2.levelScores[a] = 0;
		Phone.press(Phone.FIRE);
		assertEquals(9, GameScreen2.levelCursor);
		Phone.press(Phone.FIRE);
		assertEquals(0, GameScreen.loadedWorld);
		play();
		assertTrue(Phone.serveUntil(15, 400000));
		assertTrue(GameScreen.score + " < " + GameScreen.goalScore, GameScreen.score >= GameScreen.goalScore);
		Phone.confirm();
		assertTrue(Phone.until(22, 3000));
		assertEquals(0, GameScreen2.mapPage);
		// The map shows page 0 first and turns to page 1 within 6 s of game time.
		Phone.pass(6000);
		assertEquals(1, GameScreen2.mapPage);
		assertTrue(Phone.until(16, 12000));
		assertEquals(11, GameScreen2.levelNumber);
		assertEquals(1, GameScreen.loadedWorld);
	}
}
