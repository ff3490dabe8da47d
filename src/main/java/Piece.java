public final class Piece
{
	public byte dataLength;
	public byte kind;
	public byte type;
	public byte disabled;
	public byte[] data;
	public int charge;
	public int extra;
	public int cost;
	public int[] animFrames;

	public Piece(byte type, byte hintId, byte guestColours[])
	{
		this.dataLength = (byte) guestColours.length;
		this.type = type;
		this.disabled = hintId;
		this.kind = (byte) GameScreen.unitTable[this.type][0];

		this.animFrames = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };

		switch(this.kind)
		{
			case 0:
			{
				
				animFrames[0] = 107;
				animFrames[1] = -1;
				animFrames[6] = -1;
				animFrames[7] = -1;
				break;
			}
			case 1:
			{
				animFrames[0] = 105;
				animFrames[1] = -1;
				animFrames[4] = 26;
				animFrames[2] = 29;
				animFrames[5] = 28;
				animFrames[3] = 27;

				animFrames[6] = -1;
				animFrames[7] = -1;
				break;
			}
			case 2:
			{
				animFrames[0] = 106;
				animFrames[1] = -1;
				animFrames[4] = 34;
				animFrames[2] = 37;
				animFrames[5] = 36;
				animFrames[3] = 35;

				animFrames[6] = -1;
				animFrames[7] = -1;
				break;
			}
			case 3:
			{
				animFrames[0] = 108;
				animFrames[1] = -1;
				animFrames[4] = 30;
				animFrames[2] = 33;
				animFrames[5] = 32;
				animFrames[3] = 31;

				animFrames[6] = -1;
				animFrames[7] = -1;
				break;
			}
			case 4:
			{
				animFrames[0] = 110;
				animFrames[1] = -1;
				animFrames[4] = 42;
				animFrames[2] = 45;
				animFrames[5] = 44;
				animFrames[3] = 43;

				animFrames[6] = -1;
				animFrames[7] = -1;
				break;
			}
			case 5:
			{
				animFrames[0] = 109;
				animFrames[1] = -1;
				animFrames[4] = 38;
				animFrames[2] = 41;
				animFrames[5] = 40;
				animFrames[3] = 39;

				animFrames[6] = -1;
				animFrames[7] = -1;
				break;
			}
		}

		this.data = guestColours;
		this.charge = 6;

	}

	public final boolean addCharge(int amount)
	{
		this.cost = GameScreen.unitTable[this.type][8];
		if ((this.charge == 10) || (amount == 0))
			return false;
		this.charge += amount;
		if (this.charge > 10)
			this.charge = 10;
		InputHelper.playSound(131076);
		return true;
	}

	public final boolean consumeCharge(int amount)
	{

		if (this.disabled != 0)
			return false;
		if (this.charge <= amount)
		{
			this.charge = 0;
			return false;
		}
		this.charge -= amount;
		return true;

	}
}
