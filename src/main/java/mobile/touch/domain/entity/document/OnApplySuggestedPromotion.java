/*
 * Callback that receives the ids of the document lines a suggested promotion applies to.
 */
package mobile.touch.domain.entity.document;

import java.util.List;

public interface OnApplySuggestedPromotion
{
	void applyPromotion(List<Integer> i_documentLineIds) throws Exception;
}
