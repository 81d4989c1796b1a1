package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The game's texts: numbered texts read once from /texts.txt (lines "id=text") and whole text
 * resources as arrays of their lines.
 */
public final class TextResources
{
	private GameCanvas canvas;
	private String[] texts;

	public TextResources(GameCanvas newCanvas)
	{
		canvas = newCanvas;
	}

	// The same String object for an id on every call; "NULL" for an id the resource lacks.
	public final String getText(int id)
	{
		// Read once, on the first call. An id in the file must be 0 to 99 and a number, or parsing
		// throws here.
		if (texts == null)
		{
			String[] lines = getPages("/texts.txt");
			texts = new String[100];
			for (int i = 0; i < lines.length; i++)
			{
				int equals = lines[i].indexOf('=');
				// Lines with no '=' or starting with it are skipped.
				if (equals > 0)
					texts[Integer.parseInt(lines[i].substring(0, equals))] = lines[i].substring(equals + 1);
			}
		}
		if (id >= texts.length || texts[id] == null)
			return "NULL";
		return texts[id];
	}

	public final String[] getPages(String resourceName)
	{
		String text = "";
		int size = canvas.getResourceSize(resourceName);
		// A missing resource or a failed read leaves the text empty, which gives zero lines.
		if (size > 0)
		{
			byte[] data = new byte[size];
			try {
				DataInputStream dataStream = new DataInputStream(canvas.meClass.getResourceAsStream(resourceName));
				dataStream.readFully(data);
				dataStream.close();
				text = new String(data, "UTF-8");
			} catch (Exception e) {
			}
		}
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			// Strips the carriage return, so files with CRLF line ends give the same lines.
			if (line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			lines.addElement(line);
			// A final newline adds no empty last line; blank lines inside the text stay as "".
			start = end + 1;
		}
		String[] pages = new String[lines.size()];
		lines.copyInto(pages);
		return pages;
	}
}
