/*
 * Reads rows of dbo_SignatureDefinition and maps them to SignatureDefinition entities, and never
 * writes them back. find and findCollection both pass SelectQuery and the identity to the
 * inherited bindParameters and run the returned text on the inherited _connector. They resolve
 * column positions once with createIndexTable and build each row with createEntity, marking it
 * Unchanged. modify accepts only Unchanged items and throws for every other state.
 */
package mobile.touch.repository.signature;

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

import mobile.touch.domain.entity.signature.SignatureDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SignatureDefinitionRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  /**
   * Base text for both lookups; bindParameters returns the string that actually runs, filling
   * parameterList as it goes. Column names here must match those looked up in createIndexTable.
   */
  private static final String SelectQuery =
      "select ActivityContextFilterDefinitionId, AvailabilityRuleSetId, Name, RequiredRuleSetId, SignatureCollectionDefinitionId, SignatureDefinitionId, SignatureOriginId, ForceSignature, SignatoryStatement from dbo_SignatureDefinition";


  public SignatureDefinitionRepository(RepositoryIdentity identity)
      throws Exception
  {
    super(identity);
  }

  /**
   * Returns only the first row the reader yields, or null when there is none; any further rows are
   * ignored.
   */
  public EntityElement find(EntityIdentity entityIdentity)
    throws Exception
  {
    EntityElement returnList = null;

    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = this._connector.executeReader(query);

    int[] indexTable = null;

    // The index table is built only once a row is confirmed, so an empty result skips mapping and
    // the state change and returns null.
    if (reader.nextResult())
    {
      indexTable = createIndexTable(reader);
      returnList = createEntity(reader, indexTable);
      returnList.setState(EntityState.Unchanged);
    }

    // Reached on both the found and not-found paths before returning.
    reader.close();

    return returnList;
  }


  /**
   * Unlike find, returns a list in every case, empty when no row matches, never null.
   */
  public List<SignatureDefinition> findCollection(EntityIdentity entityIdentity)
      throws Exception
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    String queryString = bindParameters(SelectQuery, entityIdentity, parameterList);

    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);

    IDataReader reader = this._connector.executeReader(query);
    List<SignatureDefinition> collection = new ArrayList<SignatureDefinition>();

    // Ordinals are resolved once, before the loop, and reused for each row since the column layout
    // does not change between rows.
    int[] indexTable = createIndexTable(reader);

    while (reader.nextResult())
    {
      SignatureDefinition entity = createEntity(reader, indexTable);
      // Marked Unchanged so that passing it to modify returns it as is instead of throwing.
      entity.setState(EntityState.Unchanged);

      collection.add(entity);
    }

    reader.close();

    return collection;
  }

  /**
   * Unchanged items come back untouched. New, Changed and Deleted raise a LibraryException with
   * one translated message, and any other state raises one with a different message.
   */
  public EntityElement modify(EntityElement item)
      throws Exception
  {
    switch (item.getState())
    {
      case Unchanged:
        return item;
      case New:
      case Changed:
      case Deleted:
        throw new LibraryException(Dictionary.getInstance().translate("ece1c6a2-2095-4c09-9905-15bfae3525c2", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
      default:
        throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
    }
  }


  /**
   * The filter, availability and required rule set ids and the statement use the N-prefixed
   * getters, which suggests nullable columns; the collection, definition and origin ids and
   * ForceSignature use the plain getters. Slot i of indexTable is tied to a fixed column, so this
   * order must match createIndexTable.
   */
  private SignatureDefinition createEntity(IDataReader reader, int[] indexTable)
  {
    Integer activityContextFilterDefinitionId = reader.getNInt32(indexTable[0]);
    Integer availabilityRuleSetId = reader.getNInt32(indexTable[1]);
    String name = reader.getString(indexTable[2]);
    Integer requiredRuleSetId = reader.getNInt32(indexTable[3]);
    Integer signatureCollectionDefinitionId = reader.getInt32(indexTable[4]);
    Integer signatureDefinitionId = reader.getInt32(indexTable[5]);
    Integer signatureOriginId = reader.getInt32(indexTable[6]);
    boolean forceSignature = reader.getBoolean(indexTable[7]);
    String signatoryStatement = reader.getNString(indexTable[8]);

    SignatureDefinition result = new SignatureDefinition();
    result.setActivityContextFilterDefinitionId(activityContextFilterDefinitionId);
    result.setAvailabilityRuleSetId(availabilityRuleSetId);
    result.setName(name);
    result.setRequiredRuleSetId(requiredRuleSetId);
    result.setSignatureCollectionDefinitionId(signatureCollectionDefinitionId);
    result.setSignatureDefinitionId(signatureDefinitionId);
    result.setSignatureOriginId(signatureOriginId);
    result.setForceSignature(forceSignature);
    result.setSignatoryStatement(signatoryStatement);

    return result;
  }

  /**
   * Looks up each of the nine columns by name, so mapping does not depend on the column order in
   * SelectQuery; slot i here is what createEntity reads as indexTable[i].
   */
  private int[] createIndexTable(IDataReader reader)
  {
    int[] result = new int[9];

    result[0] = reader.getOrdinal("ActivityContextFilterDefinitionId");
    result[1] = reader.getOrdinal("AvailabilityRuleSetId");
    result[2] = reader.getOrdinal("Name");
    result[3] = reader.getOrdinal("RequiredRuleSetId");
    result[4] = reader.getOrdinal("SignatureCollectionDefinitionId");
    result[5] = reader.getOrdinal("SignatureDefinitionId");
    result[6] = reader.getOrdinal("SignatureOriginId");
    result[7] = reader.getOrdinal("ForceSignature");
    result[8] = reader.getOrdinal("SignatoryStatement");

    return result;
  }
}
