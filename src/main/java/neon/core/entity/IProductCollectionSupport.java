/*
 * Looks up a product object or a product value by assignment id.
 */
package neon.core.entity;

public interface IProductCollectionSupport 
{
	NeonEntityElement getProductObject(Integer assignmentId);
	Object getProductValue(Integer assignmentId);
}
