/*
 * A product collection element exposing its assignment id and product id.
 */
package neon.core.entity;

public interface IProductCollectionElement 
{
	Integer getElementAssignmentId();
	Integer getProductId();
}
