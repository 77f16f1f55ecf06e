/*
 * Callback that receives a document line when an empty line is created.
 */
package mobile.touch.domain.entity.document;

public interface OnCreateEmptyLine
{

	public void onCreate(DocumentLine documentLine) throws Exception;

}
