/*
 * Represents a sales tax policy as an immutable entity element with an id, name, description and
 * taxation rate, bound to the SalesTaxPolicy entity. It is built either by the full constructor or
 * by the finder, which looks it up by its SalesTaxPolicyId key.
 */
package mobile.touch.domain.entity.product;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import java.math.BigDecimal;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class SalesTaxPolicy extends TouchEntityElement
{
	public SalesTaxPolicy()
	{
		// The static _entity is set when the class is initialised, so it is already resolved here
		// even though it is declared further down.
		super(_entity);
	}
	
	public SalesTaxPolicy(int id, String name, String description, BigDecimal taxationRate)
	{
		// Runs the no-argument constructor first so the base element is bound to the entity before
		// the fields are filled.
		this();
		
		_id = id;
		_name = name;
		_description = description;
		_taxationRate = taxationRate;
	}
	
	/**
	 * Find SalesTaxPolicy by id.
	 * @param id
	 * @return SalesTaxPolicy
	 * @throws Exception 
	 */
	public static SalesTaxPolicy find(int id)
		throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("SalesTaxPolicyId", id);
		
		// The cast throws ClassCastException if the finder returns an element of another type for
		// this identity.
		return (SalesTaxPolicy)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	// <editor-fold desc="entity properties">
	
	public String getDescription()
	{
		return _description;
	}
		
	public int getId()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public BigDecimal getTaxationRate()
	{
		return _taxationRate;
	}
	
	// </editor-fold>
	
	// <editor-fold desc="private fields">
	
	private static final Entity _entity = EntityType.SalesTaxPolicy.getEntity();
	
	private int _id;
	private String _name;
	private String _description;
	private BigDecimal _taxationRate;
	
	// </editor-fold>
}
