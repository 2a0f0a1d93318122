package anon.tor.ordescription;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

public class ORDirExitPatternTest {

	/**
	 * Wraps the text in an ORDocumentElement first, because the pattern constructor reads from a
	 * parsed element, not from a raw string.
	 */
	static ORDirExitPattern Pattern(String line) throws Exception
	{
		return new ORDirExitPattern(new ORDocumentElement(line));
	}

	static boolean Matches(ORDirExitPattern pattern, String addr, int port) throws Exception
	{
		return pattern.matches(InetAddress.getByName(addr), port);
	}

	@Test
	public void masksSelectAddresses() throws Exception
	{
		ORDirExitPattern cidr = Pattern("reject 192.0.2.77/20:*");
		assertTrue(Matches(cidr, "192.0.15.255", 1));
		assertFalse(Matches(cidr, "192.0.16.0", 1));
		assertFalse(cidr.accept());
		assertEquals("reject [C0,00,00,00]/[FF,FF,F0,00]:1-65535", cidr.toString());

		ORDirExitPattern dotted = Pattern("accept 198.51.100.0/255.255.0.255:22");
		assertTrue(Matches(dotted, "198.51.7.0", 22));
		assertFalse(Matches(dotted, "198.51.7.1", 22));
		assertTrue(dotted.accept());

		ORDirExitPattern single = Pattern("accept 127.0.0.1:80");
		assertTrue(Matches(single, "127.0.0.1", 80));
		assertFalse(Matches(single, "127.0.0.2", 80));
		// An IPv4 pattern does not match the IPv6 loopback address.
		assertFalse(Matches(single, "::1", 80));
		assertTrue(Matches(Pattern("accept 0.0.0.0/0:80"), "203.0.113.1", 80));

		// Bracketed IPv6 with prefix 32 compares only the 2001:db8 part, and the port must match
		// as well.
		ORDirExitPattern ipv6 = Pattern("accept [2001:db8::]/32:443");
		assertTrue(Matches(ipv6, "2001:db8::1", 443));
		assertFalse(Matches(ipv6, "2001:db9::1", 443));
		assertFalse(Matches(ipv6, "2001:db8::1", 80));
	}

	@Test
	public void portsAndRanges() throws Exception
	{
		// Both range ends are inclusive: 80 and 443 match, 79 and 444 do not.
		ORDirExitPattern range = Pattern("accept *:80-443");
		assertFalse(Matches(range, "192.0.2.1", 79));
		assertTrue(Matches(range, "192.0.2.1", 80));
		assertTrue(Matches(range, "192.0.2.1", 443));
		assertFalse(Matches(range, "192.0.2.1", 444));

		// A missing lower bound reads as 1, "*" as the upper bound reads as 65535, and a wildcard
		// address leaves the address out of toString.
		assertEquals("accept:1-443", Pattern("accept *:-443").toString());
		assertEquals("accept:8080-65535", Pattern("accept *:8080-*").toString());
		assertEquals("accept:1-65535", Pattern("accept *:*").toString());
		assertEquals("accept:1-1", Pattern("accept :0").toString());
		// With no port part at all, the pattern covers every port.
		assertEquals("accept [C0,00,02,01]:1-65535", Pattern("accept 192.0.2.1").toString());
	}

	@Test
	public void badPatternsAreRefused()
	{
		// Each entry breaks one rule: a host name, an octet over 255, only three octets, a mask
		// with no address, prefix over 32, a three-part mask, port over 65535, a port name, no
		// argument.
		String[] bad = {
			"reject example.com:80", "reject 192.0.2.300:80", "reject 192.0.2:80",
			"reject /8:80", "reject 192.0.2.0/33:*", "reject 192.0.2.0/255.255.0:*",
"reject *:65536", "reject *:http", "reject",
		};

		for (int i = 0; i < bad.length; ++i)
		{
			try {
				Pattern(bad[i]);
				// fail throws AssertionError, an Error rather than an Exception, so the catch
				// below does not swallow it.
				fail(bad[i]);
			}
			catch ( Exception e ) {
				// Any other exception type fails here, and the message names both the line and the
				// exception.
				assertTrue(bad[i] + ": " + e, e instanceof ORDocumentInvalid);
			}
		}
	}
}
