/*
 * Checks ORDocumentParser: it reads a text document one element at a time against a keyword table
 * and, on request, the object block that follows an element. Also covers its static helpers for
 * integers, hex byte strings, IP addresses and dates, along with the errors they give for bad
 * input.
 */
package anon.tor.ordescription;

import static org.junit.Assert.*;

import org.junit.Test;

public class ORDocumentParserTest {

	@Test
	public void elementsAndObjects() throws Exception
	{
		// The input mixes an "opt" prefix, a doubled space, CRLF and blank or whitespace-only
		// lines, two objects, an element with no object, and a final object with no END line.
		ORDocumentParser parser = new ORDocumentParser(
			"opt  fingerprint 0A0B 0C0D\r\n\n  \nonion-key\n-----BEGIN RSA PUBLIC KEY-----\nAB\nCD\n" +
			"-----END RSA PUBLIC KEY-----\nrouter-signature\nreject *:*\nsigning-key\n-----BEGIN X-----\nAB\n",
			ORDirAuthorityAttributes.ORDA_RDKeywords);

		ORDocumentElement element = parser.next();
		// assertSame shows the keyword is the same String instance as the literal, so identity
		// comparison works on it.
		assertSame("fingerprint", element.keyword);
		// toString drops the "opt" prefix and the doubled space.
		assertEquals("fingerprint 0A0B 0C0D", element.toString());
		element = parser.next();
		assertSame("onion-key", element.keyword);
		assertNull(element.arguments);
		// The base64 lines between BEGIN and END are joined with no line breaks.
		assertEquals("ABCD", parser.nextObject(element));
		assertSame("router-signature", parser.next().keyword);

		try {
			// The line after router-signature is not a BEGIN line, so this throws, and that line
			// is still read as the next element.
			parser.nextObject(element);
			fail("missing object");
		}
		catch ( ORDocumentInvalid e ) {
			assertTrue(e.getMessage().startsWith("Missing object"));
		}
		assertEquals("reject *:*", parser.next().toString());

		try {
			// signing-key's object reaches the end of input without an END line.
			parser.nextObject(parser.next());
			fail("unterminated object");
		}
		catch ( ORDocumentInvalid e ) {
			assertTrue(e.getMessage().startsWith("Unterminated object"));
		}
		assertNull(parser.next());
	}

	@Test
	public void valuesParseOrAreRefused() throws Exception
	{
		assertEquals(-7, ORDocumentParser.ParseInt("n", "-7"));
		// Each byte prints as two upper-case hex digits, so -1 becomes FF.
		assertEquals("[00:0A:FF]", "[" + ORDocumentParser.ToString(new byte[] { 0, 10, -1 }, ":", 2) + "]");
		// An IPv6 address comes back in full form, without "::" compression.
		assertEquals("2001:db8:0:0:0:0:0:1",
			ORDocumentParser.ParseInetAddress("a", "2001:db8::1").getHostAddress());
		assertEquals(1796126400000L, ORDocumentParser.ParseDate(
			new ORDocumentElement("published 2026-12-01 12:00:00")).getTime());

		// A host name, five octets, a non-hex group and the empty string must all be refused.
		String[] bad = { "localhost", "1.2.3.4.5", "::g", "" };
		for (int i = 0; i < bad.length; ++i)
		{
			try {
				ORDocumentParser.ParseInetAddress("test", bad[i]);
				fail(bad[i]);
			}
			catch ( ORDocumentInvalid e ) {
				assertEquals("Invalid test address: " + bad[i], e.getMessage());
			}
		}
	}
}
