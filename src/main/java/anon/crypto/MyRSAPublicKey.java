package anon.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;

/**
* An RSA public key: modulus and public exponent.
*/

public class MyRSAPublicKey {

	protected BigInteger m_modulus;
	protected BigInteger m_exponent;

	public MyRSAPublicKey(BigInteger modulus, BigInteger exponent)
	{
		m_modulus = modulus;
		m_exponent = exponent;
	}

	/** Does the signature hold the PKCS#1 padded SHA-1 digest of data, under this key? */
	public boolean verifies(byte[] data, byte[] signature)
	{
		try {
			Signature verifier = Signature.getInstance("NONEwithRSA");

			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new RSAPublicKeySpec(m_modulus, m_exponent)));
			verifier.update(MessageDigest.getInstance("SHA-1").digest(data));
			return verifier.verify(signature);
		}
		catch ( GeneralSecurityException e ) {
			return false;
		}
	}

	/** Modulus size in bits and the exponent. */
	public String toString()
	{
		return "RSA public key: " + m_modulus.bitLength() +
			" bits, exponent " + m_exponent;
	}
}
