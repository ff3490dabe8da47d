/**
 * Represents one guest group. guestCount comes from the colour array, and kind comes from column 0
 * of the group's groupTable row. Sprite slots 1, 6 and 7 are set to -1 for kinds 0–5; kinds 1–5
 * also fill slots 2–5, and any other kind leaves all slots 0. Patience starts at 6 and stays
 * between 0 and 10. addPatience resets patienceTimer from column 8 of the same row even when
 * patience does not change, and it plays a sound only when patience rises. losePatience leaves a
 * group with a non-zero hintId untouched, and it returns false once patience reaches 0.
 */
public final class Piece
{
	public byte guestCount;
	public byte kind;
	public byte type;
	public byte hintId;
	public byte[] guestColours;
	public int patience;
	public int quickServiceTimer;
	public int patienceTimer;
	public int[] spriteIds;

	public Piece(byte type, byte hintId, byte guestColours[])
	{
		this.guestCount = (byte) guestColours.length;
		this.type = type;
		this.hintId = hintId;
		this.kind = (byte) GameScreen.groupTable[this.type][0];

		this.spriteIds = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		switch(this.kind)
		{
			case 0:
			{
				
				spriteIds[0] = 107;
				spriteIds[1] = -1;
				spriteIds[6] = -1;
				spriteIds[7] = -1;
				break;
			}
			case 1:
			{
				spriteIds[0] = 105;
				spriteIds[1] = -1;
				spriteIds[4] = 26;
				spriteIds[2] = 29;
				spriteIds[5] = 28;
				spriteIds[3] = 27;

				spriteIds[6] = -1;
				spriteIds[7] = -1;
				break;
			}
			case 2:
			{
				spriteIds[0] = 106;
				spriteIds[1] = -1;
				spriteIds[4] = 34;
				spriteIds[2] = 37;
				spriteIds[5] = 36;
				spriteIds[3] = 35;

				spriteIds[6] = -1;
				spriteIds[7] = -1;
				break;
			}
			case 3:
			{
				spriteIds[0] = 108;
				spriteIds[1] = -1;
				spriteIds[4] = 30;
				spriteIds[2] = 33;
				spriteIds[5] = 32;
				spriteIds[3] = 31;

				spriteIds[6] = -1;
				spriteIds[7] = -1;
				break;
			}
			case 4:
			{
				spriteIds[0] = 110;
				spriteIds[1] = -1;
				spriteIds[4] = 42;
				spriteIds[2] = 45;
				spriteIds[5] = 44;
				spriteIds[3] = 43;

				spriteIds[6] = -1;
				spriteIds[7] = -1;
				break;
			}
			case 5:
			{
				spriteIds[0] = 109;
				spriteIds[1] = -1;
				spriteIds[4] = 38;
				spriteIds[2] = 41;
				spriteIds[5] = 40;
				spriteIds[3] = 39;

				spriteIds[6] = -1;
				spriteIds[7] = -1;
				break;
			}
		}

		this.guestColours = guestColours;
		this.patience = 6;

	}

	public final boolean addPatience(int amount)
	{
		this.patienceTimer = GameScreen.groupTable[this.type][8];
		if ((this.patience == 10) || (amount == 0))
			return false;
		this.patience += amount;
		if (this.patience > 10)
			this.patience = 10;
		InputHelper.playSound(131076);
		return true;
	}

	public final boolean losePatience(int amount)
	{

		if (this.hintId != 0)
			return false;
		if (this.patience <= amount)
		{
			this.patience = 0;
			return false;
		}
		this.patience -= amount;
		return true;

	}
}
