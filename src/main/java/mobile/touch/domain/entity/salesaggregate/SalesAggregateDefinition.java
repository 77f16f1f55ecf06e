/*
 * Holds the settings of one sales aggregate definition: its id, a time aggregation mode, an
 * optional time period type, and entity and element id pairs for client, product, supplier and ext
 * features. Instances come from build, which copies each argument into its field, or from find,
 * which loads a stored instance by id. No setters exist, so values stay as first given. All the
 * fields are read through plain getters.
 */
package mobile.touch.domain.entity.salesaggregate;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SalesAggregateDefinition extends TouchEntityElement 
{
	/**
	 * The entity is built from the enum's numeric value and shared by every instance as both the
	 * base-class entity and the finder's type key.
	 */
	private static final Entity ENTITY = new Entity(EntityType.SalesAggregateDefinition.getValue());
	
	/**
	 * The Integer fields may hold null. The two int fields cannot, and they default to 0 until
	 * build assigns them.
	 */
	private Integer _clientFeatureEntityElementId;
	private Integer _clientFeatureEntityId;
	private Integer _extFeatureEntityElementId;
	private Integer _extFeatureEntityId;
	private Integer _productFeatureEntityElementId;
	private Integer _productFeatureEntityId;
	private int _salesAggregateDefinitionId;
	private int _salesTimeAggregateModeId;
	private Integer _supplierFeatureEntityElementId;
	private Integer _supplierFeatureEntityId;
	private Integer _timePeriodTypeId;
	
	
	
	/**
	 * Private, so code outside this class gets new instances only through build.
	 */
	private SalesAggregateDefinition() 
	{
		super(ENTITY);
	}
	
	
	/**
	 * Arguments arrive in pairs per feature, entity id before element id, and each one is stored
	 * unchanged without any check. Passing the pairs in a different order silently swaps the
	 * features.
	 */
	public static SalesAggregateDefinition build(
		int salesAggregateDefinitionId, int salesTimeAggregateModeId, Integer timePeriodTypeId, 
		Integer clientFeatureEntityId, Integer clientFeatureEntityElementId, 
		Integer productFeatureEntityId, Integer productFeatureEntityElementId,
		Integer supplierFeatureEntityId, Integer supplierFeatureEntityElementId, 
		Integer extFeatureEntityId, Integer extFeatureEntityElementId)
	{
		SalesAggregateDefinition salesAggregateDefinition = new SalesAggregateDefinition();
		
		salesAggregateDefinition._salesAggregateDefinitionId = salesAggregateDefinitionId;
		salesAggregateDefinition._salesTimeAggregateModeId = salesTimeAggregateModeId;
		salesAggregateDefinition._timePeriodTypeId = timePeriodTypeId;
		salesAggregateDefinition._clientFeatureEntityId = clientFeatureEntityId;
		salesAggregateDefinition._clientFeatureEntityElementId = clientFeatureEntityElementId;
		salesAggregateDefinition._productFeatureEntityId = productFeatureEntityId;
		salesAggregateDefinition._productFeatureEntityElementId = productFeatureEntityElementId;
		salesAggregateDefinition._supplierFeatureEntityId = supplierFeatureEntityId;
		salesAggregateDefinition._supplierFeatureEntityElementId = supplierFeatureEntityElementId;
		salesAggregateDefinition._extFeatureEntityId = extFeatureEntityId;
		salesAggregateDefinition._extFeatureEntityElementId = extFeatureEntityElementId;
		
		return salesAggregateDefinition;
	}
	
	
	public static SalesAggregateDefinition find(int id) 
		throws Exception
	{
		// The lookup key pairs the identity name "SalesAggregateDefinitionId" with the requested
		// id.
		EntityIdentity entityIdentity = new EntityIdentity("SalesAggregateDefinitionId", id);
		// The cast fails with a ClassCastException if the finder returns another element type.
		return (SalesAggregateDefinition) EntityElementFinder.find(entityIdentity, ENTITY);
	}
	
	
	public Integer getClientFeatureEntityElementId() 
	{
		return _clientFeatureEntityElementId;
	}

	
	public Integer getClientFeatureEntityId() 
	{
		return _clientFeatureEntityId;
	}

	
	public Integer getExtFeatureEntityElementId() 
	{
		return _extFeatureEntityElementId;
	}

	
	public Integer getExtFeatureEntityId() 
	{
		return _extFeatureEntityId;
	}

	
	public Integer getProductFeatureEntityElementId() 
	{
		return _productFeatureEntityElementId;
	}

	
	public Integer getProductFeatureEntityId() 
	{
		return _productFeatureEntityId;
	}

	
	public int getSalesAggregateDefinitionId()
	{
		return _salesAggregateDefinitionId;
	}

	
	public int getSalesTimeAggregateModeId() 
	{
		return _salesTimeAggregateModeId;
	}

	
	public Integer getSupplierFeatureEntityElementId() 
	{
		return _supplierFeatureEntityElementId;
	}

	
	public Integer getSupplierFeatureEntityId() 
	{
		return _supplierFeatureEntityId;
	}

	
	public Integer getTimePeriodTypeId() 
	{
		return _timePeriodTypeId;
	}
}
