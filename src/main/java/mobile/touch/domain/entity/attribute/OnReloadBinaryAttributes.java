/*
 * Same shape as OnReloadAttributes, declared as a separate callback type.
 */
package mobile.touch.domain.entity.attribute;

public interface OnReloadBinaryAttributes
{
    void onReload();
}
