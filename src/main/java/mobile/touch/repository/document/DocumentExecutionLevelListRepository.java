/*
 * Loads the rows a user can pick as the element a communication document is executed on. getData
 * reads the query configured for this repository and has prepareFinalQuery put a party-role
 * subquery in place of #partyRole#; which subquery is used depends on the document's execution
 * level. It then binds business parameters from the entity data and runs the query through the
 * connector of the shared database manager. prepareFinalQuery writes the resolved document id and
 * linked entity values back into the entity data, and this happens before the parameter list is
 * built from that same entity data. For a new document whose definition and current-step task
 * definition info both forbid multiple execution, removeElementWithExecutionInCurrentCommunication
 * drops rows whose concerned element already has a task execution in the current step.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.CommunicationTaskDefinitionInfo;
import mobile.touch.domain.entity.communication.CommunicationTaskExecution;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentExecutionLevel;
import mobile.touch.repository.ActivityContextFilterPartyRoleRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;

import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repository for document execution level list for selection in communication.
 *
 */
public class DocumentExecutionLevelListRepository
    extends GenericDataDbRepository
{
    /* Fields */

    private ActivityContextFilterPartyRoleRepository _activityContextFilterRepository = new ActivityContextFilterPartyRoleRepository(null);
    /**
     * Used only in the PartyInRelation branch of prepareFinalQuery, where it supplies the client
     * party role's type id to the context filter query builder; like the field above it, it is
     * built with a null identity.
     */
    private PartyRoleRepository _roleRepository = new PartyRoleRepository(null);

    /* Constructors */

    /**
     * Initialize a new instance of the document execution level list repository class.
     * @param identity Repository identity.
     */
    public DocumentExecutionLevelListRepository(RepositoryIdentity identity)
        throws Exception
    {
        super(identity);
    }

    /* Methods */

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
        throws Exception
    {
         // Delegates with no sort or filter; in the PartyInRelation case these nulls reach the
         // context filter query builder unchanged.
         return this.getData(clientInformation, entityData, null, null);
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData,
        SortManager orders, FilterManager filterManager)
        throws Exception
    {
        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();

        // The query is looked up by this repository's enum value, so each repository needs its own
        // configured query; if none is configured, a LibraryException with a translated message is
        // thrown.
        RepositoryQuery query = repositoryQueryInfo.getRepositoryQueryProvider()
            .getQueryInfo(Repository.DocumentExecutionLevelListRepository.getValue());

        if (query == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("0ae957ae-5d0e-4efb-95d8-39b7eac5eaca", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        // The template is read, its #partyRole# placeholder is replaced, and the result is written
        // back onto the same query object before parameters are added.
        DbExecuteSingleQuery dbQuery = query.asSingleQuery();
        String queryStr = dbQuery.getQueryTemplate();

        String finalQuery = prepareFinalQuery(queryStr, clientInformation, entityData, orders, filterManager);

        dbQuery.setQueryTemplate(finalQuery);

        // Parameters are created only after prepareFinalQuery has stored the resolved document and
        // linked entity ids in entityData.
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(query, entityData);
        dbQuery.addParameterListWithValue(businessParameters);

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();

        DataTable dataTable = dbConnector.executeDataTable(dbQuery);

        // When the entity data carries no document, or the document is not new, every row from the
        // query is kept.
        Document document = (Document) entityData.getFirstElement(EntityType.Document.getEntity());
        
        if (document != null && document.isNew())
        {
        	DocumentDefinition definition = document.getDocumentDefinition();
        	
        	// Filtering applies only when all three hold: the definition forbids multiple
        	// execution, it names an execution level, and the document is not yet bound to a
        	// concerned element.
        	if (definition.isAllowMultipleExecutionInCommunication() == false && //nie jest ustawiony allowMultipleExecutionInCommunication
        		definition.getDocumentExecutionLevel() != null && 
        		document.getConcernsEntityElementId() == null)
        	{
        		CommunicationStep currentStep = document.getCurrentStep();
        		
        		if (currentStep != null)
        		{
        			Integer documentDefinitionId = document.getDocumentDefinitionId();
        			// The task definition info is found in the current step by the document
        			// definition's entity type and id; if the step has none, no rows are removed.
        			CommunicationTaskDefinitionInfo taskDefinitionInfo = currentStep.getCommunicationTaskDefinitionInfo(
    					EntityType.DocumentDefinition.getValue(), documentDefinitionId);
        			
        			if (taskDefinitionInfo != null && taskDefinitionInfo.isAllowMultipleExecutionInCommunication() == false) //nie jest ustawiony allowMultiple na CTDI
        			{
        				//ograniczamy listę do tych elementów na które jeszcze robione nie było
        				removeElementWithExecutionInCurrentCommunication(documentDefinitionId, dataTable, currentStep.getCommunicationExecution());
        			}
        		}
        	}
        }

        // The possibly reduced table is wrapped as the returned data.
        Data data = new Data(dataTable);

        return data;
    }

    /**
     * Prepares a final query - replaces fixed parts of
     * query with queries related to party role linked to user defined
     * in document definition and then replaces parameters with fixed
     * values related to given document.
     * @param query Query.
     * @param clientInformation Client info.
     * @param entityData Entity data.
     * @param orders Order manager.
     * @param filterManager Filter manager.
     * @throws Exception
     */
    private String prepareFinalQuery(String query, ClientRequestInfo clientInformation, EntityData entityData,
        SortManager orders, FilterManager filterManager)
        throws Exception
    {
        // Values already present in entityData take precedence; the document entity is used only
        // to fill the gaps.
        Integer documentId = (Integer) entityData.getValue(EntityType.Document.getEntity(), "Id");
        Integer clientPartyRoleId = (Integer) entityData.getValue(EntityType.PartyRole.getEntity(), "Id");
        Integer documentExecutionLevelId = (Integer) entityData.getValue(EntityType.DocumentDefinition.getEntity(), "DocumentExecutionLevelId");
        DocumentExecutionLevel documentExecutionLevel = documentExecutionLevelId == null ? null
            : DocumentExecutionLevel.getLevel(documentExecutionLevelId);
        Integer documentExecutionLevelElementId = (Integer) entityData.getValue(EntityType.DocumentDefinition.getEntity(),
            "DocumentExecutionLevelElementId");
        Integer linkedEntityId = (Integer) entityData.getValue(EntityType.Document.getEntity(), "LinkedEntityId");
        Integer linkedEntityElementId = (Integer) entityData.getValue(EntityType.Document.getEntity(), "LinkedEntityElementId");

        Document document = (Document) entityData.getFirstElement(EntityType.Document.getEntity());

        if (document != null)
        {
            // If any of the three values is missing, the level and element id are taken from the
            // document definition, replacing values entityData did supply. For example, with
            // client role 5 and level id null, the level comes from the definition and the role
            // stays 5.
            if (clientPartyRoleId == null || documentExecutionLevelId == null ||
                documentExecutionLevelElementId == null)
            {
                DocumentDefinition definition = document.getDocumentDefinition();

                documentExecutionLevel = definition.getDocumentExecutionLevel();
                documentExecutionLevelElementId = definition.getDocumentExecutionLevelElementId();

                if (clientPartyRoleId == null)
                {
                    clientPartyRoleId = document.getClientPartyRoleId();
                }
            }

            // Document fallbacks are used only when a document entity is present; otherwise the
            // ids stay as read, possibly null.
            if (documentId == null)
            {
                documentId = document.getDocumentId();
            }

            // The linked element id is replaced only together with the linked entity id. An
            // element id given without an entity id is therefore overwritten by the document's
            // value.
            if (linkedEntityId == null)
            {
                linkedEntityId = document.getLinkedEntityId();
                linkedEntityElementId = document.getLinkedEntityElementId();
            }
        }

        // The resolved values, including any that are still null, are stored back so that the
        // later parameter binding sees them.
        entityData.setValue(EntityType.Document.getEntity(), "Id", documentId);
        entityData.setValue(EntityType.Document.getEntity(), "LinkedEntityId", linkedEntityId);
        entityData.setValue(EntityType.Document.getEntity(), "LinkedEntityElementId", linkedEntityElementId);

        // Default subquery used when the level or client role is missing, for AdditionalFacts and
        // ProductsOnInventory, and for any level the switch does not list.
        String partyRoleQuery = "select PartyRoleId, Name, Address from dbo_PartyRole where PartyRoleId = 0";

        if (documentExecutionLevel != null && clientPartyRoleId != null)
        {
            switch (documentExecutionLevel)
            {
            case AdditionalFacts: case ProductsOnInventory:
                partyRoleQuery = "select PartyRoleId, Name, Address from dbo_PartyRole where PartyRoleId = 0";
                break;
            case PartyInRelation:
                // For PartyInRelation, the client role's type and the definition's level element
                // id drive the context filter query built by the activity context filter
                // repository.
                Integer clientPartyRoleTypeId = _roleRepository.getPartyRoleType(clientPartyRoleId);

                partyRoleQuery = _activityContextFilterRepository.buildAndReturnFinalContextFilterQuery(
                    documentExecutionLevelElementId, clientPartyRoleId, clientPartyRoleTypeId, clientInformation, entityData, orders, filterManager);

                break;
            }
        }

        // The subquery is wrapped in parentheses and replaces every occurrence of #partyRole#. For
        // example, "from #partyRole# p" becomes "from (select PartyRoleId, Name, Address from
        // dbo_PartyRole where PartyRoleId = 0) p".
        StringBuilder queryPartBuilder = new StringBuilder("(");
        queryPartBuilder.append(partyRoleQuery);
        queryPartBuilder.append(")");

        return query.replace("#partyRole#", queryPartBuilder);
    }

    /**
     * Ogranicza listę tak aby nie dopuścić do takich sytuacji, 
     * w których na tym samym obiekcie można wykonać dokument więcej niż raz w ramach jednej komunikacji..
     * @param documentDefinitionId dokument definition id
     * @param dataTable szukanie po tym obiekcie
     * @throws Exception
     */
    private void removeElementWithExecutionInCurrentCommunication(int documentDefinitionId, DataTable dataTable, CommunicationExecution communicationExecution)
	throws Exception
    {
    	// The step definition id comes from the execution's current step and limits the search to
    	// executions of that step.
    	int communicationStepDefinitionId = communicationExecution.getCurrentStep().getCommunicationStepDefinitionId();
    	List<DataRow> toDelete = null;
    	
    	DataRowCollection dataRowCollection = dataTable.getRows();
    	// Column indices are resolved once and reused for every row.
    	int concernEntityIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityId");
    	int concernEntityElementIdColumnIndex = dataRowCollection.getColumnIndex("ConcernEntityElementId");
    	for(DataRow row : dataRowCollection)
    	{
			Integer concernEntityId = row.getValueAsInt(concernEntityIdColumnIndex);
			Integer concernEntityElementId = row.getValueAsInt(concernEntityElementIdColumnIndex);
			// Looks up executions of this document definition for the row's concerned entity and
			// element; any single match is enough to exclude the row.
			Iterator<CommunicationTaskExecution> executionsIterator = communicationExecution.getTaskExecutions(
				EntityType.Document.getValue(), documentDefinitionId, null, null, null, concernEntityId, concernEntityElementId, false, communicationStepDefinitionId).iterator();
			
			// Matches are collected rather than removed at once, so the rows collection is not
			// changed while the for-each loop iterates it. The list is created lazily, and null
			// means there is nothing to remove.
			if (executionsIterator.hasNext()) 
			{
				//jeśli jest jakiś CTE wykonany - to wywalamy z wybieranej listy
				if (toDelete == null)
					toDelete = new ArrayList<DataRow>();
				toDelete.add(row);
			}
    	}
    	
    	if (toDelete != null)
    		dataRowCollection.removeAll(toDelete);
    }
}
