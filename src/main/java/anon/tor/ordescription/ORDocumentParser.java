package anon.tor.ordescription;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
* Reads a directory document line by line, with its base64 objects.
*/

public class ORDocumentParser extends ORBase {

	protected String[] lines;
	protected int next_line = 0;

	/** The line of the last element that next returned. */
	protected int element_line = -1;
	protected String[] keywords;
	protected int element_count = 0;

	/** Keywords seen that are outside the list. */
	protected Vector unknown_keywords = new Vector();

	public ORDocumentParser(String content, String[] keywords)
	{
		lines = content.split("\r?\n");
		this.keywords = keywords;
	}

	/** The next non-blank line as an element, or null at the end. */
	public ORDocumentElement next()
	{
		while (next_line < lines.length && lines[next_line].trim().length() == 0)
			++next_line;

		if (next_line >= lines.length)
			return null;

		element_line = next_line;
		ORDocumentElement ret_val = new ORDocumentElement(lines[next_line++]);

		++element_count;

		if (!Arrays.asList(keywords).contains(ret_val.keyword) &&
			!unknown_keywords.contains(ret_val.keyword))
			unknown_keywords.add(ret_val.keyword);

		return ret_val;
	}

	/** The lines from first through the last element's, each ending in a newline: the signed text. */
	public String textFrom(int first)
	{
		return String.join("\n", Arrays.asList(lines).subList(first, element_line + 1)) + "\n";
	}

	/** Read the -----BEGIN X----- ... -----END X----- object after element. */
	public String nextObject(ORDocumentElement element)
		throws ORDocumentInvalid
	{
		if (next_line >= lines.length ||
			!lines[next_line].startsWith("-----BEGIN "))
			throw new ORDocumentInvalid("Missing object for " + element);

		String end = "-----END " + lines[next_line].substring(11).trim();
		String ret_val = "";

		for (++next_line; next_line < lines.length; ++next_line)
		{
			if (lines[next_line].trim().equals(end))
			{
				++next_line;
				return ret_val;
			}

			ret_val += lines[next_line].trim();
		}

		throw new ORDocumentInvalid("Unterminated object for " + element);
	}

	/** Log the element count and keywords outside the list. */
	public void log_summary()
	{
		log("Document elements: " + element_count +
			", keywords outside list: " + unknown_keywords);
	}

	/** Parse an integer, else invalid what. */
	public static int ParseInt(String what, String text)
		throws ORDocumentInvalid
	{
		return ParseInt(what, text, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/** Parse an integer from min to max, else invalid what. */
	public static int ParseInt(String what, String text, int min, int max)
		throws ORDocumentInvalid
	{
		int ret_val = 0;

		try {
			ret_val = Integer.parseInt(text);
		}
		catch ( NumberFormatException e ) {
			throw new ORDocumentInvalid("Invalid " + what + ": " + text);
		}

		if (ret_val < min || ret_val > max)
			throw new ORDocumentInvalid("Invalid " + what + ": " + text);

		return ret_val;
	}

	/** Parse a numeric IPv4 or IPv6 address; no name is looked up. */
	public static InetAddress ParseInetAddress(String what, String text)
		throws ORDocumentInvalid
	{
		try {
			if (text.matches("([0-9]+\\.){3}[0-9]+"))
			{
				String[] parts = text.split("\\.");
				byte[] addr = new byte[4];

				for (int i = 0; i < 4; ++i)
					addr[i] = (byte) ParseInt(what + " address", parts[i], 0, 255);

				return InetAddress.getByAddress(addr);
			}
			else if (text.indexOf(':') >= 0 && text.matches("[0-9a-fA-F:.]+"))
				return InetAddress.getByName(text);
		}
		catch ( UnknownHostException e ) {
			throw new ORDocumentInvalid("Invalid " + what + " address: " + text);
		}

		throw new ORDocumentInvalid("Invalid " + what + " address: " + text);
	}

	/** Parse the date and time arguments of element. */
	public static Date ParseDate(ORDocumentElement element)
		throws ORDocumentInvalid
	{
		return element.argsParseDate();
	}

	/** Hex string of bytes, each zero-padded to width, joined by separator. */
	public static String ToString(byte[] bytes, String separator, int width)
	{
		String ret_val = "";

		for (int i = 0; i < bytes.length; ++i)
		{
			if (i > 0)
				ret_val += separator;

			ret_val += LeftFillString(
				Integer.toHexString(bytes[i] & 0xff).toUpperCase(), width).replace(' ', '0');
		}

		return ret_val;
	}
}
