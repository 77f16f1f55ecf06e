/*
 * Factory that builds an object mediator from object id and properties.
 */
package zallatia.common.component;

public interface IComponentObjectMediatorProvider
{
    ComponentObjectMediator createObjectMediator(int objectId, ComponentObjectProperties properties) throws Exception;
}
