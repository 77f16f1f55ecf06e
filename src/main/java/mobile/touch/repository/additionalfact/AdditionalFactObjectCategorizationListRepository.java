/*
 * Resolves which attribute entry is stored for an attribute on a given entity element, then
 * returns the fact instance list for that entry. The lookup reads AttributeId, EntityId and
 * EntityElementId from the incoming entity data and runs a scalar query against
 * dbo_AttributeValue. It writes the result, or null when no row matches, onto the
 * element-selection entity with AttributeEntry as the target entity type. It then hands the same
 * entity data to an inner FactInstanceListRepository, which produces the returned data.
 */
package mobile.touch.repository.additionalfact;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;

public class AdditionalFactObjectCategorizationListRepository
  extends GenericDataDbRepository
{
  /**
   * Returns AttributeEntryId, the value picked up by executeScalar in
   * prepareConcernsEntityElementId; the three placeholders are bound there by name.
   */
  private final static String SelectQuery =
    "select \n" +
    "AttributeEntryId \n" +
    "from dbo_AttributeValue \n" +
    "where \n" +
    "AttributeId = @AttributeId \n" +
    "and EntityId = @EntityId \n" +
    "and EntityElementId = @EntityElementId";
  
  /**
   * Inner repository that performs the actual list query; it is built with a null identity and
   * reused for every call on this instance.
   */
  private FactInstanceListRepository _factInstanceListRepository = new FactInstanceListRepository(null);
  /**
   * Connector taken once per instance from the DataBaseManager singleton and used only for the
   * scalar lookup.
   */
  protected final IDbConnector _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
  
  public AdditionalFactObjectCategorizationListRepository(RepositoryIdentity identity)
    throws Exception
  {
    super(identity);
  }
  
  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData) 
    throws Exception
  {
    // Same result as the full overload with no sort and no filter.
    return this.getData(clientInformation, entityData, null, null);
  }

  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders,
    FilterManager filterManager)
    throws Exception
  {
    Entity elementSelectionEntity = EntityType.EntityElementSelection.getEntity();
    
    // The lookup must run before delegating, because the inner repository reads the values set on
    // the element-selection entity here.
    Integer concernsEntityElementId = this.prepareConcernsEntityElementId(entityData);
    entityData.setValue(elementSelectionEntity, "EntityElementId", concernsEntityElementId);
    // The enum value is boxed so the stored value is an Integer like the element id above.
    entityData.setValue(elementSelectionEntity, "TargetEntityId",  Integer.valueOf(EntityType.AttributeEntry.getValue()));
    
    return this._factInstanceListRepository.getData(clientInformation, entityData, orders, filterManager);
  }
  
  /**
   * Protected final helper so subclasses build parameters the same way.
   */
  protected final DbParameterSingleValue createParameter(String name, DbType type, Object value)
  {
    DbParameterSingleValue parameter = new DbParameterSingleValue(name, type, value);

    return parameter;
  }
  
  //#region operations
  
  private Integer prepareConcernsEntityElementId(EntityData entityData)
    throws LibraryException
  {
    Entity attributeEntity = EntityType.Attribute.getEntity();
    // The cast fails with ClassCastException if the data collection holds a non-Integer under this
    // name.
    Integer attributeId = (Integer)entityData.getEntityValueFromDataCollection("AttributeId", attributeEntity);
    
    Entity entityEntity = EntityType.Entity.getEntity();
    Integer entityId = (Integer)entityData.getEntityValueFromDataCollection("EntityId", entityEntity);
    
    Entity entityElementEntity = EntityType.EntityElement.getEntity();
    Integer entityElementId = (Integer)entityData.getEntityValueFromDataCollection("EntityElementId", entityElementEntity);
    
    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList;
    parameterList = new ArrayList<DbParameter>();
    
    DbParameterSingleValue attributeIdParam = this.createParameter("@AttributeId", DbType.Integer, attributeId);
    parameterList.add(attributeIdParam);
    
    DbParameterSingleValue entityIdParam = this.createParameter("@EntityId", DbType.Integer, entityId);
    parameterList.add(entityIdParam);
    
    DbParameterSingleValue entityElementIdParam = this.createParameter("@EntityElementId", DbType.Integer, entityElementId);
    parameterList.add(entityElementIdParam);
    
    query.setQueryTemplate(SelectQuery);
    query.setParameterList(parameterList);
    Integer result = null;
    
    // A null value (no matching row) leaves result null, and that null is what getData writes as
    // EntityElementId.
    Object value = this._connector.executeScalar(query);

    if (value != null)
    {
      // Assumes the connector returns an Integer for the AttributeEntryId column.
      result = (Integer) value;
    }
    
    return result;
  }
  
  //#endregion
}
