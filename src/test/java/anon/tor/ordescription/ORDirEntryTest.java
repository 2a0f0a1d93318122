/*
 * Tests router entries built from the sample documents through ORDirAuthorityTest's Load and
 * LoadFull. They share that class's stubs directory, but none of these tests opens a connection.
 * The cases cover keys and flags, exit policy, family and name matching, verifying and merging of
 * entries, and dumping entry lists both to a stream and to the package log.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class ORDirEntryTest {

	/**
	 * The addresses are literals, so getByName parses them without any lookup.
	 */
	static boolean Exits(ORDirEntry entry, String addr, int port) throws Exception
	{
		return entry.matches_exit(InetAddress.getByName(addr), port);
	}

	@Test
	public void descriptorKeysAndFlags() throws Exception
	{
		ORDirAuthority authority = ORDirAuthorityTest.LoadFull();
		ORDirEntry alpha = authority.findORDirEntryByName("alpha");

		assertEquals("RSA public key: 1024 bits, exponent 65537", alpha.getSigningKey().toString());
		// The replacement element has no object, and getOnionKey gives null instead of throwing.
		alpha.set_attribute("onion-key", new ORDocumentElement("onion-key"));
		assertNull(alpha.getOnionKey());

		assertTrue(alpha.has_flag("V2Dir"));
		assertFalse(alpha.has_flag("Exit"));
		assertFalse(alpha.isExitNode());
		assertTrue(authority.findORDirEntryByName("charlie").isExitNode());
		assertEquals("127.0.0.1:9030", alpha.host_port());
		assertNull(authority.findORDirEntryByName("charlie").host_port());
	}

	@Test
	public void exitPolicyDecidesByFirstMatch() throws Exception
	{
		ORDirAuthority authority = ORDirAuthorityTest.LoadFull();
		ORDirEntry charlie = authority.findORDirEntryByName("charlie");
		ORDirEntry delta = authority.findORDirEntryByName("delta");

		assertTrue(Exits(charlie, "198.51.100.7", 443));
		assertFalse(Exits(charlie, "198.51.100.7", 25));
		assertFalse(Exits(charlie, "192.0.2.10", 80));
		assertTrue(Exits(delta, "198.51.100.9", 25));
		assertFalse(Exits(delta, "192.0.2.10", 25));
		assertFalse(Exits(delta, "192.0.2.10", 0));
		assertTrue(Exits(new ORDirEntry(), "192.0.2.10", 25));
	}

	@Test
	public void familyMustBeMutual() throws Exception
	{
		ORDirAuthority authority = ORDirAuthorityTest.LoadFull();
		ORDirEntry charlie = authority.findORDirEntryByName("charlie");
		ORDirEntry delta = authority.findORDirEntryByName("delta");
		ORDirEntry echo = authority.findORDirEntryByName("echo");

		assertTrue(charlie.matches_family(delta));
		assertTrue(delta.matches_family(charlie));
		assertFalse(echo.matches_family(charlie));
		// matches_name accepts a family list, an address, or an array in which any one name
		// matches ignoring case, as DELTA does. "$" plus charlie's fingerprint does not match
		// delta.
		assertTrue(delta.matches_name(charlie.get_family()));
		assertTrue(delta.matches_name("198.51.100.4"));
		assertTrue(delta.matches_name(new String[] { "nobody", "DELTA" }));
		assertFalse(delta.matches_name("$" + charlie.m_fingerprint));
	}

	@Test
	public void matchesVerifiesAndMerges() throws Exception
	{
		ORDirAuthority status = ORDirAuthorityTest.Load(null,
			ORDirAuthorityTest.Sample("tor/status/authority"));
		ORDirAuthority full = ORDirAuthorityTest.LoadFull();
		ORDirEntry alpha = status.findORDirEntryByName("alpha");
		ORDirEntry bravo = status.findORDirEntryByName("bravo");
		ORDirEntry full_alpha = full.findORDirEntryByName("alpha");

		assertTrue(alpha.matches(full_alpha));
		assertTrue(alpha.isSame(full_alpha));
		assertFalse(alpha.matches(bravo));
		assertTrue(alpha.verifies(full_alpha));
		// Moving the publication time 300001 ms, just over five minutes, later is enough to make
		// verifies fail.
		full_alpha.m_pub_time += 300001;
		assertFalse(alpha.verifies(full_alpha));

		ORDirEntry other = new ORDirEntry();
		other.m_nickname = "other";
		// merge refuses an entry with another nickname, and also one with the same time but
		// bravo's fingerprint, leaving alpha unchanged. The matching descriptor entry then brings
		// in its Authority flag and attributes and clears m_needs_update.
		assertFalse(alpha.merge(other));
		other.m_pub_time = alpha.m_pub_time;
		other.m_fingerprint = bravo.m_fingerprint;
		assertFalse(alpha.merge(other));
		assertEquals("alpha", alpha.m_nickname);
		assertTrue(alpha.merge(full_alpha));
		assertTrue(alpha.has_flag("Authority"));
		assertFalse(alpha.m_needs_update);
		assertNotNull(alpha.get_attribute("platform"));

		String text = full.findORDirEntryByName("charlie").toString(true);
		assertTrue(text, text.contains(" flags:  Exit Fast Named Running Valid family: $"));
	}

	@Test
	public void dumpsListEntriesToStreamAndLog() throws Exception
	{
		Vector list = ORDirAuthorityTest.LoadFull().getORDirEntries();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// A null and a plain string are appended, so both dumps must handle items that are not
		// entries; with six routers the string becomes index 7.
		list.add(null);
		list.add("note");
		ORDirEntry.DumpEntryList(new PrintStream(bytes, true), "R", list);
		String text = bytes.toString("UTF-8");
		assertTrue(text, text.contains("R[0]: alpha fingerprint: 27443FC041D3BCD1D8A739C4A973AD701C735370\n"));
		assertTrue(text, text.contains("  onion_key: RSA public key: 1024 bits"));
		assertTrue(text, text.contains("  family $"));
		assertTrue(text, text.contains("R[7]: note"));

		final Vector logged = new Vector();
		Handler handler = new Handler() {
			public void publish(LogRecord record) { logged.add(record.getMessage()); }
			public void flush() { }
			public void close() { }
		};
		ORBase.PackageLog.addHandler(handler);
		// With a null stream the same lines go to the package log, one record per line, so the two
		// counts must agree.
		ORDirEntry.LogEntryList(null, "L", list);
		ORBase.PackageLog.removeHandler(handler);
		assertTrue(logged.contains("L[5]: foxtrot fingerprint: 5CA5B941507BE0CBF51DC79507CF3845F70BFB30"));
		assertEquals(text.split("\n").length, logged.size());
	}
}
