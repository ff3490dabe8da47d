/*
 * Runs one screen of a table-service game. Static fields hold the seating tables, counters and
 * stations, the queue of waiting groups, and the waiter with two hands of carried items. loadLevel
 * (reading a level stream) or startChallenge (reading LevelData) first calls resetState, then
 * fills the tables and calls buildStations. updateFrame passes elapsed milliseconds to advance,
 * which walks the waiter, runs every timer and spawns groups, while drawScene paints the same
 * state. Keys pass through handleKey into commandRing, dequeueAction turns each command into
 * waypoints in routeQueue via planRoute, and moveWaiter walks them and calls performAction on the
 * slot reached. init must run before everything else because it allocates the arrays the other
 * methods index.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	/**
	 * When true, addScore stops adding to pendingUpgrades after a challenge goal is crossed;
	 * startChallenge clears it.
	 */
	public static boolean upgradesExhausted;
	public static byte jumpedUpCount;
	public static int idleTime;
	public static int dishStationX;
	public static int coffeeMachineX;
	public static int levelBest;
	public static byte scriptPhase;
	public static byte scriptStep;
	public static byte tutorialTable;
	public static int bottomBarHeight;
	/**
	 * World whose image set is loaded, or -1 for none; resetState swaps image sets only when the
	 * requested world differs from this.
	 */
	public static int loadedWorld = -1;
	/**
	 * Per visible queue entry, the milliseconds left of its effect animation; 500 when started,
	 * counted down in advance, 0 when idle.
	 */
	public static int[] queueEffectTimers;
	/**
	 * One effect kind shared by all queue entries: addQueuePatience sets 1 and patience loss sets
	 * 2, and drawScene picks the sprite from it.
	 */
	public static byte queueEffectKind;
	/**
	 * Indexed like slotPositions: [0] is the milliseconds left for a floating label (-1 hides it,
	 * setLabel starts it at 1000), and [1] holds the layers argument.
	 */
	public static int[][] labelTimers;
	public static String[][] labelTexts;
	/**
	 * Only the first maxVisible queue entries are drawn, selectable and drained of patience; later
	 * entries wait unseen.
	 */
	public static byte maxVisible;
	/**
	 * Counted only in startChallenge; resetCombo uses it to decide how much combo a challenge
	 * loses.
	 */
	public static byte openTableCount;
	public static boolean challengeMode = false;
	/**
	 * While above zero, FIRE returns 20 in challenge mode, the queue highlights are hidden and an
	 * extra icon is drawn near the bottom edge.
	 */
	public static int pendingUpgrades = 0;
	/**
	 * Challenge mode only: milliseconds until spawnNextGroup is called again, reloaded from column
	 * 1 of the current challenge level.
	 */
	public static int spawnTimer;
	/**
	 * Score at which the vertical bar starts; addScore subtracts it before scaling barFill.
	 */
	public static int barStartScore = 0;
	public static byte maxLives;
	public static byte lives;
	public static boolean stageShowActive;
	/**
	 * Height in pixels of the filled part of the 55-pixel score bar, kept between 0 and 55 by
	 * addScore.
	 */
	public static int barFill;
	/**
	 * 0 means no message, -1 a message that stays until script code replaces it, and a positive
	 * value counts down in advance.
	 */
	public static int messageTimer;
	/**
	 * Slot indices that get pointer sprites while a message shows, read up to the first -1.
	 */
	public static byte[] pointerPositions;
	public static String messageText;
	public static int panelIconId;
	public static int backgroundId;
	public static int barIconId;
	public static int barActiveIconId;
	public static int drinkIconId;
	public static int coffeeMachineIconId;
	public static int coffeeReadyIconId;
	public static int coffeeIconId;
	public static int[] tableImageIds;
	public static int[] cardImageIds;
	public static int[] cardVariants;
	public static int dishIconId;
	/**
	 * Set to 1000 when KEY_NUM3 is pressed with coffee available; if it runs out or another key
	 * arrives first, a -2 entry is pushed into commandRing.
	 */
	public static int doublePressTimer = 0;
	/**
	 * Accumulated walking distance; drawWaiter takes the animation frame from it, and it is reset
	 * to 0 whenever the waiter stops.
	 */
	public static int walkProgress;
	/**
	 * Set when LEFT or RIGHT could not move the cursor further, so keyReleased can wrap it to the
	 * other end.
	 */
	public static boolean scrolledAtEnd;
	/**
	 * lastScoreType and comboCount drive the combo in scoreEvent: repeating the same type raises
	 * the combo, a different type resets it.
	 */
	public static byte lastScoreType;
	public static byte comboCount;
	public static int jumpChance;
	public static int coffeeLevel;
	public static int stageLevel;
	public static int speedLevel;
	public static int kitchenLevel;
	public static int musicLevel;
	public static int decorLevel;
	/**
	 * Pixels per 100 ms of walking: 20 times the speed percentage from LevelData.walkSpeeds, e.g.
	 * 120 percent gives 24.
	 */
	public static int moveSpeed;
	public static boolean wideLayout;
	public static int goalScore;
	public static int expertScore;
	public static int score;
	public static int barMax;
	/**
	 * goalMark and expertMark are tick heights on the 55-pixel bar, measured upward from y 58;
	 * expertMark -1 hides the expert tick.
	 */
	public static int goalMark;
	public static int expertMark;
	public static boolean layoutReady = false;
	public static boolean quitRequested = false;
	public static GameScreen2 canvas;
	/**
	 * Set by the menu command; the next key or frame clears it and starts introTimer at 2200 ms so
	 * the soft button slides back in.
	 */
	public static boolean introPending;
	public static int waiterX;
	public static int waiterY;
	public static byte waiterDir;
	/**
	 * -1 makes the next updateFrame restart the clock, so time spent loading is not counted as
	 * game time.
	 */
	public static long lastTickTime;
	/**
	 * Index of the last waypoint the waiter reached; actions and score labels are applied to the
	 * slot at this index.
	 */
	public static byte waiterPos;
	/**
	 * Destination of the most recently queued route, not the waiter's current spot; planRoute
	 * plans each new route from here so routes chain.
	 */
	public static byte routeEnd;
	/**
	 * Ring buffer of waypoints between routeHead and routeTail. Values below slotPositions.length
	 * are slots, larger values are aisle crossings, -1 means act at the current slot and -2 means
	 * hand over carried items. One cell always stays empty so that full can be told apart from
	 * empty.
	 */
	public static byte[] routeQueue = new byte[50];
	public static byte routeHead;
	public static byte routeTail;
	/**
	 * Ring of up to 19 pending commands from keys, each a target slot index or -2, consumed one at
	 * a time by dequeueAction.
	 */
	public static int[] commandRing;
	public static byte ringHead;
	public static byte ringTail;
	/**
	 * Alternates between 1 and 2 on each hand-over; dishStationTimer keeps the change visible for
	 * 800 ms.
	 */
	public static byte dishStationFrame;
	public static int dishStationTimer;
	public static int kitchenAnimTimer;
	public static final byte[] keyLabels = {1, -1, -1, -1, -1, 2, 33, 3, 4, 5, 6, 7, 8, 9, -1, 0};
	/**
	 * Fourteen highlight flags: index 0 and 7 follow takeInHand kinds 1 and 4, and 8 plus a table
	 * index marks a table whose dish is being fetched.
	 */
	public static boolean[] highlighted;
	/**
	 * Distance the soft button slides in drawScene as introTimer runs down from 1200 to 0.
	 */
	public static final short bannerSpan = (short) (GameScreen2.screenHeight - GameScreen2.footerY);
	public static byte menuLabelWidth;
	public static short introTimer;
	public static int lastKey = 0;
	public static long lastKeyTime;
	/**
	 * Counts repeated LEFT or RIGHT presses; keyReleased wraps the cursor only when it is at most
	 * 1.
	 */
	public static int keyRepeat;
	/**
	 * After a group is placed, 1000 ms during which pressing the same table key again rotates its
	 * guests; when it runs out, or another key is pressed, seatGroup commits the seating.
	 */
	public static int seatingTimer;
	public static byte seatingTable;
	/**
	 * Queue index chosen with FIRE, or -1; while set, table keys seat this group instead of
	 * sending the waiter.
	 */
	public static int pickedGroup;
	/**
	 * Highlighted queue index, or -1 when none is highlighted.
	 */
	public static int queueCursor;
	public static ItemList waitingGroups = new ItemList(null);
	/**
	 * Groups of a story level in arrival order; each entry is set to null once it has moved into
	 * waitingGroups.
	 */
	public static Piece[] levelGroups;
	public static int nextGroup;
	/**
	 * Nine delays that startChallenge fills from column 1 of each challenge level and installs as
	 * arrivalDelays.
	 */
	public static int[] challengeDelays = new int[9];
	/**
	 * One countdown per group, and only the entry at nextGroup runs, so each delay counts from the
	 * previous arrival. Example: delays {0, 3000} bring the first group at once and the second 3 s
	 * later.
	 */
	public static int[] arrivalDelays;
	/**
	 * Integer table positions whose cooking timer has run out, appended in advance.
	 */
	public static ItemList readyDishes = new ItemList(null);
	public static Slot[] counters;
	public static int counterCount;
	/**
	 * Per table, true once a key press for it was redirected to the counter holding its dish, so
	 * later presses go to the table again.
	 */
	public static boolean[] dishAtCounter;
	public static int slotHeight;
	public static int waiterHeight;
	/**
	 * X positions of the vertical aisles between table columns: two in the normal layout, three in
	 * the wide one.
	 */
	public static int[] aisleCenters;
	/**
	 * Penalty indexed by world, (levelNumber - 1) / 10, used when a group's groupTable column 5 is
	 * -1.
	 */
	public static final int[] leavePenalties = {500, 500, 750, 1000, 2000};
	/**
	 * One row per Piece.type. Columns read in this class: 1 and 2 by stateDuration, 5 as the leave
	 * penalty (-1 means the world default from leavePenalties), 8 as the patience step for the
	 * queue, and 9 to 14 as patience pairs for phases 2, 3 and 6 in setPatienceTimers.
	 */
	public static final int[][] groupTable = {{0, 14000, 14000, 10, 10, 4000, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000,
			10000, 8000, 10000},
			{1, 14000, 14000, 10, 10, -1, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000},
			{1, 1000, 1000, 15, 10, -1, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000},
			{1, 5000, 5000, 10, 10, -1, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{3, 17000, 18000, 10, 10, -1, 3, 1, 5000, 4000, 10000, 8000, 11000, 4000, 10000, 10000, 13000},
			{4, 14000, 14000, 15, 10, -1, 3, 1, 6000, 2400, 6000, 3600, 6600, 2400, 6000, 4800, 6000},
			{4, 1000, 1000, 15, 10, -1, 3, 1, 6000, 3000, 6000, 4000, 6500, 3000, 6000, 8000, 10000},
			{5, 9000, 10000, 10, 10, -1, 3, 1, 15000, 4000, 8000, 6000, 9000, 4000, 8000, 6000, 8000},
			{5, 1000, 1000, 15, 10, -1, 3, 1, 15000, 4000, 8000, 6000, 9000, 4000, 8000, 8000, 10000},
			{2, 21000, 21000, 5, 10, -1, 3, 1, 15000, 6000, 15000, 9000, 16500, 6000, 15000, 12000, 15000},
			{0, 1200, 12000, 10, 10, 1000, 3, 1, 6000, 2400, 6000, 3600, 6600, 2400, 6000, 4800, 6000},
			{1, 10000, 10000, 10, 10, 500, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000},
			{2, 16500, 16500, 5, 10, 500, 3, 1, 15000, 6000, 15000, 9000, 16500, 6000, 15000, 12000, 15000},
			{3, 10000, 10000, 5, 10, 200, 3, 1, 15000, 2800, 15000, 4200, 16500, 2800, 15000, 5600, 15000},
			{4, 14000, 14000, 20, 3, 500, 3, 1, 7000, 2800, 10000, 4200, 11000, 2800, 10000, 5600, 10000},
			{5, 10000, 10000, 10, 10, 500, 3, 1, 10000, 4000, 10000, 6000, 11000, 4000, 10000, 8000, 10000}};
	/**
	 * X and y for 22 slot indices: 0 to 7 along the top row, 8 to 13 the six tables, 14 a waypoint
	 * below the tables, 15 and 16 in the lower area, and 16 to 21 spaced for labels over queue
	 * entries.
	 */
	public static int[][] slotPositions;
	public static byte tableCount;
	public static Slot[] tables;
	/**
	 * Per table, milliseconds until the dish for it is ready; 0 means nothing is cooking.
	 */
	public static int[] cookTimers;
	public static Slot[] stations;
	/**
	 * Two hands, 0 meaning empty; drawWaiter maps kinds 1 to 5 to icons and takeInHand fills hand
	 * 0 before hand 1.
	 */
	public static byte[] handItems;
	/**
	 * Table position tied to each hand's item, or -1; for kind 3 drawWaiter shows this value minus
	 * 4 as a badge.
	 */
	public static byte[] handTables;
	/**
	 * Per slot, 800 when a key targets it; advance counts it down to -1 rather than 0, and
	 * drawMarkers draws any non-zero value, so a marker stays up until its count is cleared.
	 */
	public static int[] markerTimers;
	/**
	 * Pending command count per slot, raised to at most 1 by enqueueAction and lowered when the
	 * waiter acts there.
	 */
	public static byte[] markerCounts;
	public static boolean allArrived;
	public static long frameClock;
	/**
	 * When true, groups in the queue never lose patience.
	 */
	public static boolean endlessPatience = false;
	public static int gaugeHeight;
	public static int table2Width;
	public static int table2Height;
	public static int table4Height;
	public static int table6Height;
	public static int cardHeight;
	public static int cardWidth;
	public static int flagY;
	public static int topMarginY;
	public static int midMarginY;
	public static int rowStep;
	/**
	 * Order in which releasePieceImages and loadPieceImages visit the five figure image sets.
	 */
	public static byte[] variantOrder = {1, 4, 3, 5, 2};
	public static boolean goalReached = false;
	public static boolean expertReached = false;
	/**
	 * Shared by the expert and goal banners: drawScene adds 50 per paint, and a banner stops after
	 * 2000, which is 40 paints.
	 */
	public static int reachedFlashTime = 0;

	/**
	 * Scales a coordinate from a 176 by 205 design grid to the screen. Example: screenWidth 240
	 * gives scale(58, false) = 58 * 240 / 176 = 79.
	 */
	public static final int scale(int value, boolean vertical)
	{
		if (vertical)
		return value * GameScreen2.screenHeight / 205;
		return value * GameScreen2.screenWidth / 176;
	}

	/**
	 * Frees the twelve shared figure images and, for each variant in variantOrder, the same twenty
	 * ids with that variant's number, then asks for garbage collection.
	 */
	public static final void releasePieceImages()
	{
		// Does nothing unless ImageLoader reports id -1 with variant 0 as loaded.
		if (!ImageLoader.isLoaded(-1, 0))
		return;
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		// Each case releases the same twenty ids in the same order; only the variant number
		// differs, and it changes between the five groups of four ids.
		for (int a = 0; a < variantOrder.length; a++)
		if (a < variantOrder.length)
		switch (variantOrder[a])
		{
			case 1:
			releaseImage(105, 0);
			releaseImage(-1, 0);
			releaseImage(45, 0);
			releaseImage(46, 0);
			releaseImage(106, 0);
			releaseImage(-1, 0);
			releaseImage(47, 0);
			releaseImage(48, 0);
			releaseImage(108, 0);
			releaseImage(-1, 0);
			releaseImage(51, 0);
			releaseImage(52, 0);
			releaseImage(110, 0);
			releaseImage(-1, 0);
			releaseImage(55, 0);
			releaseImage(56, 0);
			releaseImage(109, 0);
			releaseImage(-1, 0);
			releaseImage(53, 0);
			releaseImage(54, 0);
			break;
			case 2:
			releaseImage(105, 29);
			releaseImage(-1, 29);
			releaseImage(45, 29);
			releaseImage(46, 29);
			releaseImage(106, 37);
			releaseImage(-1, 37);
			releaseImage(47, 37);
			releaseImage(48, 37);
			releaseImage(108, 33);
			releaseImage(-1, 33);
			releaseImage(51, 33);
			releaseImage(52, 33);
			releaseImage(110, 45);
			releaseImage(-1, 45);
			releaseImage(55, 45);
			releaseImage(56, 45);
			releaseImage(109, 41);
			releaseImage(-1, 41);
			releaseImage(53, 41);
			releaseImage(54, 41);
			break;
			case 3:
			releaseImage(105, 27);
			releaseImage(-1, 27);
			releaseImage(45, 27);
			releaseImage(46, 27);
			releaseImage(106, 35);
			releaseImage(-1, 35);
			releaseImage(47, 35);
			releaseImage(48, 35);
			releaseImage(108, 31);
			releaseImage(-1, 31);
			releaseImage(51, 31);
			releaseImage(52, 31);
			releaseImage(110, 43);
			releaseImage(-1, 43);
			releaseImage(55, 43);
			releaseImage(56, 43);
			releaseImage(109, 39);
			releaseImage(-1, 39);
			releaseImage(53, 39);
			releaseImage(54, 39);
			break;
			case 4:
			releaseImage(105, 26);
			releaseImage(-1, 26);
			releaseImage(45, 26);
			releaseImage(46, 26);
			releaseImage(106, 34);
			releaseImage(-1, 34);
			releaseImage(47, 34);
			releaseImage(48, 34);
			releaseImage(108, 30);
			releaseImage(-1, 30);
			releaseImage(51, 30);
			releaseImage(52, 30);
			releaseImage(110, 42);
			releaseImage(-1, 42);
			releaseImage(55, 42);
			releaseImage(56, 42);
			releaseImage(109, 38);
			releaseImage(-1, 38);
			releaseImage(53, 38);
			releaseImage(54, 38);
			break;
			case 5:
			releaseImage(105, 28);
			releaseImage(-1, 28);
			releaseImage(45, 28);
			releaseImage(46, 28);
			releaseImage(106, 36);
			releaseImage(-1, 36);
			releaseImage(47, 36);
			releaseImage(48, 36);
			releaseImage(108, 32);
			releaseImage(-1, 32);
			releaseImage(51, 32);
			releaseImage(52, 32);
			releaseImage(110, 44);
			releaseImage(-1, 44);
			releaseImage(55, 44);
			releaseImage(56, 44);
			releaseImage(109, 40);
			releaseImage(-1, 40);
			releaseImage(53, 40);
			releaseImage(54, 40);
			break;
			default:
			break;
		}
		System.gc();
	}

	/**
	 * Mirror of releasePieceImages: requests the same ids and variants so ImageLoader keeps them
	 * cached for the queue figures.
	 */
	public static final void loadPieceImages()
	{
		// Skips everything when id 105 with variant 26 is already held; that pair is one of the
		// images requested in case 4 below.
		if (ImageLoader.isLoaded(105, 26))
		return;
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		for (int a = 0; a < variantOrder.length; a++)
		if (a < variantOrder.length)
		{
			switch (variantOrder[a])
			{
				case 1:
				variantImage(105, 0);
				variantImage(-1, 0);
				variantImage(45, 0);
				variantImage(46, 0);
				variantImage(106, 0);
				variantImage(-1, 0);
				variantImage(47, 0);
				variantImage(48, 0);
				variantImage(108, 0);
				variantImage(-1, 0);
				variantImage(51, 0);
				variantImage(52, 0);
				variantImage(110, 0);
				variantImage(-1, 0);
				variantImage(55, 0);
				variantImage(56, 0);
				variantImage(109, 0);
				variantImage(-1, 0);
				variantImage(53, 0);
				variantImage(54, 0);
				break;
				case 2:
				variantImage(105, 29);
				variantImage(-1, 29);
				variantImage(45, 29);
				variantImage(46, 29);
				variantImage(106, 37);
				variantImage(-1, 37);
				variantImage(47, 37);
				variantImage(48, 37);
				variantImage(108, 33);
				variantImage(-1, 33);
				variantImage(51, 33);
				variantImage(52, 33);
				variantImage(110, 45);
				variantImage(-1, 45);
				variantImage(55, 45);
				variantImage(56, 45);
				variantImage(109, 41);
				variantImage(-1, 41);
				variantImage(53, 41);
				variantImage(54, 41);
				break;
				case 3:
				variantImage(105, 27);
				variantImage(-1, 27);
				variantImage(45, 27);
				variantImage(46, 27);
				variantImage(106, 35);
				variantImage(-1, 35);
				variantImage(47, 35);
				variantImage(48, 35);
				variantImage(108, 31);
				variantImage(-1, 31);
				variantImage(51, 31);
				variantImage(52, 31);
				variantImage(110, 43);
				variantImage(-1, 43);
				variantImage(55, 43);
				variantImage(56, 43);
				variantImage(109, 39);
				variantImage(-1, 39);
				variantImage(53, 39);
				variantImage(54, 39);
				break;
				case 4:
				variantImage(105, 26);
				variantImage(-1, 26);
				variantImage(45, 26);
				variantImage(46, 26);
				variantImage(106, 34);
				variantImage(-1, 34);
				variantImage(47, 34);
				variantImage(48, 34);
				variantImage(108, 30);
				variantImage(-1, 30);
				variantImage(51, 30);
				variantImage(52, 30);
				variantImage(110, 42);
				variantImage(-1, 42);
				variantImage(55, 42);
				variantImage(56, 42);
				variantImage(109, 38);
				variantImage(-1, 38);
				variantImage(53, 38);
				variantImage(54, 38);
				break;
				case 5:
				variantImage(105, 28);
				variantImage(-1, 28);
				variantImage(45, 28);
				variantImage(46, 28);
				variantImage(106, 36);
				variantImage(-1, 36);
				variantImage(47, 36);
				variantImage(48, 36);
				variantImage(108, 32);
				variantImage(-1, 32);
				variantImage(51, 32);
				variantImage(52, 32);
				variantImage(110, 44);
				variantImage(-1, 44);
				variantImage(55, 44);
				variantImage(56, 44);
				variantImage(109, 40);
				variantImage(-1, 40);
				variantImage(53, 40);
				variantImage(54, 40);
				break;
				default:
				break;
			}
			// Collects garbage after each variant set instead of once at the end, so memory is
			// reclaimed between the five batches.
			System.gc();
		}
	}

	/**
	 * One-time setup that has to run before resetState, loadLevel or startChallenge: measures
	 * images, computes fixed slot coordinates and allocates the arrays they fill.
	 */
	public static final void init(GameScreen2 screen)
	{
		layoutReady = true;
		// Slot and waiter heights come from image sizes, so the layout follows the loaded artwork.
		slotHeight = packedImage(77).getHeight();
		waiterHeight = packedImage(64).getHeight() + packedImage(67).getHeight();
		packedImage(67).getWidth();
		markerTimers = new int[16];
		markerCounts = new byte[16];
		slotPositions = new int[22][2];
		labelTimers = new int[22][2];
		labelTexts = new String[22][2];
		flagY = scale(175, true);
		topMarginY = scale(9, true);
		midMarginY = scale(11, true);
		rowStep = scale(6, true);
		slotPositions[0][0] = 28;
		// Top-row slots 1 to 5 follow slot 0 at fixed design gaps. Example at width 176: 28, 53,
		// 73, 93, 113, then 125.
		int x = 28 + scale(25, false);
		slotPositions[1][0] = x;
		x += scale(20, false);
		slotPositions[2][0] = x;
		x += scale(20, false);
		slotPositions[3][0] = x;
		x += scale(20, false);
		slotPositions[4][0] = x;
		x += scale(12, false);
		slotPositions[5][0] = x;
		// The coffee machine is drawn 20 design units past slot 5, and the dish station 5 pixels
		// plus 17 units beyond it.
		coffeeMachineX = x = x + scale(20, false);
		x += 5;
		dishStationX = x + scale(17, false);
		// Slots 6 and 7 share one x, half a dish-station width past the machine; drawMarkers
		// pushes their markers apart by that half width.
		x += scale(17, false) >> 1;
		slotPositions[6][0] = x;
		slotPositions[7][0] = x;
		// All eight top-row slots share y 75.
		for (int a = 0; a < 8; a++)
		slotPositions[a][1] = 75;
		// Starts at the y of the second table row, plus 48 units; adding slotHeight - 7 below puts
		// waypoint 14 under that row.
		int waypointY = scale(68, true) + scale(48, true);
		layoutSlots(false);
		waypointY += slotHeight - 7;
		slotPositions[14][0] = scale(18, false);
		slotPositions[14][1] = waypointY;
		slotPositions[15][0] = scale(18, false);
		slotPositions[15][1] = scale(180, true) - 7;
		slotPositions[16][0] = slotPositions[15][0] + 25;
		slotPositions[16][1] = slotPositions[15][1] - 5;
		// Queue label slots are spaced one patience-bar image plus 4 pixels apart.
		int step = 4 + packedImage(62).getWidth();
		// slotPositions was just allocated, so += acts as plain assignment here: each slot a + 1
		// lands step pixels right of slot a, on the same y.
		for (int a = 16; a < 21; a++)
		{
			slotPositions[a + 1][0] += slotPositions[a][0] + step;
			slotPositions[a + 1][1] += slotPositions[a][1];
		}
		canvas = screen;
		handItems = new byte[2];
		handTables = new byte[2];
		commandRing = new int[20];
		highlighted = new boolean[14];
		cardVariants = new int[6];
		tableImageIds = new int[3];
		cardImageIds = new int[2];
		cardHeight = packedImage(100).getHeight();
		cardWidth = packedImage(100).getWidth();
		table2Width = packedImage(79).getWidth();
		table2Height = packedImage(79).getHeight();
		table4Height = packedImage(78).getHeight();
		table6Height = packedImage(77).getHeight();
		gaugeHeight = packedImage(33).getHeight();
		pointerPositions = new byte[10];
		// Five queue entries are visible, so the effect timers are sized to match.
		maxVisible = 5;
		queueEffectTimers = new int[maxVisible];
		for (int a = 0; a < maxVisible; a++)
		queueEffectTimers[a] = 0;
		tableCount = 6;
		// Four counters take slot indices 1 to 4.
		counterCount = 4;
		counters = new Slot[counterCount];
		for (int a = 0; a < counterCount; a++)
		counters[a] = new Slot((byte) (a + 1), (byte) 5);
	}

	/**
	 * Places tables 8 to 10 in one row and 11 to 13 in the next, 58 design units apart, then
	 * records the aisles between columns. The wide layout starts at x 59 instead of 31 and adds an
	 * aisle left of the first column.
	 */
	public static final void layoutSlots(boolean wide)
	{
		if (wide)
		{
			int x = scale(59, false);
			int y = scale(68, true);
			slotPositions[8][0] = x;
			x += scale(58, false);
			slotPositions[9][0] = x;
			x += scale(58, false);
			slotPositions[10][0] = x;
			for (int a = 8; a < 11; a++)
			slotPositions[a][1] = y;
			x = scale(59, false);
			y += scale(48, true);
			slotPositions[11][0] = x;
			x += scale(58, false);
			slotPositions[12][0] = x;
			x += scale(58, false);
			slotPositions[13][0] = x;
			for (int a = 11; a < 14; a++)
			slotPositions[a][1] = y;
			// Wide aisles: left of column one, between columns one and two, and between columns
			// two and three.
			aisleCenters = new int[] {slotPositions[8][0] - (scale(58, false) >> 1), slotPositions[8][0] + (scale(58, false) >> 1),
					slotPositions[9][0] + (scale(58, false) >> 1)};
			return;
		}
		int x = scale(31, false);
		int y = scale(68, true);
		slotPositions[8][0] = x;
		x += scale(58, false);
		slotPositions[9][0] = x;
		x += scale(58, false);
		slotPositions[10][0] = x;
		for (int a = 8; a < 11; a++)
		slotPositions[a][1] = y;
		x = scale(31, false);
		y += scale(48, true);
		slotPositions[11][0] = x;
		x += scale(58, false);
		slotPositions[12][0] = x;
		x += scale(58, false);
		slotPositions[13][0] = x;
		for (int a = 11; a < 14; a++)
		slotPositions[a][1] = y;
		// Normal aisles lie halfway between neighbouring columns. Example at width 176: tables at
		// 31, 89 and 147 give aisles at 60 and 118.
		aisleCenters = new int[] {slotPositions[8][0] + (scale(58, false) >> 1), slotPositions[9][0] + (scale(58, false) >> 1)};
	}

	/**
	 * Prepares an endless challenge round: layout, goal and lives come from LevelData for the
	 * current stage, every upgrade level starts at 0, and groups are generated later by
	 * spawnNextGroup.
	 */
	public static final void startChallenge(byte world)
	{
		GameScreen2.releaseMapImages();
		GameScreen2.levelLoading = true;
		canvas.setState((byte) 24);
		canvas.repaint();
		// serviceRepaints paints the loading state (24) right away, before the slower work below.
		canvas.serviceRepaints();
		upgradesExhausted = false;
		// resetState must come first: it allocates tables and cookTimers, which the loop below
		// fills.
		resetState(world);
		spawnTimer = 0;
		coffeeLevel = 0;
		stageLevel = 0;
		speedLevel = 0;
		// With speedLevel 0 the walking speed is the first walkSpeeds entry scaled by 20 / 100.
		moveSpeed = 20 * LevelData.walkSpeeds[speedLevel] / 100;
		kitchenLevel = 0;
		musicLevel = 0;
		decorLevel = 0;
		jumpChance = 0;
		wideLayout = false;
		layoutSlots(wideLayout);
		// The goal starts as column 0 of the current challenge level; addScore raises it each time
		// it is reached.
		goalScore = LevelData.challengeLevels[GameScreen2.stageIndex][GameScreen2.levelNumber - 1][0];
		// No expert target in challenge mode; expertMark -1 keeps drawScene from drawing its tick.
		expertScore = -1;
		barMax = goalScore;
		// A mark of 56 puts the goal tick at y 2, the top of the bar.
		goalMark = 56;
		expertMark = -1;
		// Stage 0 gives 5 lives and each later stage one fewer; drawScene draws maxLives - 1 life
		// icons.
		maxLives = (byte) (5 - GameScreen2.stageIndex);
		lives = maxLives;
		openTableCount = 0;
		for (int a = 0; a < 6; a++)
		{
			// Seat count of table a for this world and stage; every seat starts with type and
			// level 0.
			int capacity = LevelData.challengeTables[world][GameScreen2.stageIndex][a];
			byte[] seatTypes = new byte[capacity];
			byte[] seatLevels = new byte[capacity];
			for (int b = 0; b < 6; b++)
			if (b < capacity)
			{
				seatTypes[b] = 0;
				seatLevels[b] = 0;
			}
			// A table with no seats is built with the position-and-code constructor instead and
			// does not count as open.
			if (capacity <= 0)
			tables[a] = new Slot((byte) (a + 8), (byte) 7);
			else
			{
				tables[a] = new Slot((byte) (a + 8), seatTypes, seatLevels);
				openTableCount++;
			}
			cookTimers[a] = 0;
		}
		levelGroups = null;
		// Challenge mode reuses the fixed nine-entry array, filled from column 1 of each challenge
		// level.
		arrivalDelays = challengeDelays;
		for (int a = 0; a < 9; a++)
		arrivalDelays[a] = LevelData.challengeLevels[GameScreen2.stageIndex][a][1];
		buildStations();
		// Resets the clock so updateFrame does not count loading time.
		lastTickTime = -1L;
		GameScreen2.levelLoading = false;
	}

	/**
	 * Requests the images of the current world (ids chosen in resetState) and then the fixed set
	 * shared by all worlds, so drawing does not load them mid-game.
	 */
	public static final void loadWorldImages()
	{
		variantImage(drinkIconId, 0);
		variantImage(coffeeIconId, 0);
		variantImage(dishIconId, 0);
		variantImage(panelIconId, 0);
		variantImage(barIconId, 0);
		variantImage(barActiveIconId, 0);
		variantImage(coffeeMachineIconId, 0);
		variantImage(coffeeReadyIconId, 0);
		// Every card image id is loaded in each of the six world-specific variants.
		for (int a = 0; a < cardImageIds.length; a++)
		for (int b = 0; b < cardVariants.length; b++)
		variantImage(cardImageIds[a], cardVariants[b]);
		variantImage(5, 0);
		variantImage(6, 0);
		variantImage(27, 0);
		variantImage(25, 0);
		variantImage(26, 0);
		variantImage(89, 0);
		variantImage(121, 0);
		variantImage(122, 0);
		variantImage(135, 0);
		variantImage(32, 0);
		variantImage(33, 0);
		variantImage(34, 0);
		variantImage(62, 0);
		variantImage(63, 0);
		variantImage(90, 0);
		variantImage(42, 0);
		variantImage(43, 0);
		variantImage(44, 0);
		variantImage(57, 0);
		variantImage(58, 0);
		variantImage(59, 0);
		variantImage(60, 0);
		variantImage(61, 0);
		variantImage(64, 0);
		variantImage(65, 0);
		variantImage(66, 0);
		variantImage(-1, 0);
		variantImage(67, 0);
		variantImage(68, 0);
		variantImage(69, 0);
		variantImage(70, 0);
		variantImage(-1, 0);
		variantImage(71, 0);
		variantImage(72, 0);
		variantImage(-1, 0);
		variantImage(-1, 0);
		variantImage(73, 0);
		variantImage(-1, 0);
		variantImage(74, 0);
		variantImage(-1, 0);
		variantImage(75, 0);
		variantImage(-1, 0);
		variantImage(91, 0);
		variantImage(-1, 0);
		variantImage(92, 0);
		variantImage(-1, 0);
		variantImage(93, 0);
		variantImage(-1, 0);
		variantImage(94, 0);
		variantImage(95, 0);
		variantImage(96, 0);
		variantImage(97, 0);
		variantImage(98, 0);
		variantImage(99, 0);
		variantImage(104, 0);
		variantImage(-1, 0);
		variantImage(112, 0);
		variantImage(113, 0);
		variantImage(114, 0);
		variantImage(115, 0);
		variantImage(116, 0);
		variantImage(117, 0);
		variantImage(129, 0);
		variantImage(130, 0);
		variantImage(131, 0);
		variantImage(135, 0);
	}

	/**
	 * Frees the shared image set requested at the end of loadWorldImages, plus id 156.
	 */
	public static final void releaseGameImages()
	{
		releaseImage(5, 0);
		releaseImage(6, 0);
		releaseImage(27, 0);
		releaseImage(25, 0);
		releaseImage(26, 0);
		releaseImage(89, 0);
		releaseImage(121, 0);
		releaseImage(122, 0);
		releaseImage(135, 0);
		releaseImage(32, 0);
		releaseImage(33, 0);
		releaseImage(34, 0);
		releaseImage(62, 0);
		releaseImage(63, 0);
		releaseImage(90, 0);
		releaseImage(42, 0);
		releaseImage(43, 0);
		releaseImage(44, 0);
		releaseImage(57, 0);
		releaseImage(58, 0);
		releaseImage(59, 0);
		releaseImage(60, 0);
		releaseImage(61, 0);
		releaseImage(64, 0);
		releaseImage(65, 0);
		releaseImage(66, 0);
		releaseImage(-1, 0);
		releaseImage(67, 0);
		releaseImage(68, 0);
		releaseImage(69, 0);
		releaseImage(70, 0);
		releaseImage(-1, 0);
		releaseImage(71, 0);
		releaseImage(72, 0);
		releaseImage(-1, 0);
		releaseImage(-1, 0);
		releaseImage(73, 0);
		releaseImage(-1, 0);
		releaseImage(74, 0);
		releaseImage(-1, 0);
		releaseImage(75, 0);
		releaseImage(-1, 0);
		releaseImage(91, 0);
		releaseImage(-1, 0);
		releaseImage(92, 0);
		releaseImage(-1, 0);
		releaseImage(93, 0);
		releaseImage(-1, 0);
		releaseImage(94, 0);
		releaseImage(95, 0);
		releaseImage(96, 0);
		releaseImage(97, 0);
		releaseImage(98, 0);
		releaseImage(99, 0);
		releaseImage(104, 0);
		releaseImage(-1, 0);
		releaseImage(112, 0);
		releaseImage(113, 0);
		releaseImage(114, 0);
		releaseImage(115, 0);
		releaseImage(116, 0);
		releaseImage(117, 0);
		releaseImage(129, 0);
		releaseImage(130, 0);
		releaseImage(131, 0);
		releaseImage(135, 0);
		releaseImage(156, 0);
	}

	/**
	 * Clears per-level state before a level or challenge starts: timers, rings, hands, queue,
	 * score, and fresh table, cooking and station arrays. It also swaps the world image set when
	 * the world changes.
	 */
	public static final void resetState(int world)
	{
		InputHelper.stopAll();
		GameScreen2.expertBefore = false;
		idleTime = 0;
		pendingUpgrades = 0;
		jumpedUpCount = 0;
		maxVisible = 5;
		// Tray height is derived from two image heights plus fixed padding; drawScene and
		// showMessage both rely on it.
		bottomBarHeight = 4 + (packedImage(45).getHeight() + 20 + packedImage(62).getHeight() + 16);
		scriptPhase = 0;
		scriptStep = 0;
		tutorialTable = 0;
		// -1 hides every floating label.
		for (int a = 0; a < slotPositions.length; a++)
		labelTimers[a][0] = -1;
		waiterDir = 0;
		frameClock = 0L;
		scrolledAtEnd = false;
		lastScoreType = -1;
		comboCount = 0;
		keyRepeat = 0;
		allArrived = false;
		walkProgress = 0;
		// New arrays each time, so nothing from the previous level stays in tables or stations.
		tables = new Slot[tableCount];
		cookTimers = new int[tableCount];
		stations = new Slot[5];
		for (int a = 0; a < markerTimers.length; a++)
		{
			markerTimers[a] = 0;
			markerCounts[a] = 0;
		}
		waitingGroups.clear();
		handItems[0] = 0;
		handItems[1] = 0;
		handTables[0] = -1;
		handTables[1] = -1;
		// The waiter starts at slot 0 facing forward, with both rings empty.
		waiterX = slotPositions[0][0];
		waiterY = slotPositions[0][1];
		waiterPos = 0;
		routeEnd = 0;
		readyDishes.clear();
		dishAtCounter = new boolean[tableCount];
		for (int a = 0; a < dishAtCounter.length; a++)
		dishAtCounter[a] = false;
		nextGroup = 0;
		seatingTimer = 0;
		seatingTable = -1;
		pickedGroup = -1;
		queueCursor = -1;
		ringHead = 0;
		ringTail = 0;
		routeHead = 0;
		routeTail = 0;
		score = 0;
		goalReached = false;
		expertReached = false;
		reachedFlashTime = 0;
		dishStationFrame = 1;
		dishStationTimer = 0;
		kitchenAnimTimer = 0;
		for (int a = 0; a < highlighted.length; a++)
		highlighted[a] = false;
		// Image ids are reassigned only when the world changes; reloading the same world keeps the
		// images already cached.
		if (loadedWorld != world)
		{
			releaseWorldImages();
			loadedWorld = world;
			// Each world picks its own panel, background, coffee, dish and table images and six
			// card variants; worlds outside 0 to 3 fall back to the world 0 set.
			switch (world)
			{
				case 0:
				panelIconId = 28;
				backgroundId = 1;
				barIconId = 19;
				barActiveIconId = 20;
				drinkIconId = 39;
				coffeeMachineIconId = 11;
				coffeeReadyIconId = 12;
				coffeeIconId = 35;
				tableImageIds[0] = 79;
				tableImageIds[1] = 78;
				tableImageIds[2] = 77;
				cardImageIds[0] = 100;
				cardImageIds[1] = -1;
				cardVariants[0] = 0;
				cardVariants[1] = 1;
				cardVariants[2] = 5;
				cardVariants[3] = 3;
				cardVariants[4] = 2;
				cardVariants[5] = 4;
				dishIconId = 7;
				break;
				case 1:
				panelIconId = 29;
				backgroundId = 2;
				barIconId = 19;
				barActiveIconId = 20;
				drinkIconId = 39;
				coffeeMachineIconId = 13;
				coffeeReadyIconId = 14;
				coffeeIconId = 36;
				tableImageIds[0] = 82;
				tableImageIds[1] = 81;
				tableImageIds[2] = 80;
				cardImageIds[0] = 101;
				cardImageIds[1] = -1;
				cardVariants[0] = 0;
				cardVariants[1] = 6;
				cardVariants[2] = 10;
				cardVariants[3] = 8;
				cardVariants[4] = 7;
				cardVariants[5] = 9;
				dishIconId = 8;
				break;
				case 2:
				panelIconId = 30;
				backgroundId = 3;
				barIconId = 21;
				barActiveIconId = 22;
				drinkIconId = 40;
				coffeeMachineIconId = 15;
				coffeeReadyIconId = 16;
				coffeeIconId = 37;
				tableImageIds[0] = 85;
				tableImageIds[1] = 84;
				tableImageIds[2] = 83;
				cardImageIds[0] = 102;
				cardImageIds[1] = -1;
				cardVariants[0] = 0;
				cardVariants[1] = 11;
				cardVariants[2] = 15;
				cardVariants[3] = 13;
				cardVariants[4] = 12;
				cardVariants[5] = 14;
				dishIconId = 9;
				break;
				case 3:
				panelIconId = 31;
				backgroundId = 4;
				barIconId = 23;
				barActiveIconId = 24;
				drinkIconId = 41;
				coffeeMachineIconId = 17;
				coffeeReadyIconId = 18;
				coffeeIconId = 38;
				tableImageIds[0] = 88;
				tableImageIds[1] = 87;
				tableImageIds[2] = 86;
				cardImageIds[0] = 103;
				cardImageIds[1] = -1;
				cardVariants[0] = 0;
				cardVariants[1] = 16;
				cardVariants[2] = 20;
				cardVariants[3] = 18;
				cardVariants[4] = 17;
				cardVariants[5] = 19;
				dishIconId = 10;
				break;
				default:
				panelIconId = 28;
				backgroundId = 1;
				barIconId = 19;
				barActiveIconId = 20;
				drinkIconId = 39;
				coffeeMachineIconId = 11;
				coffeeReadyIconId = 12;
				coffeeIconId = 35;
				tableImageIds[0] = 79;
				tableImageIds[1] = 78;
				tableImageIds[2] = 77;
				cardImageIds[0] = 100;
				cardImageIds[1] = -1;
				cardVariants[0] = 0;
				cardVariants[1] = 1;
				cardVariants[2] = 5;
				cardVariants[3] = 3;
				cardVariants[4] = 2;
				cardVariants[5] = 4;
				dishIconId = 7;
				break;
			}
			loadWorldImages();
		}
		// Starts with an empty bar, no stage show and no message.
		barFill = 0;
		stageShowActive = false;
		messageTimer = 0;
	}

	/**
	 * Loads story level levelNumber (1-based) from its resource stream. Ten header ints are read
	 * first, then six tables of one capacity int plus six seat ints, then a group count and per
	 * group a short delay, type, hint, guest count and six guest bytes.
	 */
	public static final void loadLevel(byte levelNumber)
	{
		GameScreen2.releaseMapImages();
		GameScreen2.levelLoading = true;
		canvas.setState((byte) 24);
		canvas.repaint();
		canvas.serviceRepaints();
		// Ten levels per world: level 23 uses world 2.
		resetState((levelNumber - 1) / 10);
		// The resource index equals levelNumber.
		DataInputStream in = ResourceLoader.openLevelStream(5, 1 + (levelNumber - 1));
		try
		{
			// Upgrade levels come in this order: coffee, stage, speed, kitchen, music, decor, then
			// jump chance.
			coffeeLevel = in.readInt();
			stageLevel = in.readInt();
			speedLevel = in.readInt();
			moveSpeed = LevelData.walkSpeeds[speedLevel] * 20 / 100;
			kitchenLevel = in.readInt();
			musicLevel = in.readInt();
			decorLevel = in.readInt();
			jumpChance = in.readInt();
			// 1 selects the wide table layout; any other value selects the normal one.
			wideLayout = in.readInt() == 1;
			layoutSlots(wideLayout);
			goalScore = in.readInt();
			expertScore = in.readInt();
			// barMax is 10/9 of the expert score so the expert tick sits near the top. Example:
			// expert 9000, goal 6000 gives barMax 10000, expertMark 49 and goalMark 33.
			barMax = expertScore * 10 / 9;
			goalMark = goalScore * 55 / barMax;
			expertMark = expertScore * 55 / barMax;
			Slot.showCooldown = 0;
			// Six tables are read in order and get slot indices 8 to 13.
			for (int a = 0; a < 6; a++)
			{
				int capacity = in.readInt();
				byte[] seatTypes = new byte[capacity];
				byte[] seatLevels = new byte[capacity];
				// Six seat values are always read so the stream stays aligned, but only the first
				// capacity values that are not -1 are stored.
				for (int b = 0; b < 6; b++)
				{
					byte value = (byte) in.readInt();
					if (b < capacity && value != -1)
					{
						seatTypes[b] = value;
						// A seat's level is 0 for type 0 and 1 for any other type.
						if (seatTypes[b] == 0)
						seatLevels[b] = 0;
						else
						seatLevels[b] = 1;
					}
				}
				if (capacity <= 0)
				tables[a] = new Slot((byte) (a + 8), (byte) 7);
				else
				tables[a] = new Slot((byte) (a + 8), seatTypes, seatLevels);
				cookTimers[a] = 0;
			}
			// Groups follow the tables, one record each.
			int count = in.readInt();
			levelGroups = new Piece[count];
			arrivalDelays = new int[count];
			for (int a = 0; a < levelGroups.length; a++)
			{
				arrivalDelays[a] = in.readShort();
				byte type = in.readByte();
				byte hint = in.readByte();
				// The guest array is sized by its count byte, while six bytes are still read per
				// group to keep the stream aligned.
				byte[] pips = new byte[in.readByte()];
				for (int b = 0; b < 6; b++)
				{
					byte value;
					if ((value = in.readByte()) != -1)
					pips[b] = value;
				}
				levelGroups[a] = new Piece(type, hint, pips);
			}
			in.close();
		}
		catch (Exception ex)
		{
			// A read error is only printed; the level keeps whatever was read before it.
			ex.printStackTrace();
		}
		// The stream resource is released once parsed, and stations are built after, since they
		// depend on the upgrade levels read above.
		releaseLevelData(levelNumber);
		buildStations();
		lastTickTime = -1L;
		GameScreen2.levelLoading = false;
	}

	/**
	 * Clears each counter's pickup state and rebuilds the five stations at slot indices 0, 6, 5, 7
	 * and 15. Stations 1, 2 and 4 get code 7 when their matching upgrade (coffee, jump chance,
	 * stage) is 0.
	 */
	public static final void buildStations()
	{
		for (int a = 0; a < counterCount; a++)
		{
			counters[a].pickUpTimer = 0;
			counters[a].readyTable = -1;
		}
		stations[0] = new Slot((byte) 0, (byte) 6);
		if (coffeeLevel > 0)
		stations[1] = new Slot((byte) 6, (byte) 4);
		else
		stations[1] = new Slot((byte) 6, (byte) 7);
		if (jumpChance > 0)
		stations[2] = new Slot((byte) 5, (byte) 2);
		else
		stations[2] = new Slot((byte) 5, (byte) 7);
		stations[3] = new Slot((byte) 7, (byte) 3);
		if (stageLevel > 0)
		{
			stations[4] = new Slot((byte) 15, (byte) 1);
			return;
		}
		stations[4] = new Slot((byte) 15, (byte) 7);
	}

	/**
	 * Adds one group to the queue. In challenge mode it is random; otherwise it is the next entry
	 * of levelGroups, and when those run out allArrived is set instead.
	 */
	public static final void spawnNextGroup()
	{
		if (challengeMode)
		{
			// Challenge spawns are skipped while the queue already holds more than maxVisible
			// groups.
			if (waitingGroups.size > maxVisible)
			return;
			// Weighted pick over columns 2 to 7 of the current challenge level. Example: weights
			// {0, 2, 3, 0, 0, 0} and a draw of 4 go 4, 4, 1 after subtracting 0, 0, 3... giving -1
			// at index 2, so pick is 2.
			int weight = 0;
			int pick = 0;
			for (int a = 0; a < 6; a++)
			weight += LevelData.challengeLevels[GameScreen2.stageIndex][GameScreen2.levelNumber - 1][2 + a];
			int random = GameScreen2.randomInt(weight);
			for (int a = 0; a < 6; a++)
			if ((random -= LevelData.challengeLevels[GameScreen2.stageIndex][GameScreen2.levelNumber - 1][2 + a]) < 0)
			{
				pick = a;
				break;
			}
			// random only turns negative when the loop found a pick; otherwise no group is added.
			if (random < 0)
			{
				byte[] pips;
				// Pick 0 is a single guest with colour 0; other picks get randomInt(4) + 1 guests,
				// each coloured randomInt(4) + 1.
				if (pick == 0)
				pips = new byte[] {0};
				else
				{
					pips = new byte[GameScreen2.randomInt(4) + 1];
					for (int a = 0; a < pips.length; a++)
					pips[a] = (byte) (GameScreen2.randomInt(4) + 1);
				}
				Piece p;
				// Challenge group types are 10 plus the pick, matching the last six rows of
				// groupTable.
				setPatienceTimers(p = new Piece((byte) (10 + pick), (byte) 0, pips), (byte) 0);
				waitingGroups.add(p);
				// The first group to arrive in an empty queue is highlighted automatically.
				if (waitingGroups.size == 1 && queueCursor == -1)
				queueCursor = 0;
				if (((Piece) waitingGroups.get(waitingGroups.size - 1)).hintId != 0)
				showMessage((byte) 0, (byte) (waitingGroups.size - 1), ((Piece) waitingGroups.get(waitingGroups.size - 1)).hintId);
			}
			return;
		}
		// Each level group is handed over once and its array cell cleared.
		if (nextGroup < levelGroups.length)
		{
			setPatienceTimers(levelGroups[nextGroup], (byte) 0);
			waitingGroups.add(levelGroups[nextGroup]);
			levelGroups[nextGroup] = null;
			nextGroup++;
			if (waitingGroups.size == 1 && queueCursor == -1)
			queueCursor = 0;
			if (((Piece) waitingGroups.get(waitingGroups.size - 1)).hintId != 0)
			showMessage((byte) 0, (byte) (waitingGroups.size - 1), ((Piece) waitingGroups.get(waitingGroups.size - 1)).hintId);
		}
		else
		allArrived = true;
		// Collects garbage after each spawn attempt.
		System.gc();
	}

	/**
	 * Sets a group's quick-service and patience timers from groupTable for a phase. Phase 0 sets
	 * only the patience timer from column 8; phases 2, 3 and 6 read column pairs 9/10, 11/12 and
	 * 13/14; any other phase leaves both at 0.
	 */
	public static final void setPatienceTimers(Piece p, byte phase)
	{
		p.quickServiceTimer = 0;
		p.patienceTimer = 0;
		switch (phase)
		{
			case 0:
			p.quickServiceTimer = 0;
			p.patienceTimer = groupTable[p.type][8];
			return;
			case 2:
			p.quickServiceTimer = groupTable[p.type][9];
			p.patienceTimer = groupTable[p.type][10];
			return;
			case 3:
			p.quickServiceTimer = groupTable[p.type][11];
			p.patienceTimer = groupTable[p.type][12];
			return;
			case 6:
			p.quickServiceTimer = groupTable[p.type][13];
			p.patienceTimer = groupTable[p.type][14];
			break;
			default:
			break;
		}
	}

	/**
	 * Moves queue entry item onto table slot, only if placeGroup accepts it, then starts the 1000
	 * ms window in which the same key rotates the guests.
	 */
	public static final void seatWaitingGroup(int item, int slot)
	{
		if (tables[slot].placeGroup((Piece) waitingGroups.get(item)))
		{
			queueEffectTimers[item] = 0;
			waitingGroups.removeAt(item);
			pickedGroup = -1;
			// Keeps the cursor on a valid entry after removal; it becomes -1 when the queue is
			// empty.
			if (queueCursor >= waitingGroups.size)
			queueCursor = waitingGroups.size - 1;
			seatingTimer = 1000;
			seatingTable = (byte) slot;
			if (messageTimer != 0)
			showMessage((byte) 13, tables[slot].group.hintId, (byte) 0);
		}
	}

	/**
	 * Table key with a group picked seats it; without one the waiter walks to the empty table. On
	 * an occupied table, a repeated key inside the seating window rotates the guests and restarts
	 * the window.
	 */
	public static final void activateSlot(int slot, boolean repeat)
	{
		if (tables[slot].group == null)
		{
			if (pickedGroup != -1)
			{
				seatWaitingGroup(pickedGroup, slot);
				return;
			}
			planRoute(tables[slot].position);
			return;
		}
		if (seatingTimer > 0 && repeat)
		{
			tables[slot].rotateGuests();
			seatingTimer = 1000;
		}
	}

	/**
	 * Chooses where a table key sends the waiter. Once per dish, a table in state 3 with mode 0
	 * redirects to the counter whose readyTable matches, marking the table highlighted; otherwise
	 * the table's own slot.
	 */
	public static final byte tableKeyTarget(int slot)
	{
		if (tables[slot].mode != 0)
		return tables[slot].position;
		// dishAtCounter stays set after the redirect, so the next press for the same table goes to
		// the table itself.
		if (tables[slot].state == 3 && !dishAtCounter[slot])
		for (int a = 0; a < counterCount; a++)
		if (tables[slot].position == counters[a].readyTable)
		{
			dishAtCounter[slot] = true;
			highlighted[8 + findTable(tables[slot].position)] = true;
			return counters[a].position;
		}
		return tables[slot].position;
	}

	/**
	 * Paints the whole frame back to front: background and kitchen, counters and stations, the
	 * picked-group outline, tables with the waiter slotted between them, markers, queue tray,
	 * score bar, messages, floating labels and the soft button.
	 */
	public static final void drawScene(Graphics g)
	{
		g.setColor(15257761);
		g.fillRect(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		// The kitchen animation plays while any table has cooking time left.
		boolean cooling = false;
		for (int a = 0; a < cookTimers.length; a++)
		if (cookTimers[a] > 0)
		{
			cooling = true;
			break;
		}
		g.drawImage(packedImage(backgroundId), 0, 0, 20);
		g.drawImage(variantImage(panelIconId, 0), 0, 97, 36);
		stations[3].paint(g);
		// The frame index is frameClock % 500 / 166, so 340 ms into a cycle draws frame 2.
		if (cooling)
		drawSprite(packedImage(27), GameScreen2.centerX, 49, (int) (frameClock % 500L / 166L), 3, 33, true, g);
		g.setColor(0);
		g.setColor(15257761);
		for (int a = 0; a < counters.length; a++)
		counters[a].paint(g);
		stations[0].paint(g);
		stations[1].paint(g);
		stations[2].paint(g);
		// With a group picked, a box is drawn around the table area to show where it can be
		// seated; in the wide layout the box spans only the aisles around the first two columns.
		if (pickedGroup != -1)
		{
			int minX, maxX;

			g.setColor(16774894);
			if (wideLayout)
			{
				minX = slotPositions[8][0] - (scale(58, false) >> 1);
				maxX = slotPositions[9][0] + (scale(58, false) >> 1);
			}
			else
			{
				minX = 4;
				maxX = GameScreen2.screenWidth - 4;
			}
			g.fillRect(minX + 1, 97, maxX - minX - 2, GameScreen2.screenHeight - bottomBarHeight - 97 - 2);
			g.drawRect(minX, 98, maxX - minX - 1, GameScreen2.screenHeight - bottomBarHeight - 97 - 5);
		}
		boolean waiterDrawn = false;
		// the waiter is drawn between the table rows so that it overlaps them correctly
		for (int a = 0; a < tableCount; a++)
		{
			// The waiter is drawn before the first table whose bottom lies below his middle, so
			// lower tables cover him.
			if (slotPositions[tables[a].position][1] + slotHeight > waiterY + (waiterHeight >> 1) && !waiterDrawn)
			{
				drawWaiter(g);
				waiterDrawn = true;
			}
			tables[a].paint(g);
		}
		// If no table is lower than the waiter, he is drawn after all of them.
		if (!waiterDrawn)
		drawWaiter(g);
		stations[4].paint(g);
		drawMarkers(g);
		if (allArrived && waitingGroups.size <= maxVisible)
		g.drawImage(packedImage(34), GameScreen2.screenWidth - 2, flagY, 10);
		// Queue entries start at x 65, or 98 when the music upgrade icon takes the left spot, and
		// are 29 pixels apart.
		int x = 65;
		if (musicLevel > 0)
		x += 33;
		int y = GameScreen2.screenHeight - bottomBarHeight;
		int step = 4 + packedImage(62).getWidth();
		// Only visible entries are drawn; the cursor and picked outlines are hidden while upgrades
		// are pending.
		for (int a = 0; a < waitingGroups.size && a < maxVisible; a++)
		{
			Piece p;

			if ((p = (Piece) waitingGroups.get(a)) != null)
			{
				if (a == queueCursor && pendingUpgrades == 0)
				{
					g.setColor(16774894);
					g.fillRect(x - (step >> 1) + 1, y - 2, step - 2, bottomBarHeight + 1);
					g.drawRect(x - (step >> 1), y - 1, step - 1, bottomBarHeight - 2);
				}
				if (a == pickedGroup && pendingUpgrades == 0)
				{
					g.setColor(16774894);
					g.fillRect(x - (step >> 1) + 1, y - 2, step - 2, bottomBarHeight + 1);
					g.drawRect(x - (step >> 1), y - 2, step - 1, bottomBarHeight - 1);
					g.drawLine(x - (step >> 1) - 1, y - 2, x + (step >> 1), y - 2);
				}
				g.setColor(0, 0, 0);
				// Guest pips sit on a ring of six spots, started at firstSeatIndex so groups stay
				// balanced.
				int pip = firstSeatIndex((byte) 6, p.guestCount);
				for (int b = 0; b < p.guestCount; b++)
				{
					// Spots 0 to 2 form one column and 3 to 5 the next. The row offset from |2 *
					// pip - 5| gives y 20, 10, 0 for spots 0 to 2 and 0, 10, 20 for spots 3 to 5,
					// closing the ring.
					int pipX = x + pip / 3 * 8 - (packedImage(57).getWidth() + 8 >> 1);
					int pipY = y + ((GameScreen2.abs((pip << 1) - 5) + 1 >> 1) - 1) * 10;
					switch (p.guestColours[b])
					{
						case 1:
						g.drawImage(packedImage(58), pipX, pipY, 20);
						break;
						case 2:
						g.drawImage(packedImage(61), pipX, pipY, 20);
						break;
						case 3:
						g.drawImage(packedImage(60), pipX, pipY, 20);
						break;
						case 4:
						g.drawImage(packedImage(57), pipX, pipY, 20);
						break;
						case 5:
						g.drawImage(packedImage(59), pipX, pipY, 20);
						break;
						default:
						break;
					}
					// The spot wraps from 5 back to 0.
					if (++pip >= 6)
					pip = 0;
				}
				int imageY = GameScreen2.screenHeight - (2 + packedImage(62).getHeight() + 8);
				int imageX = x;
				// The middle guest's colour chooses the figure variant through spriteIds; colours
				// 0 and 1 keep frame 0.
				int middle = p.guestColours.length >> 1;
				int frame = 0;
				if (p.guestColours[middle] != 1 && p.guestColours[middle] != 0)
				frame = p.spriteIds[p.guestColours[middle]];
				// Each kind has a normal figure and an alternate drawn while a kind-2 effect runs
				// on that entry.
				switch (p.kind)
				{
					case 0:
					if (queueEffectTimers[a] != 0 && queueEffectKind == 2)
					{
						g.drawImage(packedImage(50), imageX, imageY, 33);
						break;
					}
					g.drawImage(packedImage(49), imageX, imageY, 33);
					break;
					case 1:
					if (queueEffectTimers[a] != 0 && queueEffectKind == 2)
					{
						g.drawImage(variantImage(46, frame), imageX, imageY, 33);
						break;
					}
					g.drawImage(variantImage(45, frame), imageX, imageY, 33);
					break;
					case 2:
					if (queueEffectTimers[a] != 0 && queueEffectKind == 2)
					{
						g.drawImage(variantImage(48, frame), imageX, imageY, 33);
						break;
					}
					g.drawImage(variantImage(47, frame), imageX, imageY, 33);
					break;
					case 3:
					if (queueEffectTimers[a] != 0 && queueEffectKind == 2)
					{
						g.drawImage(variantImage(52, frame), imageX, imageY, 33);
						break;
					}
					g.drawImage(variantImage(51, frame), imageX, imageY, 33);
					break;
					case 4:
					if (queueEffectTimers[a] != 0 && queueEffectKind == 2)
					{
						g.drawImage(variantImage(56, frame), imageX, imageY, 33);
						break;
					}
					g.drawImage(variantImage(55, frame), imageX, imageY, 33);
					break;
					case 5:
					if (queueEffectTimers[a] != 0 && queueEffectKind == 2)
					{
						g.drawImage(variantImage(54, frame), imageX, imageY, 33);
						break;
					}
					g.drawImage(variantImage(53, frame), imageX, imageY, 33);
					break;
					default:
					break;
				}
				// The effect sprite has two frames of 250 ms each.
				if (queueEffectTimers[a] != 0)
				switch (queueEffectKind)
				{
					case 1:
					{
						// Example: a timer of 400 gives frame 0 and a timer of 200 gives frame 1.
						int effectFrame = (500 - queueEffectTimers[a]) / 250;
						drawSprite(packedImage(97), imageX, imageY - 45, effectFrame, 2, 33, true, g);
						break;
					}
					case 2:
					{
						int effectFrame = (500 - queueEffectTimers[a]) / 250;
						drawSprite(packedImage(99), imageX, imageY - 45, effectFrame, 2, 33, true, g);
						break;
					}
					default:
					break;
				}
				int barCenterY = imageY + (4 + (packedImage(62).getHeight() >> 1));
				g.drawImage(packedImage(62), imageX, barCenterY, 3);
				// The patience bar shows patience out of 10, revealed from the right by a clip.
				// Example: patience 7 and a 30-pixel bar clip to the right 21 pixels.
				int patienceWidth = p.patience * packedImage(63).getWidth() / 10;
				int barLeft = imageX - (packedImage(63).getWidth() >> 1);
				// The clip starts at the bar's left edge plus the hidden width, then is reset to
				// the full screen.
				g.setClip(barLeft + packedImage(63).getWidth() - patienceWidth, 0, patienceWidth, GameScreen2.screenHeight);
				g.drawImage(packedImage(63), barLeft, barCenterY, 6);
				g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
				x += 29;
			}
		}
		if (musicLevel > 0)
		{
			int frame = (int) (System.currentTimeMillis() % 600L) / 150;
			drawSprite(packedImage(135), 65, GameScreen2.screenHeight, frame, 4, 33, true, g);
		}
		// At five digits or more the score box moves 5 pixels left to fit the number.
		int offset = score >= 10000 ? 5 : 0;
		g.setColor(0, 0, 0);
		g.drawRect(GameScreen2.screenWidth - (63 + offset), 1, 59, 11);
		g.drawRect(GameScreen2.screenWidth - 10, 2, 8, 56);
		g.fillRect(GameScreen2.screenWidth - 9, 3, 7, 57);
		g.setColor(8169433);
		g.fillRect(GameScreen2.screenWidth - (62 + offset), 2, 53, 10);
		g.drawRect(GameScreen2.screenWidth - 9, 2, 6, 56);
		g.setColor(16708967);
		// The yellow fill grows upward from y 58 by barFill pixels.
		g.fillRect(GameScreen2.screenWidth - 8, 58 - barFill, 5, barFill);
		g.setColor(8169433);
		// Expert and goal ticks are drawn at 58 minus their marks, with an icon beside each.
		if (expertMark != -1)
		{
			g.drawLine(GameScreen2.screenWidth - 8, 58 - expertMark, GameScreen2.screenWidth - 4, 58 - expertMark);
			g.drawImage(packedImage(114), GameScreen2.screenWidth - 10, 58 - expertMark, 3);
		}
		g.drawLine(GameScreen2.screenWidth - 8, 58 - goalMark, GameScreen2.screenWidth - 4, 58 - goalMark);
		g.drawImage(packedImage(115), GameScreen2.screenWidth - 10, 58 - goalMark, 3);
		// Challenge mode adds a level box left of the score, sized from the width of image 155.
		if (challengeMode)
		{
			int boxX = GameScreen2.screenWidth - (61 + offset + variantImage(155, 0).getWidth() + 8);
			g.setColor(0);
			g.drawRect(boxX - 2, 1, variantImage(155, 0).getWidth() + 15, 11);
			g.setColor(8169433);
			g.fillRect(boxX - 1, 2, variantImage(155, 0).getWidth() + 14, 10);
			g.drawImage(variantImage(155, 0), boxX, 3, 20);
			int textX = boxX + (variantImage(155, 0).getWidth() + 1);
			drawNumber(Integer.toString(GameScreen2.selectedLevel), textX, 4, g);
		}
		drawNumber(Integer.toString(score), 7 + GameScreen2.screenWidth - (60 + offset), 4, g);
		// Challenge mode shows maxLives - 1 icons, full for indices below lives and empty for the
		// rest; story mode shows reached banners instead.
		if (challengeMode)
		{
			g.setColor(0);
			int width = (maxLives - 1) * packedImage(116).getWidth();
			int lifeX = 2;
			g.fillRect(2, 2, width, packedImage(116).getHeight());
			// Icons start at index 1, so with 3 lives out of 5, icons 1 and 2 are full and 3 and 4
			// are empty.
			for (int a = 1; a < maxLives; a++)
			{
				if (a < lives)
				g.drawImage(packedImage(116), lifeX, 2, 20);
				else
				g.drawImage(packedImage(117), lifeX, 2, 20);
				lifeX += packedImage(116).getWidth();
			}
		}
		else
		{
			int centerX = GameScreen2.screenWidth >> 1;
			// A banner shows once when the score first reaches the target and stops after 40
			// paints, since time advances 50 per paint rather than with real time.
			if (!expertReached && score >= expertScore)
			{
				if (reachedFlashTime < 2000)
				{
					GameScreen2.drawTextColor(StringTable.getString(50), centerX - 5, 10, 3, g, false, 0);
					reachedFlashTime += 50;
				}
				else
				if (reachedFlashTime >= 2000)
				{
					expertReached = true;
					reachedFlashTime = 0;
				}
			}
			if (!goalReached && score >= goalScore)
			{
				if (reachedFlashTime < 2000)
				{
					GameScreen2.drawTextColor(StringTable.getString(49), centerX - 5, 10, 3, g, false, 0);
					reachedFlashTime += 50;
				}
				else
				if (reachedFlashTime >= 2000)
				{
					goalReached = true;
					reachedFlashTime = 0;
				}
			}
		}
		// While a message is up, pointers are drawn at the listed slots and the wrapped text is
		// drawn inside a clipped, scrollable band below mid-screen.
		if (messageTimer != 0)
		{
			int markerOffsetY = 0;

			for (int a = 0; a < pointerPositions.length && pointerPositions[a] != -1; a++)
			{
				int markerX = slotPositions[pointerPositions[a]][0];
				// Top-row targets use a sideways pointer: frame 1 for slots 1 to 4 and frame 2 for
				// the others, which adds a 5-pixel drop; slot 7 points at the dish station
				// instead.
				if (pointerPositions[a] <= 7)
				{
					int frame;
					if (pointerPositions[a] >= 1 && pointerPositions[a] <= 4)
					frame = 1;
					else
					{
						frame = 2;
						markerOffsetY = 5;
					}
					if (pointerPositions[a] == 7)
					markerX = dishStationX;
					drawSprite(packedImage(112), markerX, slotPositions[pointerPositions[a]][1] + markerOffsetY, frame, 4, 17, false, g);
				}
				else
				drawSprite(packedImage(112), markerX, slotPositions[pointerPositions[a]][1] + markerOffsetY, 0, 4, 33, false, g);
			}
			g.setColor(0);
			int textY = (GameScreen2.screenHeight >> 1) + 5;
			int width = GameScreen2.screenWidth;
			int lineHeight = GameScreen2.lineHeight;
			g.setClip(0, textY, width, GameScreen2.messageClipHeight);
			// Shifting by whole lines scrolls the text inside the clip.
			g.translate(0, -(GameScreen2.messageScroll * lineHeight));
			MainMidlet.drawWrappedText(g, messageText, 5, textY, width - 7, 20);
			g.translate(0, GameScreen2.messageScroll * lineHeight);
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			// The scroll range is how many wrapped lines exceed the clip height, never below 0.
			GameScreen2.messageTextHeight = (short) (MainMidlet.wrapText(messageText, width - 12).length * lineHeight);
			GameScreen2.messageScrollMax = (short) ((GameScreen2.messageTextHeight - GameScreen2.messageClipHeight) / lineHeight);
			if (GameScreen2.messageScrollMax <= 0)
			GameScreen2.messageScrollMax = 0;
			if (GameScreen2.messageScrollMax > 0)
			GameScreen2.drawScrollBar(width - 2 - 4, textY, GameScreen2.messageScroll, GameScreen2.messageScrollMax, GameScreen2.messageClipHeight, g);
		}
		g.setColor(0);
		// Floating labels are two lines drawn at their slot.
		for (int a = 0; a < labelTimers.length; a++)
		if (labelTimers[a][0] != -1)
		{
			// Labels rise 20 pixels over their 1000 ms: 500 ms left gives 10 pixels.
			int rise = (1000 - labelTimers[a][0]) * 20 / 1000;
			GameScreen2.drawTextAlignedColor(labelTexts[a][0], slotPositions[a][0], slotPositions[a][1] - rise, GameScreen2.screenWidth, 17, g, false, 0);
			GameScreen2.drawTextAlignedColor(labelTexts[a][1], slotPositions[a][0], slotPositions[a][1] + GameScreen2.lineHeight - rise, GameScreen2.screenWidth, 17, g, false, 0);
		}
		if (pendingUpgrades > 0)
		g.drawImage(variantImage(153, 0), GameScreen2.centerX, GameScreen2.screenHeight - 4 - (variantImage(153, 0).getHeight() >> 1), 3);
		if (introTimer > 0)
		{
			// The button stays off screen until introTimer falls to 1200, then slides bannerSpan
			// pixels over the last 1200 ms; 600 left is halfway.
			int slideY = introTimer > 1200 ? 0 : (1200 - introTimer) * bannerSpan / 1200;
			GameScreen2.drawSoftButton(g, GameScreen2.menuCommand.getPriority() == 1000, StringTable.getString(1), GameScreen2.footerY + slideY, menuLabelWidth, true);
		}
	}

	/**
	 * Draws up to two marker icons for each slot with a running marker timer, placed below tables,
	 * above the top row, or on the slot elsewhere.
	 */
	public static final void drawMarkers(Graphics g)
	{
		for (int a = 0; a < markerTimers.length; a++)
		if (markerTimers[a] != 0)
		{
			int offsetY;
			// Table markers sit lower for tables with more seats: rowStep plus half a rowStep for
			// every two seats.
			if (a >= 8 && a <= 13)
			offsetY = rowStep + (tables[a - 8].seatCount >> 1) * (rowStep >> 1);
			else
			if (a <= 7)
			offsetY = -6;
			else
			offsetY = 0;
			int y = slotPositions[a][1] + offsetY;
			for (int b = 0; b < markerCounts[a] && b < 2; b++)
			{
				int x = slotPositions[a][0] + b * packedImage(76).getWidth();
				// Slots 6 and 7 share one x, so their markers are moved half a dish-station width
				// apart.
				if (a == 6)
				x -= scale(17, false) >> 1;
				else
				if (a == 7)
				x += scale(17, false) >> 1;
				g.drawImage(packedImage(76), x, y, 3);
			}
		}
	}

	/**
	 * Draws the waiter from body, leg and arm images by facing, showing each carried item as an
	 * icon in that hand, and a count badge for a dish.
	 */
	public static final void drawWaiter(Graphics g)
	{
		int leftCount = 0;
		int rightCount = 0;
		int leftIcon = -1;
		int rightIcon = -1;

		// Hand kinds 2, 3 and 5 use world-specific icons; 1 and 4 use fixed images.
		switch (handItems[0])
		{
			case 1: leftIcon = 42; break;
			case 2: leftIcon = drinkIconId; break;
			// A dish shows its table position minus 4 as a badge, which turns table slots 8 to 13
			// into numbers 4 to 9.
			case 3: leftIcon = dishIconId; leftCount = handTables[0] - 4; break;
			case 4: leftIcon = 43; break;
			case 5: leftIcon = coffeeIconId; break;
			default: break;
		}
		switch (handItems[1])
		{
			case 1: rightIcon = 42; break;
			case 2: rightIcon = drinkIconId; break;
			case 3: rightIcon = dishIconId; rightCount = handTables[1] - 4; break;
			case 4: rightIcon = 43; break;
			case 5: rightIcon = coffeeIconId; break;
			default: break;
		}
		int frame;
		// The walk cycle has five 8-pixel steps in 40 pixels of walking, with step 4 drawn as
		// frame 2, giving frames 0, 1, 2, 3, 2.
		if (walkProgress % 40 / 8 == 4)
		frame = 2;
		else
		frame = walkProgress % 40 / 8;
		// Facings come from moveWaiter: 0 standing, 1 moving down, 2 moving left, 3 moving up, 4
		// moving right, which mirrors the left-facing images.
		switch (waiterDir)
		{
			// Standing pose: arms are drawn as empty or as holding, mirrored for the second hand.
			case 0:
			g.drawImage(packedImage(67), waiterX - 1, waiterY, 17);
			g.drawImage(packedImage(64), waiterX, waiterY, 33);
			if (leftIcon == -1)
			g.drawImage(packedImage(71), waiterX + 19, waiterY - 42, 24);
			else
			{
				g.drawImage(packedImage(72), waiterX + 19, waiterY - 42, 24);
				g.drawImage(packedImage(leftIcon), waiterX - 15, waiterY - 42 + 22, 33);
			}
			if (rightIcon == -1)
			{
				GameScreen2.drawImageMirrored(g, packedImage(71), waiterX - 17, waiterY - 42, 20);
				break;
			}
			GameScreen2.drawImageMirrored(g, packedImage(72), waiterX - 17, waiterY - 42, 20);
			g.drawImage(packedImage(rightIcon), waiterX + 15, waiterY - 42 + 22, 33);
			break;
			case 1:
			drawSprite(packedImage(68), waiterX - 1, waiterY, frame, 4, 17, true, g);
			g.drawImage(packedImage(64), waiterX, waiterY, 33);
			if (leftIcon == -1)
			drawSprite(packedImage(73), waiterX + 19, waiterY - 42, frame, 4, 24, true, g);
			else
			{
				g.drawImage(packedImage(72), waiterX + 19, waiterY - 42, 24);
				g.drawImage(packedImage(leftIcon), waiterX - 15, waiterY - 42 + 22, 33);
			}
			if (rightIcon == -1)
			{
				GameScreen2.drawFrameMirrored(packedImage(73), waiterX - 17, waiterY - 42, frame, 4, 20, true, g);
				break;
			}
			GameScreen2.drawImageMirrored(g, packedImage(72), waiterX - 17, waiterY - 42, 20);
			g.drawImage(packedImage(rightIcon), waiterX + 15, waiterY - 42 + 22, 33);
			break;
			case 2:
			drawSprite(packedImage(69), waiterX, waiterY, frame, 4, 17, true, g);
			if (leftIcon == -1)
			drawSprite(packedImage(74), waiterX, waiterY - 42, frame, 4, 17, true, g);
			else
			{
				g.drawImage(packedImage(72), waiterX + 19, waiterY - 42, 24);
				g.drawImage(packedImage(leftIcon), waiterX - 15, waiterY - 42 + 22, 33);
			}
			g.drawImage(packedImage(65), waiterX, waiterY, 33);
			if (rightIcon == -1)
			{
				GameScreen2.drawFrameMirrored(packedImage(74), waiterX, waiterY - 42, frame, 4, 17, true, g);
				break;
			}
			GameScreen2.drawImageMirrored(g, packedImage(72), waiterX - 17, waiterY - 42, 20);
			g.drawImage(packedImage(rightIcon), waiterX + 15, waiterY - 42 + 22, 33);
			break;
			// In this facing the body is drawn after the arms so it overlaps them, and the hands
			// swap sides.
			case 3:
			drawSprite(packedImage(70), waiterX, waiterY, frame, 4, 17, true, g);
			if (rightIcon == -1)
			drawSprite(packedImage(73), waiterX + 19, waiterY - 42, frame, 4, 24, true, g);
			else
			{
				g.drawImage(packedImage(72), waiterX + 19, waiterY - 42, 24);
				g.drawImage(packedImage(rightIcon), waiterX - 15, waiterY - 42 + 22, 33);
			}
			if (leftIcon == -1)
			GameScreen2.drawFrameMirrored(packedImage(73), waiterX - 19, waiterY - 42, frame, 4, 20, true, g);
			else
			{
				GameScreen2.drawImageMirrored(g, packedImage(72), waiterX - 19, waiterY - 42, 20);
				g.drawImage(packedImage(leftIcon), waiterX + 15, waiterY - 42 + 22, 33);
			}
			g.drawImage(packedImage(66), waiterX, waiterY, 33);
			break;
			// Right-facing mirrors the left-facing images, so the hands' draw order swaps too.
			case 4:
			GameScreen2.drawFrameMirrored(packedImage(69), waiterX, waiterY, frame, 4, 17, true, g);
			if (rightIcon == -1)
			GameScreen2.drawFrameMirrored(packedImage(75), waiterX, waiterY - 42, frame, 4, 17, true, g);
			else
			{
				GameScreen2.drawImageMirrored(g, packedImage(72), waiterX - 17, waiterY - 42, 20);
				g.drawImage(packedImage(rightIcon), waiterX + 15, waiterY - 42 + 22, 33);
			}
			GameScreen2.drawImageMirrored(g, packedImage(65), waiterX, waiterY, 33);
			if (leftIcon == -1)
			{
				drawSprite(packedImage(75), waiterX, waiterY - 42, frame, 4, 17, true, g);
				break;
			}
			g.drawImage(packedImage(72), waiterX + 19, waiterY - 42, 24);
			g.drawImage(packedImage(leftIcon), waiterX - 15, waiterY - 42 + 22, 33);
			break;
			default:
			break;
		}
		// Badges are a white box with a black frame and the number in the digit font.
		if (leftCount != 0)
		{
			g.setColor(16777215);
			g.fillRect(waiterX - 15 - 4, waiterY - 42 - 23 - 5, 11, 12);
			g.setColor(0);
			g.drawRect(waiterX - 15 - 4, waiterY - 42 - 23 - 5, 11, 12);
			drawNumber(Integer.toString(leftCount), waiterX - 15 - 1, waiterY - 42 - 23 - 1, g);
		}
		if (rightCount != 0)
		{
			g.setColor(16777215);
			g.fillRect(waiterX + 15 - 4, waiterY - 42 - 23 - 5, 11, 12);
			g.setColor(0);
			g.drawRect(waiterX + 15 - 4, waiterY - 42 - 23 - 5, 11, 12);
			drawNumber(Integer.toString(rightCount), waiterX + 15 - 1, waiterY - 42 - 23 - 1, g);
		}
	}

	// wraps the selection around when a held key reached the end of the list
	public static final void keyReleased(int key)
	{
		// Wrapping happens only after a single press, not a held key, and only when the last move
		// had already hit the end.
		if (keyRepeat <= 1 && scrolledAtEnd)
		{
			if (key == Canvas.RIGHT)
			{
				queueCursor = 0;
				if (pickedGroup != -1)
				pickedGroup = 0;
			}
			else
			if (key == Canvas.LEFT)
			{
				queueCursor = waitingGroups.size - 1;
				if (queueCursor >= maxVisible)
				queueCursor = maxVisible - 1;
				if (pickedGroup != -1)
				pickedGroup = queueCursor;
			}
		}
		keyRepeat = 0;
	}

	/**
	 * Turns a key or command into game input and returns the next screen state: 13 for the pause
	 * menu, 20 to open upgrades, 15 after a cheat finish, and 2 to stay.
	 */
	public static final byte handleKey(int key, Command command)
	{
		// The menu command stops sounds and asks advance to leave through quitRequested.
		if (command == GameScreen2.menuCommand)
		{
			quitRequested = true;
			introPending = true;
			GameScreen2.pauseMenu.selected = 0;
			InputHelper.stopAll();
			return 13;
		}
		// The first input after the menu starts the slide-in timer of the soft button.
		if (introPending)
		{
			introPending = false;
			introTimer = 2200;
		}
		// A key counts as a repeat when it is the same as the last key and comes within 1000 ms.
		boolean repeat = lastKey == key && System.currentTimeMillis() - lastKeyTime <= 1000L;
		idleTime = 0;
		// Any other key ends the seating window at once and commits the group to its table.
		if (!repeat && seatingTimer > 0)
		{
			seatingTimer = 0;
			tables[seatingTable].seatGroup();
			seatingTable = -1;
		}
		// during the tutorial only the expected keys are accepted
		if (scriptStep != 0)
		{
			// While the waiter is still walking, input is ignored during the script.
			if (routeHead != routeTail)
			return 2;
			// In the second script step, input waits until its timed message is over.
			if (scriptPhase == 1 && scriptStep == 2 && messageTimer >= 0)
			return 2;
			// Step 15 accepts only the key of the table chosen earlier; steps 8, 10 and 12 accept
			// only the table key that fits the current counter or table state.
			if (scriptStep == 15)
			{
				if (tutorialTable == 0 && key != Canvas.KEY_NUM4)
				return 2;
				if (tutorialTable == 1 && key != Canvas.KEY_NUM5)
				return 2;
			}
			else
			if (scriptStep != 7 && scriptStep != 9)
			{
				if (scriptStep == 8)
				{
					if (counters[0].readyTable != -1)
					{
						if ((key != Canvas.KEY_NUM4 || counters[0].readyTable != 8) && (key != Canvas.KEY_NUM5 || counters[0].readyTable != 9))
						return 2;
					}
					else
					if (counters[1].readyTable != -1 && (key != Canvas.KEY_NUM4 || counters[1].readyTable != 8) && (key != Canvas.KEY_NUM5 || counters[1].readyTable != 9))
					return 2;
				}
				else
				if (scriptStep == 10)
				{
					if (tables[0].state == 5)
					{
						if (key != Canvas.KEY_NUM5)
						return 2;
					}
					else
					if (tables[1].state == 5 && key != Canvas.KEY_NUM4)
					return 2;
				}
				else
				if (scriptStep == 12)
				{
					if (tables[0].state == 7)
					{
						if (key != Canvas.KEY_NUM5)
						return 2;
					}
					else
					if (tables[1].state == 7 && key != Canvas.KEY_NUM4)
					return 2;
				}
			}
			else
			if (key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM5)
			return 2;
		}
		// Returns 2 without acting for any key the script rejected above.
		switch (key)
		{
			case Canvas.LEFT:
			// LEFT from no selection jumps to the last visible entry; at index 0 it only notes the
			// edge for keyReleased.
			if (queueCursor == -1)
			{
				queueCursor = waitingGroups.size - 1;
				if (queueCursor >= maxVisible)
				queueCursor = maxVisible - 1;
			}
			else
			if (queueCursor > 0)
			{
				queueCursor--;
				scrolledAtEnd = false;
			}
			else
			scrolledAtEnd = true;
			if (pickedGroup != -1)
			pickedGroup = queueCursor;
			if (repeat)
			keyRepeat++;
			break;

			case Canvas.RIGHT:
			// RIGHT stops at the last visible entry and notes the edge the same way; a picked
			// group follows the cursor in both directions.
			if (queueCursor == -1)
			{
				if (waitingGroups.size > 0)
				queueCursor = 0;
			}
			else
			if (queueCursor < waitingGroups.size - 1 && queueCursor < maxVisible - 1)
			{
				queueCursor++;
				scrolledAtEnd = false;
			}
			else
			scrolledAtEnd = true;
			if (pickedGroup != -1)
			pickedGroup = queueCursor;
			if (repeat)
			keyRepeat++;
			break;

			// FIRE toggles picking the highlighted group; in challenge mode with pending upgrades
			// it opens the upgrade screen instead.
			case Canvas.FIRE:
			if (challengeMode && pendingUpgrades > 0)
			return 20;
			// When nothing is highlighted both values are -1, so FIRE clears the pick.
			if (pickedGroup == queueCursor)
			{
				pickedGroup = -1;
				break;
			}
			pickedGroup = queueCursor;
			if (messageTimer != 0)
			showMessage((byte) 1, (byte) 15, (byte) 1);
			break;

			// With cheats enabled, # finishes at the goal score and * finishes with score 0.
			case Canvas.KEY_POUND:
			if (!MainMidlet.cheatsEnabled)
			break;
			score = goalScore;
			finishLevel(true);
			return 15;

			case Canvas.KEY_STAR:
			if (!MainMidlet.cheatsEnabled)
			break;
			score = 0;
			finishLevel(true);
			return 15;

			// Key 0 needs the stage upgrade, no picked group and no stage show running.
			case Canvas.KEY_NUM0:
			if (pickedGroup == -1 && stageLevel != 0 && !stageShowActive)
			enqueueAction(key, repeat);
			break;

			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			if (pickedGroup != -1)
			break;
			enqueueAction(key, repeat);
			break;

			// Table keys 4 to 9 map to tables 0 to 5. A table in mode 7 ignores its key; with no
			// picked group and no seating window the waiter is sent there, otherwise activateSlot
			// seats or rotates.
			case Canvas.KEY_NUM4:
			// In the scripted seating step, a picked group may only go to the table the script
			// expects.
			if (scriptStep == 1 && tutorialTable != 0 && pickedGroup != -1 || tables[0].mode == 7)
			break;
			if (pickedGroup == -1 && seatingTimer <= 0)
			{
				enqueueAction(key, repeat);
				break;
			}
			activateSlot(0, repeat);
			break;

			case Canvas.KEY_NUM5:
			if (scriptStep == 1 && tutorialTable != 1 && pickedGroup != -1 || tables[1].mode == 7)
			break;
			if (pickedGroup == -1 && seatingTimer <= 0)
			{
				enqueueAction(key, repeat);
				break;
			}
			activateSlot(1, repeat);
			break;

			case Canvas.KEY_NUM6:
			if (tables[2].mode != 7)
			{
				if (pickedGroup == -1 && seatingTimer <= 0)
				{
					enqueueAction(key, repeat);
					break;
				}
				activateSlot(2, repeat);
			}
			break;

			case Canvas.KEY_NUM7:
			if (tables[3].mode != 7)
			{
				if (pickedGroup == -1 && seatingTimer <= 0)
				{
					enqueueAction(key, repeat);
					break;
				}
				activateSlot(3, repeat);
			}
			break;

			case Canvas.KEY_NUM8:
			if (tables[4].mode != 7)
			{
				if (pickedGroup == -1 && seatingTimer <= 0)
				{
					enqueueAction(key, repeat);
					break;
				}
				activateSlot(4, repeat);
			}
			break;

			case Canvas.KEY_NUM9:
			if (tables[5].mode != 7)
			{
				if (pickedGroup == -1 && seatingTimer <= 0)
				{
					enqueueAction(key, repeat);
					break;
				}
				activateSlot(5, repeat);
			}
			break;

			default:
			break;
		}
		// A repeated 3 clears lastKey, so a third quick press starts a new pair instead of another
		// repeat.
		if (repeat && key == Canvas.KEY_NUM3)
		lastKey = -1;
		else
		lastKey = key;
		lastKeyTime = System.currentTimeMillis();
		return 2;
	}

	/**
	 * Pushes the slot for a key onto commandRing and raises its marker. A pending single press of
	 * 3 is settled first by pushing -2, and the command is dropped when the ring is full.
	 */
	public static final void enqueueAction(int key, boolean repeat)
	{
		int next;
		// One cell of the ring always stays empty; next equal to ringTail means full.
		if ((next = ringHead + 1) >= commandRing.length)
		next = 0;
		byte target = -2;

		if (next != ringTail)
		{
			// Another key during the double-press window commits the earlier 3 as a -2 entry, then
			// checks again for room for this key's entry.
			if (doublePressTimer != 0 && key != Canvas.KEY_NUM3)
			{
				commandRing[ringHead] = -2;
				ringHead = (byte) next;
				next++;
				if (next >= commandRing.length)
				next = 0;
			}
			doublePressTimer = 0;
			if (next == ringTail)
			return;
			switch (key)
			{
				case Canvas.KEY_NUM0:
				target = stations[4].position;
				break;
				case Canvas.KEY_NUM1:
				target = stations[0].position;
				break;
				case Canvas.KEY_NUM2:
				if (jumpChance > 0)
				target = stations[2].position;
				break;
				// A second 3 within the window, with coffee available, redirects to the coffee
				// station and takes back the marker the first press added at station 3.
				case Canvas.KEY_NUM3:
				if (repeat && coffeeLevel > 0)
				{
					markerCounts[stations[3].position]--;
					if (markerCounts[stations[3].position] <= 0)
					{
						markerCounts[stations[3].position] = 0;
						markerTimers[stations[3].position] = 0;
					}
					target = stations[1].position;
					break;
				}
				// A single 3 targets station 3 and, with coffee available, opens a 1000 ms window
				// for a second press.
				target = stations[3].position;
				if (coffeeLevel != 0)
				doublePressTimer = 1000;
				break;
				case Canvas.KEY_NUM4: target = tableKeyTarget(0); break;
				case Canvas.KEY_NUM5: target = tableKeyTarget(1); break;
				case Canvas.KEY_NUM6: target = tableKeyTarget(2); break;
				case Canvas.KEY_NUM7: target = tableKeyTarget(3); break;
				case Canvas.KEY_NUM8: target = tableKeyTarget(4); break;
				case Canvas.KEY_NUM9: target = tableKeyTarget(5); break;
				default: break;
			}
			// -2 means no target, e.g. key 2 without the jump upgrade.
			if (target != -2)
			{
				// The marker count is capped at 1 and the marker timer restarts at 800 ms.
				if (markerCounts[target] < 1)
				markerCounts[target]++;
				markerTimers[target] = 800;
				commandRing[ringHead] = target;
				ringHead = (byte) next;
			}
		}
	}

	/**
	 * Starts the oldest queued command by planning its route; with nothing queued the waiter
	 * switches to the standing pose.
	 */
	public static final void dequeueAction()
	{
		if (ringTail == ringHead)
		{
			waiterDir = 0;
			walkProgress = 0;
			return;
		}
		// Any new walk stops a stage show in progress.
		stageShowActive = false;
		Slot.showTimer = 0;
		planRoute(commandRing[ringTail]);
		ringTail++;
		if (ringTail >= commandRing.length)
		ringTail = 0;
	}

	/**
	 * Returns the aisle band in which routeEnd lies, from routeEnd's x. Normal layout: 0 left of
	 * the first aisle, 1 between the aisles, 2 beyond. Wide layout: 0 between the first two
	 * aisles, 1 before the third, -1 elsewhere.
	 */
	public static final int routeEndAisle(int position)
	{
		int band;

		if (wideLayout)
		{
			if (slotPositions[routeEnd][0] > aisleCenters[0] && slotPositions[routeEnd][0] < aisleCenters[1])
			band = 0;
			else
			if (slotPositions[routeEnd][0] < aisleCenters[2])
			band = 1;
			else
			band = -1;
		}
		else
		if (slotPositions[routeEnd][0] < aisleCenters[0])
		band = 0;
		else
		if (slotPositions[routeEnd][0] < aisleCenters[1])
		band = 1;
		else
		band = 2;
		return band;
	}

	/**
	 * True when the table at lane and row, position 8 + lane + 3 * row, exists with mode 0.
	 * Example: lane 1, row 1 checks position 12. Lane -1 is always false.
	 */
	public static final boolean hasTableAt(int lane, int row)
	{
		if (lane == -1)
		return false;
		int index;
		// A position that belongs to no table counts as no table.
		if ((index = findTable((byte) (8 + lane + 3 * row))) == -1)
		return false;
		if (tables[index].mode == 0)
		return true;
		return false;
	}

	// slot indices past slotPositions.length stand for lane crossings at aisleCenters
	public static final void planRoute(int slot)
	{
		// -2 becomes a walk to slot 7 followed by the hand-over step.
		if (slot == -2)
		{
			queueRoute(new int[] {7, -2});
			return;
		}
		// A target at the same height as routeEnd is walked to straight away.
		if (slotPositions[slot][1] == slotPositions[routeEnd][1])
		{
			queueRoute(new int[] {slot, -1});
			return;
		}
		// Picks the aisle with the shortest horizontal walk, going from routeEnd to the aisle and
		// on to the target. Ties keep the lower index: from x 31 to x 147 with aisles at 60 and
		// 118, both cost 116 and aisle 0 wins.
		int bestCost = GameScreen2.screenWidth;
		int bestBand = 0;
		for (int band = 0; band < aisleCenters.length; band++)
		{
			int cost;
			if ((cost = GameScreen2.abs(slotPositions[routeEnd][0] - aisleCenters[band]) + GameScreen2.abs(aisleCenters[band] - slotPositions[slot][0])) < bestCost)
			{
				bestCost = cost;
				bestBand = band;
			}
		}
		// Aisle nodes are numbered past slotPositions, so moveWaiter can tell them from slots.
		int laneNode = bestBand + slotPositions.length;
		// From the top row or first table row, the waiter goes around the first row through the
		// aisle only when a usable table blocks his band, and through waypoint 14 when heading for
		// the lower area.
		if (routeEnd <= 10)
		{
			if (slot <= 10)
			{
				queueRoute(new int[] {slot, -1});
				return;
			}
			if (slot > 10 && slot <= 13)
			{
				// Going from top to the second table row passes through the aisle only when a
				// first-row table stands in the waiter's band.
				if (hasTableAt(routeEndAisle(routeEnd), 0))
				{
					queueRoute(new int[] {laneNode, slot, -1});
					return;
				}
				queueRoute(new int[] {slot, -1});
				return;
			}
			int band = routeEndAisle(routeEnd);
			// Reaching the lower area skips the aisle when neither table in the band is usable.
			if (!hasTableAt(band, 0) && !hasTableAt(band, 1))
			{
				queueRoute(new int[] {14, slot, -1});
				return;
			}
			queueRoute(new int[] {laneNode, 14, slot, -1});
			return;
		}
		// From the second table row, routes to the top or lower area mirror the cases above.
		if (routeEnd > 10 && routeEnd <= 13)
		{
			if (slot <= 10)
			{
				if (hasTableAt(routeEndAisle(routeEnd), 0))
				{
					queueRoute(new int[] {laneNode, slot, -1});
					return;
				}
				queueRoute(new int[] {slot, -1});
				return;
			}
			if (slot > 10 && slot <= 13)
			{
				queueRoute(new int[] {slot, -1});
				return;
			}
			queueRoute(new int[] {laneNode, 14, slot, -1});
			return;
		}
		// From slot 15, the normal layout routes through waypoint 14 and the aisle when lane 0
		// tables are in the way; the wide layout has a free left aisle and goes directly.
		if (routeEnd == 15)
		{
			if (wideLayout)
			{
				queueRoute(new int[] {slot, -1});
				return;
			}
			if (slot <= 10)
			{
				if (!hasTableAt(0, 0) && !hasTableAt(0, 1))
				{
					queueRoute(new int[] {slot, -1});
					return;
				}
				queueRoute(new int[] {14, laneNode, slot, -1});
				return;
			}
			if (hasTableAt(0, 1))
			{
				queueRoute(new int[] {14, laneNode, slot, -1});
				return;
			}
			queueRoute(new int[] {slot, -1});
		}
	}

	/**
	 * Queues a whole route or nothing: free space for every step is checked first, so a partial
	 * route is never left behind.
	 */
	public static final void queueRoute(int[] slots)
	{
		int nextTail = routeTail;

		// Walks a copy of the tail forward once per step and gives up if it would meet the head.
		for (int a = 0; a < slots.length; a++)
		{
			nextTail++;
			if (nextTail >= routeQueue.length)
			nextTail = 0;
			if (nextTail == routeHead)
			return;
		}
		// The next route is planned from the last node before the closing -1 or -2; for {7, -2}
		// that is slot 7.
		routeEnd = (byte) slots[slots.length - 2];
		for (int a = 0; a < slots.length; a++)
		enqueueRouteStep(slots[a]);
	}

	/**
	 * Measures milliseconds since the last frame and runs advance with it, returning its screen
	 * state.
	 */
	public static final byte updateFrame()
	{
		if (lastTickTime == -1L)
		lastTickTime = System.currentTimeMillis();
		long time;
		int howlong;

		// The extra millisecond keeps the step at least 1 on the first frame. A gap over 1500 ms
		// counts as a pause: only 1 ms is simulated and hideNotify is called.
		if ((howlong = (int) ((time = System.currentTimeMillis() + 1L) - lastTickTime)) > 1500)
		{
			howlong = 1;
			canvas.hideNotify();
		}
		byte result = advance(howlong);
		lastTickTime = time;
		return result;
	}

	/**
	 * Advances the game by howlong ms and returns the next state: 13 to pause, 15 when the level
	 * ends, otherwise 2.
	 */
	public static final byte advance(int howlong)
	{
		// A quit request from the menu command is answered here, on the next frame.
		if (quitRequested)
		{
			InputHelper.stopAll();
			GameScreen2.pauseMenu.selected = 0;
			return 13;
		}
		// Same slide-in start as handleKey, for the case where a frame comes before a key.
		if (introPending)
		{
			introPending = false;
			introTimer = 2200;
		}
		if (introTimer > 0)
		introTimer -= howlong;
		// A challenge ends when lives run out. A story level ends once every group has arrived and
		// no message is up: at once when the queue, hands and tables are all clear, or after 10000
		// ms with nobody queued or seated.
		if (challengeMode)
		{
			if (lives == 0)
			{
				finishLevel(true);
				return 15;
			}
		}
		else
		if (allArrived)
		{
			// canFinish needs an empty queue, empty hands, and tables with no group in state 0;
			// allowIdleExit needs only an empty queue and empty tables.
			boolean canFinish = true;
			boolean allowIdleExit = true;

			if (waitingGroups.size > 0)
			{
				canFinish = false;
				allowIdleExit = false;
			}
			else
			idleTime += howlong;
			if (canFinish)
			for (int a = 0; a < handItems.length; a++)
			if (handItems[a] != 0)
			{
				canFinish = false;
				break;
			}
			// A seated group blocks both exits and resets the idle clock.
			if (canFinish || allowIdleExit)
			for (int a = 0; a < tables.length; a++)
			{
				if (tables[a].group != null)
				{
					allowIdleExit = false;
					canFinish = false;
					idleTime = 0;
					break;
				}
				if (tables[a].state != 0)
				canFinish = false;
			}
			// The level counts as cleared when the score reached the goal.
			if (canFinish && messageTimer == 0 || allowIdleExit && idleTime >= 10000 && messageTimer == 0)
			{
				finishLevel(score >= goalScore);
				return 15;
			}
		}
		// When a timed message runs out, the script advances: phase 0 adds two scripted groups and
		// moves to phase 1, and phase 1 shows its next message; in any later phase the message
		// just closes.
		if (messageTimer > 0)
		{
			messageTimer -= howlong;
			if (messageTimer <= 0)
			{
				// The two scripted groups (type 3 with one guest, then two) make the first queue
				// and are highlighted.
				if (scriptPhase == 0)
				{
					scriptPhase = 1;
					Piece first;
					setPatienceTimers(first = new Piece((byte) 3, (byte) 1, new byte[] {1}), (byte) 0);
					waitingGroups.add(first);
					Piece second;
					setPatienceTimers(second = new Piece((byte) 3, (byte) 2, new byte[] {1, 1}), (byte) 0);
					waitingGroups.add(second);
					queueCursor = 0;
					showMessage((byte) 0, (byte) 0, (byte) 1);
					messageTimer = -1;
				}
				else
				if (scriptPhase == 1)
				{
					// In step 2 the expiry brings up the next instruction; any other step moves to
					// phase 2 and its closing message.
					if (scriptStep == 2)
					{
						showMessage((byte) 2, (byte) 15, (byte) 1);
						messageTimer = -1;
					}
					else
					{
						scriptPhase = 2;
						showMessage((byte) 0, (byte) 0, (byte) 0);
					}
				}
				else
				messageTimer = 0;
			}
		}
		frameClock += howlong;
		moveWaiter(howlong);
		// During scripted steps, some table or cooking timers are pinned each frame so nothing
		// finishes before the player acts.
		for (int a = 0; a < tableCount; a++)
		{
			// Step 3 holds the chosen table at 2000 ms, step 4 the other table, step 5 pins
			// running cooking at 5000 ms, and steps 9 and 10 keep tables 0 and 1 from dropping
			// under 1000 ms.
			if (scriptStep != 0)
			{
				if (scriptStep == 3)
				{
					if (a == tutorialTable)
					tables[a].stateTimeLeft = 2000;
				}
				else
				if (scriptStep == 4)
				{
					if (a != tutorialTable)
					tables[a].stateTimeLeft = 2000;
				}
				else
				if (scriptStep == 5)
				{
					if (cookTimers[a] != 0)
					cookTimers[a] = 5000;
				}
				else
				if (scriptStep == 9 || scriptStep == 10)
				{
					if (tables[0].stateTimeLeft < 1000)
					tables[0].stateTimeLeft = 2000;
					if (tables[1].stateTimeLeft < 1000)
					tables[1].stateTimeLeft = 2000;
				}
			}
			tables[a].tick(howlong);
			// A finished dish adds its table position to readyDishes in the frame its timer runs
			// out.
			if (cookTimers[a] != 0)
			{
				if (howlong >= cookTimers[a])
				{
					cookTimers[a] = 0;
					readyDishes.add(new Integer(tables[a].position));
				}
				else
				cookTimers[a] -= howlong;
			}
		}
		// Labels end at -1 so drawScene hides them.
		for (int a = 0; a < labelTimers.length; a++)
		if (labelTimers[a][0] > 0)
		{
			if (howlong >= labelTimers[a][0])
			labelTimers[a][0] = -1;
			else
			labelTimers[a][0] -= howlong;
		}
		// Marker timers end at -1, not 0; drawMarkers keeps drawing until the count handling
		// clears them to 0.
		for (int a = 0; a < markerTimers.length; a++)
		if (markerTimers[a] != 0 && markerTimers[a] != -1)
		{
			if (howlong >= markerTimers[a])
			markerTimers[a] = -1;
			else
			markerTimers[a] -= howlong;
		}
		// An expired double-press window commits the single 3 as -2; if the ring is full, it tries
		// again 5 ms later.
		if (doublePressTimer != 0)
		{
			if (howlong >= doublePressTimer)
			{
				doublePressTimer = 0;
				int next;
				if ((next = ringHead + 1) >= commandRing.length)
				next = 0;
				if (next == ringTail)
				doublePressTimer = 5;
				else
				{
					commandRing[ringHead] = -2;
					ringHead = (byte) next;
				}
			}
			else
			doublePressTimer -= howlong;
		}
		if (dishStationTimer != 0)
		{
			if (howlong > dishStationTimer)
			dishStationTimer = 0;
			else
			dishStationTimer -= howlong;
		}
		if (kitchenAnimTimer != 0)
		{
			if (howlong > kitchenAnimTimer)
			kitchenAnimTimer = 0;
			else
			kitchenAnimTimer -= howlong;
		}
		for (int a = 0; a < counterCount; a++)
		counters[a].tick(howlong);
		for (int a = 0; a < stations.length; a++)
		stations[a].tick(howlong);
		// After the stage cooldown, a new show lasts for entry stageLevel * 3 + 1 of stageTiers.
		if (Slot.showCooldown != 0)
		{
			Slot.showCooldown -= howlong;
			if (Slot.showCooldown <= 0)
			{
				Slot.showCooldown = 0;
				Slot.showTimer = LevelData.stageTiers[stageLevel * 3 + 1];
			}
		}
		// Challenge groups come every spawnTimer ms; story groups come when the front delay
		// reaches 0, and allArrived is set once all are in and no message is up.
		if (challengeMode)
		{
			if (spawnTimer <= 0)
			{
				spawnTimer = LevelData.challengeLevels[GameScreen2.stageIndex][GameScreen2.levelNumber - 1][1];
				spawnNextGroup();
			}
			else
			spawnTimer -= howlong;
		}
		else
		if (nextGroup < arrivalDelays.length)
		{
			// Only the next group's delay counts down.
			arrivalDelays[nextGroup] -= howlong;
			if (arrivalDelays[nextGroup] <= 0)
			spawnNextGroup();
		}
		else
		if (messageTimer == 0)
		allArrived = true;
		// An expired seating window commits the group, as a different key would.
		if (seatingTimer > 0)
		{
			if (howlong >= seatingTimer)
			{
				seatingTimer = 0;
				tables[seatingTable].seatGroup();
				seatingTable = -1;
			}
			else
			seatingTimer -= howlong;
		}
		int drainTime;
		// Patience drain is scaled by the music upgrade percentage, never less than 1. Example: 50
		// ms at 80 percent drains 40.
		if ((drainTime = howlong * LevelData.patienceDrain[musicLevel] / 100) == 0)
		drainTime = 1;
		for (int b = 0; b < waitingGroups.size && b < maxVisible; b++)
		{
			Piece p;

			// Visible groups lose patience time; a timer of 0 means not running.
			if ((p = (Piece) waitingGroups.get(b)).patienceTimer != 0)
			{
				p.patienceTimer -= drainTime;
				// A timer landing exactly on 0 becomes -1 so the loss below still happens.
				if (p.patienceTimer == 0)
				p.patienceTimer = -1;
			}
			if (queueEffectTimers[b] > 0)
			{
				if (queueEffectTimers[b] <= howlong)
				queueEffectTimers[b] = 0;
				else
				queueEffectTimers[b] -= howlong;
			}
			// A group down to its last patience point starts the kind-2 warning effect whenever no
			// effect is running.
			if (p.patience == 1 && queueEffectTimers[b] == 0)
			{
				queueEffectTimers[b] = 500;
				queueEffectKind = 2;
			}
			if (p.patienceTimer < 0)
			{
				// Each expired timer costs one patience point, unless patience is endless or the
				// group is picked with one point left; the timer then restarts from column 8.
				if (!endlessPatience && (p.patience != 1 || b != pickedGroup))
				p.losePatience(1);
				queueEffectTimers[b] = 500;
				queueEffectKind = 2;
				p.patienceTimer = groupTable[p.type][8];
			}
			// A group with no patience left leaves, unless it is the picked group.
			if (p.patience <= 0 && pickedGroup != b)
			groupLeavesQueue(b);
		}
		return 2;
	}

	/**
	 * Removes queue entry item when its group leaves, charging its penalty and, in challenge mode,
	 * a life. It also shifts the picked index and cursor and shows the cost above the tray.
	 */
	public static final void groupLeavesQueue(int item)
	{
		int cost;
		// Column 5 is the group's own penalty; -1 uses the world's entry from leavePenalties.
		if (groupTable[((Piece) waitingGroups.get(item)).type][5] == -1)
		cost = -leavePenalties[(GameScreen2.levelNumber - 1) / 10];
		else
		cost = -groupTable[((Piece) waitingGroups.get(item)).type][5];
		addScore(cost);
		if (challengeMode)
		loseLife();
		// Picked and cursor indices above the removed entry move down by one.
		if (pickedGroup == item)
		pickedGroup = -1;
		else
		if (pickedGroup > item)
		{
			pickedGroup--;
			queueCursor--;
		}
		queueEffectTimers[item] = 0;
		waitingGroups.removeAt(item);
		if (queueCursor >= waitingGroups.size)
		queueCursor = -1;
		// The label slot is 16 plus the entry's index, the label row above the tray.
		setLabel((byte) (16 + item), Integer.toString(cost), "", (byte) 1);
		System.gc();
	}

	private static final void clearPendingInput()
	{
	}

	/**
	 * Walks the waiter along routeQueue for howlong ms, possibly past several waypoints, and runs
	 * the action at a -1 or -2 step. With no route queued it starts the next command.
	 */
	public static final void moveWaiter(int howlong)
	{
		if (routeHead != routeTail)
		{
			// Distance is moveSpeed * howlong / 100 in fixed point. Example: speed 20 over 50 ms
			// gives 32000 / 100 = 320, and 320 >> 5 = 10 pixels.
			int distance = (moveSpeed * howlong << 5) / 100 >> 5;

			// Keeps consuming waypoints while distance remains and the route is not empty.
			do
			{
				byte node;
				// -2 hands over every item except kind 1 and kind 0 (empty); a dish (kind 3)
				// starts cooking for its table.
				if ((node = routeQueue[routeHead]) == -2)
				{
					waiterDir = 0;
					walkProgress = 0;
					boolean actionTriggered = false;
					for (int act = 0; act < 2; act++)
					if (handItems[act] != 1 && handItems[act] != 0)
					{
						if (handItems[act] == 3)
						startCooking(handTables[act]);
						emptyHand(act);
						actionTriggered = true;
						if (messageTimer != 0)
						showMessage((byte) 12, (byte) 0, (byte) 1);
					}
					if (actionTriggered)
					animateDishStation();
					// The marker at station 3 drops here, which is why the -1 branch below skips
					// that station.
					markerCounts[stations[3].position]--;
					if (markerCounts[stations[3].position] <= 0)
					{
						markerCounts[stations[3].position] = 0;
						markerTimers[stations[3].position] = 0;
					}
					dequeueRouteStep();
					dequeueAction();
				}
				else
				{
					// -1 runs performAction on the first table, then counter, then station whose
					// slot equals waiterPos.
					if (node == -1)
					{
						waiterDir = 0;
						walkProgress = 0;
						boolean spentAction = false;
						int cur = 0;
						// The tables are searched first; the first one at waiterPos is used.
						while (cur < tables.length)
						{
							if (tables[cur].position != waiterPos)
							{
								cur++;
								continue;
							}
							// A refused action cancels everything queued: markers, dish redirects,
							// the double-press window and both rings.
							if (!tables[cur].performAction())
							{
								for (int a = 0; a < markerTimers.length; a++)
								{
									markerTimers[a] = 0;
									markerCounts[a] = 0;
								}
								for (int a = 0; a < dishAtCounter.length; a++)
								dishAtCounter[a] = false;
								doublePressTimer = 0;
								routeHead = routeTail;
								ringHead = ringTail;
								return;
							}
							spentAction = true;
							break;
						}
						// Counters and stations are tried only when no table took the action.
						if (!spentAction)
						for (cur = 0; cur < counters.length; cur++)
						if (counters[cur].position == waiterPos)
						{
							if (!counters[cur].performAction())
							{
								for (int a = 0; a < markerTimers.length; a++)
								{
									markerTimers[a] = 0;
									markerCounts[a] = 0;
								}
								for (int a = 0; a < dishAtCounter.length; a++)
								dishAtCounter[a] = false;
								doublePressTimer = 0;
								routeHead = routeTail;
								ringHead = ringTail;
								return;
							}
							spentAction = true;
							break;
						}
						if (!spentAction)
						for (cur = 0; cur < stations.length; cur++)
						if (stations[cur].position == waiterPos)
						{
							if (!stations[cur].performAction())
							{
								for (int a = 0; a < markerTimers.length; a++)
								{
									markerTimers[a] = 0;
									markerCounts[a] = 0;
								}
								for (int a = 0; a < dishAtCounter.length; a++)
								dishAtCounter[a] = false;
								doublePressTimer = 0;
								routeHead = routeTail;
								ringHead = ringTail;
								return;
							}
							spentAction = true;
							break;
						}
						// After one action the step and its command are popped and the method
						// returns, so at most one action runs per frame.
						if (spentAction)
						{
							if (waiterPos != stations[3].position)
							{
								markerCounts[waiterPos]--;
								if (markerCounts[waiterPos] <= 0)
								{
									markerCounts[waiterPos] = 0;
									markerTimers[waiterPos] = 0;
								}
							}
							dequeueRouteStep();
							dequeueAction();
							return;
						}
						continue;
					}
					int dy;
					int dx;
					// Aisle nodes move only along x to the aisle's centre.
					if (node >= slotPositions.length)
					{
						dy = 0;
						dx = aisleCenters[node - slotPositions.length] - waiterX;
					}
					else
					{
						dx = slotPositions[node][0] - waiterX;
						dy = slotPositions[node][1] - waiterY;
						// When both axes differ, the vertical leg is walked first.
						if (dx != 0 && dy != 0)
						dx = 0;
					}
					if (dx > 0)
					{
						waiterDir = 4;
						walkProgress += distance;
					}
					else
					if (dx < 0)
					{
						waiterDir = 2;
						walkProgress += distance;
					}
					else
					if (dy > 0)
					{
						waiterDir = 1;
						walkProgress += distance;
					}
					else
					if (dy < 0)
					{
						waiterDir = 3;
						walkProgress += distance;
					}
					// When the node is within reach the waiter snaps to it and keeps the remaining
					// distance for the next node.
					if (distance >= GameScreen2.abs(dx) + GameScreen2.abs(dy))
					{
						waiterX += dx;
						waiterY += dy;
						waiterPos = routeQueue[routeHead];
						distance -= GameScreen2.abs(dx) + GameScreen2.abs(dy);
						// A slot node stays queued until x also matches, so after the vertical leg
						// the same node gives the horizontal leg.
						if (node >= slotPositions.length || slotPositions[node][0] - waiterX == 0)
						dequeueRouteStep();
					}
					else
					{
						// Otherwise he moves the whole distance along the single non-zero axis and
						// stops for this frame.
						if (dx < 0)
						waiterX -= distance;
						else
						if (dx > 0)
						waiterX += distance;
						if (dy < 0)
						waiterY -= distance;
						else
						if (dy > 0)
						waiterY += distance;
						distance = 0;
					}
				}
			}
			while (distance > 0 && routeHead != routeTail);
			return;
		}
		// With an empty route the next command is started.
		dequeueAction();
	}

	/**
	 * Puts an item in the first free hand and tags it with target; returns false when both hands
	 * are full. Kinds 1 and 4 also set highlight 0 or 7.
	 */
	public static final boolean takeInHand(byte kind, byte target)
	{
		if (handItems[0] != 0 && handItems[1] != 0)
		return false;
		switch (kind)
		{
			case 1:
			highlighted[0] = true;
			break;
			case 4:
			highlighted[7] = true;
			break;
			default:
			break;
		}
		if (handItems[0] == 0)
		{
			handItems[0] = kind;
			handTables[0] = target;
		}
		else
		if (handItems[1] == 0)
		{
			handItems[1] = kind;
			handTables[1] = target;
		}
		return true;
	}

	/**
	 * Empties one hand and clears the highlight its item set: 0 for kind 1, 7 for kind 4, or the
	 * table's flag for a dish.
	 */
	public static final void emptyHand(int index)
	{
		switch (handItems[index])
		{
			case 1:
			highlighted[0] = false;
			break;
			case 3:
			if (findTable(handTables[index]) != -1)
			highlighted[8 + findTable(handTables[index])] = false;
			break;
			case 4:
			highlighted[7] = false;
			break;
			default:
			break;
		}
		handItems[index] = 0;
		handTables[index] = -1;
	}

	/**
	 * Starts the cooking timer for the table at position, its length set by the kitchen upgrade.
	 */
	public static final void startCooking(byte position)
	{
		int index = findTable(position);

		cookTimers[index] = LevelData.cookTimes[kitchenLevel];
		if (tables[index].group.hintId != 0)
		showMessage((byte) 5, (byte) -1, tables[index].group.hintId);
	}

	/**
	 * Appends one waypoint; when the ring is full the value is dropped.
	 */
	public static final void enqueueRouteStep(int value)
	{
		int next;
		if ((next = routeTail + 1) == routeQueue.length)
		next = 0;
		if (next != routeHead)
		{
			routeQueue[routeTail] = (byte) value;
			routeTail = (byte) next;
		}
	}

	/**
	 * Pops the head waypoint without an empty check; callers call it only while routeHead differs
	 * from routeTail.
	 */
	public static final byte dequeueRouteStep()
	{
		byte input = routeQueue[routeHead];
		routeHead++;
		if (routeHead == routeQueue.length)
		routeHead = 0;
		return input;
	}

	/**
	 * State 1 uses column 1 and state 5 column 2 of the type's row; other states last 0.
	 */
	public static final int stateDuration(byte state, byte type)
	{
		switch (state)
		{
			case 1:
			return groupTable[type][1];
			case 5:
			return groupTable[type][2];
			default:
			return 0;
		}
	}

	/**
	 * Linear scan of the tables for a slot index; -1 when none matches.
	 */
	public static final int findTable(byte position)
	{
		int slot = -1;

		for (int a = 0; a < tableCount; a++)
		if (position == tables[a].position)
		{
			slot = a;
			break;
		}
		return slot;
	}

	/**
	 * Start spot on the six-spot pip ring so a group sits balanced around spot 0. Example: 2
	 * guests start at 5 and wrap to 0; 4 start at 4, giving 4, 5, 0, 1. More guests than places
	 * gives -1.
	 */
	public static final byte firstSeatIndex(byte places, byte count)
	{
		if (places < count)
		return -1;
		switch (count)
		{
			case 1: return 0;
			case 2:
			case 3: return (byte) (places - 1);
			case 4:
			case 5: return (byte) (places - 2);
			case 6: return (byte) (places - 3);
			default: return -1;
		}
	}

	public static final void releaseImage(int id, int variant)
	{
		ImageLoader.release(id, variant);
	}

	// the variant index is packed into the upper 16 bits of the id
	public static final Image packedImage(int id)
	{
		// Example: (3 << 16) | 62 asks for image 62 in variant 3.
		return variantImage(id & 0xffff, id >> 16);
	}

	public static final Image variantImage(int id, int variant)
	{
		return ImageLoader.get(id, variant);
	}

	/**
	 * Releases the stream resource of a level, indexed the same way as in loadLevel.
	 */
	public static final void releaseLevelData(int levelNumber)
	{
		ResourceLoader.release(5, 1 + (levelNumber - 1));
		System.gc();
	}

	/**
	 * Frees the world images requested in resetState for loadedWorld and marks none as loaded.
	 */
	public static final void releaseWorldImages()
	{
		if (loadedWorld == -1)
		return;
		switch (loadedWorld)
		{
			case 0:
			releaseImage(77, 0);
			releaseImage(78, 0);
			releaseImage(79, 0);
			releaseImage(100, 0);
			releaseImage(-1, 0);
			releaseImage(7, 0);
			releaseImage(11, 0);
			releaseImage(12, 0);
			releaseImage(19, 0);
			releaseImage(39, 0);
			releaseImage(28, 0);
			releaseImage(35, 0);
			break;
			case 1:
			releaseImage(80, 0);
			releaseImage(81, 0);
			releaseImage(82, 0);
			releaseImage(101, 0);
			releaseImage(-1, 0);
			releaseImage(8, 0);
			releaseImage(13, 0);
			releaseImage(14, 0);
			releaseImage(19, 0);
			releaseImage(39, 0);
			releaseImage(29, 0);
			releaseImage(36, 0);
			break;
			case 2:
			releaseImage(83, 0);
			releaseImage(84, 0);
			releaseImage(85, 0);
			releaseImage(102, 0);
			releaseImage(-1, 0);
			releaseImage(9, 0);
			releaseImage(15, 0);
			releaseImage(16, 0);
			releaseImage(21, 0);
			releaseImage(40, 0);
			releaseImage(30, 0);
			releaseImage(37, 0);
			break;
			case 3:
			releaseImage(86, 0);
			releaseImage(87, 0);
			releaseImage(88, 0);
			releaseImage(103, 0);
			releaseImage(-1, 0);
			releaseImage(10, 0);
			releaseImage(17, 0);
			releaseImage(18, 0);
			releaseImage(23, 0);
			releaseImage(41, 0);
			releaseImage(31, 0);
			releaseImage(38, 0);
			break;
			default:
			break;
		}
		System.gc();
		loadedWorld = -1;
	}

	public static final void releaseIntroImage()
	{
		releaseImage(134, 0);
	}

	/**
	 * Draws one frame of a strip, stacked top to bottom when vertical and left to right otherwise.
	 * The anchor bits follow Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER.
	 */
	public static final void drawSprite(Image image, int x, int y, int frame, int totalFrames, int anchor, boolean vertical, Graphics g)
	{
		int height, width;

		if (vertical)
		{
			height = image.getHeight() / totalFrames;
			width = image.getWidth();
		}
		else
		{
			height = image.getHeight();
			width = image.getWidth() / totalFrames;
		}
		int cx = x;
		int cy = y;
		if ((anchor & 8) == 8)
		cx -= width;
		else
		if ((anchor & 1) == 1)
		cx -= width >> 1;
		if ((anchor & 0x20) == 32)
		cy -= height;
		else
		if ((anchor & 2) == 2)
		cy -= height >> 1;
		// Clips to one frame, then shifts the strip so the chosen frame fills the clip. Example:
		// frames 10 pixels tall, frame 2 is drawn 20 pixels higher.
		g.setClip(cx, cy, width, height);
		if (vertical)
		cy -= frame * height;
		else
		cx -= frame * width;
		g.drawImage(image, cx, cy, 20);
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
	}

	/**
	 * Draws a decimal string with the 10-frame digit strip, 6 pixels per digit.
	 */
	public static final void drawNumber(String digits, int x, int y, Graphics g)
	{
		int cx = x;

		for (int a = 0; a < digits.length(); a++)
		{
			int digit = Character.digit(digits.charAt(a), 10);

			drawSprite(packedImage(118), cx, y, digit, 10, 20, true, g);
			cx += 6;
		}
	}

	/**
	 * Stores results when a level ends. Story mode saves each time: the old best goes into
	 * levelBest, the level is flagged cleared at the expert score, and a better score replaces the
	 * best. Challenge mode saves only when the best is matched or beaten.
	 */
	public static final void finishLevel(boolean cleared)
	{
		System.gc();
		if (!challengeMode)
		{
			levelBest = GameScreen2.levelScores[GameScreen2.levelNumber - 1];
			// expertBefore records whether the replaced best had already reached the expert score.
			if (score >= expertScore)
			GameScreen2.levelCleared[GameScreen2.levelNumber - 1] = true;
			if (score > GameScreen2.levelScores[GameScreen2.levelNumber - 1])
			{
				if (GameScreen2.levelScores[GameScreen2.levelNumber - 1] >= expertScore)
				GameScreen2.expertBefore = true;
				else
				GameScreen2.expertBefore = false;
				GameScreen2.levelScores[GameScreen2.levelNumber - 1] = score;
			}
			MainMidlet.saveGame();
			return;
		}
		if (score >= GameScreen2.bestScores[GameScreen2.levelCode])
		{
			GameScreen2.bestScores[GameScreen2.levelCode] = score;
			MainMidlet.saveGame();
		}
	}

	/**
	 * Adds points with a floor of 0. In challenge mode, reaching the goal advances the level,
	 * raises the goal by the next level's column 0, and may queue an upgrade; barFill is then
	 * recomputed.
	 */
	public static final void addScore(int howMuch)
	{
		if (score + howMuch < 0)
		score = 0;
		else
		score += howMuch;
		if (challengeMode && score >= goalScore)
		{
			// levelNumber stops at 9, the last challenge level, while selectedLevel keeps
			// counting.
			if (GameScreen2.levelNumber < 9)
			GameScreen2.levelNumber++;
			GameScreen2.selectedLevel++;
			goalScore += LevelData.challengeLevels[GameScreen2.stageIndex][GameScreen2.levelNumber - 1][0];
			barMax = goalScore - barStartScore;
			if (!upgradesExhausted)
			pendingUpgrades++;
		}
		// Example: score 900, start 0 and barMax 1200 give 900 * 55 / 1200 = 41 pixels.
		barFill = (score - barStartScore) * 55 / barMax;
		if (barFill > 55)
		barFill = 55;
	}

	/**
	 * Scores one event at the waiter's slot. Repeating the last type raises the combo, so the
	 * award is points times combo + 1. Example: 50 points at combo 2 give +150 and the label x3.
	 */
	public static final void scoreEvent(byte scoreType)
	{
		// In story mode type 5 always resets the combo.
		if (!challengeMode && scoreType == 5 || lastScoreType != scoreType)
		{
			lastScoreType = scoreType;
			resetCombo();
		}
		else
		comboCount++;
		int points;
		if ((points = LevelData.scoreValues[scoreType]) == 0)
		return;
		// Challenge mode pays 2/5 of the table value: 50 becomes 20.
		if (challengeMode)
		points = points * 2 / 5;
		String value = "+" + Integer.toString(points + comboCount * points);
		String comboText;

		if (comboCount == 0)
		comboText = " ";
		else
		{
			String name = " ";
			switch (lastScoreType)
			{
				case 0: name = StringTable.getString(95); break;
				case 2: name = StringTable.getString(93); break;
				case 3: name = StringTable.getString(92); break;
				case 4: name = StringTable.getString(94); break;
				default: break;
			}
			// Types 0, 2, 3 and 4 name the combo; other types leave a single space.
			comboText = name + " x" + Integer.toString(comboCount + 1);
		}
		setLabel(waiterPos, value, comboText, (byte) 0);
		addScore(points + comboCount * points);
	}

	/**
	 * Challenge mode loses part of the combo, openTableCount - 2 with a minimum of 1 (5 open
	 * tables lose 3); story mode resets it to 0.
	 */
	public static final void resetCombo()
	{
		if (challengeMode)
		{
			int amtToLose;
			if ((amtToLose = openTableCount - 2) <= 0)
			amtToLose = 1;
			comboCount -= amtToLose;
			if (comboCount < 0)
			comboCount = 0;
			return;
		}
		comboCount = 0;
	}

	/**
	 * Flips the dish station between frames 1 and 2 and holds the change for 800 ms.
	 */
	public static final void animateDishStation()
	{
		dishStationFrame++;
		if (dishStationFrame >= 3)
		dishStationFrame = 1;
		dishStationTimer = 800;
	}

	// scriptPhase 0 and 1 are the tutorial steps, any later phase shows the closing message
	public static final void showMessage(byte index, byte position, byte hint)
	{
		// -1 keeps a message up until script code changes it; the cases below set 3000 or 2500 for
		// timed messages.
		messageTimer = -1;
		boolean keepTrayVisible = false;
		GameScreen2.messageScroll = 0;
		String text;

		message:
		{
			// Phase 0 cases choose text and pointers; case 7 moves to step 15, case 8 ends the
			// steps, and case 13 records the seated table and shows nothing.
			if (scriptPhase == 0)
			{
				switch (index)
				{
					case 0:
					text = StringTable.getString(99);
					pointerPositions[0] = -1;
					keepTrayVisible = true;
					break;
					case 1:
					text = StringTable.getString(100);
					pointerPositions[0] = 8;
					pointerPositions[1] = 9;
					pointerPositions[2] = -1;
					keepTrayVisible = true;
					break;
					case 2:
					text = StringTable.getString(101);
					pointerPositions[0] = -1;
					break;
					case 3:
					text = StringTable.getString(103);
					pointerPositions[0] = position;
					pointerPositions[1] = -1;
					break;
					case 4:
					text = StringTable.getString(102);
					pointerPositions[0] = position;
					pointerPositions[1] = -1;
					break;
					case 5:
					text = StringTable.getString(104);
					pointerPositions[0] = -1;
					break;
					case 6:
					text = StringTable.getString(105);
					pointerPositions[0] = -1;
					break;
					case 7:
					text = StringTable.getString(106);
					scriptStep = 15;
					pointerPositions[0] = -1;
					break;
					case 8:
					text = StringTable.getString(107);
					scriptStep = 0;
					pointerPositions[0] = -1;
					break;
					case 9:
					text = StringTable.getString(108);
					pointerPositions[0] = -1;
					break;
					case 10:
					text = StringTable.getString(110);
					pointerPositions[0] = -1;
					break;
					case 11:
					text = StringTable.getString(111);
					pointerPositions[0] = position;
					pointerPositions[1] = -1;
					break;
					case 12:
					text = StringTable.getString(112);
					pointerPositions[0] = -1;
					messageTimer = 3000;
					break;
					case 13:
					tutorialTable = seatingTable;
					return;
					default:
					text = "error";
					break;
				}
			}
			else
			if (scriptPhase == 1)
			{
				// Phase 1 reacts only in matching steps: many cases only advance scriptStep, or
				// release table timers, and return without a message.
				switch (index)
				{
					case 0:
					text = StringTable.getString(113);
					pointerPositions[0] = -1;
					allArrived = true;
					keepTrayVisible = true;
					break message;
					case 1:
					if (scriptStep == 0)
					{
						text = StringTable.getString(114);
						pointerPositions[0] = -1;
						scriptStep = 1;
						keepTrayVisible = true;
						break message;
					}
					return;
					// Index 2, and 13 with hint 1, leave the switch to reach the shared step 1, 2
					// and 3 handling below.
					case 2:
					break;
					case 3:
					if (scriptStep == 4)
					return;
					if (scriptStep == 5)
					{
						text = StringTable.getString(120);
						pointerPositions[0] = -1;
						break message;
					}
					return;
					case 4:
					if (scriptStep == 4)
					text = StringTable.getString(118);
					else
					{
						if (scriptStep != 5)
						return;
						text = StringTable.getString(119);
					}
					pointerPositions[0] = -1;
					break message;
					case 5:
					if (scriptStep == 4)
					{
						tables[0].stateTimeLeft = 0;
						tables[1].stateTimeLeft = 0;
						scriptStep = 5;
						return;
					}
					if (scriptStep == 5)
					scriptStep = 6;
					return;
					case 6:
					if (scriptStep == 6)
					{
						scriptStep = 7;
						text = StringTable.getString(121);
						pointerPositions[0] = -1;
						break message;
					}
					return;
					case 7:
					if (scriptStep == 7)
					{
						scriptStep = 8;
						return;
					}
					if (scriptStep == 8)
					{
						scriptStep = 9;
						text = StringTable.getString(122);
						pointerPositions[0] = -1;
						break message;
					}
					return;
					case 8:
					if (scriptStep == 9)
					{
						scriptStep = 10;
						return;
					}
					if (scriptStep == 10)
					{
						text = StringTable.getString(123);
						tables[0].stateTimeLeft = 3000;
						tables[1].stateTimeLeft = 3000;
						scriptStep = 11;
						pointerPositions[0] = -1;
						break message;
					}
					return;
					case 9:
					if (scriptStep == 11)
					{
						text = StringTable.getString(124);
						pointerPositions[1] = -1;
						break message;
					}
					return;
					case 10:
					if (scriptStep == 11)
					{
						scriptStep = 12;
						return;
					}
					if (scriptStep == 12)
					{
						scriptStep = 13;
						text = StringTable.getString(125);
						pointerPositions[0] = -1;
						break message;
					}
					return;
					case 11:
					return;
					case 12:
					if (scriptStep == 13)
					{
						scriptStep = 14;
						return;
					}
					if (scriptStep == 14)
					{
						text = StringTable.getString(126);
						pointerPositions[0] = -1;
						messageTimer = 3000;
						break message;
					}
					return;
					case 13:
					if (hint == 1)
					{
						pointerPositions[0] = -1;
						break;
					}
					return;
					default:
					text = "";
					break message;
				}
				// Step 1 shows a 2500 ms instruction and moves to 2; step 2 moves to 3; step 3
				// releases the chosen table and moves to 4 without text.
				if (scriptStep == 1)
				{
					text = StringTable.getString(116);
					messageTimer = 2500;
					pointerPositions[0] = -1;
					scriptStep = 2;
					keepTrayVisible = true;
				}
				else
				{
					if (scriptStep != 2)
					{
						if (scriptStep == 3)
						{
							tables[tutorialTable].stateTimeLeft = 0;
							scriptStep = 4;
							return;
						}
						return;
					}
					text = StringTable.getString(117);
					pointerPositions[0] = -1;
					scriptStep = 3;
					keepTrayVisible = true;
				}
				pointerPositions[0] = -1;
			}
			else
			{
				// Past phase 1 every call shows the same closing text for 3000 ms.
				text = StringTable.getString(127);
				pointerPositions[0] = -1;
				messageTimer = 3000;
			}
		}
		messageText = text;
		int clipHeight;
		// The band runs from just below mid-screen to the bottom edge, or to the top of the tray
		// when the tray must stay visible, rounded down to whole lines. Example: height 208, tray
		// 60 and line height 14 give 39, rounded down to 28.
		if (keepTrayVisible)
		clipHeight = (GameScreen2.screenHeight - ((GameScreen2.screenHeight >> 1) + 5) - bottomBarHeight) / GameScreen2.lineHeight * GameScreen2.lineHeight;
		else
		clipHeight = (GameScreen2.screenHeight - ((GameScreen2.screenHeight >> 1) + 5)) / GameScreen2.lineHeight * GameScreen2.lineHeight;
		GameScreen2.messageClipHeight = (short) clipHeight;
	}

	public static final void gainLife()
	{
		if (lives < maxLives)
		lives++;
	}

	public static final void loseLife()
	{
		if (lives > 0)
		lives--;
	}

	/**
	 * Changes patience for visible queue groups; a gain also starts the kind-1 effect on each of
	 * them.
	 */
	public static final void addQueuePatience(int amount)
	{
		if (amount > 0)
		for (int a = 0; a < waitingGroups.size && a < maxVisible; a++)
		{
			queueEffectTimers[a] = 500;
			queueEffectKind = 1;
		}
		for (int a = 0; a < waitingGroups.size && a < maxVisible; a++)
		((Piece) waitingGroups.get(a)).addPatience(amount);
	}

	/**
	 * Shows text and text2 over slot index for 1000 ms; layers is stored beside the timer.
	 */
	public static final void setLabel(byte index, String text, String text2, byte layers)
	{
		labelTimers[index][0] = 1000;
		labelTimers[index][1] = layers;
		labelTexts[index][0] = text;
		labelTexts[index][1] = text2;
	}
}
