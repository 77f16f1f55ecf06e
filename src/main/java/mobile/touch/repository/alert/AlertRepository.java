/*
 * Recomputes the stored alert results. It reads each qualifying alert definition. For each one
 * that matches the requested id, or for all when the id is null, it asks AlertProfileRepository
 * which entity elements fall in the definition's target group set, writes them to dbo_AlertResult
 * and, if the alert type names one, runs a repository operation. The delete, the inserts and the
 * operations share one transaction on the connector, which is committed once the reader is
 * exhausted and rolled back on any exception; helper repositories are created lazily and reused
 * across calls.
 */
package mobile.touch.repository.alert;

import android.util.SparseArray;

import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.entityoperation.GenericEntityOperationRepository;

public class AlertRepository
{
  /**
   * Created lazily before the transaction starts; its isExistsElementForCommunication and
   * isOnlySupportedPartyRoles are read right after each findAlertProfileElements call to choose
   * the entity id that is saved.
   */
  private AlertProfileRepository _alertProfileRepository;
  private AttributeValueRepository _attributeValueRepository;
  private GenericEntityOperationRepository _genericEntityOperationRepository;
  
  /**
   * The one connector obtained from the global DataBaseManager; the definition reader, the
   * transaction and every delete and insert run on it.
   */
  private final IDbConnector _connector;
  
  public AlertRepository()
    throws Exception
  {   
    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    
    this._connector = dbManager.getDbConnector();    
  }
  
  /**
   * Returns how many matching definitions produced a non-empty element set, not how many rows were
   * inserted; a null argument processes every definition the select query returns. The reader is
   * opened before the transaction begins.
   */
  public Integer deteremineAlerts(Integer alertDefinitionIdToDetermine)
    throws Exception
  {
    DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    dbExecuteSingleQuery.setQueryTemplate(SelectAlertDefinitionCollectionQuery);
      
    IDataReader dataReader = this._connector.executeReader(dbExecuteSingleQuery);
    
    int definitionIdIndex;
    int alertTypeIdIndex;
    int targetGroupSetIdIndex;
    int repositoryId;
    int typeEntityId;
    
    Integer result = 0;
    
    // The column lookups and the transaction start are guarded apart from the main loop, so a
    // failure here only closes the reader and does not roll back a transaction that never began.
    try
    {
      definitionIdIndex = dataReader.getOrdinal("AlertDefinitionId");
      alertTypeIdIndex = dataReader.getOrdinal("AlertTypeId");
      targetGroupSetIdIndex = dataReader.getOrdinal("TargetGroupSetId");
      repositoryId = dataReader.getOrdinal("RepositoryId");
      typeEntityId = dataReader.getOrdinal("TypeEntityId");
      
      if (this._alertProfileRepository == null)
      {
        this._alertProfileRepository = new AlertProfileRepository();
      }
      
      this._connector.beginTransaction();
    }
    catch (Exception e)
    {
      dataReader.close();
      
      throw e;
    }
    try 
    {
      // Existing results are cleared inside the same transaction before any are rebuilt: with a
      // null id the delete query's ifnull matches every row, otherwise only that definition's
      // rows.
      this.deleteAlertResult(alertDefinitionIdToDetermine);
      
      while (dataReader.nextResult())
      {
        Integer definitionId = dataReader.getInt32(definitionIdIndex);
        Integer alertTypeId = dataReader.getInt32(alertTypeIdIndex);
        Integer targetGroupSetId = dataReader.getInt32(targetGroupSetIdIndex);
        // Read as a nullable value, since a null repository id means there is no follow-up
        // operation for this alert type.
        Integer alertRepositoryId = dataReader.getNInt32(repositoryId);
        Integer entityId = dataReader.getInt32(typeEntityId);
        
        // Filtering by the requested id happens here row by row; the select query itself always
        // returns all qualifying definitions.
        if (alertDefinitionIdToDetermine == null || alertDefinitionIdToDetermine.equals(definitionId))
        {
          EntityType type = EntityType.getType(entityId);
          Map<Integer, AttributeValue> attributeValueCollection = null;
          
          // Alerts are determined only for these entity types; others are skipped
          switch (type)
          {
            case PartyRole :
            case TaskActivity :
            case ConsumerPromotion :
            case Message :
            case Document :
              {
                if (this._attributeValueRepository == null)
                {
                  this._attributeValueRepository = (AttributeValueRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
                }
                
                // Attribute values tied to this alert type and definition are passed to the
                // profile lookup; they are fetched only for the entity types listed above.
                attributeValueCollection = this._attributeValueRepository.findList(null, EntityType.AlertType.getValue(), alertTypeId, EntityType.AlertDefinition.getValue(), definitionId, false, false, false);
                
                break;
              }
            default :
              continue;
          }
          
          // Only the first key of the returned array is used. For example, {7: {10, 11}} inserts
          // two rows with TypeEntityElementId 7 and adds 1 to the result.
          SparseArray<Set<Integer>> sparseArray = this._alertProfileRepository.findAlertProfileElements(entityId, targetGroupSetId, attributeValueCollection, true);
          
          if (sparseArray.size() > 0)
          {
            int typeEntityElementId = sparseArray.keyAt(0);
            Set<Integer> collection = sparseArray.get(typeEntityElementId);
            
            Integer entityIdToSave;
            
            // TaskActivity results are saved as Communication or Task, depending on the profile
            // lookup that just ran; PartyRole results become UnsupportedPartyRole when the profile
            // reports that it is not limited to supported party roles.
            if (entityId == EntityType.TaskActivity.getValue())
            {
              if (this._alertProfileRepository.isExistsElementForCommunication())
              {
                entityIdToSave = EntityType.Communication.getValue();
              }
              else
              {
                entityIdToSave = EntityType.Task.getValue();
              }
            }
            else if (entityId == EntityType.PartyRole.getValue() && !this._alertProfileRepository.isOnlySupportedPartyRoles())
            {
              entityIdToSave = EntityType.UnsupportedPartyRole.getValue();
            }
            else
            {
              entityIdToSave = entityId;
            }
            // Each definition adds at most 1, however many elements it yields; a null or empty set
            // adds nothing.
            result = result + (collection != null && !collection.isEmpty() ? 1 : 0);
            if (collection != null)
            {
              for (Integer entityElementId : collection)
              {
                this.insertAlertResult(definitionId, entityIdToSave, entityElementId, typeEntityElementId);
              }
            }
          }
          
          // This runs even when no profile elements were found, as long as the alert type names a
          // repository; the operation receives only the definition id.
          if (alertRepositoryId != null)
          {
            if (this._genericEntityOperationRepository == null)
            {
              this._genericEntityOperationRepository = new GenericEntityOperationRepository();
            }
            
            EntityData entityData = new EntityData();
            entityData.setValue(EntityType.AlertDefinition.getEntity(), "AlertDefinitionId", definitionId);
            
            this._genericEntityOperationRepository.executeOperation(new RepositoryIdentity(alertRepositoryId), entityData);
          }
        }
      }
      
      // The commit comes before the reader is closed; an exception at any earlier point in this
      // block rolls back the delete and all inserts, then is rethrown.
      this._connector.commitTransaction();
      
      dataReader.close();
      
      return result;
    }
    catch (Exception e)
    {
      this._connector.rollbackTransaction();
      
      dataReader.close();
      
      throw e;
    }
  }
  
  /**
   * A null id is bound as a parameter, and the query's ifnull then turns it into a match on every
   * row.
   */
  private void deleteAlertResult(Integer alertDefinitionId)
    throws LibraryException
  {
    DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    dbExecuteSingleQuery.addSingleParameter("@AlertDefinitionId", DbType.Integer, alertDefinitionId);
    dbExecuteSingleQuery.setQueryTemplate(DeleteQuery);
    
    this._connector.executeNonQuery(dbExecuteSingleQuery);
  }

  private void insertAlertResult(Integer definitionId, Integer entityId, Integer entityElementId, Integer typeEntityElementId)
    throws Exception
  {  
    DbExecuteSingleQuery dbExecuteSingleQuery = new DbExecuteSingleQuery();
    dbExecuteSingleQuery.setQueryTemplate(InsertAlertResultQuery);
    dbExecuteSingleQuery.addSingleParameter("@AlertDefinitionId", DbType.Integer, definitionId);
    dbExecuteSingleQuery.addSingleParameter("@EntityId", DbType.Integer, entityId);
    dbExecuteSingleQuery.addSingleParameter("@EntityElementId", DbType.Integer, entityElementId);
    dbExecuteSingleQuery.addSingleParameter("@TypeEntityElementId", DbType.Integer, typeEntityElementId);
    
    this._connector.executeNonQuery(dbExecuteSingleQuery);
  }

  /**
   * Returns only definitions with SatisfyCondition = 1 whose user-configuration row is active;
   * definitions with no such row count as active through ifnull(aduc.IsActive, 1).
   */
  private static final String SelectAlertDefinitionCollectionQuery = "select ald.AlertDefinitionId, ald.AlertTypeId, ald.TargetGroupSetId, alt.MobileRepositoryId as RepositoryId, alt.EntityId as TypeEntityId from dbo_AlertDefinition ald join dbo_AlertType alt on ald.AlertTypeId = alt.AlertTypeId left outer join dbo_AspectDefinitionUserConfiguration aduc on aduc.EntityId = 636 and ald.AlertDefinitionId = aduc.EntityElementId where SatisfyCondition = 1 and ifnull(aduc.IsActive, 1) = 1";
  private static final String DeleteQuery = "delete from dbo_AlertResult where AlertDefinitionId = ifnull(@AlertDefinitionId, AlertDefinitionId) ";
  private static final String InsertAlertResultQuery = "insert into dbo_AlertResult ( AlertDefinitionId, EntityId, EntityElementId, TypeEntityElementId )values(@AlertDefinitionId, @EntityId, @EntityElementId, @TypeEntityElementId )";
}
