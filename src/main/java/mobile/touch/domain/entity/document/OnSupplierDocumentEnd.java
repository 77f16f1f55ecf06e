/*
 * Declares callbacks for a supplier document's end, and only afterPersist declares a checked
 * exception.
 */
package mobile.touch.domain.entity.document;

public interface OnSupplierDocumentEnd
{
    public abstract void afterCancel();

	public abstract void afterPersist() throws Exception;
}
