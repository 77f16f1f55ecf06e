/*
 * Exposes the dynamic field assignment id of a dynamic field.
 */
package neon.core.entity;

public interface IDynamicField 
{
	Integer getDynamicFieldAssignmentId();
}
