/*
 * Turns the attribute values of an AdditionalFactInstance carried in the request data into a
 * name/value table. getData takes the first AdditionalFactInstance element from the entity data
 * and gathers its simple, one-of-many and many-of-many attribute values into one list. It hands
 * that list, with the instance's attribute entity and element ids, to the inherited
 * createRowsByClassification, which fills the table set up by createColumns. The sort and filter
 * arguments are not used.
 */
package mobile.touch.repository.additionalfact;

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
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.BaseNameValueRepository;

public class AdditionalFactInstanceListRepository
    extends BaseNameValueRepository
{
  public AdditionalFactInstanceListRepository(final RepositoryIdentity identity)
  {
    super(identity);
  }

  @Override
  public IData getData(
      final ClientRequestInfo clientInformation
    , final EntityData entityData
    , final SortManager orders
    , final FilterManager filterManager)
         throws Exception
  {
    Entity entity = EntityType.AdditionalFactInstance.getEntity();
    AdditionalFactInstance entityElement =
        (AdditionalFactInstance)entityData.getFirstElement(entity);
    // Without an instance in the request there is nothing to list, so a translated error is thrown
    // instead of an empty table being returned.
    if (entityElement == null)
    {
      throw new LibraryException(
          Dictionary.getInstance().translate("740f35cd-42df-49d1-a358-55f59a980e2a",
              "Nie odnaleziono encji AdditionalFactInstance w żądanych danych",
              ContextType.Error));
    }
    
    DataTable dataTable = new DataTable();
    this.createColumns(dataTable, true);
    
    // Values are appended by kind: simple first, then one-of-many, then many-of-many. The map keys
    // are dropped and only the values are passed on.
    List<AttributeValue> values = new ArrayList<>();
    for (Map.Entry<Integer, AttributeValue> item : entityElement.getSimpleAttributes().entrySet())
    {
      values.add(item.getValue());
    }
    
    for (Map.Entry<Integer, AttributeOneOfManyValue> item : entityElement.getOneOfManyAttributes().entrySet())
    {
      values.add(item.getValue());
    }
    
    for (Map.Entry<Integer, AttributeManyOfManyValue> item : entityElement.getManyOfManyAttributes().entrySet())
    {
      values.add(item.getValue());
    }
    
    // The attribute entity and element ids, not the instance's own ids, are passed with the
    // collected values. The remaining arguments are fixed constants.
    this.createRowsByClassification(
        dataTable
      , entityElement.getAttributeEntityId()
      , entityElement.getAttributeEntityElementId()
      , values
      , "Value"
      , 1
      , 1
      , null);

    // The filled table is wrapped in Data to match the IData return type.
    Data data = new Data(dataTable);
    return data;
  }
}
