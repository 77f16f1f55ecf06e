/*
 * Declares a pair of hooks around promotion calculation, and both may throw.
 */
package mobile.touch.domain.entity.document;

public interface OnCalculatePromotion
{
	void beforeCalculating() throws Exception;

	void afterCalculating() throws Exception;
}
