/*
 * Exposes the height of the implementer's content as a primitive int.
 */
package zallatia.common;

public interface IPresentationBinaryBagContent {
	int getContentHeight();
}
