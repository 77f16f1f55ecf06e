/*
 * Gathers every photo, photo-collection, binary and binary-collection attribute value of a
 * persisted entity element into one flat list. The entry point looks up the entity type from the
 * id of the element's entity. Party roles are read through their party-role accessors. Any other
 * element is read only if it is an attribute-support element, so other elements yield an empty
 * list.
 */
package mobile.touch.service;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.partyrole.PartyRole;

public class BinaryAttributeBagService
{
    /**
     * Builds a fresh list on each call; the result is never null but may be empty.
     */
    public List<AttributeValue> createAttributeDataSource(TouchPersistanceEntityElement entityElement) throws Exception
    {
        List<AttributeValue> result = collectAttributesFromEntity(entityElement);

        return result;
    }

    private List<AttributeValue> collectAttributesFromEntity(TouchPersistanceEntityElement entityElement) throws Exception
    {
        int              entityId             = entityElement.getEntity().getId();
        // The type comes from the entity id, not the element's class, so the PartyRole cast below
        // throws ClassCastException if such an element is not a PartyRole.
        EntityType       entityType           = EntityType.getType(entityId);
        List<AttributeValue> attributeCollection = new ArrayList<AttributeValue>();

        switch (entityType)
        {
            case PartyRole:
                collectPartyRoleBinaryValueAttributes((PartyRole)entityElement, attributeCollection);
                break;
            // Elements of other types that lack attribute support add nothing.
            default:
                if (entityElement instanceof AttributeSupportBaseEntityElement)
                {
                    AttributeSupportBaseEntityElement attributeSupportBaseEntityElement = (AttributeSupportBaseEntityElement) entityElement;
                    collectBinaryValueAttributes(attributeSupportBaseEntityElement, attributeCollection);
                }
                break;
        }

        return attributeCollection;
    }

    private void collectBinaryValueAttributes(AttributeSupportBaseEntityElement entityElement, List<AttributeValue> attributeCollection) throws Exception
    {
         // Groups are appended in a fixed order: photos, photo collections, binaries, then binary
         // collections; addAll keeps any duplicates.
         attributeCollection.addAll(entityElement.getPhotoAttributes().values());
         attributeCollection.addAll(entityElement.getPhotoCollectionAttributes().values());
         attributeCollection.addAll(entityElement.getBinaryAttributes().values());
         attributeCollection.addAll(entityElement.getBinaryCollectionAttributes().values());
    }

    /**
     * Same grouping and order as collectBinaryValueAttributes, but read from the party-role maps.
     */
    private void collectPartyRoleBinaryValueAttributes(PartyRole partyRole, List<AttributeValue> attributeCollection) throws Exception
    {
        attributeCollection.addAll(partyRole.getPartyRolePhotoAttributes().values());
        attributeCollection.addAll(partyRole.getPartyRolePhotoCollectionAttributes().values());
        attributeCollection.addAll(partyRole.getPartyRoleBinaryAttributes().values());
        attributeCollection.addAll(partyRole.getPartyRoleBinaryCollectionAttributes().values());
    }
}
