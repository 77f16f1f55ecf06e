package mobile.touch.repository.survey;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.entity.EntityState;
import zallatia.common.validation.Binding;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.target.TargetCalculationManager;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;

public class SurveyRepository
	extends
		ActivityExecutionBaseRepository
	implements
		IMultiplicitySupport
{
	/**
	 * Runs in its own transaction: the row is updated, the survey is marked Unchanged, and only
	 * then is the transaction committed. Any failure rolls back and rethrows the original
	 * exception.
	 */
	public void updateTotalTimeSpent(Survey survey)
		throws
			Exception
	{
		try
		{
			_connector.beginTransaction();
			
			List<DbParameter> parameterList = new ArrayList<DbParameter>();
			
			DbParameterSingleValue surveyIdParam = createParameter("@SurveyId", DbType.Integer, survey.getId());
			parameterList.add(surveyIdParam);
			
			DbParameterSingleValue totalTimeSpentParam = createParameter("@TotalTimeSpent", DbType.Integer, survey.getTotalTimeSpent());
			parameterList.add(totalTimeSpentParam);

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
			query.setQueryTemplate("update dbo_Survey set TotalTimeSpent = @TotalTimeSpent where SurveyId = @SurveyId");
			query.setParameterList(parameterList);
	
			_connector.executeNonQuery(query);
			survey.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
	}
	
	/**
	 * Does nothing when entityElementId is null. Passes no communication, so only user or client
	 * targets are recalculated.
	 */
	private void calculateTargetAfterSynchronization(int entityId, Integer entityElementId, Integer clientPartyRoleId) throws Exception
	{
		if(entityElementId != null)
		{
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();	
			TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, null);
		}
	}
	
	/**
	 * Recalculates only for a done survey that has its flag set. The flag is cleared first, so a
	 * second call for the same survey does nothing until the flag is set again.
	 */
	private void calculateTargets(Survey survey)
		throws
			Exception
	{
		if (survey.hasCalculateTargets() && survey.isDoneSurvey())
		{
			survey.setCalculateTragets(false);
			
			Integer entityId = survey.getEntity().getId();
			Integer entityElementId = survey.getId();
			Integer communicationId = survey.getCommunicationId();
			
			// Targets tied to a communication are recalculated only when the survey belongs to
			// one. User or client targets below are recalculated either way.
			if(communicationId != null)
			{
				TargetCalculationManager.getInstance().recalculateTargetsForCommunicationElement(communicationId, entityId, entityElementId, survey.getCommunication());
			}
			
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
			Integer clientPartyRoleId = survey.getClientPartyRoleId();

			TargetCalculationManager.getInstance().recalculateTargetsForUserOrClient(entityId, entityElementId, userId, clientPartyRoleId, survey.getCommunication());
		}
	}
	
	/**
	 * Returns false only when the initialization method is 4 and the feature is neither 1323 nor
	 * 1320. For example, method 4 with feature 1320 gives true, method 4 with feature 1321 gives
	 * false, and method 3 always gives true. Both arguments are unboxed or dereferenced, so
	 * neither may be null.
	 */
	private boolean checkConditionForConsumerPromotion(Integer featureEntityElementId, Integer consumerPromotionInitializationMethod)
	{
		return 
			(
				(
					consumerPromotionInitializationMethod.intValue() == 4 
					&& featureEntityElementId.equals(1323)
				)
				|| featureEntityElementId.equals(1320)
				|| consumerPromotionInitializationMethod.intValue() != 4
			);
	}
	
	/**
	 * Returns false only when the activity's initialization method is 4 and the feature is not
	 * 1360. Any other method gives true for every feature.
	 */
	private boolean checkConditionForConsumerPromotionActivity(Integer entityElementId, Integer featureEntityElementId)
			throws
				Exception
	{
		Integer consumerPromotionInitializationMethod = getConsumerPromotionInitializationMethodWithConsumerPromotionActivity(entityElementId);
		return (consumerPromotionInitializationMethod.intValue() == 4 
				&& featureEntityElementId.equals(1360))
					|| consumerPromotionInitializationMethod.intValue() != 4;
	}
	
	
	/**
	 * idx must come from createIndexTable, because positions 0 to 14 are read here in that order.
	 * Position 15 (IsEffective) is not read. Columns 0 to 3 and 6 are read without a null check,
	 * so they must not be DB null.
	 */
	private Survey createEntityWithData(IDataReader reader, int[] idx, Integer skipAfterCreation)
			throws
				Exception
	{
		int id = reader.getInt32(idx[0]);
		int surveyDefinitionId = reader.getInt32(idx[1]);
		int statusId = reader.getInt32(idx[2]);
		int creatorPartyRoleId = reader.getInt32(idx[3]);
		
		Integer clientPartyRoleId;
		if (reader.isDBNull(idx[4]) == true)
		{
			clientPartyRoleId = null;
		}
		else
		{
			clientPartyRoleId = reader.getInt32(idx[4]);
		}
		
		String remarks;
		if (reader.isDBNull(idx[5]) == true)
		{
			remarks = null;
		}
		else
		{
			remarks = reader.getString(idx[5]);
		}

		Date createDate = reader.getDateTime(idx[6]);

		Integer communicationId;
		if (reader.isDBNull(idx[7]) == true)
		{
			communicationId = null;
		}
		else
		{
			communicationId = reader.getInt32(idx[7]);
		}
		
		Integer linkedEntityId;
		if (reader.isDBNull(idx[8]) == true)
		{
			linkedEntityId = null;
		}
		else
		{
			linkedEntityId = reader.getInt32(idx[8]);
		}
		
		Integer linkedEntityElementId;
		if (reader.isDBNull(idx[9]) == true)
		{
			linkedEntityElementId = null;
		}
		else
		{
			linkedEntityElementId = reader.getInt32(idx[9]);
		}
		
		Date systemCreateDate;
		if (reader.isDBNull(idx[10]) == true)
		{
			systemCreateDate = null;
		}
		else
		{
			systemCreateDate = reader.getDateTime(idx[10]);
		}
		
		Integer totalTimeSpent;
		if (reader.isDBNull(idx[11]) == true)
		{
			totalTimeSpent = null;
		}
		else
		{
			totalTimeSpent = reader.getInt32(idx[11]);
		}
		
		Integer concernsEntityId;
		if (reader.isDBNull(idx[12]) == true)
		{
			concernsEntityId = null;
		}
		else
		{
			concernsEntityId = reader.getInt32(idx[12]);
		}
		
		Integer concernsEntityElementId;
		if (reader.isDBNull(idx[13]) == true)
		{
			concernsEntityElementId = null;
		}
		else
		{
			concernsEntityElementId = reader.getInt32(idx[13]);
		}
		
		Integer auditedSurveyId;
		if (reader.isDBNull(idx[14]) == true)
		{
			auditedSurveyId = null;
		}
		else
		{
			auditedSurveyId = reader.getInt32(idx[14]);
		}
		
		Survey entity = new Survey(id, surveyDefinitionId, statusId, creatorPartyRoleId, clientPartyRoleId, remarks, createDate, communicationId, linkedEntityId, linkedEntityElementId, systemCreateDate, totalTimeSpent);
		entity.setConcernsEntityId(concernsEntityId);
		entity.setConcernsEntityElementId(concernsEntityElementId);
		entity.setAuditedSurveyId(auditedSurveyId);
		
		// Marked Unchanged before afterCreation, so a freshly read row does not count as a pending
		// change.
		entity.setState(EntityState.Unchanged);
		
		// afterCreation runs unless skipAfterCreation is exactly 1. A null value also runs it.
		if ((skipAfterCreation == null) || (skipAfterCreation.intValue() != 1))
		{
			entity.afterCreation();
		}
		
		return entity;
	}
	
	/**
	 * The order of this array is the contract with createEntityWithData. Inserting or reordering a
	 * column shifts every index read there.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result =
			{
				reader.getOrdinal("SurveyId"),
				reader.getOrdinal("SurveyDefinitionId"),
				reader.getOrdinal("StatusId"),
				reader.getOrdinal("CreatorPartyRoleId"),
				reader.getOrdinal("ClientPartyRoleId"),
				reader.getOrdinal("Remarks"),
				reader.getOrdinal("CreateDate"),
				reader.getOrdinal("CommunicationId"),
				reader.getOrdinal("LinkedEntityId"),
				reader.getOrdinal("LinkedEntityElementId"),
				reader.getOrdinal("SystemCreateDate"),
				reader.getOrdinal("TotalTimeSpent"),
				reader.getOrdinal("ConcernsEntityId"),
				reader.getOrdinal("ConcernsEntityElementId"),
				reader.getOrdinal("AuditedSurveyId"),
				reader.getOrdinal("IsEffective")
			};
		
		return result;
	}
	
	private List<DbParameter> createParams(Survey item, Integer id)
			throws
				Exception
	{
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifierParam = createParameter("@SurveyId", DbType.Integer, id);
		parameterList.add(identifierParam);
		
		DbParameterSingleValue SurveyDefinitionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, item.getDefinitionId());
		parameterList.add(SurveyDefinitionIdParam);
		
		DbParameterSingleValue statusIdParam = createParameter("@StatusId", DbType.Integer, item.getStatusId());
		parameterList.add(statusIdParam);
		
		DbParameterSingleValue creatorPartyRoleIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer, item.getCreatorPartyRoleId());
		parameterList.add(creatorPartyRoleIdParam);
		
		DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, item.getClientPartyRoleId());
		parameterList.add(clientPartyRoleIdParam);
		
		DbParameterSingleValue remarksParam = createParameter("@Remarks", DbType.Text, item.getRemarks());
		parameterList.add(remarksParam);
		
		Integer communicationId = item.getCommunicationId();
		DbParameterSingleValue communicationIdParam = createParameter("@CommunicationId", DbType.Integer, communicationId);
		parameterList.add(communicationIdParam);
		
		DbParameterSingleValue linkedEntityIdParam = createParameter("@LinkedEntityId", DbType.Integer, item.getLinkedEntityId());
		parameterList.add(linkedEntityIdParam);
		
		DbParameterSingleValue linkedEntityElementIdParam = createParameter("@LinkedEntityElementId", DbType.Integer, item.getLinkedEntityElementId());
		parameterList.add(linkedEntityElementIdParam);
		
		// CreateDate is bound from findCreationDate, not from the date read back in
		// createEntityWithData.
		Date factCreationDate = item.findCreationDate();		
		DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime, factCreationDate);
		parameterList.add(createDateParam);
		
		Date systemCreateDate = item.getSystemCreateDate();
		DbParameterSingleValue systemCreateDateParam = createParameter("@SystemCreateDate", DbType.DateTime, systemCreateDate);
		parameterList.add(systemCreateDateParam);
		
		DbParameterSingleValue totalTimeSpentParam = createParameter("@TotalTimeSpent", DbType.Integer, item.getTotalTimeSpent());
		parameterList.add(totalTimeSpentParam);
		
		DbParameterSingleValue concernsEntityIdParam = createParameter("@ConcernsEntityId", DbType.Integer, item.getConcernsEntityId());
		parameterList.add(concernsEntityIdParam);
		
		DbParameterSingleValue concernsEntityElementIdParam = createParameter("@ConcernsEntityElementId", DbType.Integer, item.getConcernsEntityElementId());
		parameterList.add(concernsEntityElementIdParam);
		
		DbParameterSingleValue auditedSurveyIdParam = createParameter("@AuditedSurveyId", DbType.Integer, item.getAuditedSurveyId());
		parameterList.add(auditedSurveyIdParam);
		
		DbParameterSingleValue isEffectiveParam = createParameter("@IsEffective", DbType.Integer, item.getIsEffective());
		parameterList.add(isEffectiveParam);
		
		return parameterList;
	}
	
	
	/**
	 * The row is deleted first, then the base repository's delete logic runs. Always returns null.
	 */
	private Survey deleteEntity(Survey item)
		throws
			Exception
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameterSingleValue identifier = createParameter("@SurveyId", DbType.Integer, item.getId());
		parameterList.add(identifier);
		
		query.setQueryTemplate("delete from \tdbo_Survey where \tSurveyId = @SurveyId");
		query.setParameterList(parameterList);

		_connector.executeNonQuery(query);
		
		super.deleteEntity(item);
		
		return null;
	}
	
	/**
	 * Each findRow helper returns the first matching row and stops scanning there. It returns null
	 * when nothing matches. Rows whose key column is null never match.
	 */
	private DataRow findRowForConsumerPromotionActivity(DataRowCollection rows, Integer consumerPromotionActivityId, String columnMapping)
	{
		DataRow result = null;

		Iterator<DataRow> iterator = rows.fullIterator();
		int columnIndex = rows.getColumnIndex(columnMapping);
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(columnIndex);
			if (id != null && id.equals(consumerPromotionActivityId))
			{
				result = dataRow;
			}
		}

		return result;
	}
	
	private DataRow findRowForConsumerPromotionObject(DataRowCollection rows, Integer consumerPromotionObjectId)
	{
		DataRow result = null;
		
		Iterator<DataRow> iterator = rows.fullIterator();
		int consumerPromotionObjectIdColumnIndex = rows.getColumnIndex("ConsumerPromotionObjectId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer rowEntityElementId = dataRow.getValueAsInt(consumerPromotionObjectIdColumnIndex);
			if (rowEntityElementId != null && rowEntityElementId.equals(consumerPromotionObjectId))
			{
				result = dataRow;
			}
		}
		
		return result;
	}
	
	private DataRow findRowForIdAndMapping(DataRowCollection rows, Integer consumerPromotionId, String columnMapping)
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int columnIndex = rows.getColumnIndex(columnMapping);
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(columnIndex);
			if (id != null && id.equals(consumerPromotionId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	private DataRow findRowForPartyRole(DataRowCollection rows, Integer partyRoleId)
	{
		DataRow result = null;
		
		Iterator<DataRow> iterator = rows.fullIterator();
		int partyRoleIdColumnIndex = rows.getColumnIndex("PartyRoleId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(partyRoleIdColumnIndex);
			if (id != null && id.equals(partyRoleId))
			{
				result = dataRow;
			}
		}

		return result;
	}
	
	private DataRow findRowForProductInstance(DataRowCollection rows, Integer productInstanceId)
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int productInstanceIdColumnIndex = rows.getColumnIndex("ProductInstanceId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(productInstanceIdColumnIndex);
			if (id != null && id.equals(productInstanceId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * The client party role is compared with Binding.objectsEqual, so a null argument matches rows
	 * whose ClientPartyRoleId is null. The template id itself must match a non-null value.
	 */
	private DataRow findRowForTarget(DataRowCollection rows, Integer targetTemplateId, Integer customerPartyRoleId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int targetTemplateIdColumnIndex = rows.getColumnIndex("TargetTemplateId");
		int customerPartyRoleIdColumnIndex = rows.getColumnIndex("ClientPartyRoleId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(targetTemplateIdColumnIndex);
			Integer rowCustomerPartyRoleId = dataRow.getValueAsInt(customerPartyRoleIdColumnIndex);
			if (id != null && id.equals(targetTemplateId) && Binding.objectsEqual(rowCustomerPartyRoleId, customerPartyRoleId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * equals is called on the arguments, so none of the three may be null. Rows with null columns
	 * simply do not match.
	 */
	private DataRow findRowWithKPIValueForProduct(DataRowCollection rows, Integer productScopeTypeId, Integer entityId, Integer entityElementId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int productScopeTypeIdColumnIndex = rows.getColumnIndex("ProductScopeTypeId");
		int entityIdColumnIndex = rows.getColumnIndex("EntityId");
		int entityElementIdColumnIndex = rows.getColumnIndex("EntityElementId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(productScopeTypeIdColumnIndex);
			Integer rowEntityId = dataRow.getValueAsInt(entityIdColumnIndex);
			Integer rowEntityElementId = dataRow.getValueAsInt(entityElementIdColumnIndex);
			if (productScopeTypeId.equals(id)
					&& entityId.equals(rowEntityId)
					&& entityElementId.equals(rowEntityElementId))
			{
				result = dataRow;
			}
		}
		
		return result;
	}
	
	/**
	 * A null definitionId matches no row.
	 */
	private DataRow findRowWithProduct(DataRowCollection rows, Integer productId, Integer definitionId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		Iterator<DataRow> iterator = rows.fullIterator();
		int productIdColumnIndex = rows.getColumnIndex("ProductId");
		int distributionHistoryFactDefinitionIdColumnIndex = rows.getColumnIndex("DistributionHistoryFactDefinitionId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(productIdColumnIndex);
			Integer typeId = dataRow.getValueAsInt(distributionHistoryFactDefinitionIdColumnIndex);
			if (id != null && definitionId != null && id.equals(productId) && definitionId.equals(typeId))
			{
				result = dataRow;
			}
		}
		
		return result;
	}
	
	/**
	 * Both the party role and the identifier type must be non-null in the row and equal to the
	 * arguments.
	 */
	private DataRow findRowWithRegisteredIdentifierForPartyRole(DataRowCollection rows, Integer registeredIdentifierTypeId, Integer partyRoleId)
			throws
				NumberFormatException
	{
		DataRow result = null;
		
		Iterator<DataRow> iterator = rows.fullIterator();
		int partyRoleIdColumnIndex = rows.getColumnIndex("PartyRoleId");
		int registeredIdentifierTypeIdColumnIndex = rows.getColumnIndex("RegisteredIdentifierTypeId");
		while (iterator.hasNext() && result == null)
		{
			DataRow dataRow = iterator.next();
			Integer id = dataRow.getValueAsInt(partyRoleIdColumnIndex);
			Integer typeId = dataRow.getValueAsInt(registeredIdentifierTypeIdColumnIndex);
			if (id != null && typeId != null
					&& id.equals(partyRoleId) 
					&& typeId.equals(registeredIdentifierTypeId))
			{
				result = dataRow;
			}
		}
		return result;
	}
	
	/**
	 * These caches live as long as this repository instance and are never cleared. Only successful
	 * lookups are stored, so an id that was not found is queried again on every call.
	 */
	private final HashMap<Integer, Integer> _consumerPromotionActivityIdAndType = new HashMap<Integer, Integer>();
	/**
	 * Values are typed as Object and cast back to ConsumerPromotion when read. Only
	 * ConsumerPromotion instances are ever put here.
	 */
	private final HashMap<Integer, Object> _consumerPromotionIdAndConsumerPromotion = new HashMap<Integer, Object>();
	
	private ConsumerPromotion getConsumerPromotion(Integer consumerPromotionId)
			throws
				Exception
	{
		ConsumerPromotion consumerPromotion;
		// containsKey is used rather than a null check on get because null results are never
		// stored.
		if (_consumerPromotionIdAndConsumerPromotion.containsKey(consumerPromotionId) == false)
		{
			consumerPromotion = ConsumerPromotion.find(consumerPromotionId);
			
			if(consumerPromotion != null)
			{
				_consumerPromotionIdAndConsumerPromotion.put(consumerPromotionId, consumerPromotion);
			}
		}
		else
		{
			consumerPromotion = (ConsumerPromotion) _consumerPromotionIdAndConsumerPromotion.get(consumerPromotionId);
		}
		
		return consumerPromotion;
	}
	
	private ConsumerPromotionActivityRepository getConsumerPromotionActivityRepository()
			throws
				Exception
	{
		return (ConsumerPromotionActivityRepository) RepositoryFactory
				.getInstance().getEntityRepository(EntityType.ConsumerPromotionActivity.getValue());
	}
	
	/**
	 * Returns null when the activity or its promotion cannot be found. That null result is not
	 * cached.
	 */
	private Integer getConsumerPromotionInitializationMethodWithConsumerPromotionActivity(Integer consumerPromotionActivityId)
			throws
				Exception
	{
		Integer consumerPromotionInitializationMethod = null;
		
		if (_consumerPromotionActivityIdAndType.containsKey(consumerPromotionActivityId) == false)
		{
			ConsumerPromotionActivity consumerPromotionActivity = ConsumerPromotionActivity.find(consumerPromotionActivityId);
			if(consumerPromotionActivity != null)
			{
				Integer consumerPromotionId = consumerPromotionActivity.getConsumerPromotionId();
				
				ConsumerPromotion cp = getConsumerPromotion(consumerPromotionId);
				if(cp != null)
				{
					// The initialization method is cached per activity, so a later change to the
					// promotion's type is not seen by this repository instance.
					consumerPromotionInitializationMethod = cp.getConsumerPromotionType().getInitializationMethod();
					_consumerPromotionActivityIdAndType.put(consumerPromotionActivityId, consumerPromotionInitializationMethod);
				}
			}
		}
		else
		{
			consumerPromotionInitializationMethod = _consumerPromotionActivityIdAndType.get(consumerPromotionActivityId);
		}
		
		return consumerPromotionInitializationMethod;
	}
}
