package mobile.touch.repository.survey;
import zallatia.common.Date;
import zallatia.common.RefreshElement;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.attribute.AttributeBooleanValue;
import mobile.touch.domain.entity.attribute.AttributeDateTimeValue;
import mobile.touch.domain.entity.attribute.AttributeDecimalValue;
import mobile.touch.domain.entity.attribute.AttributeIntegerValue;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeShortDateValue;
import mobile.touch.domain.entity.attribute.AttributeTextValue;
import mobile.touch.domain.entity.attribute.AttributeTimeValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryBinaryValue;
import mobile.touch.domain.entity.survey.SurveySynchronizationSource;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.addresscollection.AddressCollectionRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeAvailableActivityTypeRepository;

/**
 * Stores surveys, looks up earlier surveys of the same definition, and copies survey answers into
 * attribute values.
 */
public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
//#region Fields
	private final AddressCollectionRepository _addressCollectionRepository = new AddressCollectionRepository(null);
	/**
	 * Translated once when the class loads, so every photo name built later uses that language.
	 */
	private static final String FilenamePattern =Dictionary.getInstance().translate("636ae682-2689-4d39-a52b-f2a520a17b62","Zdjęcie",ContextType.Bussiness);
//#endregion

//#region Properties

	private ConsumerPromotionObjectCategoryRepository getConsumerPromotionObjectCategoryRepository()
	throws Exception
	{
		// Each of these getters fetches the repository from the factory on every call and casts it
		// to its concrete type.
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionObjectCategoryRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionObjectCategory.getValue());
	}
	
	private ConsumerPromotionObjectRepository getConsumerPromotionObjectRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionObjectRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionObject.getValue());
	}
	
	private ConsumerPromotionRoleDefinitionRepository getConsumerPromotionRoleDefinitionRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionRoleDefinitionRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionRoleDefinition.getValue());
	}
	
	private ConsumerPromotionRoleRepository getConsumerPromotionRoleRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionRoleRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionRole.getValue());
	}
	
	private ConsumerPromotionTypeAvailableActivityTypeRepository getConsumerPromotionTypeAvailableActivityTypeRepository()
	throws Exception
	{
		RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
		return (ConsumerPromotionTypeAvailableActivityTypeRepository)repositoryFactory
				.getEntityRepository(EntityType.ConsumerPromotionTypeAvailableActivityType.getValue());
	}
	/**
	 * Joins the pattern, a space, the number and fileType, with no separator before fileType. For
	 * example, 3 and ".png" give FilenamePattern + " 3.png".
	 */
	private String getFileName(Integer photoNumber, String fileType)
	{
		StringBuilder builder = new StringBuilder(FilenamePattern);
		
		builder.append(" ");
		builder.append(photoNumber);
		builder.append(fileType);

		String result = builder.toString();			
		return  result;
	}
	
	//#endregion
	
	private Integer getLastSurveyId(Survey survey, boolean upToSurveyId)
			throws LibraryException
	{
			// Finds an earlier survey with the same definition, client and linked entity and
			// element, or returns null.
			Integer result = null;
			Integer surveyDefintionId = survey.getDefinitionId();
			int defaultValuesModeId = survey.getSurveyDefinition().getDefaultValuesModeId();
			
			// Mode 1 searches only when upToSurveyId is set. Otherwise the method returns null
			// without running a query.
			if ( defaultValuesModeId != 1 || upToSurveyId == true )
			{
				Integer defaultValuesUserModeId = survey.getSurveyDefinition().getDefaultValuesUserModeId();
				Integer userId = null;
					
				// A null userId lets IFNULL(@UserId, CreatorPartyRoleId) match any creator. User
				// modes 2 and 3, and mode 1 with upToSurveyId, therefore search surveys by every
				// creator. All other cases search only this survey's creator.
				if ( (!upToSurveyId || defaultValuesModeId != 1) && 
						(defaultValuesUserModeId == null || 
						(defaultValuesUserModeId != 2 && defaultValuesUserModeId != 3)) )
					userId = survey.getCreatorPartyRoleId();
				
				Integer withoutAudit = null;
				
				// User mode 3 limits the search to surveys whose AuditedSurveyId is null.
				// Otherwise @WithoutAudit stays null and audited surveys match too.
				if ( defaultValuesUserModeId != null && defaultValuesUserModeId == 3 )
					withoutAudit = 1;
					
				
				Integer clientPartyRoleId = survey.getClientPartyRoleId();
				Integer linkedEntityId = survey.getLinkedEntityId();
				Integer linkedEntityElementId = survey.getLinkedEntityElementId();
				DbExecuteSingleQuery query = new DbExecuteSingleQuery();
				List<DbParameter> parameterList = new ArrayList<DbParameter>();
				DbParameterSingleValue surveyDefintionIdParam = createParameter("@SurveyDefinitionId", DbType.Integer, surveyDefintionId);
				parameterList.add(surveyDefintionIdParam);
				DbParameterSingleValue userIdParam = createParameter("@UserId", DbType.Integer, userId);
				parameterList.add(userIdParam);
				DbParameterSingleValue clientPartyRoleIdParam = createParameter("@ClientPartyRoleId", DbType.Integer, clientPartyRoleId);
				parameterList.add(clientPartyRoleIdParam);
				DbParameterSingleValue linkedEntityIdParam = createParameter("@LinkedEntityId", DbType.Integer, linkedEntityId);
				parameterList.add(linkedEntityIdParam);
				DbParameterSingleValue linkedEntityElementIdParam = createParameter("@LinkedEntityElementId", DbType.Integer, linkedEntityElementId);
				parameterList.add(linkedEntityElementIdParam);
				DbParameterSingleValue withoutAuditParam = createParameter("@WithoutAudit", DbType.Integer,withoutAudit);
				parameterList.add(withoutAuditParam);
				Date date = survey.getCreateDate();
				DbParameterSingleValue dateParameter = createParameter("@Date", DbType.DateTime, date);
				parameterList.add(dateParameter);

				
				
				// Mode 3 also requires @Date and the candidate's CreateDate to fall inside the
				// same schedule row's range. An open DateEnd counts as ending at @Date.
				if ( defaultValuesModeId == 3 )
				{
					query.setQueryTemplate("SELECT SurveyId FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
							"JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 166 and ads.ActionDefinitionId = SurveyDefinitionId AND datetime(@Date) BETWEEN datetime(ads.DateStart) AND datetime(ifnull(ads.DateEnd, @Date)) " +
							"WHERE SurveyDefinitionId = @SurveyDefinitionId AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) " +
							"AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) " +
							"AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) AND (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n" +
							"AND datetime(CreateDate) BETWEEN datetime(ads.DateStart) AND datetime(IFNULL(ads.DateEnd, @Date)) AND sur.CreateDate<@Date\n" + 
							"ORDER BY CreateDate DESC LIMIT 2");
					
				}
				else
				{
					// Client, linked entity and linked element are compared through ifnull(...,
					// 0), so a null on either side matches 0. Only surveys created strictly before
					// this survey's CreateDate qualify, and they are ordered newest first.
					query.setQueryTemplate("SELECT SurveyId FROM dbo_Survey sur join dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 " +
							"WHERE SurveyDefinitionId = @SurveyDefinitionId AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) " +
							"AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) " +
							"AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) AND (@WithoutAudit is null or (@WithoutAudit = 1 and sur.AuditedSurveyId is null))\n" +
							"AND sur.CreateDate<@Date\n" + 
							"ORDER BY CreateDate DESC LIMIT 2");					
				}
				
				query.setParameterList(parameterList);			
				
				Object id = _connector.executeScalar(query);
				
				// When no survey matches, the result stays null.
				if ( id != null )
					result = (Integer)id;				
			}

		return result;
	}
	
	private EntityElement getNewEntityFromKey(SurveySynchronizationSource key)
	throws Exception
	{
		// Consumer promotions, activities and roles each use their own finder. Any other entity
		// type goes through the generic finder for its entity type.
		return isConsumerPromotion(key) ?
				ConsumerPromotion.find(key.getEntityElementId())
				: isConsumerPromotionActivity(key) ?
						ConsumerPromotionActivity.find(key.getEntityElementId())
				: isConsumerPromotionRole(key) ?
						ConsumerPromotionRole.find(key.getEntityElementId())
				: EntityElementFinder
						.find(	key.getEntityElementId(),
								EntityType.getType(key.getEntityId()).getEntity(),
								null);
	}

	/**
	 * Targets the ConsumerPromotion entity keyed on "Id", and records the same id as the only
	 * change.
	 */
	private RefreshElement getRefreshElementForConsumerPromotion(Integer consumerPromotionId) {
		RefreshElement element = new RefreshElement();
		
		element.setEntityId( EntityType.ConsumerPromotion.getValue() );
		element.setEntityKey( consumerPromotionId );
		element.setEntityKeyMapping("Id");
		
		Map<String,Integer> changes = new HashMap<String,Integer>();
		changes.put("Id", consumerPromotionId );
		element.setChanges(changes);
		
		return element;
	}
	
	/**
	 * Targets the PartyRole entity keyed on "Id", and records the same id as the only change.
	 */
	private RefreshElement getRefreshElementForPartyRole(Integer partyRoleId) {
		RefreshElement element = new RefreshElement();
		
		element.setEntityId( EntityType.PartyRole.getValue() );
		element.setEntityKey( partyRoleId );
		element.setEntityKeyMapping("Id");
		
		Map<String,Integer> changes = new HashMap<String,Integer>();
		changes.put("Id", partyRoleId );
		element.setChanges(changes);
		
		return element;
	}
	
	/**
	 * Inserts the survey row under the given id, then its signatures, addresses, execution and GPS
	 * data. Any exception triggers a rollback call and is rethrown.
	 */
	private Survey insertEntity(Survey item, int id)
			throws Exception
	{
		try
		{
			_connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			query.setQueryTemplate("insert into "
					+ "	dbo_Survey "
					+ "	("
					+ "		SurveyId, "
					+ "		SurveyDefinitionId, "
					+ "		StatusId, "
					+ "		CreatorPartyRoleId, "
					+ "		ClientPartyRoleId, "
					+ "		Remarks, "
					+ "		CreateDate, "
					+ "		CommunicationId, "
					+ "		LinkedEntityId, "
					+ "		LinkedEntityElementId, "
					+ "		SystemCreateDate, "
					+ "		TotalTimeSpent,"
					+ "		ConcernsEntityId, "
					+ "		ConcernsEntityElementId, "
					+ "		AuditedSurveyId,  "
					+ "		IsEffective "
					+ "	) values "
					+ "	("
					+ "		@SurveyId, "
					+ "		@SurveyDefinitionId, "
					+ "		@StatusId, "
					+ "		@CreatorPartyRoleId, "
					+ "		@ClientPartyRoleId, "
					+ "		@Remarks, "
					+ "		@CreateDate, "
					+ "		@CommunicationId, "
					+ "		@LinkedEntityId, "
					+ "		@LinkedEntityElementId, "
					+ "		@SystemCreateDate, "
					+ "		@TotalTimeSpent,"
					+ "		@ConcernsEntityId, "
					+ "		@ConcernsEntityElementId, "
					+ "		@AuditedSurveyId, "
					+ "		@IsEffective "
					+ "	)");

			List<DbParameter> parameterList = this.createParams(item, id);

			query.setParameterList(parameterList);

			_connector.executeNonQuery(query);

			item.setId(id);
			
			item.setState(EntityState.Unchanged);
			
			// The commit happens before the signature, address, execution and GPS writes, so those
			// writes run outside this transaction.
			_connector.commitTransaction();
			
			this.modifySignatureCollections(item, id);
			
			this.modifyAddressCollections(item);
			
			insertSurveyExecution(item);
			
			GpsSupport gpsSupport = item.getGpsSupport();
			
			// GPS data is flushed only when the survey carries GPS support.
			if ( gpsSupport != null )
			{
				gpsSupport.flush();
			}			
						
			return item;
		}
		catch ( Exception ex )
		{
			_connector.rollbackTransaction();

			throw ex;
		}
	}	
	
	private void insertSurveyExecution(Survey item)
	throws Exception
	{
		// Execution rows are written only for surveys tied to a communication task.
		if ( item.getCommunicationTaskId() != null )
			insertExecution(item);		
	}
	
	private boolean isConsumerPromotion(SurveySynchronizationSource key) {
		return key
				.getEntityId() == EntityType.ConsumerPromotion
				.getValue();
	}
	
	private boolean isConsumerPromotionActivity(SurveySynchronizationSource key) {
		return key
				.getEntityId() == EntityType.ConsumerPromotionActivity
				.getValue();
	}
	
	private boolean isConsumerPromotionRole(SurveySynchronizationSource key) {
		return key
				.getEntityId() == EntityType.ConsumerPromotionRole
				.getValue();
	}
	
	private void modifyAddressCollections( Survey document )
	throws Exception
	{
		List<AddressCollection> addressCollections	= document.getAddressCollections();
			
		// Surveys without address collections skip this step.
		if ( addressCollections != null )
			_addressCollectionRepository.modifyCollections(addressCollections);
	}

	/**
	 * Copies survey answers into the matching attribute values, keyed by attribute id, and saves
	 * the whole map unless it belongs to a party role.
	 */
	private void modifyAttribiutes( Map<Integer, SurveySectionEntry> attributesToModify, Map <Integer, AttributeValue> allAttributes, boolean isPartyRole )
	throws Exception
	{
			Set<Integer> modifiedAttrsIds = attributesToModify.keySet();
			Iterator<Integer> iterator = modifiedAttrsIds.iterator();
			AttributeValueRepository attributeValueRepository = getAttributeValueRepository();
			
			while ( iterator.hasNext() )
			{
				Integer attributeId = iterator.next();
				AttributeValue attributeValue = allAttributes.get(attributeId);
				
				// Attribute ids that are absent from allAttributes are skipped without error.
				if ( attributeValue != null )
				{
					AttributeValueType attributeValueType = attributeValue.getAttributeType();
					SurveySectionEntry surveySectionEntry = attributesToModify.get(attributeId);
					List<Integer> listValues = null;
					Object o = null;
					List<SurveySectionEntryBinaryValue> binaryValues = null; 
					
					// Choice types read the entry's element list and photo types read its binary
					// values. Every other type reads the scalar value.
					if (attributeValueType == AttributeValueType.OneOfMany || attributeValueType == AttributeValueType.ManyOfMany)
						listValues = surveySectionEntry.getEntityElementList();
					else if (attributeValueType == AttributeValueType.Photo || attributeValueType == AttributeValueType.PhotoCollection)
						binaryValues = surveySectionEntry.getSurveySectionEntryBinaryValue();
					else
						o = surveySectionEntry.getValue(); 
					
					// Attribute types without a case here keep their current value.
					switch ( attributeValueType )
					{
						case Text:
							AttributeTextValue textValue = (AttributeTextValue)attributeValue;
							textValue.setValue((String)o);
							break;
						case Integer:
							AttributeIntegerValue intValue = (AttributeIntegerValue)attributeValue;
							// intValue drops any fraction, so 2.7 becomes 2.
							intValue.setValue(o==null?null:((BigDecimal)o).intValue());
							break;
						case Decimal:
							AttributeDecimalValue decimalValue = (AttributeDecimalValue)attributeValue;
							decimalValue.setValue(o==null?null:(BigDecimal)o);
							break;
						case Boolean:
							AttributeBooleanValue booleanValue = (AttributeBooleanValue)attributeValue;
							// Only a value numerically equal to 1 gives true. compareTo ignores
							// scale, so 1.00 gives true, while 0 or 2 give false.
							booleanValue.setValue(o==null?null:(((BigDecimal)o).compareTo(BigDecimal.ONE)==0));
							break;
						case OneOfMany:
							AttributeOneOfManyValue oneOfManyValue = (AttributeOneOfManyValue)attributeValue;
							// Only the first selected element is kept. A null or empty list clears
							// the value.
							oneOfManyValue.setValue( listValues != null && !listValues.isEmpty() ? listValues.get(0) : null );
							break;
						case ManyOfMany:
							AttributeManyOfManyValue manyOfManyValue = (AttributeManyOfManyValue)attributeValue;
							manyOfManyValue.setValue(listValues);				
							break;
						case DateTime:
							AttributeDateTimeValue dateTimeValue = (AttributeDateTimeValue)attributeValue;
							dateTimeValue.setValue((Date)o);
							break;
						case Photo:
							AttributePhotoValue attributePhotoValue = (AttributePhotoValue)attributeValue;
							SurveySectionEntryBinaryValue binaryValue = binaryValues.get(0);
							PhotoFile photoFile = new PhotoFile(binaryValue.getPath(),binaryValue.getThumbnail(),binaryValue.getName(),binaryValue.getSize(),binaryValue.getFileType(),new Date(),binaryValue.getCreateDate());
							String name = getFileName(0, photoFile.getFileType());
							attributePhotoValue.createNewBinaryFile(photoFile,name, photoFile.getFileName(), 0);
							attributePhotoValue.setDoCopy(true);
							break;
						case PhotoCollection:	
							AttributePhotoCollectionValue attributePhotoCollectionValue = (AttributePhotoCollectionValue)attributeValue;
							
							for (int i=0;i<binaryValues.size();i++)
							{
								SurveySectionEntryBinaryValue entryBinaryValue = binaryValues.get(i);
								PhotoFile file = new PhotoFile(entryBinaryValue.getPath(),entryBinaryValue.getThumbnail(), entryBinaryValue.getName(),entryBinaryValue.getSize(), entryBinaryValue.getFileType(),new Date(),entryBinaryValue.getCreateDate());
								// Collection photos are numbered by list position starting at 0.
								// For example, the third photo with file type ".jpg" is named
								// FilenamePattern + " 2.jpg".
								String fileName = getFileName(i, file.getFileType());
								attributePhotoCollectionValue.createNewBinaryFile(file,fileName, file.getFileName(), i);
							}
							attributePhotoCollectionValue.setDoCopy(true);
							break;
						case ShortDate:
							AttributeShortDateValue shortDateValue = (AttributeShortDateValue)attributeValue;
							shortDateValue.setValue((Date)o);
							break;
						case Time:
							AttributeTimeValue timeValue = (AttributeTimeValue)attributeValue;
							timeValue.setValue((Date)o);
							break;
					}
				}
			}
			
			// Party role attributes are only changed in memory here. Saving them is left to the
			// caller.
			if (!isPartyRole)
				attributeValueRepository.modifyAttributeList( allAttributes );

	}
	
	/**
	 * A null party role leaves everything unchanged.
	 */
	private void modifyAttributesOfPartyRole (Map<Integer, SurveySectionEntry> attributesToModify, PartyRole partyRole)
	throws Exception
	{
		if (partyRole != null)
		{
			Map <Integer, AttributeValue>  allAttributes = partyRole.getAllAttributes();
			modifyAttribiutes( attributesToModify, allAttributes, true );
		}
	}
}
