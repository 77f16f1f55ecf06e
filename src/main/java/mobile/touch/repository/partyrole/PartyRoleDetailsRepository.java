/*
 * Builds a name/value details table for the single PartyRole taken from the request. The table
 * holds the fixed rows first: id, display name, then either prefix and middle name for a person or
 * the short name otherwise, then status and external number. Any of these except the id can be
 * dropped through the request's excluded mappings. Next come the rows for attendant and payer
 * owners, then the attribute rows grouped by classification, all in one section under the current
 * group number. Owner rows must be built first, because that step sets the payer-classifying id
 * list that the attribute filter reads; without it, contains would be called on a null list.
 */
package mobile.touch.repository.partyrole;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.party.OrganizationName;
import mobile.touch.domain.entity.party.PersonName;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwner;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerCollectionsByStereotypeCollection;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerStereotype;
import mobile.touch.domain.entity.partyroleowner.PartyRoleOwnerType;
import mobile.touch.repository.BaseNameValueRepository;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.status.StatusRepository;

import neon.core.rules.RulesManager;

public class PartyRoleDetailsRepository 
	extends BaseNameValueRepository
{
	private final static String MAPPING_EXCLUDED_MAPPINGS = "ExcludedMappings";

	private final static String MAPPING_DEFAULT_SHORT_NAME = "DefaultShortName";
	
	private final static String MAPPING_DISPLAY_NAME_TEXT = "DisplayNameText";
	
	private final static String MAPPING_EXTERNAL_NUMBER = "ExternalNumber";
	
	private final static String MAPPING_ID = "Id";
	
	private final static String MAPPING_MIDDLE_NAME = "MiddleName";

	private final static String MAPPING_NAME = "Name";
	
	private final static String MAPPING_PREFIX = "Prefix";
	
	private final static String MAPPING_SHORT_NAME = "ShortName";

	private final static String MAPPING_STATUS = "Status";
	
	private final static String MAPPING_STATUS_NAME = "StatusName";
	
	private final static String MAPPING_VALUE = "Value";
	
	//DESCRIPTIONS
	private final static String DESC_EXTERNAL_NUMBER = Dictionary.getInstance().translate("a0865be1-57e8-4ffe-b9ab-a041c4d43e68", "Numer zewnętrzny", ContextType.UserMessage);
	
	/**
	 * Each description is translated once, when the class is initialised, from its key and default
	 * text, so the labels stay fixed for the life of the process.
	 */
	private final static String DESC_ID = Dictionary.getInstance().translate("d0199360-6266-447a-811f-c5a5b69706ef", "Id", ContextType.UserMessage);
	
	private final static String DESC_MIDDLE_NAME = Dictionary.getInstance().translate("0a4bafe2-d2a1-43ac-a58d-e1e881790eeb", "Drugie imię", ContextType.UserMessage);
	
	private final static String DESC_NAME = Dictionary.getInstance().translate("279df8cc-de1c-43fb-9e36-8fe71734157f", "Nazwa", ContextType.UserMessage);
	
	private final static String DESC_PREFIX = Dictionary.getInstance().translate("c023e2a6-bb87-4a37-ba10-6885d32474cd", "Tytuł", ContextType.UserMessage);
	
	private final static String DESC_SHORT_NAME = Dictionary.getInstance().translate("8e532a1c-3662-40ab-911f-52d101955b07", "Skrót", ContextType.UserMessage);
	
	private final static String DESC_STATUS = Dictionary.getInstance().translate("bf7cc8c5-9ed5-436c-b2af-1dce2662fdd2", "Status", ContextType.UserMessage);
	
	/**
	 * Section label that every row produced by this repository is placed under.
	 */
	private final static String DETAILS_SECTION = Dictionary.getInstance().translate("c3ffee6a-334f-4be6-a049-8896978e8cd6", "Szczegóły", ContextType.UserMessage);
	
	/**
	 * Lista identyfikatorów atrybutów klasyfikujących płatnika.
	 */
	private List<Integer> _payerClassifyingAttributeIds;


	/**
	 * Numer grupy o kolumnach.
	 */
	private int _groupId;

	/**
	 * Initializes a new instance of the PartyRoleDetailsRepository class.
	 * 
	 * @param repositoryIdentity
	 *            Object return a repository identity.
	 */
	public PartyRoleDetailsRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	/**
	 * Returns data from a server environment.
	 * 
	 * @param clientChangeInfo
	 * The information about user and his mobile device.
	 * @param entityDataChangeInfo
	 * Objects containing information about the requested data.
	 * @param sortManager
	 * Objects containing information about a sort.
	 * @param filterManager
	 * Objects containing information about a filters.
	 * @throws Exception 
	 * 
	 * @return Returns an IData type object.
	 */
    @SuppressWarnings("unchecked")
	@Override
	public IData getData(ClientRequestInfo clientChangeInfo, EntityData entityDataChangeInfo, SortManager sortManager, FilterManager filterManager) 
		throws Exception
	{
    	Entity partyRoleEntity = EntityType.PartyRole.getEntity();
    	PartyRole partyRole = (PartyRole)entityDataChangeInfo.getFirstElement(partyRoleEntity);
		// A null list means nothing is excluded, which is why every optional row below checks for
		// null before calling contains.
		List<String> excludedMappings = (List<String>) entityDataChangeInfo.getEntityValueFromDataCollection("ExcludedMappings", EntityType.ListProperties.getEntity()); 
    	
    	// The role is required; every later step reads from it.
    	if(partyRole == null)
    		throw new LibraryException(Dictionary.getInstance().translate("929527c4-5a7b-4a90-ae3e-21207e373d1b", "Nie odnaleziono encji PartyRole w żądanych danych", ContextType.Error));
    	
		DataTable dataTable = new DataTable();
		this.createColumns(dataTable, true);

		Integer partyRoleId = partyRole.getId();
		
		// The counter lives on the instance, so each call on the same repository opens a new
		// group: the first call uses 1, the next uses 2. Every row of one call shares that value.
		this._groupId++;

		this.createRow(dataTable, partyRole, MAPPING_ID, DESC_ID, partyRoleId.toString(), null, this._groupId, DETAILS_SECTION);		
		
		// Exclusion is keyed by "Name" while the row is bound to the DisplayNameText mapping, so
		// excluded = ["Name"] hides the display-name row. Status and short name follow the same
		// split between exclusion key and row mapping.
		if(excludedMappings == null || !excludedMappings.contains(MAPPING_NAME))
			this.createRow(dataTable, partyRole, MAPPING_DISPLAY_NAME_TEXT, DESC_NAME, partyRole.getDisplayNameText(), null, this._groupId, DETAILS_SECTION);
		
		// A person gets prefix and middle-name rows from the default person name. Any other party
		// gets a short-name row. Each of these rows is written only when its value is non-null.
		if(partyRole.isPerson())
		{
			PersonName personName = partyRole.getDefaultPersonName();
			
			if(personName != null)
			{
				// These rows are bound to the PersonName object, not to the role, so their mapping
				// resolves against that name.
				if(personName.getPrefix() != null && (excludedMappings == null || !excludedMappings.contains(MAPPING_PREFIX)))
					this.createRow(dataTable, personName, MAPPING_PREFIX, DESC_PREFIX, personName.getPrefix(), null, this._groupId, DETAILS_SECTION);
			
				if((personName.getMiddleName() != null) && (excludedMappings == null || !excludedMappings.contains(MAPPING_MIDDLE_NAME)))
					this.createRow(dataTable, personName, MAPPING_MIDDLE_NAME, DESC_MIDDLE_NAME, personName.getMiddleName(), null, this._groupId, DETAILS_SECTION);
			}
		}
		else
		{
			if(excludedMappings == null || !excludedMappings.contains(MAPPING_SHORT_NAME))
			{
				OrganizationName shortName = partyRole.getDefaultShortName();
				if(shortName != null)
					this.createRow(dataTable, partyRole, MAPPING_DEFAULT_SHORT_NAME, DESC_SHORT_NAME, shortName.getName(), null, this._groupId, DETAILS_SECTION);
			}
		}
		
		// The stored status id is turned into a readable name through the status repository before
		// the row is written.
		if(excludedMappings == null || !excludedMappings.contains(MAPPING_STATUS))
			this.createRow(dataTable, partyRole, MAPPING_STATUS_NAME, DESC_STATUS, findStatusName(partyRole.getStatusId()), null, this._groupId, DETAILS_SECTION);
		
		if(excludedMappings == null || !excludedMappings.contains(MAPPING_EXTERNAL_NUMBER))
			this.createRow(dataTable, partyRole, MAPPING_EXTERNAL_NUMBER, DESC_EXTERNAL_NUMBER, partyRole.getExternalNumber(), null, this._groupId, DETAILS_SECTION);
		
		
		
		// Owners first: this call fills _payerClassifyingAttributeIds, which the attribute step
		// needs.
		this.createRowsForPartyRoleOwners(partyRole, dataTable);		
        this.createRowsForAttributes(partyRole, dataTable);
        
        return new Data(dataTable);
	}
	
    /**
     * Dodaje atrybuty z kolekcji do listy.
     * 
     * @param values Lista.
     * @param attributeValues Słownik atrybutów.
     */
    private void addValidAttributes(List<AttributeValue> values, Map<Integer, ? extends AttributeValue> attributeValues)
    {
        // Entries whose key is in the payer-classifying list are skipped. For example, with the
        // list [5] and the map {5: a, 7: b}, only b is added. The list must already be set, so
        // this runs only after createRowsForPartyRoleOwners.
        for (Map.Entry<Integer, ? extends AttributeValue> attributeValue : attributeValues.entrySet())
        {
        	if(!this._payerClassifyingAttributeIds.contains(attributeValue.getKey()))
        	{
        		values.add(attributeValue.getValue());
        	}
        }
    }
    
    /**
     * Tworzy wiersze dla atrybutów partii oraz ról partii.
     * 
     * @param partyRole Wnioskowana rola partii.
     * @param dataTable Tabela danych, do której należy dodać wiersze.
     * 
     * @throws Exception
     */
    private void createRowsForAttributes(PartyRole partyRole, DataTable dataTable)
    	throws Exception
    {
        List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();
        
        // Party attributes are collected before role attributes, in the order one-of-many, simple,
        // list, and all of them pass through the same payer filter.
        this.addValidAttributes(attributeValues, partyRole.getPartyOneOfManyAttributes());
        this.addValidAttributes(attributeValues, partyRole.getPartySimpleAttributes());
        this.addValidAttributes(attributeValues, partyRole.getPartyListAttributes());
        this.addValidAttributes(attributeValues, partyRole.getPartyRoleOneOfManyAttributes());
        this.addValidAttributes(attributeValues, partyRole.getPartyRoleSimpleAttributes());
        this.addValidAttributes(attributeValues, partyRole.getPartyRoleListAttributes());
        
        
        // The filtered attributes are handed to the inherited classification grouping, keyed by
        // the role's type, with the current group number passed for both group arguments.
        this.createRowsByClassification(dataTable, EntityType.PartyRoleType.getValue(), partyRole.getPartyRoleTypeId(), attributeValues, MAPPING_VALUE, this._groupId, this._groupId, DETAILS_SECTION);
    }
    
    
    /**
     * Tworzy wiersze dla kolekcji RPP o zadanym stereotypie.
     * 
     * @param partyRoleOwnerCollection Kolekcja obiektów RPP.
     * @param partyRole Wnioskowana rola partii.
     * @param dataTable Tabela danych.
     * 
     * @throws Exception
     */
    private void createRowsForPartyRoleOwnerCollectionByStereotype(@Nullable PartyRoleOwnerCollection partyRoleOwnerCollection, @NonNull PartyRole partyRole, @NonNull DataTable dataTable)
    	throws Exception
    {
    	// A missing collection for a stereotype adds no rows.
    	if(partyRoleOwnerCollection != null)
    	{
    		RulesManager rulesManager = RulesManager.getInstance();
    		
    		Collection<PartyRoleOwner> partyRoleOwners = partyRoleOwnerCollection.values();
    		
    		for(PartyRoleOwner partyRoleOwner : partyRoleOwners)
    		{
    			PartyRoleOwnerType partyRoleOwnerType = partyRoleOwner.getPartyRoleOwnerType();
    			
    			if(partyRoleOwnerType != null)
    			{
    				Integer ruleId = partyRoleOwnerType.getVisibleRuleSetId();
    				// Each owner type's visibility rule is evaluated against the requested role,
    				// and only owners whose rule yields true produce rows.
    				boolean isVisible = rulesManager.calculateFromRule(ruleId, true, partyRole);
    				
    				if(isVisible)
    				{
    					Integer payerClassifyingAttributeId = partyRoleOwnerType.getPayerClassifyingAttributeId();
    					
    					if(payerClassifyingAttributeId != null)
    					{
    						// The owner type's classifying attribute is looked up among all of the
    						// role's attributes, and its row is written just before the owner's
    						// own row, with its colour passed through.
    						AttributeValue attributeValue = partyRole.getAllAttributes().get(payerClassifyingAttributeId);
    						
    						if(attributeValue != null)
        					this.createRow(dataTable, attributeValue, MAPPING_VALUE, attributeValue.getAttributeName(), attributeValue.getDisplayValue(),
        							attributeValue.getColorRGB(), this._groupId, DETAILS_SECTION);
    					}
    					
    					String name = partyRoleOwnerType.getName();
    					
    					Integer appUserId = partyRoleOwner.getAppUserId();
    					// Stays empty when the owner has no app user id or no PartyRole is found
    					// for it, so the row still appears with a blank value.
    					String value = "";
    					
    					if(appUserId != null)
    					{
    						PartyRole ownerPartyRole = PartyRole.find(appUserId);
    						
    						if(ownerPartyRole != null)
    							value = ownerPartyRole.getName();
    					}
                       
    					// The owner row has no binding object or mapping; it shows only the owner
    					// type name as label and the owner's role name as value.
    					this.createRow(dataTable, null, null, name, value, null, this._groupId, DETAILS_SECTION);
    				}
    			}
    		}
    	}
    }
    
    
    /**
     * Tworzy wiersze dla RPP partii.
     * 
     * @param partyRole Wnioskowana rola partii.
     * @param dataTable Tabela danych, do której należy dodać wiersze.
     * 
     * @throws Exception
     */
    private void createRowsForPartyRoleOwners(@NonNull PartyRole partyRole, @NonNull DataTable dataTable)
    	throws Exception
    {
    	PartyRoleOwnerCollectionsByStereotypeCollection partyRoleOwnerCollectionsByStereotypeCollection = partyRole.getPartyRoleOwners();
    	// Stored on the instance for addValidAttributes; it is replaced on every getData call.
    	this._payerClassifyingAttributeIds = partyRole.getPayerClassifyingAttributeIds();
    	
        
        // Attendant owners are written before payer owners, which fixes their order in the table.
        this.createRowsForPartyRoleOwnerCollectionByStereotype(partyRoleOwnerCollectionsByStereotypeCollection.get(PartyRoleOwnerStereotype.ATTENDANT), partyRole, dataTable);
        this.createRowsForPartyRoleOwnerCollectionByStereotype(partyRoleOwnerCollectionsByStereotypeCollection.get(PartyRoleOwnerStereotype.PAYER), partyRole, dataTable);
    }
    
    /**
     * Pobiera nazwę statusu o podanym identyfikatorze.
     * @param statusId Identyfikator statusu.
     * @return Nazwa statusu.
     */
    private String findStatusName(int statusId)
    	throws Exception
    {
    	// The repository registered for the Status entity type is expected to be a
    	// StatusRepository; any other type makes this cast throw.
    	StatusRepository statusRepo = (StatusRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Status.getValue());
    	return statusRepo.getStatusName(statusId);
    }
}
