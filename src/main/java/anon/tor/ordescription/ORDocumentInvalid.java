package anon.tor.ordescription;

/**
* A directory document, or a value in it, is invalid.
*/

public class ORDocumentInvalid extends Exception {

	public ORDocumentInvalid(String message)
	{
		super(message);
	}
}
