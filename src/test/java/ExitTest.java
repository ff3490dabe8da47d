/*
 * Checks that Exit on the main menu asks first: SOFT_RIGHT cancels back to the main menu, and FIRE
 * ends the MIDlet, as MicroEmulator reports after half a second of real time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception
	{
		Phone.start(null);
		int[] toExit = {Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SOFT_LEFT};
		Phone.press(toExit);
		assertEquals(10, GameScreen2.screenState);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(3, GameScreen2.screenState);
		assertTrue(MIDletBridge.getCurrentMIDlet() == MainMidlet.instance);
		Phone.press(toExit);
		Phone.press(Phone.FIRE);
		Thread.sleep(500);
		assertTrue(MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
	}
}
