/*
 * Callback with one clearing method for each line kind: basic document lines and
 * availability-check document lines, each of which may throw.
 */
package mobile.touch.domain.entity.document;

import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;

public interface OnClearLine
{
	public void cleareBasicDocumentLine(BasicDocumentLine i_line) throws Exception;

	public void cleareAvailabilityCheckDocumentLine(AvailabilityCheckDocumentLine i_line) throws Exception;
}
