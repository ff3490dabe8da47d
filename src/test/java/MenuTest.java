/*
 * Runs the menu tests against one game started once, in name order a to f, since each test begins
 * where the last one ended. Tests a to c end on the main menu, d ends in a running level, and e
 * and f press no keys. open counts DOWN presses from the first item, so it relies on each menu
 * opening with its cursor on item 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start(null);
	}

	// from the main menu: down to item n, then fire
	static void open(int item)
	{
		for (int a = 0; a < item; a++)
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void a_settingsSwitchTheSoundAndKeepItAcrossARestart()
	{
		open(2);
		assertEquals(9, GameScreen2.screenState);
		assertEquals("Turn sound off", GameScreen2.settingsMenu.items[1]);
		open(1);
		assertEquals(3, GameScreen2.screenState);
		assertEquals(0, MainMidlet.settings[0]);
		// Toggling sound writes settings[0] and switches InputHelper in the same step.
		assertFalse(InputHelper.soundOn);
		// Setting 1 here means loadConfig can only bring 0 back from the stored record.
		MainMidlet.settings[0] = 1;
		MainMidlet.loadConfig();
		assertEquals(0, MainMidlet.settings[0]);
		assertEquals("Turn sound on", GameScreen2.settingsMenu.items[1]);
		open(2);
		open(1);
		MainMidlet.loadConfig();
		assertEquals(1, MainMidlet.settings[0]);
		assertTrue(InputHelper.soundOn);
	}

	@Test
	public void b_helpHasFourScrollingPagesAndAboutShowsTheVersion()
	{
		open(3);
		assertEquals(4, GameScreen2.screenState);
		int[] pages = {5, 11, 6, 7};
		for (int a = 0; a < pages.length; a++)
		{
			// Page a is item a of the help menu, reached with a DOWN presses from the top.
			for (int b = 0; b < a; b++)
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertEquals(pages[a], GameScreen2.screenState);
			Phone.press(Phone.SOFT_RIGHT);
			assertEquals(4, GameScreen2.screenState);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, GameScreen2.howToPlayScroll);
		Phone.press(Phone.UP);
		assertEquals(1, GameScreen2.howToPlayScroll);
		Phone.press(Phone.SOFT_RIGHT);
		// The first SOFT_RIGHT leaves the page for the help menu, and the second goes on to the
		// main menu.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, GameScreen2.screenState);
		open(4);
		assertEquals(8, GameScreen2.screenState);
		String about = StringTable.getString(43, MainMidlet.appInfo);
		assertTrue(about, about.indexOf("Version 1.0.2") != -1 && about.indexOf('{') == -1);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, GameScreen2.screenState);
	}

	@Test
	public void c_theInGameMenuResumesOpensSettingsAndHelpAndQuitsAfterConfirming()
	{
		open(0);
		Phone.press(Phone.FIRE);
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
		Phone.press(Phone.SOFT_LEFT);
		// The pause menu shows only after a frame has run.
		Phone.pass(100);
		assertEquals(13, GameScreen2.screenState);
		assertEquals(4, GameScreen2.pauseMenu.items.length);
		Phone.press(Phone.FIRE);
		assertEquals(2, GameScreen2.screenState);
		Phone.press(Phone.SOFT_LEFT);
		Phone.pass(100);
		open(1);
		assertEquals(4, GameScreen2.screenState);
		// Help opened from the pause menu returns to the pause menu, not to the main menu.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(13, GameScreen2.screenState);
		open(2);
		assertEquals(9, GameScreen2.screenState);
		Phone.press(Phone.FIRE);
		assertEquals(13, GameScreen2.screenState);
		open(3);
		assertEquals(21, GameScreen2.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(13, GameScreen2.screenState);
		open(3);
		Phone.press(Phone.FIRE);
		assertEquals(3, GameScreen2.screenState);
	}

	@Test
	public void d_hidingThePhonePausesTheLevelAndShowingItResumes()
	{
		open(0);
		Phone.press(Phone.FIRE);
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
		Phone.pass(1000);
		int clock = (int) GameScreen.frameClock;
		MainMidlet.gameScreen.hideNotify();
		assertTrue(MainMidlet.paused);
		Phone.pass(100);
		assertEquals(13, GameScreen2.screenState);
		// Five seconds pass while the game is hidden; frameClock must not move until the level is
		// resumed.
		Phone.pass(5000);
		MainMidlet.gameScreen.showNotify();
		assertFalse(MainMidlet.paused);
		assertEquals(clock, (int) GameScreen.frameClock);
		Phone.press(Phone.FIRE);
		Phone.pass(1000);
		assertEquals(2, GameScreen2.screenState);
		assertTrue(GameScreen.frameClock > clock);
	}

	@Test
	public void e_recordsThatAreEmptyOrDamagedGiveANewGame() throws Exception
	{
		// levelScores[5] is set in memory, so a later value of -1 shows that the scores were
		// rebuilt.
		GameScreen2.levelScores[5] = 700;
		Storage.writeRecord("save", 2, new byte[] {0, 0, 0});
		MainMidlet.loadGame();
		assertEquals(1, Storage.openRecord("save", 2).available());
		MainMidlet.loadGame();
		assertEquals(0, GameScreen2.levelScores[0]);
		assertEquals(-1, GameScreen2.levelScores[5]);
		assertEquals(-1, GameScreen2.bestScores[11]);
		// A new save holds 40 levels of 5 bytes plus 12 best scores of 4 bytes: 200 + 48 = 248
		// bytes.
		assertEquals(40 * 5 + 12 * 4, Storage.openRecord("save", 2).available());
	}

	@Test
	public void f_textsFillTheirPlaceholdersAndKeepOneObjectAnId()
	{
		assertEquals("Best: 7", StringTable.getString(54, new String[] {"7"}));
		assertEquals("Level 3", StringTable.getString(16, new String[] {"3"}));
		// Filling placeholders builds a new string, so the stored text for id 43 still holds {0}.
		assertTrue(StringTable.getString(43).indexOf("{0}") != -1);
		assertTrue(StringTable.getString(19) == StringTable.getString(19));
		assertEquals("Goal: ", StringTable.getString(46));
		// The two-character escape in lang.dat becomes a real line break when the file is read.
		assertTrue(StringTable.getString(39).indexOf('\n') != -1 && StringTable.getString(39).indexOf('\\') == -1);
	}
}
