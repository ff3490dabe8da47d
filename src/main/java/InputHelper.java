import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the sounds of the game: id 0x20000 | n plays /snd/<n>.wav
public final class InputHelper
{
	public static boolean soundOn = true;
	public static Hashtable players = new Hashtable();

	public static final void setSoundOn(boolean on)
	{
		soundOn = on;
	}

	// creates and prefetches the player of a sound once
	public static final Player prefetch(int id)
	{
		// The cache key is the whole id, while the file name uses only its low 16 bits, so ids
		// that differ in the high bits get separate players of the same file.
		Integer key = new Integer(id);
		Player player = (Player) players.get(key);
		if (player == null)
		try
		{
			player = Manager.createPlayer(InputHelper.class.getResourceAsStream("/snd/" + (id & 0xffff) + ".wav"), "audio/x-wav");
			// Stored before prefetch, so a player whose prefetch throws is still kept and
			// returned, and is not created again.
			players.put(key, player);
			player.prefetch();
		}
		catch (Exception ex)
		{
		}
		return player;
	}

	public static final void playSound(int id)
	{
		playLooped(id, 1);
	}

	public static final void playLooped(int id, int loops)
	{
		if (!soundOn)
		return;
		try
		{
			Player player = prefetch(id);
			// Stopped first because setLoopCount throws on a started player; a sound that is still
			// playing starts over.
			player.stop();
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception ex)
		{
			// a phone without a speaker cannot start the player: the game goes on silent
		}
	}

	public static final void stopAll()
	{
		for (Enumeration e = players.elements(); e.hasMoreElements();)
		try
		{
			((Player) e.nextElement()).stop();
		}
		catch (Exception ex)
		{
		}
	}
}
