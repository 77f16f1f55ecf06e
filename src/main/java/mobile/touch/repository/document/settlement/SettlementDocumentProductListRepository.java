/*
 * Runs a configured product-list query in the context of a document and narrows the rows to
 * products within the client's addressation. getData finds the document among the entity data,
 * adds a query hook when the document has a budget type, prepares and executes the query, then
 * passes the table to the addressation check. The two-argument overload delegates with null sort
 * and filter managers.
 */
package mobile.touch.repository.document.settlement;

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
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.IDbConnector;

import java.util.LinkedHashMap;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.service.CheckAddressationManager;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.RepositoryDbQueryManager;

public class SettlementDocumentProductListRepository extends GenericDataDbRepository
{
    public SettlementDocumentProductListRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager,
                         FilterManager filterManager)
            throws Exception
    {
        Document document = this.getDocument(entityData);

        // Null when no document was found or the document has no budget type, so the query is
        // prepared without a hook.
        QueryHook budgetValueQueryHook = this.createHookForBudgetValue(document);

        DbExecuteSingleQuery query =
                RepositoryDbQueryManager.prepareQueryParameters(this.getIdentity(), clientRequestInfo, entityData,
                        sortManager, filterManager, budgetValueQueryHook);

        // Query preparation yielding null is treated as a failure and raised with a translated
        // error message.
        if (query == null)
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7",
                            "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }

        DbManager manager = DataBaseManager.getInstance().getDbManager();
        IDbConnector dbConnector = manager.getDbConnector();
        DataTable dataTable = dbConnector.executeDataTable(query);
        Data data = new Data(dataTable);

        // The document's client party role is passed, or null when no document was found among the
        // entity data.
        CheckAddressationManager.narrowDataTableToProductInAddressation((document == null ? null : document.getClientPartyRoleId()), data.getData(), this.getIdentity());

        return data;

    }

    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData)
            throws Exception
    {
        return this.getData(clientRequestInfo, entityData, null, null);
    }

    protected QueryHook createHookForBudgetValue(Document document)
            throws Exception
    {
        QueryHook queryHook = null;

        if(document != null)
        {
            Integer budgetTypeId = document.getSelectedBudgetValueEditionVisibilityParamValue();
            if (budgetTypeId != null)
            {
                LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
                // The only column the hook supplies is BudgetState, mapped to the literal SQL
                // expression null.
                columnList.put("BudgetState", "null");
                queryHook = new QueryHook("", "", columnList);
            }
        }

        return queryHook;
    }

    private Document getDocument(EntityData entityData)
    {
        // Element types are tried in order: BasicDocument, then Document, then SettlementDocument.
        // The first non-null element wins, and null is returned when none is present.
        Entity basicDocumentEntity = EntityType.BasicDocument.getEntity();
        Document document = (Document) entityData.getFirstElement(basicDocumentEntity);

        if(document == null)
        {
            Entity documentEntity = EntityType.Document.getEntity();
            document = (Document) entityData.getFirstElement(documentEntity);

            if (document == null)
            {
                Entity settlementDocumentEntity = EntityType.SettlementDocument.getEntity();
                document =  (Document)entityData.getFirstElement(settlementDocumentEntity);
            }
        }

        return document;
    }
}
