/*
 * Declares callbacks for after a budget type is chosen and after its dialog closes.
 */
package mobile.touch.domain.entity.document;

public interface OnChooseBudgetType
{
	void afterChoose() throws Exception;

    void afterCloseDialog() throws Exception;
}
