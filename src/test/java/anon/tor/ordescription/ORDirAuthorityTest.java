/*
 * Tests the directory authority two ways: against sample documents read from the stubs directory,
 * and against a child Java process that the class starts on local port 9030 before any test and
 * destroys after all of them. Load parses a status document and then merges it into a new
 * authority, asserting that each step returns the no-error string. LoadFull adds the sample
 * descriptors on top, and ORDirEntryTest uses both helpers too. The update tests work only if the
 * child process is answering on 9030, so they rely on the class-level setup having run first.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ORDirAuthorityTest {

	/**
	 * The hex fingerprint expected for the sample authority; it appears in the fp status URL, and
	 * ORDirEntryTest expects it as alpha's fingerprint.
	 */
	static final String AuthorityFingerprint = "27443FC041D3BCD1D8A739C4A973AD701C735370";

	/**
	 * Started once in startStandIn and destroyed in stopStandIn; it serves the stubs directory on
	 * port 9030.
	 */
	static Process stand_in;

	/** The sample document under stubs/. */
	static String Sample(String path) throws Exception
	{
		// The path is relative to the working directory, so the tests must run from the directory
		// that holds stubs/.
		return new String(Files.readAllBytes(Paths.get("stubs", path)), "UTF-8");
	}

	/** An authority fed the given status document, as update does. */
	static ORDirAuthority Load(String params, String status) throws Exception
	{
		// The host and port are those of the child process, so every URL this authority builds
		// points at it. parseStatusDocument fills the two empty collections and mergeStatus reads
		// the same two, so parsing must come first.
		ORDirAuthority ret_val = new ORDirAuthority("local", "127.0.0.1", 9030, params);
		Hashtable keywords = new Hashtable();
		Vector routers = new Vector();

		assertEquals("No errors detected.", ret_val.parseStatusDocument(status, keywords, routers));
		assertEquals("No errors detected.", ret_val.mergeStatus(keywords, routers));
		return ret_val;
	}

	/** An authority fed the sample status and descriptors. */
	static ORDirAuthority LoadFull() throws Exception
	{
		ORDirAuthority ret_val = Load(null, Sample("tor/status/authority"));

		assertEquals("No errors detected.", ret_val.parseAllRouterDocuments(Sample("tor/server/all")));
		return ret_val;
	}

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		// Runs the JDK's own java launcher directly on a .java source file, which needs a JDK that
		// can launch single-file source programs.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

		stand_in = new ProcessBuilder(java, "stubs/DirectoryStandIn.java", "9030", "stubs")
			.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();

		// Tries to connect up to 300 times, 100 ms apart, so for about 30 seconds, and returns as
		// soon as the port accepts.
		for (int i = 0; i < 300; ++i)
		{
			try {
				new Socket("127.0.0.1", 9030).close();
				return;
			}
			catch ( Exception e ) {
				Thread.sleep(100);
			}
		}
		// A failure here in the class setup fails every test in the class.
		fail("stand-in did not start");
	}

	@AfterClass
	public static void stopStandIn()
	{
		stand_in.destroy();
	}

	@Test
	public void statusDocumentGivesRoutersFlagsAndMirror() throws Exception
	{
		ORDirAuthority authority = Load(null, Sample("tor/status/authority"));

		assertEquals(6, authority.numORDirEntries());
		// One count per flag, read against ORDA_StatusFlags in order: Running 6 covers all six
		// routers, and Valid 5 leaves out foxtrot.
		assertArrayEquals(new int[] { 1, 1, 2, 4, 2, 2, 3, 6, 5, 2 }, authority.numORDirEntriesByFlag());
		assertEquals(AuthorityFingerprint, authority.getFingerprint());
		assertTrue(authority.has_option("Versions"));
		assertFalse(authority.has_option("Exec"));
		// true asks for the document under the authority's own fingerprint and false for the
		// general authority document; the .z suffix matches the zlib inflation that ORDirRequest
		// applies.
		assertEquals("http://127.0.0.1:9030/tor/status/fp/" + AuthorityFingerprint + ".z",
			authority.getStatusURL(true));
		assertEquals("http://127.0.0.1:9030/tor/server/all.z", authority.getAllRoutersURL(true));
		assertEquals("http://127.0.0.1:9030/tor/status/authority.z", authority.getStatusURL(false));
		assertEquals("local:127.0.0.1:9030,routers=6", authority.toString());
	}

	@Test
	public void attributesAndRouterQueries() throws Exception
	{
		ORDirAuthority authority = Load(null, Sample("tor/status/authority"));

		assertEquals("stand-in operator <ops@localhost>", authority.getAttribute("contact"));
		// setAttribute returns the earlier override, null here even though the document has a
		// contact. delAttribute returns the removed value, after which the document's contact
		// shows again.
		assertNull(authority.setAttribute("contact", "me"));
		assertEquals("me", authority.getAttribute("contact"));
		assertEquals("me", authority.delAttribute("contact"));
		assertEquals("stand-in operator <ops@localhost>", authority.getAttribute("contact"));

		assertEquals(2, authority.getORDirEntries("Exit").size());
		// Exit alone gives 2; Exit together with Fast gives 1; with a count of 1, Exit and Guard
		// give 4.
		assertEquals(1, authority.getORDirEntries(new String[] { "Exit", "Fast" }).size());
		assertEquals(4, authority.getORDirEntries(new String[] { "Exit", "Guard" }, 1).size());
		assertNull(authority.getORDirEntries("Unknown"));

		Vector all = authority.getORDirEntries();
		// The vector's own iterator is passed, so entries are removed from all in place: Stable
		// with count 1 leaves 3, then Guard with true leaves only alpha.
		authority.selectORDirEntries(new String[] { "Stable" }, 1, false, all.iterator());
		assertEquals(3, all.size());
		authority.selectORDirEntries(new String[] { "Guard" }, 1, true, all.iterator());
		assertEquals("alpha", ((ORDirEntry) all.get(0)).m_nickname);
		assertEquals(1, all.size());

		ORDirEntry charlie = authority.findORDirEntryByName("charlie");
		assertSame(charlie, authority.getORDirEntry(2));
		assertSame(charlie, authority.findORDirEntryByAddress("192.0.2.3"));
		assertSame(charlie, authority.findORDirEntry(charlie.m_fingerprint));
		assertNull(authority.findORDirEntryByNameAndAddress("charlie", "127.0.0.1"));
	}

	@Test
	public void findByNicknameAndAddressWithoutFingerprint() throws Exception
	{
		ORDirAuthority authority = Load(null, Sample("tor/status/authority"));
		// Only nickname and address are set, with no fingerprint, so findORDirEntry has just those
		// two fields to match on.
		ORDirEntry entry = new ORDirEntry();

		entry.m_nickname = "delta";
		entry.m_address = "198.51.100.4";
		assertSame(authority.findORDirEntryByName("delta"), authority.findORDirEntry(entry));
	}

	@Test
	public void brokenStatusDocumentsAreRefused() throws Exception
	{
		ORDirAuthority authority = new ORDirAuthority("local", "127.0.0.1", 9030, null);
		String status = Sample("tor/status/authority");
		// The edits are: fingerprint line dropped, client-versions line dropped, an r line
		// appended at the end, month 13 in published, and one s line gaining Valid. The parser
		// must refuse each of them.
		String[] broken = {
			status.replaceFirst("fingerprint .*\n", ""),
			status.replaceFirst("client-versions .*\n", ""),
			status + "r late entry\n",
			status.replaceFirst("published .*\n", "published 2026-13-01 12:00:00\n"),
			status.replace("\ns Running\n", "\ns Running Valid\n"),
		};

		for (int i = 0; i < broken.length; ++i)
			assertEquals("document " + i, "Invalid status document or parse failure.",
				authority.parseStatusDocument(broken[i], new Hashtable(), new Vector()));
		// Refused documents add no routers.
		assertEquals(0, authority.numORDirEntries());

		// A signed document of another authority than the one asked for.
		authority = Load(null, status);
		// keywords is reachable from the same package, and overwriting its fingerprint is what
		// makes the mismatch.
		authority.keywords.put("fingerprint", "0000000000000000000000000000000000000000");
		assertEquals("Invalid status document or parse failure.",
			authority.parseStatusDocument(status, new Hashtable(), new Vector()));
	}

	@Test
	public void descriptorsMergeIntoStatusEntries() throws Exception
	{
		ORDirAuthority authority = LoadFull();

		for (int i = 0; i < authority.numORDirEntries(); ++i)
		{
			assertFalse(authority.getORDirEntry(i).m_needs_update);
			assertEquals("RSA public key: 1024 bits, exponent 65537",
				authority.getORDirEntry(i).getOnionKey().toString());
		}

		ORDirEntry alpha = authority.findORDirEntryByName("alpha");
		assertEquals("864000", ((ORDocumentElement) alpha.get_attribute("uptime")).arguments);
		assertTrue(alpha.has_flag("Authority"));
		assertEquals(0, alpha.m_socks_port);

		String broken = Sample("tor/server/all");
		// Cutting the text at the first END line leaves an unterminated key object. The next two
		// variants drop the first bandwidth line and turn every reject *:25 into accept *:25.
		broken = broken.substring(0, broken.indexOf("-----END RSA PUBLIC KEY-----"));
		assertEquals("Invalid status document or parse failure.", authority.parseAllRouterDocuments(broken));
		broken = Sample("tor/server/all").replaceFirst("bandwidth .*\n", "");
		assertEquals("Invalid status document or parse failure.", authority.parseAllRouterDocuments(broken));
		broken = Sample("tor/server/all").replace("reject *:25\n", "accept *:25\n");
		assertEquals("Invalid status document or parse failure.", authority.parseAllRouterDocuments(broken));
	}

	@Test
	public void needsUpdateFollowsSettings() throws Exception
	{
		// A new authority with nothing loaded needs an update and a freshly loaded one does not.
		// doc_reload_supress=0 makes it due, but a doc_reload_age of 100000000000 ms keeps it
		// fresh even then.
		assertTrue(new ORDirAuthority("local", "127.0.0.1", 9030, null).needs_update());
		assertFalse(Load(null, Sample("tor/status/authority")).needs_update());
		assertTrue(Load("doc_reload_supress=0", Sample("tor/status/authority")).needs_update());
		assertFalse(Load("doc_reload_age=100000000000, doc_reload_supress=0",
			Sample("tor/status/authority")).needs_update());
	}

	@Test
	public void programUpdatesThroughMirrorAndFetchesDescriptors() throws Exception
	{
		// test takes a timeout in ms and a name:host:port string; the last assertion shows that a
		// bare host gives null.
		ORDirAuthority authority = ORDirAuthority.test(10000, "local:127.0.0.1:9030");

		assertNotNull(authority);
		assertFalse(authority.findORDirEntryByName("foxtrot").has_flag("Valid"));
		assertEquals("No errors detected.", ORDirAuthority.test_update(10000, authority, true));
		// The mirror's newer fp document made foxtrot Valid; the descriptors were merged.
		assertTrue(authority.findORDirEntryByName("foxtrot").has_flag("Valid"));
		assertEquals(6, authority.getFullORDirEntries(10000, "Valid").size());
		assertNotNull(authority.findORDirEntryByName("foxtrot").getOnionKey());
		assertNull(ORDirAuthority.test(10000, "127.0.0.1"));
	}

	@Test
	public void updateStatusStrings() throws Exception
	{
		ORDirAuthority authority = new ORDirAuthority("local", "127.0.0.1", 9030, null);
		assertEquals("No errors detected.", authority.update(10000, false));
		// A second fetch of the same document is refused because it is not newer.
		assertEquals("Status document less recent than current.", authority.update(10000, false));

		ORDirAuthority unknown = Load(null, Sample("tor/status/authority"));
		unknown.keywords.put("fingerprint", "0000000000000000000000000000000000000000");
		// With an unknown fingerprint the fp request gets a 404 from the child process.
		assertEquals("Request not found.", unknown.update(10000, true));

		// The socket listens but never accepts, so no reply ever comes; after the 500 ms wait the
		// request still has the timed-out status that ORDirRequest starts with.
		ServerSocket silent = new ServerSocket(0);
		assertEquals("Request timed-out.",
			new ORDirAuthority("silent", "127.0.0.1", silent.getLocalPort(), null).update(500, false));

		final ServerSocket plain = new ServerSocket(0);
		// Reads the request headers up to the blank line, then answers with an uncompressed body,
		// which fails to inflate.
		new Thread() {
			public void run()
			{
				try (Socket socket = plain.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (in.readLine().length() > 0)
						;
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\n\r\nnetwork-status-version 2\n".getBytes("UTF-8"));
				}
				catch ( Exception e ) {
				}
			}
		}.start();
		assertEquals("Invalid status document or parse failure.",
			new ORDirAuthority("plain", "127.0.0.1", plain.getLocalPort(), null).update(10000, false));

		// Closing the socket frees the port, so a connection there is refused.
		int closed_port = silent.getLocalPort();
		silent.close();
		plain.close();
		assertEquals("Invalid URL request.",
			new ORDirAuthority("closed", "127.0.0.1", closed_port, null).update(10000, false));
	}
}
