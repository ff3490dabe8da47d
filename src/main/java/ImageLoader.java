import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// the images of the game by id, /img/<id>.png; the variant is a colour variant of the same picture
public final class ImageLoader
{
	public static Hashtable cache = new Hashtable();

	public static final Image get(int id, int variant)
	{
		if (id < 0)
		return null;
		Integer key = new Integer(id << 8 | variant);
		Image image = (Image) cache.get(key);
		if (image == null && (image = load(id, variant)) != null)
		cache.put(key, image);
		return image;
	}

	public static final Image load(int id, int variant)
	{
		try
		{
			return Image.createImage("/img/" + id + ".png");
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static final void release(int id, int variant)
	{
		cache.remove(new Integer(id << 8 | variant));
	}

	public static final boolean isLoaded(int id, int variant)
	{
		return cache.containsKey(new Integer(id << 8 | variant));
	}
}
