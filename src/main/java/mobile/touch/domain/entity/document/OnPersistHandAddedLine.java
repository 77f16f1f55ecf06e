/*
 * Callback that persists a document line that was added by hand.
 */
package mobile.touch.domain.entity.document;

public interface OnPersistHandAddedLine
{
	void persistHandAddedLine(DocumentLine i_documentLine) throws Exception;
}
