/*
 * Saves a list of item ids as consumer-promotion object rows when the assignment's selection
 * targets a consumer promotion, and describes what to refresh afterwards. persist reads the
 * selection's target entity and element, picks the entity type to save items as from the file
 * entity id, and inserts one row per item through the repository under the category id.
 * getRefreshElement yields a ConsumerPromotionObject refresh element for that same case and null
 * for any other target. The category and file entity ids should be set before persist runs.
 */
package mobile.touch.domain.entity.product;

import zallatia.common.RefreshElement;
import zallatia.common.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AssignmentProxy;
import mobile.touch.domain.entity.TouchEntityElementOperation;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategoryFileEntity;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;

import neon.core.entity.EntityElementSelection;

public class ProductsAssignment extends AssignmentProxy
{
	private static final Integer ProductEntityId = EntityType.Product.getValue();
	/**
	 * The proxy is built on the Document entity, not on Product.
	 */
	private static final Entity _entity = EntityType.Document.getEntity();

	private Integer _consumerPromotionObjectCategoryId;
	private Integer _fileEntityId;

	public ProductsAssignment()
	{
		super(_entity);
	}

	public Integer getConsumerPromotionObjectCategoryId()
	{
		return _consumerPromotionObjectCategoryId;
	}

	public void setConsumerPromotionObjectCategoryId(Integer consumerPromotionObjectCategoryId)
	{
		_consumerPromotionObjectCategoryId = consumerPromotionObjectCategoryId;
	}

	public Integer getFileEntityId()
	{
		return _fileEntityId;
	}

	public void setFileEntityId(Integer fileEntityId)
	{
		_fileEntityId = fileEntityId;
	}

    @TouchEntityElementOperation
	@Override
	public void persist() throws Exception {
		this.updateRefreshState();
		
		EntityElementSelection entityElementSelection = this.getEntityElementSelection();
		Integer targetEntityId = entityElementSelection.getTargetEntityId();
		Integer entityElementId = entityElementSelection.getEntityElementId();
		
		// Only a ConsumerPromotion target does any work; other target types leave persist as a
		// no-op.
		EntityType type = EntityType.getType(targetEntityId);
		
		switch (type)
        {
            case ConsumerPromotion:
            	// Items are saved as Product entities for the product file entity, and as
            	// AttributeEntry entities for any other file entity id.
            	Integer saveEntityId = (getFileEntityId() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue()) ? EntityType.Product.getValue() : EntityType.AttributeEntry.getValue();
                
                Object items = this.getItems();
                
                if (items != null)
                {
                	
                	ConsumerPromotionObjectRepository repository = new ConsumerPromotionObjectRepository(null);
                	// Every item must be an Integer id, or the cast below throws
                	// ClassCastException.
                	List list = (List)items;
                    
                    for (Object item : list)
                    {
                    	Integer productId = (Integer)item;
                    	
                    	// Each id is inserted with the same category, target entity, element and
                    	// save-entity values.
                    	repository.insertIfNotExists(_consumerPromotionObjectCategoryId, targetEntityId, entityElementId, saveEntityId, productId);
                    }
                    
                }
                break;
            default:
            	break;
        }
	}

	/**
	 * Both overloads only delegate to the base setter.
	 */
	public void setItems(List<Object> items)
	{
	    super.setItems(items);
	}
	 
	public void setItems(ArrayList<Object> items)
	{
	    super.setItems(items);
	}

	@Override
	protected RefreshElement getRefreshElement()
	{
		RefreshElement result = null;

		EntityElementSelection entityElementSelection = this.getEntityElementSelection();
		Integer targetEntityId = entityElementSelection.getTargetEntityId();

		EntityType type = EntityType.getType(targetEntityId);
	
		// Any target other than ConsumerPromotion returns null.
		switch (type)
		{
			case ConsumerPromotion:
				result = new RefreshElement();
				result.setEntityId(EntityType.ConsumerPromotionObject.getValue());
				result.setEntityKey(null);
			    result.setEntityKeyMapping("Id");
				
			    Map<String, Integer> changes = new HashMap<String, Integer>();
				// The Id key maps to null, which marks the column as changed without giving a
				// value.
				changes.put("Id", null);
				
				result.setChanges(changes);
				break;
			default:
				break;
		}
		return result;
	}
}
