/*
 * Builds a name-value table of the attribute values that belong to one RAO indicator under a given
 * RAO indicator definition. getData takes the definition as the first entity of the request data
 * and the indicator id from the RAOIndicator values, and fails if either is missing. It then fills
 * a DataTable through the base class helpers. collectAttributeValues fetches the matching values
 * through the attribute value repository and sorts them before the rows are created.
 */
package mobile.touch.repository.rao;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueComparator;
import mobile.touch.domain.entity.rao.RAOIndicatorDefinition;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

public class RAOIndicatorDetailsRepository
    extends BaseNameValueRepository
{
    /**
     * Fetched from RepositoryFactory on first use in collectAttributeValues and reused by later
     * calls on the same instance.
     */
    private AttributeValueRepository _attributeValueRepository;
    
    /**
     * Entity descriptor used as the key when reading RAOIndicatorId from the request data.
     */
    private Entity RAOIndicator = EntityType.RAOIndicator.getEntity();

    /**	
     * Initializes the repository instance.	
     * @param identity Repository identity.	
     */	
    public RAOIndicatorDetailsRepository(RepositoryIdentity identity)	
    {	
        super(identity);
    }
    
    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        // The first entity in the data must be a RAOIndicatorDefinition, or this cast throws. Null
        // data gives a null entity and leads to the exception below.
        RAOIndicatorDefinition entity = (RAOIndicatorDefinition)this.getEntity(entityData);
        Integer raoIndicatorId = (Integer)entityData.getValue(RAOIndicator, "RAOIndicatorId");

        if (entity == null || raoIndicatorId == null)
        {
            throw new LibraryException(
                Dictionary.getInstance().translate(
                    "98ad5bed-3400-42a5-99ce-ce492a52e60b",
                    "Nie odnaleziono encji, których atrybuty mają być wyświetlone",
                    ContextType.Error));
        }
        
        DataTable dataTable = new DataTable();

        this.createColumns(dataTable, true);

        List<AttributeValue> values = this.collectAttributeValues(entity, raoIndicatorId);

        // Set before the rows are built so that decimal values are formatted as
        // createRowsByClassification writes them.
        this.setUseFormatForDecimalValue(true);

        // Rows are grouped under the definition's attribute entity id and element id, with each
        // value written to the column named Value.
        this.createRowsByClassification(dataTable, entity.getAttributeEntityId(), entity.getAttributeEntityElementId(), values,
                "Value", 1, 1, "");

        IData result = new Data(dataTable);

        return result;
    }
    
    protected List<AttributeValue> collectAttributeValues(RAOIndicatorDefinition entity, Integer indicatorId)
            throws Exception
    {
        if (_attributeValueRepository == null)
        {
            _attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(
                    EntityType.AttributeValue.getValue());
        }
        
        List<AttributeValue> attributesList = new ArrayList<AttributeValue>();
        
        // The lookup pairs the definition's stereotype id, under the RAOIndicatorAssignment entity
        // type, with the indicator id, under the RAOIndicator entity type.
        Map<Integer, AttributeValue> attributesValue = _attributeValueRepository.findList(entity,
                EntityType.RAOIndicatorAssignment.getValue(), entity.getRAOIndicatorStereoTypeId(),
                EntityType.RAOIndicator.getValue(), indicatorId, false);
        
        // The map keys are dropped. An empty map gives an empty list and a table with no value
        // rows.
        for (AttributeValue attributeValue : attributesValue.values())
        {
            attributesList.add(attributeValue);
        }
        
        // Sorting with AttributeValueComparator fixes the row order, which the map's values do not
        // guarantee.
        Collections.sort(attributesList, new AttributeValueComparator());
        
        return attributesList;
    }
    
    private TouchPersistanceEntityElement getEntity(EntityData data)
    {
        TouchPersistanceEntityElement result = null;

        if (data != null)
        {
            result = (TouchPersistanceEntityElement)data.getFirstEntity();
        }

        return result;
    }
}
