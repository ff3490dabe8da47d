import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// starts the game in MicroEmulator's headless mode, lets the intro play, then drives the canvas as the
// game thread does, with the clock moved on by the test instead of waited for
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static Image screen;

	public static void start(String jad) throws Exception
	{
		if (jad == null)
		Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
		else
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad, "MainMidlet"});
		long end = System.currentTimeMillis() + 30000;
		// Waits up to 30 s of real time for the main menu.
		while (GameScreen2.screenState != 3 && System.currentTimeMillis() < end)
		Thread.sleep(20);
		// Clearing the field stops the game thread; after the join only the test runs frames.
		Thread thread = GameScreen2.gameThread;
		GameScreen2.gameThread = null;
		thread.join(2000);
		screen = Image.createImage(GameScreen2.screenWidth, GameScreen2.screenHeight);
		// the same guests every run
		GameScreen2.random = new java.util.Random(7);
	}

	public static void press(int key)
	{
		MainMidlet.gameScreen.keyPressed(key);
		MainMidlet.gameScreen.keyReleased(key);
		// Handles the queued keys at once instead of on the next frame.
		MainMidlet.gameScreen.processKeyQueue();
		draw();
	}

	// fire on a briefing or results dialog once it has slid in
	public static void confirm()
	{
		// 1500 ms lets the dialog finish sliding in; fire sooner may be ignored.
		pass(1500);
		press(FIRE);
	}

	public static void press(int[] keys)
	{
		for (int a = 0; a < keys.length; a++)
		press(keys[a]);
	}

	// moves every clock of the game back, as if ms had passed, and runs one frame per 100 ms
	public static void pass(int ms)
	{
		for (; ms > 0; ms -= 100)
		{
			// Every stamp the game measures time against moves back 100 ms, so the next update
			// sees 100 ms elapsed; a stamp left out would freeze its timer.
			GameScreen.lastTickTime -= 100;
			GameScreen.lastKeyTime -= 100;
			GameScreen2.lastFrameTime -= 100;
			GameScreen2.resultsLastTick -= 100;
			GameScreen2.briefingLastTick -= 100;
			MainMidlet.gameScreen.updateState();
		}
	}

	// frames until the screen state is reached, at most ms of game time
	public static boolean until(int state, int ms)
	{
		for (; ms > 0 && GameScreen2.screenState != state; ms -= 100)
		{
			pass(100);
			draw();
		}
		return GameScreen2.screenState == state;
	}

	public static void draw()
	{
		GameScreen2.needsRedraw = true;
		MainMidlet.gameScreen.paint(screen.getGraphics());
	}

	// serves the guests as a player would, one errand at a time while the waiter stands still: a plate
	// waiting on a counter, a held order to the kitchen, dishes to the dish station, food to its table,
	// the table that asks for something (a drink from the bar for a guest who jumped up), a coffee to a
	// seated table, then a waiting group to a free table it fits; a key the game
	// refuses (as the tutorial does) is passed over for the next one
	public static void serve()
	{
		// Waits while a route or ring queue is not empty, a group is being seated or a double
		// press is timing, so one call starts at most one errand.
		if (GameScreen.routeHead != GameScreen.routeTail || GameScreen.ringHead != GameScreen.ringTail || GameScreen.seatingTimer > 0 || GameScreen.doublePressTimer != 0)
		return;
		int[] keys = new int[16];
		int count = 0;
		boolean free = GameScreen.handItems[0] == 0 || GameScreen.handItems[1] == 0;
		for (int a = 0; a < GameScreen.counterCount && free; a++)
		if (GameScreen.counters[a].readyTable != -1)
		keys[count++] = 52 + GameScreen.findTable(GameScreen.counters[a].readyTable);
		for (int a = 0; a < 2; a++)
		if (GameScreen.handItems[a] == 1)
		keys[count++] = 49;
		else
		if (GameScreen.handItems[a] == 4)
		keys[count++] = 51;
		else
		if (GameScreen.handItems[a] == 3)
		keys[count++] = 52 + GameScreen.findTable(GameScreen.handTables[a]);
		for (int a = 0; a < 6; a++)
		{
			Slot table = GameScreen.tables[a];
			if (table.mode == 0 && free && (table.group != null && (table.state == 2 || table.state == 6) || table.state == 7 && !table.tableCleared))
			keys[count++] = 52 + a;
			if (table.mode == 0 && table.group != null && table.state == 4)
			keys[count++] = GameScreen.handItems[0] == 2 || GameScreen.handItems[1] == 2 ? 52 + a : 50;
			if (table.mode == 0 && table.group != null && table.state != 0 && table.state != 7 && (GameScreen.handItems[0] == 5 || GameScreen.handItems[1] == 5))
			keys[count++] = 52 + a;
		}
		for (int a = 0; a < count; a++)
		{
			press(keys[a]);
			// A ring entry means the key started an errand; the rest wait for the next call.
			if (GameScreen.ringHead != GameScreen.ringTail)
			return;
		}
		for (int a = 0; a < 6 && GameScreen.waitingGroups.size > 0; a++)
		{
			Slot table = GameScreen.tables[a];
			if (table.mode == 0 && table.group == null && table.state == 0)
			for (int b = 0; b < GameScreen.waitingGroups.size && b < GameScreen.maxVisible; b++)
			if (((Piece) GameScreen.waitingGroups.get(b)).guestCount <= table.seatCount)
			{
				// Moves the queue cursor onto group b and fires to pick it, unless it is already
				// picked.
				if (GameScreen.pickedGroup != b)
				{
					while (GameScreen.queueCursor < b)
					press(RIGHT);
					while (GameScreen.queueCursor > b)
					press(LEFT);
					press(FIRE);
				}
				press(52 + a);
				// Seating began; otherwise the next group that fits is tried.
				if (GameScreen.seatingTimer > 0)
				return;
			}
		}
	}

	// serves until the screen state is reached, at most ms of game time
	public static boolean serveUntil(int state, int ms)
	{
		for (; ms > 0 && GameScreen2.screenState != state; ms -= 200)
		{
			serve();
			pass(200);
			// From a start that is a multiple of 5000, this draws every 25th step, once per 5 s of
			// game time.
			if (ms % 5000 == 0)
			draw();
		}
		return GameScreen2.screenState == state;
	}
}
