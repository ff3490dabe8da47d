/*
 * Checks where the intro leaves the game: on the main menu with its six items, and the banner at
 * 3250 ms with its image released.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
	@Test
	public void introEndsOnTheMainMenu() throws Exception
	{
		Phone.start(null);
		assertEquals(3, GameScreen2.screenState);
		assertEquals(3250, ScrollBanner.animationTime);
		assertEquals(null, ScrollBanner.image);
		assertEquals(6, GameScreen2.mainMenu.items.length);
		assertEquals("Story mode", GameScreen2.mainMenu.items[0]);
		assertEquals("Exit", GameScreen2.mainMenu.items[5]);
	}
}
