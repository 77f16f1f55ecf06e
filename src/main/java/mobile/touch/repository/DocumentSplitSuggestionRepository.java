/*
 * Reads document split suggestions from dbo_DocumentSplitSuggestion as read-only entities. find
 * and findAll run a select through the inherited connector, resolve the column ordinals once per
 * reader with createIndexTable, and turn each row into a DocumentSplitSuggestion with
 * createEntity. modify returns only unchanged entities and throws for every other state, so no
 * code here writes to the table.
 */
package mobile.touch.repository;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.DocumentSplitSuggestion;

import neon.core.repository.GenericBaseDbEntityRepository;

@SuppressWarnings("unused")
public class DocumentSplitSuggestionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //region Constructor

    DocumentSplitSuggestionRepository(RepositoryIdentity repositoryIdentity) throws Exception
    {
        // The constructor is package-private, so only code in mobile.touch.repository can create
        // this repository.
        super(repositoryIdentity);
    }

    //endregion

    //region Methods

    @Override
    public EntityElement find(EntityIdentity id) throws Exception
    {
        DocumentSplitSuggestion entity = null;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        String queryString;
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // bindParameters derives the final query text from SELECT_QUERY and the identity, and is
        // given the empty parameterList that is then attached to the query.
        queryString = this.bindParameters(SELECT_QUERY, id, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        try
        {
            // Only the first row becomes the result; when the query returns no row the method
            // returns null.
            if (reader.nextResult())
            {
                int[] indexTable = createIndexTable(reader);

                entity = createEntity(reader, indexTable);
                // Marked Unchanged so that passing the entity to modify returns it as is instead
                // of throwing.
                entity.setState(EntityState.Unchanged);
            }
        }
        finally
        {
            reader.close();
        }

        return entity;
    }

    /**
     * Returns every suggestion for the given document id, or an empty list when there is none.
     */
    public List<DocumentSplitSuggestion> findAll(Integer documentId) throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DocumentSplitSuggestion> result = new ArrayList<DocumentSplitSuggestion>();

        query.setQueryTemplate(SELECT_SUGGESTION_BY_DOCUMENT_ID_QUERY);
        query.addSingleParameter(DOCUMENT_ID_PARAM_WITH_PREFIX, DbType.Integer, documentId);

        IDataReader reader = this._connector.executeReader(query);
        try
        {
            // Ordinals are resolved once for the whole reader and reused for every row in the loop
            // below.
            int[] indexTable = createIndexTable(reader);

            while (reader.nextResult())
            {
                DocumentSplitSuggestion entity = createEntity(reader, indexTable);

                result.add(entity);
            }
        }
        finally
        {
            // The finally block closes the reader even when createEntity throws part way through
            // the rows.
            reader.close();
        }

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        // Unchanged is the only state that succeeds; any attempt to save a new, changed or deleted
        // suggestion ends in a LibraryException.
        switch (item.getState())
        {
        	case Unchanged:
                return item;

            case Deleted:
            case Changed:
            case New:
                // The message is looked up through Dictionary by its key, with the given text as
                // the fallback, in the error context.
                throw new LibraryException(Dictionary.getInstance().translate(
                		"F618821C-2A3B-4A47-8C8B-D3636932567A", "Encja nie może zostać zmodyfikowana.", ContextType.Error));
            default:
                // Reached for any state not listed above.
                throw new LibraryException(Dictionary.getInstance().translate(
                		"E924DCC1-9538-4D4E-AF17-45E7DD5B11DD", "Nieobsługiwany stan encji.", ContextType.Error));
        }
    }

    //endregion

    //region Private Methods

    private DocumentSplitSuggestion createEntity(IDataReader reader, int[] indexTable) throws Exception
    {
        // Positions 0 to 4 follow the order built in createIndexTable: id, document id, party role
        // id, product catalog entry id, quantity. Changing the order in one method without the
        // other reads values into the wrong fields.
        int documentSplitSuggestionId = reader.getInt32(indexTable[0]);
        int documentId = reader.getInt32(indexTable[1]);
        int partyRoleId = reader.getInt32(indexTable[2]);
        int productCatalogEntryId = reader.getInt32(indexTable[3]);
        int quantity = reader.getInt32(indexTable[4]);

        DocumentSplitSuggestion result = new DocumentSplitSuggestion();

        result.setDocumentSplitSuggestionId(documentSplitSuggestionId);
        result.setDocumentId(documentId);
        result.setPartyRoleId(partyRoleId);
        result.setProductCatalogEntryId(productCatalogEntryId);
        result.setQuantity(quantity);

        return result;
    }

    private int[] createIndexTable(IDataReader reader)
    {
        // Each ordinal is looked up by column name, so the order of columns in the select text
        // does not matter, only this array's order.
        int[] result = new int[] {
            reader.getOrdinal(DOCUMENT_SPLIT_SUGGESTION_ID_FIELD),
            reader.getOrdinal(DOCUMENT_ID_FIELD),
            reader.getOrdinal(PARTY_ROLE_ID_FIELD),
            reader.getOrdinal(PRODUCT_CATALOG_ENTRY_ID_FIELD),
            reader.getOrdinal(QUANTITY_FIELD)
        };

        return result;
    }

    //endregion

    //region Constants

    private static final String DOCUMENT_SPLIT_SUGGESTION_ID_FIELD = "DocumentSplitSuggestionId";
    private static final String DOCUMENT_ID_FIELD = "DocumentId";
    private static final String PARTY_ROLE_ID_FIELD = "PartyRoleId";
    private static final String PRODUCT_CATALOG_ENTRY_ID_FIELD = "ProductCatalogEntryId";
    private static final String QUANTITY_FIELD = "Quantity";
    private static final String DOCUMENT_SPLIT_SUGGESTION_TABLE = "dbo_DocumentSplitSuggestion";
    /**
     * The same constant serves as the placeholder in SELECT_SUGGESTION_BY_DOCUMENT_ID_QUERY and as
     * the parameter name in findAll, which keeps the two in step.
     */
    private static final String DOCUMENT_ID_PARAM_WITH_PREFIX = "@DocumentId";

    /**
     * Has no where clause of its own; find passes it through bindParameters before running it.
     */
    private static final String SELECT_QUERY =
    		"select " + DOCUMENT_SPLIT_SUGGESTION_ID_FIELD + ", " + DOCUMENT_ID_FIELD +
    		", " + PARTY_ROLE_ID_FIELD + ", " + PRODUCT_CATALOG_ENTRY_ID_FIELD +
    		", " + QUANTITY_FIELD + " from " + DOCUMENT_SPLIT_SUGGESTION_TABLE;
    private static final String SELECT_SUGGESTION_BY_DOCUMENT_ID_QUERY =
    		"select " + DOCUMENT_SPLIT_SUGGESTION_ID_FIELD + ", " + DOCUMENT_ID_FIELD + ", " + PARTY_ROLE_ID_FIELD +
    		", " + PRODUCT_CATALOG_ENTRY_ID_FIELD + ", " + QUANTITY_FIELD +
    		" from " + DOCUMENT_SPLIT_SUGGESTION_TABLE + " where " + DOCUMENT_ID_FIELD +
    		" = " + DOCUMENT_ID_PARAM_WITH_PREFIX;

    //endregion
}
