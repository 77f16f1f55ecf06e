/*
 * Finds the element id for multimedia visibility in entity data by trying, in turn, the party role
 * Id, the product's MultimediaVisibilityPartyRoleId and the entity finder's AdditionalElementId.
 * The first non-null value is returned, or null if all three are absent. Any value that is not an
 * Integer fails the cast.
 */
package mobile.touch.core;

import zallatia.common.IMultimediaVisibilityContextElementIdProvider;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import mobile.touch.domain.EntityType;

public class MultimediaVisibilityContextElementIdProvider implements IMultimediaVisibilityContextElementIdProvider
{
    @Override
    public Integer getMultimediaVisibilityContextElementId(EntityData contextData) throws LibraryException
    {
        Integer contextElementId = (Integer)contextData.getValue(EntityType.PartyRole.getEntity(), "Id");

        if (contextElementId == null)
        {
            contextElementId = (Integer)contextData.getValue(
                    EntityType.Product.getEntity(), "MultimediaVisibilityPartyRoleId");

            if (contextElementId == null)
            {
                contextElementId = (Integer)contextData.getValue(EntityType.EntityFinder.getEntity(), "AdditionalElementId");
            }
        }

        return contextElementId;
    }
}
