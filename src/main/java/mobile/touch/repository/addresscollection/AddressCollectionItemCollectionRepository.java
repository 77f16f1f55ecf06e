/*
 * Loads the address collection items saved on an earlier record so they can serve as defaults for
 * a new Document, Communication or Survey. getAddressCollectionItemsFromPrevious asks
 * createElementIdSubQuery for a subquery that picks the single most recent earlier record of the
 * same definition. It splices that subquery into the main item query and binds every parameter
 * from one list that both methods fill. createIndexTable resolves column positions once, and
 * createAddressCollectionItem turns each row into an item. When no subquery applies, no query runs
 * and an empty list is returned.
 */
package mobile.touch.repository.addresscollection;

import zallatia.common.ApplicationContext;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.addresscollection.AddressCollectionDefinition;
import mobile.touch.domain.entity.addresscollection.AddressCollectionItem;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.survey.Survey;

public class AddressCollectionItemCollectionRepository
{	
/**
 * Reads the items of the address collection attached to the one element returned by the spliced
 * subquery. For manual items the displayed address is the stored Address. Otherwise padr.EntityId
 * picks which of the four address tables supplies it, and each table is joined only under the same
 * code the CASE reads it with. The final filter drops non-manual items whose address resolves in
 * none of those tables, so an unresolved party address yields no row rather than a null address.
 */
private static final String SelectAddressCollectionItemCollectionQuery = 
"select \n" +
"  adrci.AddressCollectionItemDefinitionId as definitionId, \n" +
"  adrci.AddressOfPartyRoleId as addressPartyRoleId, \n" +
"  adrci.PartyAddressId as partyAddressId, \n" +
"  case \n" +
"    when adrci.IsManual = 1 then adrci.Address \n" +
"    else \n" +
"      case \n" +
"        when (padr.EntityId = 38) then adrg.Address \n" +
"        when (padr.EntityId = 40) then adre.Email \n" +
"        when (padr.EntityId = 41) then adrt.Number \n" +
"        when (padr.EntityId = 42) then adrw.Url \n" +
"        else null \n" +
"      end \n" +
"  end as partyAddress, \n" +
"  adrci.IsManual as isManual, \n" +
"  padr.UseName as useName, \n" +
"  pr.Name as partyName \n" +
" from \n" +
"  dbo_AddressCollection adrc \n" +
"  join (#LastElementId#) last on last.LastElementId = adrc.EntityElementId \n" +
"  join dbo_AddressCollectionItem adrci on adrci.AddressCollectionId = adrc.AddressCollectionId \n" +
"  left outer join dbo_PartyRole pr on pr.PartyRoleId = adrci.AddressOfPartyRoleId \n" + 
"  left outer join dbo_PartyAddress padr on padr.PartyId = pr.PartyId and padr.AddressId = adrci.PartyAddressId \n" +
"  left outer join dbo_AddressGeo adrg on adrg.AddressGeoId = padr.AddressId  and padr.EntityId = 38 \n" +
"  left outer join dbo_AddressEmail adre on adre.AddressEmailId = padr.AddressId  and padr.EntityId = 40 \n" +
"  left outer join dbo_AddressTelecom adrt on adrt.AddressTelecomId = padr.AddressId  and padr.EntityId = 41 \n" +
"  left outer join dbo_AddressWebPage adrw on adrw.AddressWebPageId = padr.AddressId  and padr.EntityId = 42 \n" +
"where \n" + 
"  adrc.EntityId = @AddressCollectionEntityId \n" +
"  and (adrci.IsManual = 1 or adrg.Address is not null or adrt.Number is not null or adre.Email is not null or adrw.Url is not null)";
	
private static final String SelectElementIdFromCommunicationContentAssignmentEntityWithLastExecution =
"SELECT CommunicationId as LastElementId \n" +
"FROM \n" +
" dbo_Communication com \n" +
" JOIN dbo_CommunicationPossibleContentDefinition compcd on compcd.CommunicationContentDefinitionId = com.CommunicationContentDefinitionId \n" +
" JOIN dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 \n" +
"WHERE \n" +
" com.CommunicationDefinitionId = @DefinitionId \n" +
" AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) \n" +
" AND ifnull(CustomerPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) \n" +
"ORDER BY \n" +
" DateInitiated DESC \n" +
"LIMIT 1 \n";

private static final String SelectElementIdFromCommunicationContentAssignmentEntityWithLastExecutionWithinSchedule = 
"SELECT CommunicationId as LastElementId \n" +
"FROM \n" +
" dbo_Communication com \n" +
" JOIN dbo_CommunicationPossibleContentDefinition compcd on compcd.CommunicationContentDefinitionId = com.CommunicationContentDefinitionId \n" +
" JOIN dbo_StatusMarker sm on com.CommunicationStatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 4 \n" +
" JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 140 \n" +
"       AND ads.ActionDefinitionId = com.CommunicationDefinitionId \n" +
"       AND @Date BETWEEN ads.DateStart AND ifnull(ads.DateEnd, @Date) \n" +
"WHERE \n" +
" com.CommunicationDefinitionId = @DefinitionId \n" +
" AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) \n" +
" AND ifnull(CustomerPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) \n" +
" AND DateInitiated BETWEEN ads.DateStart AND IFNULL(ads.DateEnd, @Date) \n" +
"ORDER BY \n" +
" DateInitiated DESC \n" +
"LIMIT 1 \n";
    
/**
 * Picks the newest DocumentId by CreateDate for the definition. Creator and client come from party
 * summaries joined with role types 4 and 2. The linked entity and element must equal those of the
 * current document, with null read as 0 on both sides, so an unlinked document only matches
 * earlier unlinked ones.
 */
private static final String SelectElementIdFromDocumentEntityWithLastExecution =
"SELECT DocumentId as LastElementId \n" +
"FROM \n" +
" dbo_Document doc \n" +
" JOIN dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 \n" +
" left outer join dbo_DocumentPartySummary crtdocps on crtdocps.EntityId = 114 and crtdocps.DocumentRoleTypeId = 4 and crtdocps.EntityElementId = doc.DocumentId \n" +
" left outer join dbo_PartySummary crtps on crtps.PartySummaryId = crtdocps.PartySummaryId \n" +                          
" left outer join dbo_DocumentPartySummary clidocps on clidocps.EntityId = 114 and clidocps.DocumentRoleTypeId = 2 and clidocps.EntityElementId = doc.DocumentId \n" +
" left outer join dbo_PartySummary clips on clips.PartySummaryId = clidocps.PartySummaryId \n" +
"WHERE \n" +
" doc.DocumentDefinitionId = @DefinitionId \n" +
" AND crtps.PartyRoleId = IFNULL(@UserId, crtps.PartyRoleId) \n" +
" AND ifnull(clips.PartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) \n" +
" AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) \n" +
" AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) \n" +
"ORDER BY \n" +
" CreateDate DESC \n" +
"LIMIT 1 \n";

private static final String SelectElementIdFromDocumentEntityWithLastExecutionWithinSchedule = 
"SELECT DocumentId as LastElementId \n" +
"FROM \n" +
" dbo_Document doc \n" +
" JOIN dbo_StatusMarker sm on doc.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 \n" +
" JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 109 \n" +
"       AND ads.ActionDefinitionId = doc.DocumentDefinitionId \n"+
"       AND @Date BETWEEN ads.DateStart AND ifnull(ads.DateEnd, @Date) \n" +
" left outer join dbo_DocumentPartySummary crtdocps on crtdocps.EntityId = 114 and crtdocps.DocumentRoleTypeId = 4 and crtdocps.EntityElementId = doc.DocumentId \n" +
" left outer join dbo_PartySummary crtps on crtps.PartySummaryId = crtdocps.PartySummaryId \n" +
" left outer join dbo_DocumentPartySummary clidocps on clidocps.EntityId = 114 and clidocps.DocumentRoleTypeId = 2 and clidocps.EntityElementId = doc.DocumentId \n" +
" left outer join dbo_PartySummary clips on clips.PartySummaryId = clidocps.PartySummaryId \n" +
"WHERE \n" +
" doc.DocumentDefinitionId = @DefinitionId \n" +
" AND crtps.PartyRoleId = IFNULL(@UserId, crtps.PartyRoleId) \n" +
" AND ifnull(clips.PartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) \n" +
" AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) \n" +
" AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) \n" +
" AND CreateDate BETWEEN ads.DateStart AND IFNULL(ads.DateEnd, @Date) \n" +
"ORDER BY \n" +
" CreateDate DESC \n" +
"LIMIT 1 \n";
    
/**
 * Survey counterpart of the document query; creator and client are read directly from the survey
 * row instead of from party summaries.
 */
private static final String SelectElementIdFromSurveyDefinitionEntityWithLastExecution =
"SELECT SurveyId as LastElementId \n" +
"FROM \n" +
" dbo_Survey sur \n" +
" JOIN dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 \n" +
"WHERE \n" +
" SurveyDefinitionId = @DefinitionId \n" +
" AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) \n" +
" AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) \n" +
" AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) \n" +
" AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) \n" +
"ORDER BY \n" +
" CreateDate DESC \n" +
"LIMIT 1 \n";

/**
 * Schedule variant of the survey query, using the same window rule as the other schedule queries.
 */
private static final String SelectElementIdFromSurveyDefinitionEntityWithLastExecutionWithinSchedule = 
"SELECT SurveyId as LastElementId \n" +
"FROM \n" +
" dbo_Survey sur \n" +
" JOIN dbo_StatusMarker sm on sur.StatusId = sm.StatusId and sm.StatusMarkerDefinitionId = 5 \n" +
" JOIN dbo_ActionDefinitionSchedule ads ON ads.EntityId = 166 \n" +
"       AND ads.ActionDefinitionId = sur.SurveyDefinitionId \n" +
"       AND @Date BETWEEN ads.DateStart AND ifnull(ads.DateEnd, @Date) \n" +
"WHERE \n" +
" SurveyDefinitionId = @DefinitionId \n" +
" AND CreatorPartyRoleId = IFNULL(@UserId, CreatorPartyRoleId) \n" +
" AND ifnull(ClientPartyRoleId, 0) = ifnull(@ClientPartyRoleId, 0) \n" +
" AND ifnull(LinkedEntityId, 0) = ifnull(@LinkedEntityId, 0) \n" +
" AND ifnull(LinkedEntityElementId, 0) = ifnull(@LinkedEntityElementId, 0) \n" +
" AND CreateDate BETWEEN ads.DateStart AND IFNULL(ads.DateEnd, @Date) \n" +
"ORDER BY \n" +
" CreateDate DESC \n" +
"LIMIT 1 \n";
    
	/**
	 * Returns the items to prefill, or an empty list when the definition has no default mode or
	 * when the entity type and mode give no subquery.
	 */
	public List<AddressCollectionItem> getAddressCollectionItemsFromPrevious(IAddressCollectionSupport connectedEntity, AddressCollectionDefinition addressCollectionDefinition) throws Exception
	{
		List<AddressCollectionItem> result = new ArrayList<AddressCollectionItem>();
		
		Integer defaultValuesModeId = addressCollectionDefinition.getDefaultValuesModeId();
		Integer defaultValueUserModeId = addressCollectionDefinition.getDefaultValueUserModeId();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        
		// Shared with createElementIdSubQuery, which appends its own parameters; every name used
		// by both the main query and the spliced subquery must be in this list before execution.
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		DbParameter definitionIdParam =
        new DbParameterSingleValue("@DefinitionId", DbType.Integer, connectedEntity.getDefinitionId());
		parameterList.add(definitionIdParam);
		
		String selectElementIdQuery;
		
		// A null mode means defaults are off. Skipping the helper here also keeps a null Integer
		// out of its switch on the mode.
		if(defaultValuesModeId == null)
			selectElementIdQuery = null;
		else
			selectElementIdQuery = this.createElementIdSubQuery(connectedEntity, defaultValuesModeId, parameterList);
		
		if(selectElementIdQuery != null)
        {
			// Read only when a subquery exists. It is used both for binding @UserId and for the
			// executor filter below.
			Integer userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		
			// Mode 1 restricts the search to records created by the current user. Any other value
			// binds null, which the IFNULL in each subquery turns into a match on any non-null
			// creator.
			if(defaultValueUserModeId == 1)
			{
				DbParameter userIdParam =
			    new DbParameterSingleValue("@UserId", DbType.Integer, userId);
				parameterList.add(userIdParam);
			}
        	else
        	{
        		DbParameter userIdParam =
        	    new DbParameterSingleValue("@UserId", DbType.Integer, null);
        	    parameterList.add(userIdParam);
        	}

			// Bound in every case because every subquery compares it. A null value matches only
			// earlier records that have no client.
			DbParameter clientPartyRoleIdParam =
			new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer, connectedEntity.getAddressCollectionClientPartyRoleId());
			parameterList.add(clientPartyRoleIdParam);

        	// Plain text substitution turns the subquery into a derived table in the join. Its @
        	// parameters are bound from the same list as the outer query's.
        	String queryTemplate = SelectAddressCollectionItemCollectionQuery.replace("#LastElementId#", selectElementIdQuery);
        	
        	query.setQueryTemplate(queryTemplate);
        	query.setParameterList(parameterList);
        	
        	IDataReader reader = DataBaseManager.getInstance().getDbManager().getDbConnector().executeReader(query);
        	// The reader is closed in the finally block even when mapping a row throws.
        	try
        	{
    		
    		// Ordinals are resolved once before the loop rather than for each row.
    		int[] indexTable = createIndexTable(reader);
    		
    		while(reader.nextResult())
    		{
    			AddressCollectionItem addressCollectionItem = createAddressCollectionItem(reader, indexTable);
    			
    			// Items whose definition gives the executor as address origin are kept only when
    			// they belong to the current user; items of other origins are kept whoever they
    			// belong to. Example: with userId 7, an executor item for party role 9 is skipped
    			// and one for party role 7 is kept.
    			if(addressCollectionItem.getAddressCollectionItemDefinition().getAddressOriginId().equals(AddressOrigin.Executor.getValue()))
    			{
    				if(!addressCollectionItem.getAddressOfPartyRoleId().equals(userId))
    					continue;
    			}
    			
    			result.add(addressCollectionItem);
            }
            
        	}
        	finally
        	{
    		reader.close();
        	}
        }
		
		return result;
	}
	
	/*
	* Method creates an index table (it has to be used with getXXX methods of IDataReader interface).
	*/
	int[] createIndexTable(IDataReader reader)
	{
		// The position of each ordinal is the contract with createAddressCollectionItem: index 0
		// is definitionId and index 6 is partyName. Reordering here requires the same change
		// there.
		int[] result = new int[] {
			reader.getOrdinal("definitionId"),
			reader.getOrdinal("addressPartyRoleId"),
			reader.getOrdinal("partyAddressId"),
			reader.getOrdinal("partyAddress"),
			reader.getOrdinal("isManual"),
			reader.getOrdinal("useName"),
			reader.getOrdinal("partyName")			
		};
		
		return result;
	}
	
	private AddressCollectionItem createAddressCollectionItem(IDataReader reader, int[] indexTable)
	{
		// Each value is read through the ordinal stored at the matching position of indexTable.
		Integer definitionId = reader.getInt32(indexTable[0]);
		Integer addressPartyRoleId = reader.getInt32(indexTable[1]);
		Integer partyAddressId = reader.getNInt32(indexTable[2]);
		String partyAddress = reader.getNString(indexTable[3]);
		Integer isManual = reader.getInt32(indexTable[4]);
		String useName = reader.getNString(indexTable[5]);
		String partyName = reader.getString(indexTable[6]);
		
		AddressCollectionItem addressCollectionItem = new AddressCollectionItem();
		addressCollectionItem.setAddressCollectionItemDefinitionId(definitionId);
		addressCollectionItem.setAddressOfPartyRoleId(addressPartyRoleId);
		addressCollectionItem.setPartyAddressId(partyAddressId);
		addressCollectionItem.setIsManual(isManual);
		
		// A manual item also stores the text as its manual address. The selected address is set
		// for both kinds, so a non-manual item carries the resolved party address there.
		if(isManual == 1)
		{
			addressCollectionItem.setManualAddress(partyAddress);
		}
		
		addressCollectionItem.setPartyRoleName(partyName);
		addressCollectionItem.setSelectedAddress(partyAddress);
		addressCollectionItem.setAddressUseName(useName);
		
		return addressCollectionItem;
	}
	
	/**
	 * Chooses the subquery from the connected entity's type and the mode. As a side effect it
	 * appends the parameters that the subquery and the main query need. These are appended even
	 * when the mode is neither 2 nor 3 and null is returned.
	 */
	private String createElementIdSubQuery(IAddressCollectionSupport connectedEntity, Integer defaultValuesModeId, List<DbParameter> parameterList)
	{
		String selectElementIdQuery = null;
		
		// The type taken from this id decides the casts below, so each case relies on
		// connectedEntity being the class it casts to.
		int entityTypeId = connectedEntity.getAddressCollectionEntityId(); 
		EntityType entityType = EntityType.getType(entityTypeId);
		
		switch (entityType)
		{
			case Document:
			    {
					Document document = (Document)connectedEntity;
				    
		            DbParameter linkedEntityIdParam =
		            new DbParameterSingleValue("@LinkedEntityId", DbType.Integer, document.getLinkedEntityId());
					parameterList.add(linkedEntityIdParam);
					
					DbParameter linkedEntityElementIdParam =
	            	new DbParameterSingleValue("@LinkedEntityElementId", DbType.Integer, document.getLinkedEntityElementId());
					parameterList.add(linkedEntityElementIdParam);
					
					// The current document's creation date; only the schedule query reads it, but
					// it is bound for both modes.
					DbParameter dateParam =
					new DbParameterSingleValue("@Date", DbType.DateTime, document.getCreateDate());
					parameterList.add(dateParam);
					
					// Restricts the main query to collections owned by documents, matching the
					// DocumentId the subquery returns.
					DbParameter addressCollectionEntityIdParam =
					new DbParameterSingleValue("@AddressCollectionEntityId", DbType.Integer, EntityType.Document.getValue());
					parameterList.add(addressCollectionEntityIdParam);
					
					switch(defaultValuesModeId)
					{
					case 2: // last execution
						selectElementIdQuery = SelectElementIdFromDocumentEntityWithLastExecution;
						break;
					case 3: // last execution within schedule
						selectElementIdQuery = SelectElementIdFromDocumentEntityWithLastExecutionWithinSchedule;
						break;
					default:
						break;
					}

					break;
			    }
			case CommunicationContentAssignment:
			{
				Communication communication;
				
				// An execution is resolved to its communication so the date and the collection
				// owner come from the communication itself.
				if(connectedEntity instanceof CommunicationExecution)
					communication = ((CommunicationExecution)connectedEntity).getCommunication();
				else
					communication = (Communication)connectedEntity;

				// The communication's DateSystemStart is the reference date for the schedule
				// window. The communication queries use no linked-entity parameters, so none are
				// bound in this case.
				DbParameter dateParam =
				new DbParameterSingleValue("@Date", DbType.DateTime, communication.getDateSystemStart());
				parameterList.add(dateParam);
				
				// Uses the Communication type rather than the case's type, because the subquery
				// returns a CommunicationId.
				DbParameter addressCollectionEntityIdParam =
				new DbParameterSingleValue("@AddressCollectionEntityId", DbType.Integer, EntityType.Communication.getValue());
				parameterList.add(addressCollectionEntityIdParam);
				
				switch (defaultValuesModeId)
				{
				case 2: // last execution
					selectElementIdQuery = SelectElementIdFromCommunicationContentAssignmentEntityWithLastExecution;
					break;
				case 3: // last execution within schedule
					selectElementIdQuery = SelectElementIdFromCommunicationContentAssignmentEntityWithLastExecutionWithinSchedule;
					break;	
				default:
					break;
				}
				
				break;
			}
			case SurveyDefinition:
			{
				Survey survey = (Survey)connectedEntity;
				
				DbParameter linkedEntityIdParam =
				new DbParameterSingleValue("@LinkedEntityId", DbType.Integer, survey.getLinkedEntityId());
				parameterList.add(linkedEntityIdParam);
				
				DbParameter linkedEntityElementIdParam =
	            new DbParameterSingleValue("@LinkedEntityElementId", DbType.Integer, survey.getLinkedEntityElementId());
				parameterList.add(linkedEntityElementIdParam);
				
				DbParameter dateParam =
				new DbParameterSingleValue("@Date", DbType.DateTime, survey.getCreateDate());
				parameterList.add(dateParam);
				
				// Uses the Survey type although the case is SurveyDefinition, because the subquery
				// returns a SurveyId.
				DbParameter addressCollectionEntityIdParam =
				new DbParameterSingleValue("@AddressCollectionEntityId", DbType.Integer, EntityType.Survey.getValue());
				parameterList.add(addressCollectionEntityIdParam);
				
				switch(defaultValuesModeId)
				{
				case 2: // last execution
					selectElementIdQuery = SelectElementIdFromSurveyDefinitionEntityWithLastExecution;
					break;
				case 3: // last execution within schedule
					selectElementIdQuery = SelectElementIdFromSurveyDefinitionEntityWithLastExecutionWithinSchedule;
					break;
				default:
					break;
				}
				
				break;
			}
			// Other entity types get no subquery, and the caller then returns an empty list.
			default:
				break;	
		}
		
		// Null when the entity type or the mode is unsupported. Parameters appended before that
		// point stay in the caller's list.
		return selectElementIdQuery;
	}
}
