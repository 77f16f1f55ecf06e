/*
 * Loads a single additional-fact definition assignment by identity and rejects any change to it.
 * find passes the fixed select over dbo_AdditionalFactDefinitionAssignment and the identity to
 * bindParameters, then executes the resulting query. It resolves column ordinals once through
 * createIndexTable and maps the first row through createEntity into an entity marked Unchanged.
 * modify lets through only items whose state is Unchanged, so callers can read but never write
 * through this repository.
 */
package mobile.touch.repository.additionalfact;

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

import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinitionAssignment;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AdditionalFactDefinitionAssignmentRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * createIndexTable looks columns up by name, so the order here does not matter, but all seven
   * names must stay in the select list. No filter is written here; bindParameters receives this
   * text together with the identity.
   */
  private static final String SelectQuery =
    "select "
    + "AdditionalFactDefinitionAssignmentId, "
    + "AdditionalFactDefinitionId, "
    + "AllowAddRuleSetId, "
    + "AllowDeleteRuleSetId, "
    + "AllowModifyRuleSetId, "
    + "EntityElementId, "
    + "EntityId "
    + "from dbo_AdditionalFactDefinitionAssignment";
  
  public AdditionalFactDefinitionAssignmentRepository(final RepositoryIdentity identity)
      throws Exception
  {
    super(identity);
  }
  
  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<>();
    // bindParameters fills parameterList from the identity, and the text it returns is what gets
    // executed, not SelectQuery itself.
    String queryString = this.bindParameters(
        AdditionalFactDefinitionAssignmentRepository.SelectQuery, entityIdentity,
        parameterList);
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);
    IDataReader reader = this._connector.executeReader(query);
    AdditionalFactDefinitionAssignment entity = null;
    // Only the first row is read. If nothing matches, entity stays null and null is returned, so
    // callers must handle a missing assignment.
    if (reader.nextResult())
    {
      int[] indexTable = this.createIndexTable(reader);
      entity = this.createEntity(reader, indexTable);
      // Marking the loaded entity Unchanged is what lets it pass back through modify without an
      // exception.
      entity.setState(EntityState.Unchanged);
    }
    reader.close();
    return entity;
  }
  
  @Override
  public EntityElement modify(EntityElement item)
      throws Exception
  {
    // An Unchanged item is returned as is and nothing is written. New, Changed and Deleted share
    // one translated error, and any other state gets a separate unsupported-state error.
    switch (item.getState())
    {
      case Unchanged:
        return item;
      case New:
      case Changed:
      case Deleted:
        throw new LibraryException(Dictionary.getInstance().translate(
            "ED29CCD2-9A55-4F4E-AF54-EE4F24889B70", "Encja nie może zostać zmodyfikowana."
            , ContextType.Error));
      default:
        throw new LibraryException(Dictionary.getInstance().translate(
            "55D31A91-1851-41DF-8352-D236293568B9", "Nieobsługiwany stan encji."
            , ContextType.Error));
    }
  }
  
  /**
   * Reads the seven columns at the positions from createIndexTable, in the same order. Slot 0 is
   * the assignment id, and slot 6 is the EntityId column, which is stored as the target entity id.
   */
  private AdditionalFactDefinitionAssignment createEntity(IDataReader reader, int[] indexTable)
  {
    Integer additionalFactDefinitionAssignmentId = reader.getInt32(indexTable[0]);
    Integer additionalFactDefinitionId = reader.getInt32(indexTable[1]);
    Integer allowAddRuleSetId = reader.getInt32(indexTable[2]);
    Integer allowDeleteRuleSetId = reader.getInt32(indexTable[3]);
    Integer allowModifyRuleSetId = reader.getInt32(indexTable[4]);
    Integer entityElementId = reader.getInt32(indexTable[5]);
    Integer targetEntityId = reader.getInt32(indexTable[6]);
    AdditionalFactDefinitionAssignment result = new AdditionalFactDefinitionAssignment();
    result.setAdditionalFactDefinitionAssignmentId(additionalFactDefinitionAssignmentId);
    result.setAdditionalFactDefinitionId(additionalFactDefinitionId);
    result.setAllowAddRuleSetId(allowAddRuleSetId);
    result.setAllowDeleteRuleSetId(allowDeleteRuleSetId);
    result.setAllowModifyRuleSetId(allowModifyRuleSetId);
    result.setEntityElementId(entityElementId);
    result.setTargetEntityId(targetEntityId);
    return result;
  }
  
  /**
   * Resolves each column name to its ordinal once per reader so createEntity can read by index.
   * The array order is the contract between the two methods, and changing one without the other
   * would put values into the wrong setters.
   */
  private int[] createIndexTable(IDataReader reader)
  {
    int[] result =
    {
      reader.getOrdinal("AdditionalFactDefinitionAssignmentId"),
      reader.getOrdinal("AdditionalFactDefinitionId"),
      reader.getOrdinal("AllowAddRuleSetId"),
      reader.getOrdinal("AllowDeleteRuleSetId"),
      reader.getOrdinal("AllowModifyRuleSetId"),
      reader.getOrdinal("EntityElementId"),
      reader.getOrdinal("EntityId")
    };
    return result;
  }
}
