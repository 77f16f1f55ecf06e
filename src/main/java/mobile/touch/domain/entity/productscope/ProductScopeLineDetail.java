/*
 * Holds one detail of a product scope line: its own id, the line id, an entity id, an entity
 * element id, an element value id and a string value. Every setter stores its value and then calls
 * the base class's modified(), so each change is reported to the base class; the getters only
 * return the fields.
 */
package mobile.touch.domain.entity.productscope;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class ProductScopeLineDetail extends TouchPersistanceEntityElement
{
	/**
	 * Descriptor shared by all instances, assigned once in the static block and passed to the base
	 * constructor.
	 */
	private static final Entity _entity;
	
	private Integer _entityElementId;
	
	private Integer _entityElementValueId;
	
	private Integer _entityId;
	
	private Integer _productScopeLineDetailId;
	
	private Integer _productScopeLineId;
	
	private String _value;
	
	/* Static constructor. */
    static
    {
        _entity = EntityType.ProductScopeLineDetail.getEntity();
    }
    
    /**
     * Hands the given element to the base class together with the shared descriptor; every field
     * starts as null.
     */
    public ProductScopeLineDetail(EntityElement entityElement)
    {
    	super(_entity, entityElement);
    }
    
    public Integer getEntityElementId()
    {
        return this._entityElementId;
    }

    public void setEntityElementId(Integer entityElementId) throws Exception
    {
        this._entityElementId = entityElementId;
        
        // Runs only after the field has changed; modified() may throw, which is why each setter
        // declares Exception.
        this.modified();
    }
    
    public Integer getEntityElementValueId()
    {
        return this._entityElementValueId;
    }

    public void setEntityElementValueId(Integer entityElementValueId) throws Exception
    {
        this._entityElementValueId = entityElementValueId;
        
        this.modified();
    }
    
    public Integer getEntityId()
    {
        return this._entityId;
    }

    public void setEntityId(Integer entityId) throws Exception
    {
        this._entityId = entityId;
        
        this.modified();
    }
    
    public Integer getProductScopeLineDetailId()
    {
    	return this._productScopeLineDetailId;
    }
    
    public void setProductScopeLineDetailId(Integer productScopeLineDetailId) throws Exception
    {
    	this._productScopeLineDetailId = productScopeLineDetailId;
    	
    	this.modified();
    }
    
    public Integer getProductScopeLineId()
    {
        return this._productScopeLineId;
    }

    public void setProductScopeLineId(Integer productScopeLineId) throws Exception
    {
        this._productScopeLineId = productScopeLineId;
        
        this.modified();
    }
    
    public String getValue()
    {
        return this._value;
    }

    public void setValue(String value) throws Exception
    {
        this._value = value;
        
        this.modified();
    }
}
