/*
 * Loads the sales promotion definitions offered for the current document context and then removes
 * rows the context does not allow. Every getData overload ends in the three-argument variant,
 * which stores the entity data in _entityData, and each private helper then reads that field, so
 * they only work after it is set. That variant first resolves the communication definition, a
 * reference date and a communication step id. It then fills the repository query template and runs
 * it. Finally it drops rows that fail party-role addressation or the communication-type check,
 * and, for new documents, definitions already used according to their multiplicity settings.
 */
package mobile.touch.repository.document;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;

import zallatia.common.Date;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.core.ActionDefinitionCommunicationManager;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.ActivityContextFilterContentDefinition;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.offerpresentation.OfferPresentation;
import mobile.touch.domain.entity.offerpresentation.OfferPresentationDefinition;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.repository.ActivityContextFilterContentDefinitionRepository;
import mobile.touch.repository.ActivityContextFilterPartyRoleRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.task.TaskPartyList;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;
import neon.core.repository.RepositoryQueryParameter;

/**
 *  Repozytorium dla listy promocji sprzedaży w dokumencie.
 */
public class SalesPromotionListInDocumentRepository extends GenericDataDbRepository
{
    /**
     * Column of the query result; a null value in it marks a global availability entry, whose
     * addressation counts as correct without any lookup.
     */
    private static final String ACTION_DEFINITION_AVAILABILITY_ID = "ActionDefinitionAvailabilityId";
    private static final String SALES_PROMOTION_TYPES_COLLECTION = "SalesPromotionTypesCollection";
    /**
     * Placeholder that is replaced literally in the query text, not bound as a parameter, so it
     * must also be taken out of both parameter lists further down.
     */
    private static final String PARAMETER_SALES_PROMOTION_TYPES_COLLECTION = "@" + SALES_PROMOTION_TYPES_COLLECTION;
    /**
     * Entity data of the most recent getData call on this instance; determineDate, findDocument,
     * getCommunicationDefinitionId and the query builder all read it instead of taking it as an
     * argument.
     */
    private EntityData _entityData;

    /**
     * Caches the addressation result per ActionDefinitionAvailabilityId for one addressation
     * check. The key holds only the availability id, so entries are cleared at the start of each check.
     */
    @SuppressLint("UseSparseArrays")
    final HashMap<Integer, Boolean> _actionDefinitionAdresation = new HashMap<>();
    /**
     * Connector taken once in the constructor and used for the two hand-written queries;
     * getDataFromDbRepository fetches its own connector from DbManager.
     */
    private final IDbConnector _connector;

    public SalesPromotionListInDocumentRepository(RepositoryIdentity repIdn) throws Exception
    {
        super(repIdn);
        _connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    // Zapytanie o liste promocji sprzedazy dla konkretnego dokumentu
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
    {
        // Runs with no sort or filter managers, which ends in the QueryHook variant with a null
        // hook.
        return getData(clientInformation, entityData, null, null);
    }

    /**
     * Sort and filter managers are ignored here; the call goes on with no query hook.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
    {
        return getData(clientInformation, entityData, null);
    }

    /**
     * Returns null when entityData is null; otherwise returns the query result after rows have
     * been removed from its row collection in place.
     */
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, @Nullable QueryHook queryHook) throws Exception
    {
        IData data= null;
        if (entityData != null)
        {
            // Stored before anything else because getCommunicationDefinitionId and the later
            // helpers read the field rather than the argument.
            _entityData = entityData;
            // Pobieramy wartosc Id rodzaju komunikacji
            Integer commDefId=getCommunicationDefinitionId();
            // Pobieramy wartosc PartyRoleId klienta
            Integer partyRoleClientId = (Integer) entityData.getEntityValueFromDataCollection("ClientPartySummaryId", EntityType.Document.getEntity());

            Date date = null;

            // Pobieramy obecny dokument
            Document doc = (Document) _entityData.getFirstElement(EntityType.BasicDocument.getEntity());
            
            // An IsNew value of false means an existing document, which is checked against today's
            // date. A null or true value uses the communication's DateInitiated instead.
            Boolean docIsNew = (Boolean) _entityData.getValue(EntityType.BasicDocument.getEntity(), "IsNew");
            // Using current date if document is no new, otherwise document date.
            if ((docIsNew != null) && !docIsNew)
            {
                date = new Date();
            }
            else
            {
                date = (Date) _entityData.getValue(new EntityField(EntityType.Communication.getEntity(), "DateInitiated"));
                if (date == null)
                {
                    // When DateInitiated is missing, the date worked out by determineDate is
                    // written back into the entity data, so a later call on the same entity data
                    // reads it directly instead of querying again.
                    date = determineDate();
                    _entityData.setValue(new EntityField(EntityType.Communication.getEntity(),
                            "DateInitiated"), date);
                }
            }
            	
            // -1 stands for "no step known" and is passed on unchanged to the communication-type
            // validity check.
            int documentStepId = -1;
            
            if (doc != null) 
            {
                // The document definition id is written into the entity data from which the query
                // parameters are created later, so it must be set before getDataFromDbRepository
                // runs.
                EntityField documentDefinitionField = new EntityField(EntityType.DocumentDefinition.getEntity(),
                        "DocumentDefinitionId");
                Integer documentDefinitionId = doc.getDocumentDefinitionId();
        		_entityData.setValue(documentDefinitionField, documentDefinitionId);
        		CommunicationStep step = doc.getCurrentStep();
        		if (step != null)
        		    documentStepId = step.getCommunicationStepDefinitionId();
            }

            // The communication execution's current step is used only when the document supplied
            // none, so the document's own step takes precedence.
            if (documentStepId == -1)
            {
	            CommunicationExecution comExec = (CommunicationExecution) _entityData.getFirstElement(EntityType.CommunicationExecution.getEntity());
	            if (comExec != null)
	            {
		            CommunicationStep step = comExec.getCurrentStep();
		            if (step != null)
		                documentStepId = step.getCommunicationStepDefinitionId();
	            }
            }

            // The query runs only after the date and the document definition id have been placed
            // in _entityData.
            data = getDataFromDbRepository(clientInformation, queryHook);

            // Sprawdzamy czy znaleziono PartyRoleId klienta
            if (partyRoleClientId != null)
            {
                DataTable dataTable = data.getData();
                DataRowCollection drc = dataTable.getRows();

                deleteDefinitionWithUncorrectAddresation(partyRoleClientId, commDefId, drc, documentStepId);

                // Usuwamy promocje sprzedazy na podstawie krotnosci (multiplicity)
                if (doc != null) 
                    deletePromotionDefinitionOnBasicOfMultiplicity(partyRoleClientId, drc, date);
            }
            else
            {
                // Pobieramy bieżący PartyRoleId
                Integer partyRoleId = (Integer) _entityData.getValue(EntityType.PartyRole.getEntity(), "Id");
                if (partyRoleId!=null)
                {
                    DataTable dataTable = data.getData();
                    DataRowCollection drc = dataTable.getRows();
                    // Sprawdzamy czy istnieje adresacja dla partyRole
                    deleteDefinitionWithUncorrectAddresation(partyRoleId, commDefId, drc, documentStepId);
                }
            }
        }
        return data;
    }

    /**
     * Validity comes from ActionDefinitionCommunicationManager for the row's
     * SalesPromotionDefinitionId, the communication definition and the step id. An invalid row is
     * only collected here; the caller removes it after its loop has finished.
     */
    private void checkAddresationForCommunicationType(Integer communciationDefinitionId, DataRowCollection uncorrectAdresation, DataRow dr, int communicationStepDefinitionId) throws Exception 
    {
        Integer actionDefinitionId = dr.getValueAsInt("SalesPromotionDefinitionId");
        ActionDefinitionCommunicationManager manager = ActionDefinitionCommunicationManager.getInstance();
        boolean isValid = manager.isValid(EntityType.SalesPromotionDefinition.getValue(),
                												actionDefinitionId,
                																communciationDefinitionId, communicationStepDefinitionId);
        if (!isValid)
        {
            uncorrectAdresation.add(dr);
        }
    }

    /**
     * Each row first needs correct party-role addressation, and rows that pass it also need a
     * valid communication type when commDefId is known. Failing rows from both stages are gathered
     * in one collection.
     */
    private void deleteDefinitionWithUncorrectAddresation(Integer partyRoleClientId, Integer commDefId, DataRowCollection drc, int communicationStepDefinitionId) throws Exception 
    {
        // The cache key holds only the availability id, while the answer also depends on
        // partyRoleClientId, so old entries must not survive into a check for another party role.
        _actionDefinitionAdresation.clear();
        DataRowCollection uncorrectAdresation = new DataRowCollection();
        TaskPartyList repos = new TaskPartyList(null);
        Iterator<DataRow> iter = drc.iterator();
        boolean adresation = false;
        Integer actionDefIdAdr = null;
        // The column index is looked up once, and every row is then read by index.
        int actionDefinitionAvailabiltyIdColumnIndex = drc.getColumnIndex(ACTION_DEFINITION_AVAILABILITY_ID);

        while (iter.hasNext())
        {
            DataRow dr = iter.next();

            // Brak wartosci ActionDefinitionAvailabilityId oznacza, ze wpis
            // w tabeli dbo_ActionDefinitionAvailability jest globalny,
            // wiec adresacja jest poprawna
            actionDefIdAdr = dr.getValueAsInt(actionDefinitionAvailabiltyIdColumnIndex);
            // A null availability id counts as correct addressation, and that row skips the cache
            // and the repository lookup.
            if (actionDefIdAdr == null)
                adresation = true;
            else
                adresation = false;

            // Teraz sprawdzamy czy istnieje adresacja wybranej Promocji Sprzedazy
            // wartosc adresation definiuje czy adresacja jest poprawna czy nie dla danego PartyRoleId
            if (!adresation)
            {
                // Each distinct availability id costs one checkAddressation call. For example,
                // three rows sharing availability id 7 cause one lookup, and the other two rows
                // read the cached answer.
                if(_actionDefinitionAdresation.containsKey(actionDefIdAdr))
                    adresation = _actionDefinitionAdresation.get(actionDefIdAdr);
                else
                {
                    adresation = repos.checkAddressation(actionDefIdAdr, partyRoleClientId);
                    _actionDefinitionAdresation.put(actionDefIdAdr, adresation);
                }
            }

            // Teraz zapisujemy wiersze do usuniecia
            if (!adresation)
            		uncorrectAdresation.add(dr);
            else {
            		if (commDefId != null)
            			this.checkAddresationForCommunicationType(commDefId, uncorrectAdresation, dr, communicationStepDefinitionId);
            }
        }

        // REMOVING
        drc.removeAll(uncorrectAdresation);
    }

    /**
     * Only new documents, or documents whose IsNew value is missing, are filtered here; an
     * existing document keeps every row.
     */
    private void deletePromotionDefinitionOnBasicOfMultiplicity(Integer partyRoleClientId, DataRowCollection drc, Date date) throws Exception 
    {

    	Boolean documentIsNew = (Boolean) _entityData.getValue(EntityType.BasicDocument.getEntity(), "IsNew");

    	if (documentIsNew == null || documentIsNew) 
        {
    	
    		DataRowCollection definitionToDelete = new DataRowCollection();
    		// These are definition ids that the database reports as already used for this party
    		// role under their multiplicity rules.
    		List<Integer> definitionsToDelete = getSalesPromotionDefinitionListToDelete(partyRoleClientId, date);
	
	        if(!definitionsToDelete.isEmpty())
	        {
	            Iterator<DataRow> iter = drc.iterator();
	            // Each match decrements length, so the scan stops after as many matches as there
	            // are ids. With ids [4, 9] and rows 4, 7, 9, 12, row 12 is never read.
	            int length = definitionsToDelete.size();
	            int salesPromotionDefinitionIdColumnIndex = drc.getColumnIndex("SalesPromotionDefinitionId");
	            while(iter.hasNext() && (length>0))
	            {
	                DataRow dr = iter.next();
	                int definitionId = dr.getValueAsInt(salesPromotionDefinitionIdColumnIndex);
	
	                if(definitionsToDelete.contains(definitionId))
	                {
	                    definitionToDelete.add(dr);
	                    length--;
	                }
	            }
	            // Matched rows are removed together after the scan, for the same iteration reason
	            // as in the addressation filter.
	            drc.removeAll(definitionToDelete);
	        }
        }
    } 
    
    
   
    /**
     * Picks the date for checking availability. A document with a CommunicationId uses that
     * communication's DateInitiated read from the database; one without uses its create date. If
     * no BasicDocument exists or no date is found, the current date is used.
     */
    private Date determineDate()  throws Exception
    {
        // Using document creation date for calculation of promo actions availability.
        Date contextDate = null;
        
        BasicDocument basicDocument = (BasicDocument) _entityData.getFirstElement(EntityType.BasicDocument.getEntity());
        
        if (basicDocument != null)
        {
            Integer communicationId = basicDocument.getCommunicationId();
            if (communicationId != null)
            {
                String sql = "select DateInitiated from dbo_Communication where CommunicationId = "
                        + communicationId;
                // The scalar is read as a string and parsed with SqlDateFormatter. A null result
                // leaves contextDate null, which falls through to the current date.
                String dateStr = (String) _connector.executeScalar(sql);
                if (dateStr != null)
                    contextDate = SqlDateFormatter.parse(dateStr);
            }
            else
                contextDate = basicDocument.getCreateDate();
        }
        //If document create date is null, then using current date.
        if (contextDate == null)
            contextDate = new Date();

    	return contextDate;
    }

    /**
     * Tries the entity types in a fixed order, Document first and SettlementDocument last, and the
     * first element found wins. Each element is cast to Document, and the result is null when none
     * of the types is present.
     */
    private Document findDocument()
    {
    	Document document = (Document) _entityData.getFirstElement(EntityType.Document.getEntity());
    	if (document == null)
    	{
    		document = (Document) _entityData.getFirstElement(EntityType.BasicDocument.getEntity());
    		if (document == null)
    		{
    			document = (Document) _entityData.getFirstElement(EntityType.AvailabilityCheckDocument.getEntity());
    			if (document == null)
    			{
    				document = (Document) _entityData.getFirstElement(EntityType.PriceReductionDocument.getEntity());
    				if (document == null)
    					document = (Document) _entityData.getFirstElement(EntityType.SettlementDocument.getEntity());
    			}
    		}
    	}
    	return document;
    }

    /**
     * A CommunicationExecution's communication takes priority. Otherwise the CommunicationId is
     * taken from the Communication data collection, then from the BasicDocument value, and
     * CommunicationRepository resolves it, even when both lookups gave null.
     */
    private Integer getCommunicationDefinitionId() throws Exception
    {
        Integer commDefId = null;

        CommunicationExecution comExec = (CommunicationExecution) _entityData.getFirstElement(EntityType.CommunicationExecution.getEntity());
        if (comExec != null)
            commDefId = comExec.getCommunication().getCommunicationDefinitionId();

        else
        {
            // Pobieramy CommunicationDefinition z repozytorium komunikacji
            // na podstawie komunikacji powiazanej z dokumentem.
        	Entity communicationEntity = EntityType.Communication.getEntity();
            Integer communcationId = (Integer) _entityData.getEntityValueFromDataCollection("CommunicationId", communicationEntity);

            if (communcationId == null)
            	communcationId = (Integer) _entityData.getValue(EntityType.BasicDocument.getEntity(), "CommunicationId");

            CommunicationRepository commRepo = new CommunicationRepository(null);
            commDefId = commRepo.getCommunicationDefinitionId(communcationId);
        }

        return commDefId;

    }

    /**
     * Builds the final query by text substitution on the template for the
     * SalesPromotionListRepository. It fills #partyRole# and the types placeholder, and, for
     * dynamic queries, also #columns#, #joins# and #where#. It then creates the bound parameters
     * and executes the query.
     */
    private IData getDataFromDbRepository(ClientRequestInfo clientInformation, @Nullable QueryHook queryHook) throws Exception
    {
        // pobieramy zapytanie dla repozytorium
        RepositoryQuery repositoryQuery =
            RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().getQueryInfo(Repository.SalesPromotionListRepository.getValue());

        // Without a registered query nothing can be built, so a LibraryException carrying a
        // translated message is thrown.
        if (repositoryQuery == null)
        {
            // Nie można odzyskać informacji w na temat zapytania dla repozytorium.
            throw new LibraryException(Dictionary.getInstance().translate(
                    "2208f2b5-fb5a-4ad4-a76a-3256750c2146", "Nie odnaleziono zapytania dla podanego repozytorium.",
                    ContextType.Error));
        }

        // The template is edited as a plain string and set back on dbQuery before the parameters
        // are generated.
        DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery();
        String partyRole = "dbo_PartyRole";
        // Nadpisujemy zapytanie z query templates
        String query = dbQuery.getQueryTemplate();

        //uaktualnienie nazwy party role dodajac nowy kawalek zapytania
        List<ActivityContextFilterContentDefinition> resultList = null;
        // A context-filtered party-role source is used only when several conditions all hold. The
        // document needs a Customer role party role. The Supplier role type needs a context filter
        // definition for the document definition, with narrowing mode 1. The customer PartyRole
        // must also appear among the document's stereotype roles.
        Document doc = findDocument();
        Integer partyRoleId = null;
    	if (doc != null)
    	{
    		partyRoleId = doc.getDocumentRolePartyRoleId(DocumentRoleType.Customer.getValue());
    		if (partyRoleId != null)
    		{
	            DocumentRoleTypeRepository documentRoleTypeRepository = new DocumentRoleTypeRepository();
	            Integer activityContextFilterDefinitionId = documentRoleTypeRepository.
	            		getActivityContextFilterDefinitionId(DocumentRoleType.Supplier.getValue(), doc.getDocumentDefinitionId());
	
	            if (activityContextFilterDefinitionId != null) 
	            {
	            	Integer narrowingModeId = documentRoleTypeRepository.
	            			getContextFilterNarrowingModeId(DocumentRoleType.Supplier.getValue(), doc.getDocumentDefinitionId());
	            	
	            	if (narrowingModeId.intValue() == 1)
	            	{
	                    ActivityContextFilterContentDefinitionRepository repository = new ActivityContextFilterContentDefinitionRepository();
	            		Map<Integer, PartyRole> roles = doc.getDocumentSterotypeRoleTypes();
	            		PartyRole customerPartyRole = roles.get(DocumentRoleType.Customer.getValue());
	            		if (customerPartyRole != null)
	            			resultList = repository.findList(activityContextFilterDefinitionId,
	            					customerPartyRole.getPartyRoleTypeId());
	            	}
	            }
    		}
        }

        // A non-empty filter list replaces #partyRole# with a generated select for the customer
        // party role; in every other case the plain table name dbo_PartyRole is used.
        if ((resultList != null) && !resultList.isEmpty())
        {
        	ActivityContextFilterPartyRoleRepository activityContextFilterPartyRoleRepository = new ActivityContextFilterPartyRoleRepository(null);
        	String selectForContextConfiguration = activityContextFilterPartyRoleRepository.createQueryForContextConfiguration(resultList, partyRoleId);

        	query = query.replace("#partyRole#", selectForContextConfiguration);
        }
        else
        	query = query.replace("#partyRole#", partyRole);

        // dopiecie parametru Typu Rodzaju Promocji
        String salesPromotionTypesCollection = (String) _entityData.getEntityValueFromDataCollection(SALES_PROMOTION_TYPES_COLLECTION, EntityType.SalesPromotionDefinition.getEntity());
        // Pobranie definicji prezentacji oferty

        OfferPresentationDefinition presDefinition = (OfferPresentationDefinition) _entityData.getFirstElement(EntityType.OfferPresentationDefinition.getEntity());
        if (presDefinition == null)
        {
            OfferPresentation presentation = (OfferPresentation) _entityData.getFirstElement(EntityType.OfferPresentation.getEntity());
            if (presentation != null)
            {
                //uaktualnienie wartości
                presDefinition = presentation.getOfferPresentationDefinition();
            }
        }
        String salesProomtionTypes = null;
        if (presDefinition != null)
            salesProomtionTypes = presDefinition.getSalesPromotionTypeIds();

        if (salesProomtionTypes != null)
            salesPromotionTypesCollection = salesProomtionTypes;

        // With no type ids at all, the literal "0" is put in place of the placeholder.
        if (salesPromotionTypesCollection == null)
            query = query.replace(PARAMETER_SALES_PROMOTION_TYPES_COLLECTION, "0");
        else
            query = query.replace(PARAMETER_SALES_PROMOTION_TYPES_COLLECTION, salesPromotionTypesCollection);

        //Usunięcie parametru SalesPromotionTypesCollection
        List<RepositoryQueryParameter> queryParameters = repositoryQuery.getParameters();
        // Only the first parameter mapped to the types collection is removed. The break ends the
        // loop right after the removal, so the list is not iterated further once it has changed.
        for (RepositoryQueryParameter parameter : queryParameters)
        {
            if (parameter.getMapping().equals(SALES_PROMOTION_TYPES_COLLECTION))
            {
                repositoryQuery.getParameters().remove(parameter);
                break;
            }

        }

        // For dynamic queries, a hook id from the request's column layout definition takes
        // precedence over the queryHook argument. With no hook, the three placeholders are
        // replaced by empty strings.
        if (repositoryQuery.isDynamic())
        {
            Integer hookId = clientInformation.getRequestContext().getComponentColumnLayoutDefinitionId();
            QueryHook hook = null;

            if (hookId != null)
            {
                hook = RepositoryQueryInfo.getInstance().getQueryHookProvider().getQueryHook(
                        hookId);
            }
            else if (queryHook != null)
            {
                hook = queryHook;
            }

            if (hook != null)
            {

                query = query.replace("#columns#", hook.getColumns());
                query = query.replace("#joins#", hook.getJoinClause());
                query = query.replace("#where#", hook.getWhereClause());

            }
            else
            {
                query = query.replace("#columns#", "");
                query = query.replace("#joins#", "");
                query = query.replace("#where#", "");

            }

        }
        // The finished text must be set before createParameterList runs on this repository query.
        dbQuery.setQueryTemplate(query);

        // Generowanie parametrow zapytania
        List<DbParameterSingleValue> parameters = QueryParametersCreator.createParameterList(
                repositoryQuery, _entityData);
        //Usuniecie parametru SalesPromotionTypesCollection, ze zbioru parametrow reprezentujacych 'business', poniewaz uksztaltowany wczesniej
        for (DbParameterSingleValue parameterSingleValue : parameters)
        {
            // Parameters are matched by a substring of the name, and only the first match is
            // removed.
            if (parameterSingleValue.getName().contains(PARAMETER_SALES_PROMOTION_TYPES_COLLECTION))
            {
                parameters.remove(parameterSingleValue);
                break;
            }

        }

        dbQuery.addParameterListWithValue(parameters);

        // wykonanie zapytania na bazie
        DbManager dbManager = DataBaseManager.getInstance().getDbManager();
        IDbConnector connector = dbManager.getDbConnector();

        // The whole result table is loaded and wrapped in Data, so the later filters work on its
        // row collection in place.
        DataTable dataTable = connector.executeDataTable(dbQuery);

        Data data = new Data(dataTable);

        return data;
    }

    private List<Integer> getSalesPromotionDefinitionListToDelete(Integer partyRoleId, Date date) throws Exception
    {
        List<Integer> salesPromotionDefinitionList = new ArrayList<Integer>();

        DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();

        // tworzenie parametrow
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // The party role and the date are bound as typed parameters, while the rest of the query
        // text is fixed.
        DbParameterSingleValue parameter1 = new DbParameterSingleValue("@PartyRoleId", DbType.Integer,
                partyRoleId);
        parameterList.add(parameter1);

        DbParameterSingleValue parameter2 = new DbParameterSingleValue("@Date", DbType.DateTime, date);
        parameterList.add(parameter2);

        // Ustawianie tresci zapytania i parametrow
        String queryTemplate = "select distinct sp.SalesPromotionDefinitionId " +
        		"from dbo_SalesPromotion sp " +
        		"inner join dbo_SalesPromotionDefinition spd " +
        			"on sp.SalesPromotionDefinitionId = spd.SalesPromotionDefinitionId " +
        		"inner join dbo_Document doc " +
        			"on doc.DocumentId = sp.DocumentId " +
        		"inner join dbo_PartySummary ps " +
        			"on ps.PartySummaryId = doc.ClientPartySummaryId " +
        		"inner join dbo_partyRole pr " +
        			"on pr.PartyRoleId = ps.PartyRoleId " +
                "left outer join dbo_Communication com " +
                    "on com.CommunicationId = doc.CommunicationId " +
        		"left outer join dbo_ActionDefinitionSchedule ads " +
			      "on ads.EntityId = 192 " +
    			    "and ads.ActionDefinitionId = sp.SalesPromotionDefinitionId " +
    			    "and datetime(@Date) between datetime(ads.DateStart) and datetime(ifnull(ads.DateEnd, @Date)) " +
        		"where pr.PartyRoleId= @PartyRoleId " +
        			"and ( " +
        			    "spd.ActionMultiplicityModeId = 1 " +
        				"or ( " +
                            "spd.ActionMultiplicityModeId = 2 " +
                            "and ads.ActionDefinitionScheduleId is not null " +
                            "and datetime(ifnull(com.DateCreated, doc.CreateDate)) between datetime(ads.DateStart) and datetime(ifnull(ads.DateEnd, ifnull(com.DateCreated, doc.CreateDate)))" +
                        ") " +
        			") ";


        dbQuery.setQueryTemplate(queryTemplate);
        dbQuery.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(dbQuery);

        // Each nextResult call moves to the next row, whose SalesPromotionDefinitionId is read by
        // ordinal. The reader is closed once all rows have been read.
        while (reader.nextResult())
        {
            int index = reader.getOrdinal("SalesPromotionDefinitionId");
            salesPromotionDefinitionList.add(reader.getInt32(index));
        }
        reader.close();

        return salesPromotionDefinitionList;
    }
}
