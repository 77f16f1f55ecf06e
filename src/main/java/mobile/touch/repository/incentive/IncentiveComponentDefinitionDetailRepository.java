/*
 * Builds a name/value table of the attribute values of one IncentiveComponentDefinition taken from
 * the caller's reference data. getData finds the definition and throws if it is missing.
 * createData gathers its simple, one-of-many and many-of-many attribute values into one list. The
 * inherited createColumns and createRowsByClassification then lay out the table, and the result is
 * wrapped as IData.
 */
package mobile.touch.repository.incentive;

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
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.incentive.IncentiveComponentDefinition;
import mobile.touch.repository.BaseNameValueRepository;

public class IncentiveComponentDefinitionDetailRepository
	extends BaseNameValueRepository
{
	public IncentiveComponentDefinitionDetailRepository(RepositoryIdentity repositoryEntityId)
	{
		super(repositoryEntityId);
	}
	
	/**
	 * With null referenceData the method returns null and does no lookup. The sort and filter
	 * managers are not used here.
	 */
	@Override
	public IData getData(ClientRequestInfo clientRequestInfo,
                         EntityData referenceData,
                         SortManager sortManager,
                         FilterManager filterManager)
			throws Exception
	{
		IData returnValue;
		
		Entity icdEntity;
		
		IncentiveComponentDefinition definition;
		
		returnValue = null;
		
		if(referenceData != null)
		{
			icdEntity = EntityType.IncentiveComponentDefinition.getEntity();
			// Only the first element of the IncentiveComponentDefinition entity type is used, even
			// if the reference data holds several.
			definition = (IncentiveComponentDefinition)referenceData.getFirstElement(icdEntity);
			
			if(definition == null)
			{
		        // A reference data set without such an element raises a LibraryException with a
		        // translated message, instead of yielding an empty table.
		        throw new LibraryException(Dictionary.getInstance().translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa",
		        															  "Nie odnaleziono encji IncentiveComponentDefinition w żądanych danych",
			    															  ContextType.Error));				
			}
			
			returnValue = this.createData(definition);
		}
		return returnValue;
	}
	
    private IData createData(IncentiveComponentDefinition definition)
        throws Exception
    {        
        DataTable dataTable;
        List<AttributeValue> attributesValue;   
        
        dataTable = new DataTable();

        // Columns are created before any rows are added, because the row builder fills this same
        // table.
        this.createColumns(dataTable, true);

        // The list holds simple values first, then one-of-many values, then many-of-many values.
        // Inside each group the order is that of the map's entry iteration.
        attributesValue = new ArrayList<AttributeValue>();

        for(Map.Entry<Integer, AttributeValue> simle : definition.getSimpleAttributes().entrySet())
        {
        	attributesValue.add(simle.getValue());
        }
        for(Map.Entry<Integer, AttributeOneOfManyValue> oneOfMany : definition.getOneOfManyAttributes().entrySet())
        {
        	attributesValue.add(oneOfMany.getValue());
        }
        for(Map.Entry<Integer, AttributeManyOfManyValue> manyOfMany : definition.getManyOfManyAttributes().entrySet())
        {
        	attributesValue.add(manyOfMany.getValue());
        }

        // Rows are classified by the definition's attribute entity id and element id, so the table
        // shows the attributes defined for that entity element.
        this.createRowsByClassification(dataTable,
        					            definition.getAttributeEntityId(),
        					            definition.getAttributeEntityElementId(),
        					            attributesValue,
									    "Value",
									    1,
						                1,
						                null);

        return new Data(dataTable);
    }
}
