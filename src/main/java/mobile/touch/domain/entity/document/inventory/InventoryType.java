/*
 * Holds the fields of one inventory type record and loads such a record by its id through the
 * shared entity finder. Every instance passes the same entity descriptor, taken from the entity
 * type registry, to the base class. The detail level is kept as an enum but can also be read and
 * written as its integer code through the id getter and setter, so both views stay in step.
 */
package mobile.touch.domain.entity.document.inventory;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.document.DocumentDetailLevel;

public class InventoryType extends TouchEntityElement
{
//Static//////////////////////////////////////////////////////////////////////////////////////////    
    private static final Entity _entity = EntityType.InventoryType.getEntity();
    
//Entity fields///////////////////////////////////////////////////////////////////////////////////
    private DocumentDetailLevel _documentDetailLevel;
    private String _description;
    private Integer _entryEntityId;
    private Integer _inventoryTypeClassificationId;
    private Integer _inventoryTypeId;
    private Boolean _isNetPrice;
    private String _name;
    private Integer _productTypeId;
    /**
     * Primitive, so it is false until set, unlike the nullable Boolean, Integer and String fields.
     */
    private boolean _isInventoryInstanceRequired;
    
//Constructors////////////////////////////////////////////////////////////////////////////////////
    public InventoryType()
    {
    	super(_entity);
    }

//Static//////////////////////////////////////////////////////////////////////////////////////////
    public static InventoryType find(int id)
    	throws Exception
    {
    	// Builds an identity keyed on the InventoryTypeId column with the given id; the cast
    	// throws ClassCastException if the finder returns an element of another class.
    	EntityIdentity entityIdentity = new EntityIdentity("InventoryTypeId", id);
    	
    	return (InventoryType)EntityElementFinder.find(entityIdentity, _entity);
    }
    
//Getters/Setters/////////////////////////////////////////////////////////////////////////////////
    public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	public DocumentDetailLevel getDocumentDetailLevel()
	{
		return _documentDetailLevel;
	}

	public void setDocumentDetailLevel(DocumentDetailLevel documentDetailLevel)
	{
		this._documentDetailLevel = documentDetailLevel;
	}

	public Integer getDocumentDetailLevelId()
	{
		// A null detail level gives null instead of throwing; otherwise the enum's integer code is
		// returned.
		return (_documentDetailLevel == null) ? null : _documentDetailLevel.getValue();
	}

	public void setDocumentDetailLevelId(Integer value)
	{
		// A null code clears the detail level without calling DocumentDetailLevel.getType.
		_documentDetailLevel = (value == null) ? null : DocumentDetailLevel.getType(value);
	}

	public Integer getEntryEntityId()
	{
		return _entryEntityId;
	}

	public void setEntryEntityId(Integer entryEntityId)
	{
		this._entryEntityId = entryEntityId;
	}

	public Integer getInventoryTypeClassificationId()
	{
		return _inventoryTypeClassificationId;
	}

	public void setInventoryTypeClassificationId(Integer inventoryTypeClassificationId)
	{
		this._inventoryTypeClassificationId = inventoryTypeClassificationId;
	}

	public Integer getInventoryTypeId()
	{
		return _inventoryTypeId;
	}

	public void setInventoryTypeId(Integer inventoryTypeId)
	{
		this._inventoryTypeId = inventoryTypeId;
	}

	public Boolean getIsNetPrice()
	{
		return _isNetPrice;
	}

	public void setIsNetPrice(Boolean isNetPrice)
	{
		this._isNetPrice = isNetPrice;
	}

	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		this._name = name;
	}

	public Integer getProductTypeId()
	{
		return _productTypeId;
	}

	public void setProductTypeId(Integer productTypeId)
	{
		this._productTypeId = productTypeId;
	}

	public String getUIDisplayName()
	{
		// Appends a colon to use the name as a label; a null name gives the text "null:" because
		// string concatenation writes null as that word.
		return _name + ":";
	}

	public boolean isInventoryInstanceRequired()
	{
		return _isInventoryInstanceRequired;
	}

	public void setInventoryInstanceRequired(boolean value)
	{
		this._isInventoryInstanceRequired = value;
	}
}
