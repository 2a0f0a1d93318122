package anon.tor.ordescription;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.InflaterInputStream;

/**
* An HTTP GET of a zlib-compressed directory document, on a daemon thread.
*/

public class ORDirRequest extends ORBase implements Runnable {

	protected String url;
	protected int estimated_size;
	protected Thread thread;

	/** The inflated body, or null. */
	protected String content = null;

	/** Known status; stays timed-out until the request ends. */
	protected String status = "Request timed-out";

	/** Start the request. */
	public ORDirRequest(String url, int estimated_size)
	{
		this.url = url;
		this.estimated_size = estimated_size;
		thread = new Thread(this, "ORDirRequest " + url);
		thread.setDaemon(true);
		thread.start();
	}

	/** Wait at most timeout milliseconds for the request to end. */
	public void waitFor(long timeout)
	{
		try {
			thread.join(timeout);
		}
		catch ( InterruptedException e ) {
			log(e);
		}
	}

	/** The inflated body as text, or null. */
	public synchronized String getContent()
	{
		return content;
	}

	/** The request's known status string. */
	public synchronized String getKnownStatus()
	{
		return status;
	}

	/** Fetch and inflate the document. */
	public void run()
	{
		String ret_status = "Request failed";
		String ret_content = null;

		try {
			HttpURLConnection conn =
				(HttpURLConnection) new URL(url).openConnection();
			int code = conn.getResponseCode();

			if (code == HttpURLConnection.HTTP_NOT_FOUND)
				ret_status = "Request not found";
			else if (code == HttpURLConnection.HTTP_OK)
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream(estimated_size);

				copy(conn.getInputStream(), body);

				if (body.size() == 0)
					ret_status = "Request empty";
				else
				{
					ret_status = "Content decode failure";

					ByteArrayOutputStream text = new ByteArrayOutputStream(estimated_size);

					copy(new InflaterInputStream(
						new ByteArrayInputStream(body.toByteArray())), text);
					ret_content = text.toString("UTF-8");
					ret_status = "Request complete";
				}
			}
		}
		catch ( Throwable t ) {
			log("Request for " + url + ": " + t);
		}

		synchronized (this)
		{
			status = ret_status;
			content = ret_content;
		}
	}

	/** Copy a stream to its end, then close it. */
	protected static void copy(InputStream in, ByteArrayOutputStream out)
		throws IOException
	{
		byte[] buffer = new byte[8192];

		for (int len = in.read(buffer); len >= 0; len = in.read(buffer))
			out.write(buffer, 0, len);

		in.close();
	}
}
