/*
 * Checks ORDocumentElement's argument accessors: whitespace and comma splitting, lookups against a
 * keyword table, and base16 and base64 fingerprints. A helper runs one kind of parse on a line and
 * returns the ORDocumentInvalid message it throws; the tests then check that message, or only that
 * a throw happened.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ORDocumentElementTest {

	/** The message of the ORDocumentInvalid that parsing line as kind throws. */
	static String Invalid(String line, String kind) throws Exception
	{
		ORDocumentElement element = new ORDocumentElement(line);

		try {
			// The kind string selects the parse to run; any unrecognised kind falls through to
			// wsArguments, which needs at least three arguments.
			if (kind.equals("base16"))
				element.argsParseBase16Fingerprint();
			else if (kind.equals("base64"))
				element.argParseBase64Fingerprint(0, kind);
			else if (kind.equals("date"))
				element.argParseDateMillisec(0, 1, kind);
			else if (kind.equals("key"))
				element.getBase64PublicKeyObject();
			else
				element.wsArguments(3, kind);
		}
		catch ( ORDocumentInvalid e ) {
			return e.getMessage();
		}
		// Reached only when nothing was thrown; fail throws, so the return exists only to satisfy
		// the compiler.
		fail(line);
		return null;
	}

	@Test
	public void argumentsAsListsAndValues() throws Exception
	{
		// The double space between "Weird" and "Valid" still yields exactly three arguments.
		ORDocumentElement element = new ORDocumentElement("s Exit Weird  Valid");

		assertEquals(Arrays.asList("Exit", "Weird", "Valid"),
			element.wsArguments(ORDirAuthorityAttributes.ORDA_StatusFlags, "flags"));
		// Without a name, the first result is the same object as entry 2 of the flag table, not an
		// equal copy.
		assertSame(ORDirAuthorityAttributes.ORDA_StatusFlags[2],
			element.wsArguments(ORDirAuthorityAttributes.ORDA_StatusFlags).get(0));
		// Asking past the last argument gives null rather than an exception.
		assertNull(element.argGet(3));
		// A line with no arguments gives null, not an empty list.
		assertNull(new ORDocumentElement("s").wsArguments(ORDirAuthorityAttributes.ORDA_StatusFlags));
		assertEquals(Arrays.asList("0.1", "0.2"),
			new ORDocumentElement("client-versions 0.1, 0.2").commaArguments());
		// Mixed-case hex groups are joined into one upper-case string behind a "$".
		assertEquals("$0A0B0C0D0E0F101112131415161718191A1B1C1D",
			new ORDocumentElement("fingerprint 0a0B 0C0D 0E0F 1011 1213 1415 1617 1819 1A1B 1C1D")
				.argsParseBase16Fingerprint().hex_string());
		// Unpadded base64 is accepted here and decodes to the twenty bytes shown.
		assertEquals("$000102030405060708090A0B0C0D0E0F10111213",
			new ORDocumentElement("r AAECAwQFBgcICQoLDA0ODxAREhM").argParseBase64Fingerprint(0, "id").hex_string());
	}

	@Test
	public void badValuesAreRefused() throws Exception
	{
		// "r a b" has two arguments where three are needed; the message quotes the whole line.
		assertEquals("Too few arguments for router: r a b", Invalid("r a b", "router"));
		Invalid("fingerprint 0A0B 0C0D", "base16");
		// Right group count, but the last group holds the non-hex letter X.
		Invalid("fingerprint 0A0B 0C0D 0E0F 1011 1213 1415 1617 1819 1A1B 1C1X", "base16");
		// One base64 character short of a full fingerprint.
		Invalid("r AAECAwQFBgcICQoLDA0ODxAREg", "base64");
		Invalid("r AAECAwQFBgcICQoLDA0ODxAREh!", "base64");
		// Hour 25 is refused even though the date part is valid.
		assertTrue(Invalid("published 2026-12-01 25:00:00", "date").startsWith("Invalid date"));
		Invalid("published 2026-12-01", "date");
		// The element has no object data at all.
		Invalid("onion-key", "key");

		ORDocumentElement key = new ORDocumentElement("onion-key");
		// Sets decodable base64 straight into the object field, so decoding succeeds and the key
		// check is what must fail.
		key.object_data = "AAECAw==";
		try {
			key.getBase64PublicKeyObject();
			fail("not a key");
		}
		catch ( ORDocumentInvalid e ) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid key"));
		}
	}
}
