package anon.tor.ordescription;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* Base of the directory objects: logging, settings and small helpers.
*/

public class ORBase {

	/** The package log. */
	public static final Logger PackageLog =
		Logger.getLogger("anon.tor.ordescription");

	/** Log a message. */
	public void log(String text)
	{
		PackageLog.info(text);
	}

	/** Log a caught exception. */
	public void log(Throwable t)
	{
		PackageLog.log(Level.WARNING, t.toString(), t);
	}

	/** Log an error. */
	public void log_error(String text)
	{
		PackageLog.severe(text);
	}

	/** Log a warning. */
	public void log_warning(String text)
	{
		PackageLog.warning(text);
	}

	/** Log a document element, at fine level. */
	public void log_document(ORDocumentElement element)
	{
		PackageLog.fine(element.toString());
	}

	/** Log a message. */
	public static void Log(String text)
	{
		PackageLog.info(text);
	}

	/**
	* Send the package log to the console.
	* @param documents iff true, also log document elements.
	*/
	public static void TestLogSetup(boolean documents)
	{
		Level level = documents ? Level.FINE : Level.INFO;
		Handler handler = new ConsoleHandler();

		handler.setLevel(level);
		PackageLog.setLevel(level);
		PackageLog.setUseParentHandlers(false);
		PackageLog.addHandler(handler);
	}

	/** Set parameters from comma-separated name=value pairs, if any. */
	public void set_params(String params)
	{
		if (params == null)
			return;

		String[] pairs = params.split(",");

		for (int i = 0; i < pairs.length; ++i)
		{
			int equals = pairs[i].indexOf('=');

			if (equals < 0)
				set_param(pairs[i].trim(), null);
			else
				set_param(pairs[i].substring(0, equals).trim(),
					pairs[i].substring(equals + 1).trim());
		}
	}

	/** Set one parameter; here every name is unknown. */
	public void set_param(String name, String value)
	{
		log_warning("Unknown parameter: " + name + "=" + value);
	}

	/** Parse a long, or give the default. */
	public static long ParseLong(String text, long default_value)
	{
		long ret_val = default_value;

		if (text != null)
		{
			try {
				ret_val = Long.parseLong(text.trim());
			}
			catch ( NumberFormatException e ) {
				Log("Not a number: " + text);
			}
		}

		return ret_val;
	}

	/** Current time in milliseconds. */
	public static long GetCurrentTime()
	{
		return System.currentTimeMillis();
	}

	/** A long system property, or the default. */
	public static long GetLongProperty(String name, long default_value)
	{
		return ParseLong(System.getProperty(name), default_value);
	}

	/** Sleep for the given milliseconds. */
	public static void WaitFor(long ms)
	{
		try {
			Thread.sleep(ms);
		}
		catch ( InterruptedException e ) {
			Log("Wait interrupted: " + e);
		}
	}

	/** Length of the longest string in the list. */
	public static int MaxWidthOfList(String[] list)
	{
		int ret_val = 0;

		for (int i = 0; i < list.length; ++i)
			if (list[i].length() > ret_val)
				ret_val = list[i].length();

		return ret_val;
	}

	/** Pad a string on the left with blanks to the given width. */
	public static String LeftFillString(String text, int width)
	{
		String ret_val = text;

		while (ret_val.length() < width)
			ret_val = " " + ret_val;

		return ret_val;
	}
}
