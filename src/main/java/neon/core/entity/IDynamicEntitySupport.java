/*
 * Resolves dynamic entities, or a single value from them, by dynamic entity and field ids,
 * narrowed by a key value or by column and product id; every method may throw.
 */
package neon.core.entity;

import zallatia.common.entity.EntityElement;

public interface IDynamicEntitySupport
{
	EntityElement getDynamicEntity(Integer dynamicEntityId, Integer dynamicFieldId) throws Exception;
	
	EntityElement getDynamicEntity(Integer dynamicEntityId, Integer dynamicFieldId, Object keyValue) throws Exception;
	
	Object getDynamicEntityValue(Integer dynamicEntityId, Integer dynamicFieldId, Integer dynamicEntityColumnId, Integer productId) throws Exception;
	
	Object getDynamicEntityValue(Integer dynamicEntityId, Integer dynamicFieldId, Object keyValue) throws Exception;
}
