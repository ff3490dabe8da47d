/*
 * Two loading paths share the MIDlet set by init. loadStartImages runs each startImages id through
 * ImageLoader, reports progress to MainMidlet after each one, and passes status 1 on at the end if
 * any image failed. openLevelStream reads a level file whole into levelCache. initCache must run
 * before openLevelStream or release, as both use levelCache directly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

// loads what the first screens need on the start-up thread, and the level files /lvl/<n>.dat of pack 5
public final class ResourceLoader
{
	public static final int[] startImages = {154, 132, 133, 134, 119, 120, 123, 124, 125, 126, 127, 128, 156, 77, 78, 79, 100, 64, 67, 62, 33};
	public static MIDlet midlet;
	public static Hashtable levelCache;
	/**
	 * Checked by loadStartImages before each image; while it is true the loop sleeps in 100 ms
	 * steps.
	 */
	public static boolean suspended;

	public static final void init(MIDlet owner)
	{
		midlet = owner;
	}

	public static final void initCache()
	{
		levelCache = new Hashtable();
		suspended = false;
	}

	public static final void loadStartImages()
	{
		int status = 0;
		for (int a = 0; a < startImages.length; a++)
		{
			while (suspended)
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception ex)
			{
			}
			if (ImageLoader.get(startImages[a], 0) == null)
			status = 1;
			MainMidlet.showLoadProgress(a + 1, startImages.length);
		}
		MainMidlet.loadingFinished(status, null);
	}

	public static final void setSuspended(boolean pause)
	{
		suspended = pause;
	}

	public static final DataInputStream openLevelStream(int pack, int entry)
	{
		// Pack 5, entry 3 gives key 5 << 16 | 3 = 327683; entries below 65536 keep the keys of one
		// pack distinct.
		Integer key = new Integer(pack << 16 | entry);
		byte[] data = (byte[]) levelCache.get(key);
		if (data == null)
		try
		{
			// A missing file gives a null stream, so the read throws, the catch returns null and
			// nothing is cached.
			InputStream in = midlet.getClass().getResourceAsStream("/lvl/" + entry + ".dat");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1)
			bytes.write(c);
			in.close();
			levelCache.put(key, data = bytes.toByteArray());
		}
		catch (Exception ex)
		{
			return null;
		}
		// Each call gets its own stream starting at byte 0, so callers never share a read
		// position.
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static final void release(int pack, int entry)
	{
		levelCache.remove(new Integer(pack << 16 | entry));
	}
}
