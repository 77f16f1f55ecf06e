/*
 * Declares hooks run before and after a sales promotion is applied.
 */
package mobile.touch.domain.entity.document;

public interface OnApplySalesPromotion
{
	void beforeApplySalesPromotion() throws Exception;

	void afterApplySalesPromotion() throws Exception;
}
