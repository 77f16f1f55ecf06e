/*
 * Lists three document execution levels, each pairing a numeric level id with an entity type.
 * getLevel maps a stored level id back to its constant and returns null for any id other than 1, 2
 * or 3.
 */
package mobile.touch.domain.entity.document;

import mobile.touch.domain.EntityType;

public enum DocumentExecutionLevel
{
	AdditionalFacts(1, EntityType.AdditionalFactDefinition),
	PartyInRelation(2, EntityType.ActivityContextFilterDefinition),
    ProductsOnInventory(3, EntityType.InventoryType);
	
    private final int _levelId;
    private final EntityType _entityType;
    
    DocumentExecutionLevel(int levelId, EntityType entityType)
    {
    	this._levelId = levelId;
    	this._entityType = entityType;
    }
    
    public static DocumentExecutionLevel getLevel(int value)
    {
    	DocumentExecutionLevel result = null;
    	
    	int size = DocumentExecutionLevel.values().length;
    	// The loop stops once result is set; for example, getLevel(2) checks AdditionalFacts and
    	// then returns PartyInRelation.
    	for(int i = 0; i < size && result == null; ++i)
    	{
    		DocumentExecutionLevel tmp = DocumentExecutionLevel.values()[i];
    		if(tmp.getLevelId() == value)
    		{
    			result = tmp;
    		}
    	}
    	
    	return result;
    }

	public EntityType getEntityType() 
	{
		return _entityType;
	}

	public int getLevelId() 
	{
		return _levelId;
	}
}
