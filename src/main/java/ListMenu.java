/*
 * Shows a scrolling list of strings with one selected entry. setItems works out how many rows fit,
 * onKey moves the selection or returns the chosen text, and paint scrolls so the selection stays
 * visible before drawing the rows. onKey and paint read items, so setItems must run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListMenu
{
	public short areaWidth;
	public short height;
	public int originX;

	public short visibleRows;
	public byte scrollOffset;
	public String items[];
	public byte selected;
	public Font font;
	public byte lineHeight;
	public byte lineGap;

	public ListMenu(int originX, int areaWidth, int height, Font font)
	{
		this.originX = originX;
		this.areaWidth = (short) areaWidth;
		this.height = (short) height;
		selected = 0;
		scrollOffset = 0;
		this.font = font;
		lineHeight = (byte) GameScreen2.lineHeight;
		lineGap = 1;

	}

	public final void setItems(String[] items)
	{
		this.items = items;
		// Rows that fit, then height is trimmed to whole rows: height 100, lineHeight 15 and gap 1
		// give 6 rows and height 96.
		visibleRows = (short) (height / (lineHeight + lineGap));
		height = (short) (visibleRows * (lineHeight + lineGap));

		if (visibleRows > this.items.length)
		{
			visibleRows = (short) this.items.length;
		}
		else if (visibleRows <= 0) visibleRows = 1;
	}

	/**
	 * Returns "" when UP or DOWN is handled (no wrap at the ends), the selected text on FIRE, and
	 * null for any other key.
	 */
	public final String onKey(int key)
	{
		if (key == Canvas.UP)
		{
			if (selected != 0) selected--;
			return "";
		}
		else if (key == Canvas.DOWN)
		{
			if (selected != items.length - 1) selected++;
			return "";
		}
		else if (key == Canvas.FIRE)
		{
			return items[selected];
		}
		return null;
	}

	public final void paint(Graphics g, int offset)
	{

		g.setFont(font);
		g.translate(0, offset);
		if (visibleRows < items.length)
		{
			// Keeps the selection on the last visible row when moving down: with 4 rows, offset 0
			// and selected 4, the offset becomes 1.
			if (selected >= visibleRows - 1 + scrollOffset)
				scrollOffset = (byte) (selected - visibleRows + 1);
			else if (selected < scrollOffset)
				scrollOffset = selected;
		}

		// Shifts up so row scrollOffset draws at the top; both shifts are undone below to restore
		// the caller's origin.
		g.translate(0, -(scrollOffset * (lineHeight + lineGap)));

		g.setColor(0xffffff);
		for (int i = 0; i < items.length; i++)
		{
			int textWidth = font
					.charsWidth(
							items[i].toCharArray(), 0,
							items[i].length());
			int x = originX + areaWidth - GameScreen.packedImage(119).getWidth() - 10;

			if (visibleRows != -1)
			{
				if (i >= scrollOffset && i < scrollOffset + visibleRows)
				{
					drawItem(g, items[i], x, i * (lineHeight + lineGap), textWidth, i);
				}
			}
			else
			{
				drawItem(g, items[i], x, i * (lineHeight + lineGap), textWidth, i);
			}
		}

		g.translate(0, (scrollOffset * (lineHeight + lineGap)));

		g.translate(0, -offset);
	}

	private void drawItem(Graphics g, String text, int x, int y, int textWidth, int index)
	{

		if (index == this.selected)
		{
			g.drawImage(GameScreen.packedImage(119), x + 5, y + 2, 20);
		}

		GameScreen2.drawTextAligned(text, x, y, 24, g, false);
	}
}
