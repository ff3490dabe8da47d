/*
 * Plays story level 2 in one session shared by the tests in name order. Test a serves one group on
 * table 0 through every state with the number keys, and b lets the level run out below its goal.
 * The later tests drive Slot, Piece and the scoring methods directly on objects of their own. Keys
 * 52 to 57 act on tables 0 to 5, 49 takes an order to the kitchen and 51 drops dishes at the dish
 * station, as Phone.serve also uses them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start(null);
		// A score of 0 unlocks level 2, and the level menu cursor then starts on it.
		GameScreen2.levelScores[1] = 0;
		int[] keys = {Phone.FIRE, Phone.FIRE};
		Phone.press(keys);
		assertEquals(2, GameScreen2.levelNumber);
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
	}

	/**
	 * The table that until watches; a sets it to table 0.
	 */
	static Slot table = null;

	// game time until the first table is in the state, at most 60 s
	static void until(int state)
	{
		for (int ms = 0; ms < 60000 && table.state != state; ms += 100)
		Phone.pass(100);
		assertEquals(state, table.state);
	}

	@Test
	public void a_aGroupIsSeatedAndServedThroughEveryStateWithTheKeys()
	{
		table = GameScreen.tables[0];
		for (int ms = 0; ms < 20000 && GameScreen.waitingGroups.size == 0; ms += 100)
		Phone.pass(100);
		Piece group = (Piece) GameScreen.waitingGroups.get(0);
		Phone.press(Phone.FIRE);
		Phone.press(52);
		assertTrue(table.group == group);
		assertEquals(0, GameScreen.waitingGroups.size);
		until(1);
		until(2);
		int score = GameScreen.score;
		Phone.press(52);
		until(3);
		// Taking the order adds scoreValues[0], 50 points.
		assertEquals(score + LevelData.scoreValues[0], GameScreen.score);
		assertEquals(1, GameScreen.handItems[0]);
		Phone.press(49);
		for (int ms = 0; ms < 20000 && GameScreen.counters[0].readyTable != 8; ms += 100)
		Phone.pass(100);
		Phone.press(52);
		// Walking takes game time, so 3 s pass before the hand is checked for the plate.
		Phone.pass(3000);
		assertEquals(3, GameScreen.handItems[0]);
		Phone.press(52);
		until(5);
		until(6);
		score = GameScreen.score;
		Phone.press(52);
		until(7);
		assertEquals(score + LevelData.scoreValues[4], GameScreen.score);
		Phone.pass(2500);
		// After 2.5 s the group leaves, adding column 3 of its groupTable row plus its remaining
		// patience times column 4.
		assertEquals(score + LevelData.scoreValues[4] + GameScreen.groupTable[group.type][3] + group.patience * GameScreen.groupTable[group.type][4], GameScreen.score);
		assertTrue(table.group == null);
		score = GameScreen.score;
		Phone.press(52);
		// Clearing the table puts dishes (item 4) in hand and adds scoreValues[2], 50 points.
		Phone.pass(3000);
		assertEquals(4, GameScreen.handItems[0]);
		assertEquals(score + LevelData.scoreValues[2], GameScreen.score);
		assertEquals(0, table.state);
		Phone.press(51);
		Phone.pass(3000);
		assertEquals(0, GameScreen.handItems[0]);
	}

	@Test
	public void b_aLevelEndingBelowItsGoalIsPlayedAgain()
	{
		assertTrue(Phone.until(15, 300000));
		assertTrue(GameScreen.score < GameScreen.goalScore);
		Phone.confirm();
		assertTrue(Phone.until(16, 3000));
		assertEquals(2, GameScreen2.levelNumber);
		// Level 3 stays locked at -1 because level 2 was not won.
		assertEquals(-1, GameScreen2.levelScores[2]);
	}

	@Test
	public void c_aTableTakesOnlyAGroupItsSeatsHoldAndTurnsItAround()
	{
		Slot pairTable = new Slot((byte) 8, new byte[] {0, 0}, new byte[] {0, 0});
		// Three guests do not fit two seats, so placeGroup refuses them.
		assertFalse(pairTable.placeGroup(new Piece((byte) 1, (byte) 0, new byte[] {1, 2, 3})));
		assertTrue(pairTable.placeGroup(new Piece((byte) 1, (byte) 0, new byte[] {1, 2})));
		assertEquals(2, pairTable.seatGuests[0]);
		assertEquals(1, pairTable.seatGuests[1]);
		pairTable.rotateGuests();
		assertEquals(1, pairTable.seatGuests[0]);
		assertEquals(2, pairTable.seatGuests[1]);
	}

	@Test
	public void d_seatsInTheGuestsColoursScoreAndOthersTakeTheNewColour()
	{
		Slot seats = new Slot((byte) 8, new byte[] {1, 1}, new byte[] {1, 1});
		seats.placeGroup(new Piece((byte) 1, (byte) 0, new byte[] {1, 1}));
		int score = GameScreen.score;
		seats.seatGroup();
		// Two seats that match their guests add 200 and give seat 0 a streak of 2, which the label
		// shows as x2.
		assertEquals(score + 200, GameScreen.score);
		assertEquals(2, seats.seatStreaks[0]);
		assertEquals(1, seats.state);
		assertEquals(StringTable.getString(8) + "x2", GameScreen.labelTexts[8][1]);
		seats = new Slot((byte) 8, new byte[] {1, 1}, new byte[] {3, 3});
		seats.placeGroup(new Piece((byte) 1, (byte) 0, new byte[] {2, 2}));
		seats.seatGroup();
		// Mismatched guests add nothing; seat 0 takes guest colour 2 and its streak starts again
		// at 1.
		assertEquals(score + 200, GameScreen.score);
		assertEquals(2, seats.seatColours[0]);
		assertEquals(1, seats.seatStreaks[0]);
	}

	@Test
	public void e_aGroupOutOfPatienceLeavesWithAPenalty()
	{
		Slot seats = new Slot((byte) 8, new byte[] {0, 0}, new byte[] {0, 0});
		Piece group = new Piece((byte) 1, (byte) 0, new byte[] {1});
		seats.placeGroup(group);
		seats.setState((byte) 2);
		group.patience = 1;
		group.patienceTimer = 1;
		GameScreen.score = 1000;
		// One 100 ms tick with patience 1 and timer 1 ends the patience: the table goes to state 7
		// with tableCleared set, and leavePenalties[0] comes off the score.
		seats.tick(100);
		assertEquals(7, seats.state);
		assertTrue(seats.tableCleared);
		assertEquals(1000 - GameScreen.leavePenalties[0], GameScreen.score);
	}

	@Test
	public void e_aDrinkBroughtTooLateToAGuestWhoJumpedUpEarnsNoPatience()
	{
		Slot seats = new Slot((byte) 8, new byte[] {0, 0}, new byte[] {0, 0});
		Piece group = new Piece((byte) 1, (byte) 0, new byte[] {1});
		seats.placeGroup(group);
		seats.savedState = 1;
		seats.state = 4;
		seats.jumpTimer = 100;
		GameScreen.handItems[0] = 1;
		GameScreen.handItems[1] = 2;
		// With savedState 1 and state 4, the drink in hand 1 ends the jump; the table goes back to
		// state 1 and patience is asserted at 6.
		assertTrue(seats.performAction());
		GameScreen.emptyHand(0);
		assertEquals(1, seats.state);
		assertEquals(6, group.patience);
	}

	@Test
	public void f_theSameEventInARowIsAComboWorthMore()
	{
		int score = GameScreen.score;
		GameScreen.scoreEvent((byte) 3);
		GameScreen.scoreEvent((byte) 3);
		// The second event in a row counts double: 50 + 100 = 150, three times scoreValues[3].
		assertEquals(score + 3 * LevelData.scoreValues[3], GameScreen.score);
		assertEquals(StringTable.getString(92) + " x2", GameScreen.labelTexts[GameScreen.waiterPos][1]);
		GameScreen.scoreEvent((byte) 0);
		// A different event, here 0, resets comboCount.
		assertEquals(0, GameScreen.comboCount);
	}

	@Test
	public void g_everyLevelFileLoadsWithGroupsThatFitItsTables()
	{
		for (int n = 1; n <= 40; n++)
		{
			GameScreen2.levelNumber = (byte) n;
			GameScreen.loadLevel((byte) n);
			assertTrue(n + ": goal", 0 < GameScreen.goalScore && GameScreen.goalScore < GameScreen.expertScore);
			int seats = 0;
			for (int a = 0; a < 6; a++)
			if (GameScreen.tables[a].mode == 0)
			seats = Math.max(seats, GameScreen.tables[a].seatCount);
			// Every group of the level must fit the largest open (mode 0) table.
			for (int a = 0; a < GameScreen.levelGroups.length; a++)
			assertTrue(n + ": group " + a, GameScreen.levelGroups[a].guestCount <= seats);
		}
	}
}
