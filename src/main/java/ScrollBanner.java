import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBanner
{
	public static Image image = null;
	public static int centerY;
	public static int centerX;
	public static int scrollPos;
	public static int scrollMax;
	public static int delayFrames = 0;

	public static final void reset()
	{
		image = ImageLoader.load(154, 0);
		scrollPos = 0;
		scrollMax = 0;
		delayFrames = 2;
		centerY = GameScreen2.screenHeight - ScrollBanner.image.getHeight() >> 1;
		centerX = GameScreen2.screenWidth + ScrollBanner.image.getWidth() >> 1;
	}

	public static final void unloadImage()
	{
		ScrollBanner.image = null;
	}

	public static final void setScrollMax(int max)
	{
		scrollMax = max;
	}

	public static final void scroll(int amount)
	{

		if (delayFrames > 0)
		{
			delayFrames--;
			return;
		}

		scrollPos += amount;
		if (scrollPos > scrollMax)
		{
			scrollPos = scrollMax;
		}
	}

	public static final void render(Graphics g)
	{
		int clipX = 0;
		int clipY = 0;
		int clipWidth = 0;
		int clipHeight = 0;
		boolean clipped = false;
		int width = ScrollBanner.image.getWidth();
		int height = ScrollBanner.image.getHeight();

		int x = GameScreen2.screenWidth - centerX;
		int y = GameScreen2.screenHeight - height >> 1;
		if (scrollPos > 2250)
		{

			g.drawImage(ScrollBanner.image, x, y, 20);
			if (scrollPos < 2750)
			{
				for (int i = 0; i < height; i++)
				{
					g.drawLine(x, y - i, x + width, y - i);
				}
			}

		}
		else if (scrollPos > 1500)
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			int shownWidth;
			if (scrollPos > 2000)
				shownWidth = 135;
			else if (scrollPos > 1750)
				shownWidth = 81;
			else
				shownWidth = 62;
			g.setClip(x, y, shownWidth, height);
			clipped = true;

			g.drawImage(ScrollBanner.image, x, y, 20);
		}
		else
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();

			int bouncePhase = scrollPos % 500 - 250;
			int drawY = y - (centerY - centerY * (bouncePhase * bouncePhase) / 62500);
			int drawX = x + centerX * (1500 - scrollPos) / 1500;
			g.setClip(drawX, drawY, 62, height);
			clipped = true;

			g.drawImage(ScrollBanner.image, drawX, drawY, 20);
		}
		if (clipped)
		{
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}
}
