/*
 * Declares hooks run before and after resigning from a promotion.
 */
package mobile.touch.domain.entity.document;

public interface OnResignFromPromotion
{
	void beforeResignFromPromotion() throws Exception;

	void afterResignFromPromotion() throws Exception;
}
