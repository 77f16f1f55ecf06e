package mobile.touch.repository.survey;
import android.util.Pair;
import android.util.SparseArray;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionActivity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRole;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionRoleMultiplicity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyObjectSynchronizationTarget;
import mobile.touch.domain.entity.survey.SurveySynchronizationObject;
import mobile.touch.domain.entity.survey.SurveySynchronizationObjectCollection;
import mobile.touch.domain.entity.survey.SurveySynchronizationSource;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleDefinitionRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionRoleRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeAvailableActivityTypeRepository;

public class SurveyRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    /**
     * Modifies entity in database.
     */
    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        try
        {
            this._connector.beginTransaction();

            Survey survey = (Survey)item;

            int id = survey.getId();

            // An id of 0 means the survey has none yet. The next id is fetched once and passed to
            // both insertEntity and modifyPageCollection, so the new row and its pages share it.
            if (id == 0)
            {
                id = this.getNextSurveyId();
            }

            // The state is read once, before the switch, and that value goes to
            // modifyAllAttributes. Attributes are therefore saved according to the state the
            // survey had on entry.
            EntityState entityState = item.getState();

            switch (entityState)
            {
                // Undefined writes no survey row, but attributes, pages, task and targets below
                // are still processed.
                case Undefined:
                {
                    break;
                }
                case New:
                {
                    item = this.insertEntity(survey, id);
                    break;
                }
                case Modified:
                {
                    item = this.updateEntity(survey);
                    break;
                }
                case Deleted:
                {
                    item = this.deleteEntity(survey);
                    break;
                }
                default:
                {
                    // This throw is inside the try, so an unsupported state also rolls the
                    // transaction back.
                    throw new LibraryException(
                            Dictionary.getInstance().translate("0560e266-1aa8-4a75-a801-0d82bc76a26f", "Nieobsługiwany stan encji.", ContextType.Error));
                }
            }

            // Save attributes.
            this.modifyAllAttributes(survey, entityState);

            // Save pages.
            this.modifyPageCollection(survey, id);

            // Save survey task.
            this.modifyTask(survey);

            //calculate named targets for this survey
            this.calculateTargets(survey);

            // Delete external files from temporary location.
            ExternalFileManager.getInstance().clearExternalTempFiles("survey_temp");

            // Temporary files are cleared before the commit, so they are already gone if the
            // commit itself throws.
            this._connector.commitTransaction();
            // The rule result cache is cleared only after a successful commit; a rolled-back save
            // leaves it as it was.
            survey.clearRuleResultCache();

        }
        catch (Exception exception)
        {
            // Every failure in the steps above undoes the whole save and rethrows the original
            // exception unchanged.
            this._connector.rollbackTransaction();
            throw exception;
        }

        // Returns the entity produced by insert, update or delete; for Undefined it is the item
        // passed in.
        return item;
    }
    /**
     * Returns, comma separated, the ids from targetProfileElements that belong to both the creator
     * and the client, or null when none match. For example, "3, 7, x9" is narrowed using "3, 7,
     * 9".
     */
    public String narrowSurveyToClient(Integer creatorPartyRoleId, Integer clientPartyRoleId, String targetProfileElements) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	// Add parameter 'creatorPartyRoleId'.
    	DbParameterSingleValue userIdParam = this.createParameter("@CreatorPartyRoleId", DbType.Integer,
    			creatorPartyRoleId);
    	parameterList.add(userIdParam);
    	
    	// Add parameter 'clientPartyRoleId'.
    	DbParameterSingleValue clientPartyRoleIdParam = this.createParameter("@ClientPartyRoleId", DbType.Integer,
    			clientPartyRoleId);
    	parameterList.add(clientPartyRoleIdParam);

    	// Only the id list is inlined into the query, so anything else is stripped from it.
    	query.setQueryTemplate("select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and ClientPartyRoleId = @ClientPartyRoleId and SurveyId in (@SurveyIds)"
    			.replace("@SurveyIds", targetProfileElements.replaceAll("[^0-9,\\s-]", "")));
    	query.setParameterList(parameterList);
    	StringBuilder result = new StringBuilder();
    	IDataReader reader = _connector.executeReader(query);
    	// The comma goes before every value but the first, so rows 3 and 7 give "3,7".
    	boolean isFirst = true;
    	while (reader.nextResult())
		{
    		if(!isFirst){
    			result.append(",");
    		}else{
    			isFirst = false;
    		}
    		result.append(reader.getInt32(0));
		}
    	reader.close();
    	// No matching rows yields null, never an empty string.
    	return result.length() > 0 ? result.toString() : null; 
    	
    }
    /**
     * Same narrowing as narrowSurveyToClient but filtered only by creator; the int parameter
     * cannot be null.
     */
    public String narrowSurveyToUser(int creatorPartyRoleId, String targetProfileElements) throws LibraryException
    {
    	DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    	List<DbParameter> parameterList = new ArrayList<DbParameter>();
    	
    	// Add parameter 'creatorPartyRoleId'.
    	DbParameterSingleValue userIdParam = this.createParameter("@CreatorPartyRoleId", DbType.Integer,
    			creatorPartyRoleId);
    	parameterList.add(userIdParam);

    	// Only the id list is inlined into the query, so anything else is stripped from it.
    	query.setQueryTemplate("select SurveyId from dbo_Survey where CreatorPartyRoleId = @CreatorPartyRoleId and SurveyId in (@SurveyIds)"
    			.replace("@SurveyIds", targetProfileElements.replaceAll("[^0-9,\\s-]", "")));
    	query.setParameterList(parameterList);
    	StringBuilder result = new StringBuilder();
    	IDataReader reader = _connector.executeReader(query);
    	boolean isFirst = true;
    	while (reader.nextResult())
		{
    		if(!isFirst){
    			result.append(",");
    		}else{
    			isFirst = false;
    		}
    		result.append(reader.getInt32(0));
		}
    	reader.close();
    	return result.length() > 0 ? result.toString() : null; 
    	
    }
    /**
     * Rollback current transaction
     */
    public void rollbackTransaction()
    {
    	// Lets callers that drive the connector's transaction themselves undo it.
    	this._connector.rollbackTransaction();
    }
    
	/**
	 * Outer map key is a synchronization target id, inner key a role type or category id depending
	 * on the target. Target ids that getType does not recognise are skipped. No transaction is
	 * opened here; each persist runs in whatever the caller holds.
	 */
	public void saveSynchronizedObjects(ConsumerPromotion consumerPromotion,
			Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> outSynchronizationObjects) throws Exception
	{
		Iterator<Entry<Integer, Map<Integer, SurveySynchronizationObjectCollection>>> it = outSynchronizationObjects.entrySet().iterator();
		ConsumerPromotionType consumerPromotionType = consumerPromotion.getConsumerPromotionType();
		Integer consumerPromotionId = consumerPromotion.getConsumerPromotionId();
		
		//Extract consumer promotion repositories to not be fetched in each iteration
		ConsumerPromotionRoleDefinitionRepository consumerPromotionRoleDefinitionRepository = getConsumerPromotionRoleDefinitionRepository();
		ConsumerPromotionRoleRepository consumerPromotionRoleRepository = getConsumerPromotionRoleRepository();
		ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
		ConsumerPromotionObjectCategoryRepository consumerPromotionObjectCategoryRepository = getConsumerPromotionObjectCategoryRepository();
		ConsumerPromotionActivityRepository consumerPromotionActivityRepository = getConsumerPromotionActivityRepository();
		ConsumerPromotionTypeAvailableActivityTypeRepository consumerPromotionTypeAvailableActivityTypeRepository = getConsumerPromotionTypeAvailableActivityTypeRepository();
		
		while(it.hasNext())
		{
			Entry<Integer, Map<Integer, SurveySynchronizationObjectCollection>> entry = it.next();
			Integer surveyObjectSynchronizationTargetId = entry.getKey();
			// An unknown target id yields null, and the whole inner map is then ignored.
			SurveyObjectSynchronizationTarget surveyObjectSynchronizationTarget = SurveyObjectSynchronizationTarget.getType(surveyObjectSynchronizationTargetId);
			
			if(surveyObjectSynchronizationTarget != null)
			{
				Map<Integer, SurveySynchronizationObjectCollection> synchronizationFeatureEntities = entry.getValue();
				Iterator<Entry<Integer, SurveySynchronizationObjectCollection>> entitiesIterator = synchronizationFeatureEntities.entrySet().iterator();
				
				switch (surveyObjectSynchronizationTarget) 
				{
					case CustomProfile:
					{
						while(entitiesIterator.hasNext())
						{
							Entry<Integer, SurveySynchronizationObjectCollection> entryEntities = entitiesIterator.next();
							Integer consumerPromotionRoleTypeId = entryEntities.getKey();
							SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = entryEntities.getValue();
							Map<Integer, List<SurveySynchronizationObject>> synchPartyRoleIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd();
							Map<Integer, List<SurveySynchronizationObject>> synchPartyRoleIdsToDelete = surveySynchronizationObjectCollection.getObjectsToRemove();
							
							//Populate custom profile - add and delete synchronized elements
							
							// Fetch consumerPromotionRoleDefinitionId for the set consumerPromotionType and roleType.
							Integer consumerPromotionRoleDefinitionId = 
									consumerPromotionRoleDefinitionRepository.getConsumerPromotionRoleDefinitionId(
											consumerPromotionType.getConsumerPromotionTypeId(),
											consumerPromotionRoleTypeId,
											ConsumerPromotionRoleMultiplicity.Many.getValue());
							
							//find consumer promotion roles of the consumer promotion
							List<ConsumerPromotionRole> consumerPromotionRoles = 
									consumerPromotionRoleRepository.getConsumerPromotionRoles(
											EntityType.ConsumerPromotion.getValue(), // Entity Id,
                                            consumerPromotionId, // Entity Element Id,
                                            consumerPromotionRoleDefinitionId);// Consumer promotion role definition id
							
							//Delete consumer promotion roles that are removed or no longer among the synchronized values
							if(consumerPromotionRoles != null)
							{
								// A role is deleted when its party role is listed for removal or
								// is missing from the add map. The add map is thus the full wanted
								// set: a null or empty add map deletes every role of this
								// definition.
								for(ConsumerPromotionRole consumerPromotionRole : consumerPromotionRoles)
								{
									Integer partyRoleId =  consumerPromotionRole.getPartyRoleId();
									
									//Delete existing consumer promotion roles to remove - not existing in the new synchronized values
									if((synchPartyRoleIdsToDelete != null && synchPartyRoleIdsToDelete.containsKey(partyRoleId))
											|| // Or delete not fetched
											(synchPartyRoleIdsToAdd == null || !synchPartyRoleIdsToAdd.containsKey(partyRoleId)))
									{
										consumerPromotionRole.setState(EntityState.Deleted);
										consumerPromotionRole.persist();
									}
								}
								// Only the local list is emptied once the deletions are persisted.
								consumerPromotionRoles.clear();
							}
							
							// Roles kept by the step above are in the add map too. The existence
							// check below stops them from being inserted a second time.
							if(synchPartyRoleIdsToAdd != null && !synchPartyRoleIdsToAdd.isEmpty())
							{	
								//Add new consumer promotion roles
								for(Integer synchronizationPartyRoleId : synchPartyRoleIdsToAdd.keySet())
								{
									//Check if party role exists
									Integer consumerPromotionRoleId = consumerPromotionRoleRepository.getConsumerPromotionRoleId(
											EntityType.ConsumerPromotion.getValue(), // Entity Id,
											consumerPromotionId, // Entity Element Id,
											consumerPromotionRoleTypeId, //Consumer promotion role type
											synchronizationPartyRoleId); //Existing party role
									
									//Party role does not exist, create new consumer promotion role
									if(consumerPromotionRoleId == null)
									{
										// A role is created only when none exists for this
										// promotion, role type and party role.
										ConsumerPromotionRole consumerPromotionRole = new ConsumerPromotionRole();
										consumerPromotionRole.setConsumerPromotionRoleId(0);
										consumerPromotionRole.setEntityId(EntityType.ConsumerPromotion.getValue());
										consumerPromotionRole.setEntityElementId(consumerPromotionId);
										consumerPromotionRole.setConsumerPromotionRoleDefinitionId(consumerPromotionRoleDefinitionId);
										consumerPromotionRole.setPartyRoleId(synchronizationPartyRoleId);
										consumerPromotionRole.persist();
									}
								}
							}
						}
						break;
					}

					case CustomCluster:
					{
						while(entitiesIterator.hasNext())
						{
							Entry<Integer, SurveySynchronizationObjectCollection> entryEntities = entitiesIterator.next();
							Integer consumerPromotionObjectCategoryId = entryEntities.getKey();
							SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = entryEntities.getValue();
							Map<Integer, List<SurveySynchronizationObject>> synchProductIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd();
							Map<Integer, List<SurveySynchronizationObject>> synchproductIdsToDelete = surveySynchronizationObjectCollection.getObjectsToRemove();
							
							//Populate custom cluster - add and delete synchronized elements
							EntityIdentity entityIdentity = new EntityIdentity("ConsumerPromotionObjectCategoryId", consumerPromotionObjectCategoryId);
							ConsumerPromotionObjectCategory consumerPromotionObjectCategory = (ConsumerPromotionObjectCategory) consumerPromotionObjectCategoryRepository.find(entityIdentity);
							// The promotion's type is set on the fetched category before the
							// category is used for the object lookup and attached to new objects.
							consumerPromotionObjectCategory.setConsumerPromotionTypeId(consumerPromotion.getConsumerPromotionTypeId());
							//find consumer promotion object associated to consumer promotion and category
							List<ConsumerPromotionObject> consumerPromotionObjects = 
									consumerPromotionObjectRepository.findObjectsForPromotionRealizationAndCategory(consumerPromotion, consumerPromotionObjectCategory);
							
							//Delete consumer promotion objects that are removed or no longer among the synchronized values
							if(consumerPromotionObjects != null)
							{
								// Same rule as for roles: objects whose id is listed for removal
								// or absent from the add map are deleted.
								for(ConsumerPromotionObject consumerPromotionObject : consumerPromotionObjects)
								{
									Integer productId =  consumerPromotionObject.getObjectEntityElementId();
									
									//Delete existing objects to remove - not existing in the new synchronized objects
									if((synchproductIdsToDelete != null && synchproductIdsToDelete.containsKey(productId))
											|| // Or delete not fetched
											(synchProductIdsToAdd == null || !synchProductIdsToAdd.containsKey(productId)))
									{
										consumerPromotionObject.setState(EntityState.Deleted);
										consumerPromotionObject.persist();
									}
								}
								
								consumerPromotionObjects.clear();
							}
							
							if(synchProductIdsToAdd != null && !synchProductIdsToAdd.isEmpty())
							{	
								//Add new consumer promotion objects to the cluster
								
								for(Integer synchronizationProductId : synchProductIdsToAdd.keySet())
								{
									// An id may already be stored as a Product or as an
									// AttributeEntry object. Both are checked so the same id is
									// never added twice under different entities.
									boolean hasProduct = consumerPromotionObjectRepository.existObject( 										
											consumerPromotionObjectCategoryId,
											EntityType.ConsumerPromotion.getValue(), 
											consumerPromotionId,
											EntityType.Product.getValue(),
											synchronizationProductId);
									
									boolean hasAttributeEntry = consumerPromotionObjectRepository.existObject( 										
											consumerPromotionObjectCategoryId,
											EntityType.ConsumerPromotion.getValue(), 
											consumerPromotionId,
											EntityType.AttributeEntry.getValue(),
											synchronizationProductId);
									
									//Object does not exist then save new object.
									if(!hasProduct && !hasAttributeEntry)
									{
										// The category's file entity decides the entity of the saved object.
										Integer saveEntityId = consumerPromotionObjectCategory.getFileEntityId().intValue() == 75 ? 82 : 17;
										ConsumerPromotionObject consumerPromotionObject = new ConsumerPromotionObject();
										consumerPromotionObject.setEntityId(EntityType.ConsumerPromotion.getValue());
										consumerPromotionObject.setEntityElementId(consumerPromotionId);
										consumerPromotionObject.setObjectEntityId(saveEntityId);
										consumerPromotionObject.setObjectEntityElementId(synchronizationProductId);
										consumerPromotionObject.setConsumerPromotionObjectCategory(consumerPromotionObjectCategory);
										consumerPromotionObject.persist();
									}
								}
							}
						}
						break;
					}
					
					case CustomActivity:
					{
						while(entitiesIterator.hasNext())
						{
							Entry<Integer, SurveySynchronizationObjectCollection> entryEntities = entitiesIterator.next();
							Integer consumerPromotionActivityCategoryId = entryEntities.getKey();
							SurveySynchronizationObjectCollection surveySynchronizationObjectCollection = entryEntities.getValue();
							// Existing activities are keyed under the ConsumerPromotionActivity
							// entity, while new ones to create are keyed by activity type under
							// ConsumerPromotionActivityType.
							Map<Integer, List<SurveySynchronizationObject>>  existingActivityIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd(EntityType.ConsumerPromotionActivity.getValue());
							Map<Integer, List<SurveySynchronizationObject>> existingActivityIdsToDelete = surveySynchronizationObjectCollection.getObjectsToRemove(EntityType.ConsumerPromotionActivity.getValue());
							Map<Integer, List<SurveySynchronizationObject>> availableActivityTypeIdsToAdd = surveySynchronizationObjectCollection.getObjectsToAdd(EntityType.ConsumerPromotionActivityType.getValue());
							SparseArray<ConsumerPromotionActivity> consumerPromotionActivities = consumerPromotionActivityRepository.findActivitiesForPromotionRealization(consumerPromotion, consumerPromotionActivityCategoryId);
							
							// Size is read once; the loop only changes states and does not add or
							// remove entries.
							int size = consumerPromotionActivities.size();
							for(int i = 0; i < size;i++)
							{
								ConsumerPromotionActivity consumerPromotionActivity = consumerPromotionActivities.valueAt(i);
								Integer consumerPromotionActivityId = consumerPromotionActivity.getConsumerPromotionActivityId();	
								//Delete existing activities to remove - not existing in the new synchronized activities
								if((existingActivityIdsToDelete != null && existingActivityIdsToDelete.containsKey(consumerPromotionActivityId))
										|| // Or delete not fetched
										(existingActivityIdsToAdd == null || !existingActivityIdsToAdd.containsKey(consumerPromotionActivityId)))
								{
									consumerPromotionActivity.setState(EntityState.Deleted);
									consumerPromotionActivity.persist();
								}
							}
							
							consumerPromotionActivities.clear();
							
							//Add new activities to be synchronized
							if(availableActivityTypeIdsToAdd != null && !availableActivityTypeIdsToAdd.isEmpty())
							{
								Iterator<Entry<Integer, List<SurveySynchronizationObject>>> activityTypeIterator = availableActivityTypeIdsToAdd.entrySet().iterator();
								while(activityTypeIterator.hasNext())
								{
									Entry<Integer, List<SurveySynchronizationObject>> activityTypeEntry = activityTypeIterator.next();
									Integer consumerPromotionActivityTypeId = activityTypeEntry.getKey(); 
									
									// One new activity is created per synchronization object, so
									// two objects under the same type create two activities.
									for(SurveySynchronizationObject surveySynchronizationObject : activityTypeEntry.getValue())
									{
										// The lookup does not depend on the loop object, so it
										// returns the same id for every object of this type.
										Integer consumerPromotionTypeActivityAvailableTypeId = consumerPromotionTypeAvailableActivityTypeRepository.getConsumerPromotionTypeActivityAvailableTypeId(
												consumerPromotion.getConsumerPromotionTypeId(), 
												consumerPromotionActivityCategoryId, 
												consumerPromotionActivityTypeId);
										
										// New activities start on the promotion's start date and
										// carry the category they were synchronized under.
										ConsumerPromotionActivity consumerPromotionActivity = new ConsumerPromotionActivity(
												null,
                                                consumerPromotion, 
                                                consumerPromotionActivityTypeId,
                                                null,
                                                consumerPromotion.getDateStart(),
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                consumerPromotionTypeActivityAvailableTypeId,
                                                consumerPromotionActivityCategoryId, 
                                                null,
                                                null);
										
										// The state is set explicitly so persist inserts the
										// activity.
										consumerPromotionActivity.setState(EntityState.New);
										consumerPromotionActivity.persist();
										//Set new activity id for future attaching attributes
										surveySynchronizationObject.setObjectId(consumerPromotionActivity.getConsumerPromotionActivityId());	
									}
								}
							}
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Dispatches each source by its entity id: party roles get features, products and catalog
	 * entries get KPI values, and anything else goes to modifyOtherEntities. A null entity id
	 * throws on unboxing.
	 */
	public void saveSynchronizedValues(Map<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> synchronizationSources) throws Exception
	{
		for(Entry<SurveySynchronizationSource, Map<Pair<Integer, Integer>, Object>> entry : synchronizationSources.entrySet())
		{
			SurveySynchronizationSource key = entry.getKey();
			Map<Pair<Integer, Integer>, Object> features = entry.getValue();
			// intValue is needed because the Integer is compared with a primitive from EntityType.
			if (key.getEntityId().intValue() == EntityType.PartyRole.getValue())
			{				
				Integer entityElementId = key.getEntityElementId();			
				modifyPartyRoleFeatures(entityElementId, features);
			}
			else if (key.getEntityId().intValue() == EntityType.Product.getValue())
			{	
				
				Integer entityElementId = key.getEntityElementId();
				modifyKPIValuesCollection(entityElementId, features);
			}
			else if (key.getEntityId().intValue() == EntityType.ProductCatalogEntry.getValue())
			{
				Integer entityElementId = key.getEntityElementId();
				modifyKPIValuesCollectionForProductCatalogEntryId(entityElementId, features);
			}
			else 
			{
				modifyOtherEntities(key, features);
			}
		}
	}
	
}
