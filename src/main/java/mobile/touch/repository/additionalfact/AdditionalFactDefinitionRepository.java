/*
 * Reads additional fact definitions (id, name, description and manual mode), either singly by
 * identity or as the list assigned to a given entity and entity element. Both paths map column
 * names to ordinals with createIndexTable, copy each row into an AdditionalFactDefinition with
 * fillEntityWithData, and mark the result Unchanged. find goes through prepareDataReader, which
 * binds the identity into the plain select. loadAdditionalFactDefinitions instead runs a join
 * against the assignment table with two named parameters. modify accepts only Unchanged items, so
 * the repository is read-only.
 */
package mobile.touch.repository.additionalfact;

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
import java.util.List;

import mobile.touch.domain.entity.additionalfact.AdditionalFactDefinition;

import neon.core.repository.GenericBaseDbEntityRepository;

public class AdditionalFactDefinitionRepository
    extends GenericBaseDbEntityRepository<EntityElement>
{
  private static final String SelectFactDefinitionForRaoIndicator =
      "SELECT "
    + "afd.AdditionalFactDefinitionId AdditionalFactDefinitionId, "
    + "afd.Name Name, "
    + "afd.Description Description, "
    + "afd.ManualMode ManualMode "
    + "FROM dbo_AdditionalFactDefinition afd "
    + "JOIN dbo_AdditionalFactDefinitionAssignment afda ON "
    + "afda.EntityId = @EntityId "
    + "and afda.EntityElementId = @EntityElementId "
    + "and afda.AdditionalFactDefinitionId = afd.AdditionalFactDefinitionId ";
  
  private static final String SelectQuery =
      "select "
    + "\tAdditionalFactDefinitionId, "
    + "\tName, "
    + "\tDescription, "
    + "   ManualMode "
    + "from "
    + "\tdbo_AdditionalFactDefinition";

  public AdditionalFactDefinitionRepository(final RepositoryIdentity identity)
      throws Exception
  {
    super(identity);
  }

  @Override
  public EntityElement find(EntityIdentity entityIdentity)
      throws Exception
  {
    // Column ordinals are resolved once from the reader and then reused for the row read below.
    IDataReader reader = this.prepareDataReader(entityIdentity);
    int[] idx = this.createIndexTable(reader);
    AdditionalFactDefinition entity = null;
    // Only the first matching row is used; with no match, null is returned.
    if (reader.nextResult())
    {
      entity = new AdditionalFactDefinition();
      this.fillEntityWithData(entity, reader, idx);
      entity.setState(EntityState.Unchanged);
    }
    reader.close();
    return entity;
  }
  
  /**
   * Returns every definition assigned to the given entity and entity element, in the order the
   * database yields them. With no assignments the list is empty, not null.
   */
  public List<AdditionalFactDefinition> loadAdditionalFactDefinitions(
      Integer entityId
    , Integer entityElementId)
      throws Exception
  {
    List<AdditionalFactDefinition> result = new ArrayList<>();
    
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    query.setQueryTemplate(SelectFactDefinitionForRaoIndicator);
    List<DbParameter> parameterList = new ArrayList<>();
    // Both ids are bound as integer parameters whose names match the placeholders in the join
    // query.
    DbParameterSingleValue entityParam = this.createParameter(
        "@EntityId", DbType.Integer, entityId);
    parameterList.add(entityParam);
    DbParameterSingleValue entityElementIdParam = this.createParameter(
        "@EntityElementId", DbType.Integer, entityElementId);
    parameterList.add(entityElementIdParam);
    query.setParameterList(parameterList);
    IDataReader reader = this._connector.executeReader(query);
    // Ordinals are resolved once and reused for every row in the loop below.
    int[] idx = this.createIndexTable(reader);
    while (reader.nextResult())
    {
      AdditionalFactDefinition entity = new AdditionalFactDefinition();
      entity.setState(EntityState.Unchanged);
      this.fillEntityWithData(entity, reader, idx);
      entity.setState(EntityState.Unchanged);
      result.add(entity);
    }
    reader.close();
    return result;
  }
  
  @Override
  public EntityElement modify(EntityElement item)
      throws LibraryException
  {
    // Only Unchanged items are returned, untouched. New, Changed and Deleted raise one translated
    // error, and any other state raises an unsupported-state error.
    switch (item.getState())
    {
      case Unchanged:
        return item;
      case New:
      case Changed:
      case Deleted:
        throw new LibraryException(
            Dictionary.getInstance().translate(
                "1cff4db4-a514-4e43-8edd-bcb6ecbe2fb4",
                "Encja nie może zostać zmodyfikowana.",
                ContextType.Error));
      default:
        throw new LibraryException(
            Dictionary.getInstance().translate(
                "e0f3524a-1130-4c94-862b-309684af8d47",
                "Nieobsługiwany stan encji.",
                ContextType.Error));
    }
  }

  private int[] createIndexTable(IDataReader reader)
  {
    int[] result =
    {
      reader.getOrdinal("AdditionalFactDefinitionId"),
      reader.getOrdinal("Name"),
      reader.getOrdinal("Description"),
      reader.getOrdinal("ManualMode")
    };
    return result;
  }

  /**
   * Copies one row into the entity using idx in createIndexTable order: id, name, description,
   * manual mode. Adding a column means extending both methods in the same position.
   */
  private void fillEntityWithData(
      AdditionalFactDefinition entity
    , IDataReader reader
    , int[] idx)
  {
    Integer id = reader.getInt32(idx[0]);
    String name = reader.getString(idx[1]);
    String description = reader.getNString(idx[2]);
    Boolean manualMode = reader.getBoolean(idx[3]);

    entity.setAdditionalFactDefinitionId(id);
    entity.setName(name);
    entity.setDescription(description);
    entity.setManualMode(manualMode);
  }

  /**
   * Builds the single-entity query by letting bindParameters add the identity's parameters to the
   * plain select. The caller owns the returned reader and must close it, as find does.
   */
  private IDataReader prepareDataReader(EntityIdentity entityIdentity)
      throws LibraryException
  {
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<>();
    String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
    query.setQueryTemplate(queryString);
    query.setParameterList(parameterList);
    IDataReader reader = this._connector.executeReader(query);
    return reader;
  }
}
