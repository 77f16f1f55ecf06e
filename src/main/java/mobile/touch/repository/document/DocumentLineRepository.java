/*
 * Saves a document line's attribute values through the attribute value repository, keyed by the
 * line's attribute value element id. Nothing happens when that id is null. A deleted line has its
 * attribute values deleted as a collection for its entity type and id. Otherwise, a new line loads
 * its attributes first if it has not yet done so. Simple, one-of-many and many-of-many values are
 * saved only when attributes are loaded, and binary and photo values only when binary attributes
 * are loaded.
 */
package mobile.touch.repository.document;

import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class DocumentLineRepository
    extends AttributeSupportBaseRepository
{
    /* Constructors */
    
	protected DocumentLineRepository(RepositoryIdentity identity)
		throws Exception
	{
		// The protected constructor means the class is created only by subclasses or code in this
		// package.
		super(identity);
	}
    
    /**
    * Modify all attributes (simple, nOfN, collections)
    * @param entity : Entity to modify.
    * @param entityState : Entity state.
    */
    @Override
    public void modifyAllAttributes(AttributeSupportBaseEntityElement entity, EntityState entityState)
        throws Exception
    {
        Integer entityElementId = entity.getAttributeValueEntityElementId();
        
        // Without an attribute value element id there is nothing to key values by, so the method
        // does nothing.
        if (entityElementId != null)
        {
            AttributeValueRepository attributeValueRepository = this.getAttributeValueRepository();
            
            if (entityState != null && entityState.equals(EntityState.Deleted) == true)
            {
                // The delete call takes a list of ids, so the single element id is wrapped in a
                // one-element list together with the entity's type id.
                Integer entityType = entity.getEntity().getId();
                List<Integer> ids = new ArrayList<Integer>(1);
                
                ids.add(entityElementId);
                
                attributeValueRepository.deleteCollection(entityType, ids);
            }
            else
            {
                // Only new entities load attributes here; a null or other non-deleted state skips
                // loading and saves only what was already loaded.
                if (entityState != null && entityState.equals(EntityState.New) == true &&
                    entity.getDidLoadedAttributes() == false)
                {
                    this.loadAttributes(entity);
                }
                
                // This flag is checked again after the load above, so a new entity's freshly
                // loaded attributes are saved in the same call.
                if (entity.getDidLoadedAttributes() == true)
                {
                    Map<Integer, AttributeValue> simpleAttributes = entity.getSimpleAttributes();
                    Map<Integer, AttributeOneOfManyValue> oneOfManyAttributes = entity.getOneOfManyAttributes();
                    Map<Integer, AttributeManyOfManyValue> listAttributes = entity.getManyOfManyAttributes();
                    
                    attributeValueRepository.modifySimpleList(simpleAttributes, entityElementId);
                    attributeValueRepository.modifyOneOfManyList(oneOfManyAttributes, entityElementId);
                    attributeValueRepository.modifyListList(listAttributes, entityElementId);
                }
                
                // Binary and photo values use their own loaded flag, independent of the simple
                // attribute flag checked above.
                if (entity.getDidLoadedBinaryAttributes() == true)
                {
                    Map<Integer, AttributeBinaryValue> binaryAttributes = entity.getBinaryAttributes();
                    Map<Integer, AttributeBinaryCollectionValue> binaryListAttributes = entity.getBinaryCollectionAttributes();
                    Map<Integer, AttributePhotoValue> photoAttributes = entity.getPhotoAttributes();
                    Map<Integer, AttributePhotoCollectionValue> photoListAttributes = entity.getPhotoCollectionAttributes();
                    
                    attributeValueRepository.modifyBinaryList(binaryAttributes, entityElementId);
                    attributeValueRepository.modifyBinaryListList(binaryListAttributes, entityElementId);
                    
                    attributeValueRepository.modifyPhotoList(photoAttributes, entityElementId);
                    attributeValueRepository.modifyPhotoListList(photoListAttributes, entityElementId);
                }
            }
        }
    }
}
