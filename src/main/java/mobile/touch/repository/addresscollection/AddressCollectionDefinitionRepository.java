/*
 * Read-only repository that loads a single address collection definition by identity. find lets
 * the base class bind the identity into a select over dbo_AddressCollectionDefinition. It maps the
 * first row into an AddressCollectionDefinition marked Unchanged, or returns null when no row
 * matches. The select does not include default-mode columns, so definitions loaded here leave
 * those fields unset. modify returns Unchanged items as they are and raises a translated error for
 * any other state.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AddressCollectionDefinitionRepository
  extends GenericBaseDbEntityRepository<EntityElement>
{
  private static final String SelectQuery = 
    "select AddressCollectionDefinitionId, AddressTypeId, DisplayName, Name from dbo_AddressCollectionDefinition";

  public AddressCollectionDefinitionRepository(RepositoryIdentity identity) throws Exception
  {
    super(identity);
  }

  @Override
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // bindParameters produces the final query text and fills parameterList from the identity
    // before the query is run.
    String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);

    AddressCollectionDefinition entity = null;

    // Only the first row is mapped; with no rows the method returns null.
    if (reader.nextResult())
    {
      int[] indexTable = createIndexTable(reader);
      entity = createEntity(reader, indexTable);
      // Marked Unchanged so that passing it back to modify does not throw.
      entity.setState(EntityState.Unchanged);
    }

    reader.close();

    return entity;
  }

  @Override
  public EntityElement modify(EntityElement item) throws Exception
  {
    // Only Unchanged is accepted; any other state throws, so nothing is ever written through this
    // repository.
    switch (item.getState())
    {
    case Unchanged:
      return item;
    default:
      throw new LibraryException(Dictionary.getInstance().translate("E3568332-ACEC-4A83-8DF2-3CD98F103A40", "Nieobsługiwany stan encji.", ContextType.Error));
    }
  }

  private AddressCollectionDefinition createEntity(IDataReader reader, int[] indexTable)
  {
    // Indexes follow the order built in createIndexTable; all four columns are read as nullable
    // values.
    Integer addressCollectionDefinitionId = reader.getNInt32(indexTable[0]);
    Integer addressTypeId = reader.getNInt32(indexTable[1]);
    String displayName = reader.getNString(indexTable[2]);
    String name = reader.getNString(indexTable[3]);

    AddressCollectionDefinition result = new AddressCollectionDefinition();

    result.setAddressCollectionDefinitionId(addressCollectionDefinitionId);
    result.setAddressTypeId(addressTypeId);
    result.setDisplayName(displayName);
    result.setName(name);

    return result;
  }

  private int[] createIndexTable(IDataReader reader)
  {
    // Ordinals are looked up by name, so the array order here is what createEntity relies on: id,
    // type, display name, name.
    int[] result = { reader.getOrdinal("AddressCollectionDefinitionId"),
                     reader.getOrdinal("AddressTypeId"),
                     reader.getOrdinal("DisplayName"),
                     reader.getOrdinal("Name")
                   };

    return result;
  }
}
