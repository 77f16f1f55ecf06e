/*
 * Reads an attribute's value for an assignment, and a dynamic field or its value by
 * dynamicFieldCsaId.
 */
package neon.core.entity;

public interface IDynamicFieldSupport 
{
	Object getAttributeAttributeValue(Integer attributeId, Integer attributeAssignmentId) throws Exception;
	IDynamicField getDynamicField(Integer dynamicFieldCsaId) throws Exception;
	Object getDynamicFieldValue(Integer dynamicFieldCsaId) throws Exception;
}
