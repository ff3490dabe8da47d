/*
 * Starts the game on the simulated phone, presses fire twice, waits for screen state 2, then polls
 * in 200 ms steps and checks which tutorial string ids appear as messages, and in what order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest
{
	@Test
	public void theFirstLevelShowsEveryTutorialMessageInItsOrder() throws Exception
	{
		Phone.start(null);
		int[] keys = {Phone.FIRE, Phone.FIRE};
		Phone.press(keys);
		Phone.confirm();
		assertTrue(Phone.until(2, 2000));
		StringBuffer shown = new StringBuffer();
		String last = null;
		for (int ms = 0; ms < 120000 && GameScreen2.screenState == 2; ms += 200)
		{
			Phone.serve();
			Phone.pass(200);
			// Only when the message reference changes, ids 99 to 127 are scanned for a string that
			// is the same object as the message.
			if (GameScreen.messageText != last)
			for (int id = 99; id < 128; id++)
			if (StringTable.getString(id) == (last = GameScreen.messageText))
			shown.append(id).append(' ');
		}
		// Ids 109 and 115 are expected never to be shown.
		assertEquals("99 100 101 102 103 104 105 106 107 108 110 111 112 113 114 116 117 118 119 120 121 122 123 124 125 126 127 ", shown.toString());
		assertEquals(15, GameScreen2.screenState);
	}
}
