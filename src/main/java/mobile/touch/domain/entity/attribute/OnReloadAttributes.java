/*
 * Callback with a single no-argument onReload method that returns nothing.
 */
package mobile.touch.domain.entity.attribute;

public interface OnReloadAttributes
{
    void onReload();
}
