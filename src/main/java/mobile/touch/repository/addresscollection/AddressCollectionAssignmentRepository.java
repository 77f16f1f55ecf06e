/*
 * Read-only repository for address collection assignments, which link an entity and one of its
 * elements to address collection definitions. find lets the base class bind the identity into a
 * select over dbo_AddressCollectionAssignment and maps the first row into an
 * AddressCollectionAssignment marked Unchanged, or returns null when there is no row.
 * getAssignedAddressColletionDefinitions joins definitions with assignments for a task's entity
 * and element. It returns them keyed by definition id, with the default-mode values taken from the
 * assignment row. modify only passes Unchanged items through, so entities loaded here can be
 * handed back without error but never written.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.addresscollection.AddressCollectionAssignment;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AddressCollectionAssignmentRepository
  extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * The two mode columns come from the assignment alias aca, not from the definition, so the same
   * definition can carry different defaults for different entity elements.
   */
  private final static String SelectAssignedDefinitionsQuery = "select acd.AddressCollectionDefinitionId, acd.AddressTypeId, acd.DisplayName, acd.Name, aca.DefaultValuesModeId as DefaultValuesModeId, aca.DefaultValueUserModeId as DefaultValueUserModeId from dbo_AddressCollectionDefinition acd join dbo_AddressCollectionAssignment aca on aca.AddressCollectionDefinitionId = acd.AddressCollectionDefinitionId where aca.EntityId = @entityId and aca.EntityElementId = @entityElementId";
  /**
   * bindParameters turns this into the final query text and fills the parameter list from the
   * identity; column names here must match those looked up in createIndexTable.
   */
  private static final String SelectQuery =
    "select AddressCollectionAssignmentId, \n" +
    "AddressCollectionDefinitionId, \n" +
    "EntityElementId, \n" +
    "EntityId, \n" +
    "DefaultValuesModeId, \n" +
    "DefaultValueUserModeId \n" +
    "from \n" +
    "dbo_AddressCollectionAssignment";

  public AddressCollectionAssignmentRepository(RepositoryIdentity identity)
      throws Exception
  {
    super(identity);
  }

  @Override
  public EntityElement find(EntityIdentity entityIdentity) throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = bindParameters(SelectQuery, entityIdentity,
        parameterList);

    query.setQueryTemplate(queryString);

    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);

    AddressCollectionAssignment entity = null;

    // Only the first row is mapped; any further rows are ignored.
    if (reader.nextResult())
    {
      // Ordinals are resolved by column name, so reordering the select list does not break the
      // mapping.
      int[] indexTable = createIndexTable(reader);
      entity = createEntity(reader, indexTable);

      // Marking it Unchanged is what lets modify accept it later.
      entity.setState(EntityState.Unchanged);
    }

    reader.close();

    return entity;
  }
  
  public Map<Integer, AddressCollectionDefinition> getAssignedAddressColletionDefinitions(IAddressCollectionSupport task)
    throws Exception
  {
    // Empty map when no rows match. If the join returns the same definition id twice, the later
    // row overwrites the earlier one.
    Map<Integer, AddressCollectionDefinition> result = new HashMap<>();
    
    // Both ids come from the task and are bound as-is, so the query only matches assignments for
    // that exact entity and element pair.
    Integer taskEntityId = task.getAddressCollectionEntityId();
    Integer taskEntityElementId = task.getAddressCollectionEntityElementId();

    DbExecuteSingleQuery query = new DbExecuteSingleQuery();

    List<DbParameter> parameterList = new ArrayList<DbParameter>();
    
    DbParameter entityIdParam = new DbParameterSingleValue("@entityId", DbType.Integer, taskEntityId);
    parameterList.add(entityIdParam);
    
    DbParameter entityElementIdParam = new DbParameterSingleValue("@entityElementId", DbType.Integer, taskEntityElementId);
    parameterList.add(entityElementIdParam);

    query.setQueryTemplate(SelectAssignedDefinitionsQuery);

    query.setParameterList(parameterList);

    IDataReader reader = _connector.executeReader(query);
    
    // The finally block closes the reader even when getOrdinal or row mapping throws.
    try
    {
    // Ordinals are looked up once, before the loop, and reused for every row.
    int addressCollectionDefinitionIdIdx = reader.getOrdinal("AddressCollectionDefinitionId");
    int addressTypeIdIdx = reader.getOrdinal("AddressTypeId");
    int displayNameIdx = reader.getOrdinal("DisplayName");
    int nameIdx = reader.getOrdinal("Name");
    int defaultValuesModeIdx = reader.getOrdinal("DefaultValuesModeId");
    int defaultValueUserModeIdx = reader.getOrdinal("DefaultValueUserModeId");
    
    while (reader.nextResult())
    {
      // Definition columns are read with getInt32/getString, while the mode columns use getNInt32
      // because they may be null.
      Integer addressCollectionDefinitionId = reader.getInt32(addressCollectionDefinitionIdIdx);
      Integer addressTypeId = reader.getInt32(addressTypeIdIdx);
      String displayName = reader.getString(displayNameIdx);
      String name = reader.getString(nameIdx);
      Integer defaultValuesModeId = reader.getNInt32(defaultValuesModeIdx);
      Integer defaultValueUserModeId = reader.getNInt32(defaultValueUserModeIdx);
      
      AddressCollectionDefinition addressCollectionDefinition = new AddressCollectionDefinition();
      addressCollectionDefinition.setAddressCollectionDefinitionId(addressCollectionDefinitionId);
      addressCollectionDefinition.setAddressTypeId(addressTypeId);
      addressCollectionDefinition.setDisplayName(displayName);
      addressCollectionDefinition.setName(name);
      addressCollectionDefinition.setDefaultValuesModeId(defaultValuesModeId);
      addressCollectionDefinition.setDefaultValueUserModeId(defaultValueUserModeId);
      // Marked Unchanged so these definitions pass the Unchanged-only modify checks.
      addressCollectionDefinition.setState(EntityState.Unchanged);
      
      result.put(addressCollectionDefinitionId, addressCollectionDefinition);
    }

    }
    finally
    {
      reader.close();
    }

    return result;
  }

  @Override
  public EntityElement modify(EntityElement item) throws Exception
  {
    // Any state other than Unchanged is rejected, so this repository cannot insert, update or
    // delete assignments.
    switch (item.getState())
    {
      case Unchanged:
        return item;
      default:
        throw new LibraryException(Dictionary.getInstance().translate(
            "C043E85D-F353-48AC-B18A-ED1AA36CBEEC", "Nieobsługiwany stan encji.",
            ContextType.Error));
    }
  }

  private AddressCollectionAssignment createEntity(IDataReader reader,
      int[] indexTable)
  {
    // Positions 0 to 5 follow the order built in createIndexTable; every column is read as a
    // nullable Integer.
    Integer addressCollectionAssignmentId = reader.getNInt32(indexTable[0]);
    Integer addressCollectionDefinitionId = reader.getNInt32(indexTable[1]);
    Integer entityElementId = reader.getNInt32(indexTable[2]);
    Integer entityId = reader.getNInt32(indexTable[3]);
    Integer defaultValuesModeId = reader.getNInt32(indexTable[4]);
    Integer defaultValueUserModeId = reader.getNInt32(indexTable[5]);

    AddressCollectionAssignment result = new AddressCollectionAssignment();

    result.setAddressCollectionAssignmentId(addressCollectionAssignmentId);
    result.setAddressCollectionDefinitionId(addressCollectionDefinitionId);
    result.setEntityElementId(entityElementId);
    result.setEntityId(entityId);
    result.setDefaultValuesModeId(defaultValuesModeId);
    result.setDefaultValueUserModeId(defaultValueUserModeId);

    return result;
  }

  private int[] createIndexTable(IDataReader reader)
  {
    // The array order is the contract with createEntity: assignment id, definition id, element id,
    // entity id, then the two mode ids.
    int[] result = { reader.getOrdinal("AddressCollectionAssignmentId"),
        reader.getOrdinal("AddressCollectionDefinitionId"),
        reader.getOrdinal("EntityElementId"), reader.getOrdinal("EntityId"),
        reader.getOrdinal("DefaultValuesModeId"),
        reader.getOrdinal("DefaultValueUserModeId") };

    return result;
  }
}
