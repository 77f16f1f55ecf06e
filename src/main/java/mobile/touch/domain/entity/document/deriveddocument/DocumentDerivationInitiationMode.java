/*
 * Integer id constants for the two derivation initiation modes.
 */
package mobile.touch.domain.entity.document.deriveddocument;

public class DocumentDerivationInitiationMode
{
	public static final int UPON_REQUEST = 2;
	public static final int WHEN_CHANGING_STATUS = 1;
}
