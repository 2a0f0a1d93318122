/*
 * Stand-in for a Tor directory authority, for local runs and tests: no real authority can be
 * reached here. It serves the files under a folder over HTTP on 127.0.0.1, zlib-compressed: a
 * GET of /X.z answers the file X, and 404 when there is no such file.
 *
 * Start: java stubs/DirectoryStandIn.java PORT FOLDER   (e.g. 9030 stubs)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

public class DirectoryStandIn {

	public static void main(String[] argv)
		throws IOException
	{
		final File root = new File(argv[1]);
		HttpServer server = HttpServer.create(
			new InetSocketAddress("127.0.0.1", Integer.parseInt(argv[0])), 0);

		server.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(root, path.substring(1, Math.max(1, path.length() - 2)));

			if (path.endsWith(".z") && file.isFile())
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();

				try (DeflaterOutputStream out = new DeflaterOutputStream(body)) {
					out.write(Files.readAllBytes(file.toPath()));
				}

				exchange.sendResponseHeaders(200, body.size());

				try (OutputStream out = exchange.getResponseBody()) {
					body.writeTo(out);
				}
			}
			else
				exchange.sendResponseHeaders(404, -1);

			System.out.println(exchange.getRequestMethod() + " " + path + " " +
				exchange.getResponseCode());
			exchange.close();
		});

		server.start();
		System.out.println("Serving " + root + " on 127.0.0.1:" + argv[0]);
	}
}
