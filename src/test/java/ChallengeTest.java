/*
 * Plays one challenge-mode run end to end. It picks a world and stage from the challenge menu,
 * serves guests until the first goal earns an upgrade, and takes the first upgrade offered. It
 * then lets the level run out of lives and checks that the best score lands in one bestScores slot
 * and survives a reload from storage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest
{
	@Test
	public void aReachedGoalEarnsAnUpgradeAndTheBestScoreIsKeptPerWorldAndStage() throws Exception
	{
		Phone.start(null);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(17, GameScreen2.screenState);
		int[] keys = {Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN};
		Phone.press(keys);
		assertEquals(2, GameScreen2.challengeCursor);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		assertEquals(16, GameScreen2.screenState);
		assertTrue(GameScreen.challengeMode);
		assertEquals(1, GameScreen2.levelCode);
		assertEquals(4, GameScreen.lives);
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
		int goal = GameScreen.goalScore;
		// Serves, then moves 200 ms of game time, for at most 300 s, until an upgrade is pending.
		for (int ms = 0; ms < 300000 && GameScreen.pendingUpgrades == 0; ms += 200)
		{
			Phone.serve();
			Phone.pass(200);
		}
		assertTrue(GameScreen.score >= goal);
		Phone.press(Phone.FIRE);
		assertEquals(20, GameScreen2.screenState);
		// The next goal rises by at least challengeLevels[1][1][0], that is 1700 points.
		assertTrue(GameScreen.goalScore >= goal + LevelData.challengeLevels[1][1][0]);
		int reserve = GameScreen.pendingUpgrades;
		assertTrue(reserve > 0);
		int[] levels = {GameScreen.kitchenLevel, GameScreen.speedLevel, GameScreen.decorLevel, GameScreen.stageLevel, GameScreen.coffeeLevel, GameScreen.musicLevel};
		int chosen = GameScreen2.upgradeChoices[0];
		Phone.draw();
		Phone.press(Phone.FIRE);
		assertEquals(2, GameScreen2.screenState);
		assertEquals(reserve - 1, GameScreen.pendingUpgrades);
		int[] after = {GameScreen.kitchenLevel, GameScreen.speedLevel, GameScreen.decorLevel, GameScreen.stageLevel, GameScreen.coffeeLevel, GameScreen.musicLevel};
		// A choice of 6 or more matches none of the six levels, so only lower ones are checked.
		if (chosen < 6)
		assertEquals(levels[chosen] + 1, after[chosen]);
		assertTrue(Phone.until(15, 600000));
		assertEquals(0, GameScreen.lives);
		int best = GameScreen.score;
		assertEquals(best, GameScreen2.bestScores[1]);
		Phone.confirm();
		assertTrue(Phone.until(3, 3000));
		// With levelScores cleared, loadGame must rebuild the scores from the saved record.
		GameScreen2.levelScores = null;
		MainMidlet.loadGame();
		assertEquals(best, GameScreen2.bestScores[1]);
		assertEquals(-1, GameScreen2.bestScores[0]);
	}
}
