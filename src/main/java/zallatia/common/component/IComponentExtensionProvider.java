/*
 * Factory that builds a custom extension for its owning component.
 */
package zallatia.common.component;

public interface IComponentExtensionProvider
{
    IComponentCustomExtension create(IComponent owner) throws Exception;
}
