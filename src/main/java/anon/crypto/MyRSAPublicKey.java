package anon.crypto;

import java.math.BigInteger;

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

	/** Modulus size in bits and the exponent. */
	public String toString()
	{
		return "RSA public key: " + m_modulus.bitLength() +
			" bits, exponent " + m_exponent;
	}
}
