package anon.tor.ordescription;

import anon.crypto.MyRSAPublicKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;

/**
* One line of a directory document: a keyword and its arguments.
*/

public class ORDocumentElement extends ORBase {

	/** The keyword, interned. A leading "opt" is dropped. */
	public String keyword = null;

	/** The rest of the line, or null. */
	public String arguments = null;

	/** The base64 text of the object after the line, once read. */
	public String object_data = null;

	/** The blank-separated arguments, or null. */
	protected String[] args = null;

	/** Split a document line into keyword and arguments. */
	public ORDocumentElement(String line)
	{
		String[] words = line.trim().split("\\s+", 2);

		if (words[0].equals("opt") && words.length > 1)
			words = words[1].split("\\s+", 2);

		keyword = words[0].intern();

		if (words.length > 1)
		{
			arguments = words[1];
			args = arguments.split("\\s+");
		}
	}

	/** The blank-separated arguments, or null if none. */
	public Vector wsArguments()
	{
		Vector ret_val = null;

		if (args != null)
			ret_val = new Vector(Arrays.asList(args));

		return ret_val;
	}

	/** The blank-separated arguments, at least n of them. */
	public Vector wsArguments(int n)
		throws ORDocumentInvalid
	{
		return wsArguments(n, keyword);
	}

	/** The blank-separated arguments, at least n of them, else invalid what. */
	public Vector wsArguments(int n, String what)
		throws ORDocumentInvalid
	{
		Vector ret_val = wsArguments();

		if (n > 0 && (ret_val == null || ret_val.size() < n))
			throw new ORDocumentInvalid(
				"Too few arguments for " + what + ": " + this);

		return ret_val;
	}

	/** The arguments, each taken as the known string it equals. */
	public Vector wsArguments(String[] known)
	{
		return wsArguments(known, keyword);
	}

	/** The arguments, each taken as the known string it equals; unknown ones are logged. */
	public Vector wsArguments(String[] known, String what)
	{
		Vector ret_val = wsArguments();

		if (ret_val != null)
		{
			List known_list = Arrays.asList(known);

			for (int i = 0; i < ret_val.size(); ++i)
			{
				int k = known_list.indexOf(ret_val.get(i));

				if (k >= 0)
					ret_val.set(i, known[k]);
				else
					log_warning("Unknown " + what + ": " + ret_val.get(i));
			}
		}

		return ret_val;
	}

	/** The comma-separated arguments, or null if none. */
	public Vector commaArguments()
	{
		Vector ret_val = null;

		if (arguments != null)
		{
			ret_val = new Vector();

			String[] items = arguments.split(",");

			for (int i = 0; i < items.length; ++i)
				ret_val.add(items[i].trim());
		}

		return ret_val;
	}

	/** The argument at index, or null. */
	public String argGet(int index)
	{
		String ret_val = null;

		if (args != null && index < args.length)
			ret_val = args[index];

		return ret_val;
	}

	/** The argument at index as an integer. */
	public int argParseInt(int index, String what)
		throws ORDocumentInvalid
	{
		return ORDocumentParser.ParseInt(what, argGet(index));
	}

	/** The argument at index as an unpadded base64 fingerprint. */
	public ORFingerprint argParseBase64Fingerprint(int index, String what)
		throws ORDocumentInvalid
	{
		byte[] ret_val = null;
		String text = argGet(index);

		try {
			if (text != null)
				ret_val = Base64.getDecoder().decode(text);
		}
		catch ( IllegalArgumentException e ) {
			ret_val = null;
		}

		if (ret_val == null || ret_val.length != 20)
			throw new ORDocumentInvalid("Invalid " + what + ": " + this);

		return new ORFingerprint(ret_val);
	}

	/** The date and time arguments, UTC, in milliseconds. */
	public long argParseDateMillisec(int date, int time, String what)
		throws ORDocumentInvalid
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);

		try {
			return format.parse(argGet(date) + " " + argGet(time)).getTime();
		}
		catch ( ParseException e ) {
			throw new ORDocumentInvalid("Invalid " + what + ": " + this);
		}
	}

	/** All arguments as a hex fingerprint, in groups of four. */
	public ORFingerprint argsParseBase16Fingerprint()
		throws ORDocumentInvalid
	{
		String hex = "";

		if (args != null)
			for (int i = 0; i < args.length; ++i)
				hex += args[i];

		if (hex.length() != 40)
			throw new ORDocumentInvalid("Invalid fingerprint: " + this);

		byte[] ret_val = new byte[20];

		for (int i = 0; i < hex.length(); ++i)
		{
			int digit = Character.digit(hex.charAt(i), 16);

			if (digit < 0)
				throw new ORDocumentInvalid("Invalid fingerprint: " + this);

			ret_val[i / 2] = (byte) ((ret_val[i / 2] << 4) | digit);
		}

		return new ORFingerprint(ret_val);
	}

	/** The date and time arguments as a date. */
	public Date argsParseDate()
		throws ORDocumentInvalid
	{
		return new Date(argParseDateMillisec(0, 1, keyword));
	}

	/** The object as a PKCS#1 RSA public key. */
	public MyRSAPublicKey getBase64PublicKeyObject()
		throws ORDocumentInvalid
	{
		if (object_data == null)
			throw new ORDocumentInvalid("No key object for " + this);

		try {
			RSAPublicKey key = RSAPublicKey.getInstance(
				ASN1Primitive.fromByteArray(
					Base64.getDecoder().decode(object_data)));

			return new MyRSAPublicKey(key.getModulus(),
				key.getPublicExponent());
		}
		catch ( IOException | IllegalArgumentException e ) {
			throw new ORDocumentInvalid("Invalid key for " + this + ": " + e);
		}
	}

	/** The SHA-1 digest of the key object: the fingerprint of its key. */
	public ORFingerprint getKeyFingerprint()
		throws ORDocumentInvalid
	{
		try {
			return new ORFingerprint(MessageDigest.getInstance("SHA-1").digest(
				Base64.getDecoder().decode(object_data)));
		}
		catch ( NoSuchAlgorithmException | IllegalArgumentException e ) {
			throw new ORDocumentInvalid("Invalid key for " + this + ": " + e);
		}
	}

	/** Does the signature element's object sign text under this key object? */
	public boolean verifies(String text, ORDocumentElement signature)
		throws ORDocumentInvalid
	{
		try {
			return getBase64PublicKeyObject().verifies(
				text.getBytes(StandardCharsets.UTF_8),
				Base64.getDecoder().decode(signature.object_data));
		}
		catch ( IllegalArgumentException e ) {
			throw new ORDocumentInvalid("Invalid signature " + signature + ": " + e);
		}
	}

	/** The line as keyword and arguments. */
	public String toString()
	{
		if (arguments == null)
			return keyword;
		else
			return keyword + " " + arguments;
	}
}
