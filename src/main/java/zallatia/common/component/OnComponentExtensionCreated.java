/*
 * Callback fired with a newly created custom extension.
 */
package zallatia.common.component;

public interface OnComponentExtensionCreated
{
    void extensionCreated(IComponentCustomExtension extension);
}
