/*
 * Animates a banner image in three timed phases. reset must run first: it loads the image, zeroes
 * time and sets a two-call start delay. Each advance call adds to animationTime, up to
 * animationLength. Up to 1500 the banner slides in from the right while bouncing, showing only a
 * 62-pixel-wide strip. Until 2250 the visible strip widens in steps, and after that the whole
 * image is drawn. Any clip changed during render is restored.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBanner
{
	public static Image image = null;
	public static int bounceHeight;
	public static int slideDistance;
	public static int animationTime;
	public static int animationLength;
	public static int delayFrames = 0;

	public static final void reset()
	{
		image = ImageLoader.load(154, 0);
		animationTime = 0;
		animationLength = 0;
		delayFrames = 2;
		// Subtraction binds before >>: a 320-pixel screen and a 60-pixel image give 130.
		bounceHeight = GameScreen2.screenHeight - ScrollBanner.image.getHeight() >> 1;
		slideDistance = GameScreen2.screenWidth + ScrollBanner.image.getWidth() >> 1;
	}

	public static final void unloadImage()
	{
		ScrollBanner.image = null;
	}

	public static final void setAnimationLength(int max)
	{
		animationLength = max;
	}

	public static final void advance(int amount)
	{

		if (delayFrames > 0)
		{
			delayFrames--;
			return;
		}

		animationTime += amount;
		if (animationTime > animationLength)
		{
			animationTime = animationLength;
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

		// Because slideDistance is half of screen width plus image width, this x centres the
		// image: with 240 and 100, slideDistance is 170 and x is 70.
		int x = GameScreen2.screenWidth - slideDistance;
		int y = GameScreen2.screenHeight - height >> 1;
		if (animationTime > 2250)
		{

			g.drawImage(ScrollBanner.image, x, y, 20);
			if (animationTime < 2750)
			{
				for (int i = 0; i < height; i++)
				{
					g.drawLine(x, y - i, x + width, y - i);
				}
			}

		}
		else if (animationTime > 1500)
		{
			clipX = g.getClipX();
			clipY = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();
			int shownWidth;
			if (animationTime > 2000)
				shownWidth = 135;
			else if (animationTime > 1750)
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

			// Phase runs from -250 to 249 in each 500 block. The lift is bounceHeight*(1 -
			// p²/62500), so it is 0 at the block edges and full at the middle, for example drawY =
			// y - bounceHeight at time 250.
			int bouncePhase = animationTime % 500 - 250;
			int drawY = y - (bounceHeight - bounceHeight * (bouncePhase * bouncePhase) / 62500);
			// At time 0 drawX equals screenWidth, and at 1500 it reaches x.
			int drawX = x + slideDistance * (1500 - animationTime) / 1500;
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
