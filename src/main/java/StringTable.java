import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

// the texts of the game by id, read from /lang.dat: one entry a line, "\n" for a line break
public final class StringTable
{
	public static String[] strings = new String[212];

	public static final void loadStrings(DataInputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1)
		bytes.write(c);
		String text = new String(bytes.toByteArray(), "UTF-8");
		StringBuffer line = new StringBuffer();
		int id = 0;
		for (int a = 0; a < text.length() && id < strings.length; a++)
		{
			char ch = text.charAt(a);
			if (ch == '\n')
			{
				strings[id++] = line.toString();
				line.setLength(0);
			}
			else
			if (ch == '\\' && a + 1 < text.length() && text.charAt(a + 1) == 'n')
			{
				line.append('\n');
				a++;
			}
			else
			if (ch != '\r')
			line.append(ch);
		}
		if (line.length() > 0 && id < strings.length)
		strings[id] = line.toString();
	}

	// the same String object for an id every time, as the menus compare items by reference
	public static final String getString(int id)
	{
		if (strings[id] == null)
		strings[id] = "#" + id;
		return strings[id];
	}

	// fills {0}, {1}, ... with the arguments
	public static final String getString(int id, String[] args)
	{
		String text = getString(id);
		for (int a = 0; a < args.length; a++)
		{
			String token = "{" + a + "}";
			int at;
			while ((at = text.indexOf(token)) != -1)
			text = text.substring(0, at) + args[a] + text.substring(at + token.length());
		}
		return text;
	}
}
