/*
 * Builds the name/value data table of attribute values for any entity passed in the request.
 * getData takes the first entity, gets its attribute values from AttributeListService, and lays
 * them out in one of two ways: grouped by classification when the entity supplies both an
 * attribute entity id and element id, or otherwise as flat rows of the visible values. For
 * ConsumerPromotionObject entities, one more row lists linked activities. Subclasses can change
 * which values are shown by overriding collectAttributeValues or replacing _attributeService.
 */
package mobile.touch.repository.attribute;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;

public class EntityAttributeListRepository extends BaseNameValueRepository
{
    //#region Fields

    protected AttributeListService _attributeService;

    //#endregion
    //#region Constructors

    public EntityAttributeListRepository(RepositoryIdentity repositoryIdentity)
    {
        // The service is created per repository instance and is used only through
        // collectAttributeValues.
        super(repositoryIdentity);

        //TODO: Trzeba dodać interfejs i go wstrzykiwać
        _attributeService = new AttributeListService();
    }

    //#endregion
    //#region Functions

    @Override
    public IData getData(ClientRequestInfo requestInfo, EntityData data, SortManager sortManager,
                         FilterManager filterManager) throws Exception
    {
        // A null request or empty entity data ends here with a translated LibraryException.
        TouchEntityElement entity = getEntity(data);

        if (entity == null)
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate("98ad5bed-3400-42a5-99ce-ce492a52e60b", "Nie odnaleziono encji, której atrybuty mają być wyświetlone",
                            ContextType.Error));
        }

        DataTable resultDataTable = new DataTable();

        createColumns(resultDataTable, true);

        // Records whether grouped rows were written, so the flat fallback below runs only when
        // classification was not possible.
        boolean doClassification = false;
        List<AttributeValue> attributesList = collectAttributeValues(entity);

        // An entity that supports attributes but lacks either id still falls through to the flat
        // list.
        if (entity instanceof AttributeSupportBaseEntityElement)
        {
                Integer entityId = ((AttributeSupportBaseEntityElement)entity).getAttributeEntityId();
                Integer entityElementId = ((AttributeSupportBaseEntityElement)entity).getAttributeEntityElementId();

                if (entityId != null && entityElementId != null)
                {
                    doClassification = true;
                    createRowsByClassification(resultDataTable, entityId, entityElementId,
                            attributesList, "Value", 1, 1,
                            null);
                }
        }

        if (!doClassification)
        {
            for (AttributeValue value : attributesList)
            {
                // In the flat layout, hidden values are skipped, and each shown value carries its
                // display text and colour.
                if (value.isVisible())
                {
                    createRow(resultDataTable, value, "Value", value.getAttributeName(), value.getDisplayValue(), value.getColorRGB());
                }
            }
        }

        // The activities row is added after the attribute rows in both layouts.
        if (entity instanceof ConsumerPromotionObject)
        {
            addConnectedActivityData(resultDataTable, entity);
        }

        Data result = new Data(resultDataTable);

        return result;
    }

    /**
     * Adds one "Activities" row only when the object's type-object category exists and names an
     * activity category. Linked names come from the object repository with the flag false, unlike
     * the true passed by the consumer object definition list.
     */
    private void addConnectedActivityData(DataTable resultDataTable, TouchEntityElement entity) throws Exception
    {
        ConsumerPromotionObject consumerPromotionObject = (ConsumerPromotionObject)entity;
        ConsumerPromotionTypeObjectCategory category = consumerPromotionObject.getConsumerPromotionTypeObjectCategory();

        if (category != null)
        {
            String activityCategoryName = category.getConsumerPromotionActivityCategoryName();

            if (activityCategoryName != null)
            {
                ConsumerPromotionObjectRepository cpoRepository = (ConsumerPromotionObjectRepository)RepositoryFactory.getInstance()
                        .getEntityRepository(EntityType.ConsumerPromotionObject.getValue());

                String linkedActivitiesNames = cpoRepository.getLinkedActivitiesNames(consumerPromotionObject, false);

                createRow(resultDataTable, null, "Activities", activityCategoryName, linkedActivitiesNames, null, 1, null);
            }
        }
    }

    /**
     * This is the override point for which values are listed; the result feeds both the grouped
     * and the flat layout in getData.
     */
    protected List<AttributeValue> collectAttributeValues(TouchEntityElement entity) throws Exception
    {
        List<AttributeValue> attributesList = _attributeService.collectAttributesFromEntity(entity);

        return attributesList;
    }

    /**
     * Returns null for null input, or the first entity cast to TouchEntityElement.
     */
    private TouchEntityElement getEntity(EntityData entityData)
    {
        TouchEntityElement result = null;

        if (entityData != null)
        {
            result = (TouchEntityElement)entityData.getFirstEntity();
        }

        return result;
    }

    //#endregion
}
