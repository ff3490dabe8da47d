// balance tables of the game; GameScreen, GameScreen2 and Slot read them
public final class LevelData
{
	// challenge mode, [stage 0..2][level 1..9]: {points to reach the next level, ms between two groups,
	// spawn weights of groupTable rows 10..15}; stage 0 is the easiest
	public static final int[][][] challengeLevels = {{{1200, 13000, 1, 6, 1, 4, 0, 4},
			{1400, 12500, 1, 6, 1, 3, 1, 4},
			{1600, 12000, 1, 5, 2, 3, 1, 4},
			{1800, 11500, 1, 5, 2, 3, 2, 4},
			{2000, 11000, 1, 5, 2, 2, 2, 4},
			{2300, 10500, 1, 4, 2, 2, 3, 4},
			{2600, 10000, 1, 4, 3, 2, 3, 4},
			{2900, 9500, 1, 4, 3, 2, 3, 4},
			{3200, 9000, 1, 4, 3, 2, 4, 4}},
			{{1400, 11500, 1, 5, 1, 3, 1, 4},
			{1700, 11000, 1, 5, 2, 3, 1, 4},
			{2000, 10500, 1, 5, 2, 2, 2, 4},
			{2300, 10000, 1, 4, 2, 2, 2, 4},
			{2600, 9500, 1, 4, 2, 2, 3, 4},
			{2900, 9000, 1, 4, 3, 2, 3, 4},
			{3200, 8500, 1, 4, 3, 1, 4, 4},
			{3600, 8000, 1, 3, 3, 1, 4, 4},
			{4000, 7500, 1, 3, 3, 1, 5, 4}},
			{{1600, 10000, 1, 5, 2, 2, 2, 4},
			{2000, 9500, 1, 4, 2, 2, 2, 4},
			{2400, 9000, 1, 4, 2, 2, 3, 4},
			{2800, 8500, 1, 4, 3, 1, 3, 4},
			{3200, 8000, 1, 3, 3, 1, 4, 4},
			{3600, 7500, 1, 3, 3, 1, 4, 4},
			{4000, 7000, 1, 3, 3, 1, 5, 4},
			{4500, 6500, 1, 3, 4, 1, 5, 4},
			{5000, 6000, 1, 3, 4, 1, 6, 4}}};
	// challenge mode, [world 0..3][stage 0..2]: {seats of tables 0..5 (0 = locked), how many tables can
	// still be unlocked, the locked tables in unlock order (-1 ends the list), the seats they get}
	public static final int[][][] challengeTables = {{{2, 4, 2, 4, 0, 0, 2, 4, 5, -1, -1, -1, 2, 4, 0, 0, 0},
			{2, 4, 0, 4, 0, 0, 3, 2, 4, 5, -1, -1, 2, 2, 4, 0, 0},
			{2, 4, 0, 2, 0, 0, 3, 4, 2, 5, -1, -1, 4, 2, 4, 0, 0}},
			{{2, 4, 2, 4, 2, 0, 1, 5, -1, -1, -1, -1, 4, 0, 0, 0, 0},
			{2, 4, 2, 4, 0, 0, 2, 4, 5, -1, -1, -1, 2, 4, 0, 0, 0},
			{2, 4, 0, 4, 0, 0, 3, 2, 4, 5, -1, -1, 2, 2, 4, 0, 0}},
			{{2, 6, 2, 4, 2, 0, 1, 5, -1, -1, -1, -1, 4, 0, 0, 0, 0},
			{2, 6, 2, 4, 0, 0, 2, 4, 5, -1, -1, -1, 2, 4, 0, 0, 0},
			{2, 6, 0, 4, 0, 0, 3, 2, 4, 5, -1, -1, 2, 2, 4, 0, 0}},
			{{4, 6, 2, 2, 4, 0, 1, 5, -1, -1, -1, -1, 6, 0, 0, 0, 0},
			{4, 6, 2, 2, 0, 0, 2, 4, 5, -1, -1, -1, 4, 6, 0, 0, 0},
			{4, 6, 0, 2, 0, 0, 3, 2, 4, 5, -1, -1, 2, 4, 6, 0, 0}}};
	// walking speed per shoe level, percent (100 = 20 px per 100 ms)
	public static final int[] walkSpeeds = {100, 125, 150, 175};
	// coffee machine per tier: {ms until the next coffee, patience it gives}; tier 0 has no machine
	public static final int[] coffeeTiers = {12000, 2, 12000, 2, 8000, 2, 8000, 3};
	// stage per tier: {ms pause after a show, ms a show takes, patience given to the queue}; tier 0 has
	// no stage, the last tier only pads the length
	public static final int[] stageTiers = {4000, 6000, 1, 4000, 6000, 1, 3000, 4500, 1, 3000, 4500, 2,
			2000, 3500, 2, 2000, 3500, 2};
	// cooking time per kitchen level, ms
	public static final int[] cookTimes = {5000, 4000, 3000, 2500};
	// patience drain per music level, percent of the normal rate
	public static final int[] patienceDrain = {100, 80, 65, 50};
	// room decoration levels; only the length is read
	public static final int[] decorLevels = {0, 1, 2, 3};
	// points per event: {order taken, coffee poured, table cleared, food served, bill paid, drink served}
	public static final int[] scoreValues = {50, 30, 50, 50, 100, 40};
	// story levels 1..40: briefing texts and the texts shown when the goal is reached
	public static final String[] briefingTexts = new String[40];
	/**
	 * Both arrays hold 40 entries, one per story level, at index level - 1.
	 */
	public static final String[] levelDoneTexts = new String[40];

	/**
	 * Runs when LevelData is first touched, even by a balance table, so StringTable must already
	 * serve ids 131..210 at that point.
	 */
	static
	{
		for (int a = 0; a < 40; a++)
		{
			// Level n reads briefing 130 + n and done text 170 + n; level 1 reads 131 and 171,
			// level 40 reads 170 and 210, so the two ranges meet without overlap.
			briefingTexts[a] = StringTable.getString(131 + a);
			levelDoneTexts[a] = StringTable.getString(171 + a);
		}
	}
}
