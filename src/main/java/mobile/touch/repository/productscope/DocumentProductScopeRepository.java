/*
 * Keeps the link rows between documents and product scopes in dbo_DocumentProductScope, and reads
 * a product's availability flag from dbo_ProductScopeLine. Saving takes a fresh row id from the
 * table pool for each inserted link. Single deletes and inserts use bound parameters, and the
 * list-based methods run them once per element. The methods that work across many documents splice
 * the id list straight into the query text. Every method runs its statement at once through a
 * database connector.
 */
package mobile.touch.repository.productscope;

import android.util.Pair;

import zallatia.common.CSVUtil;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.productscope.ProductScope;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class DocumentProductScopeRepository
{
	/**
	 * Also the key handed to the table pool, so new row ids are drawn from this table's own
	 * sequence.
	 */
	private static final String TableName = "dbo_DocumentProductScope";
	private static final String DeleteForDocumentsQuery = "delete from dbo_DocumentProductScope where DocumentId in (@DocumentIds)";
	private static final String DeleteQuery = "delete from dbo_DocumentProductScope where DocumentId = @DocumentId and ProductScopeId = @ProductScopeId";
	private static final String SelectAvailabilityForProductQuery = "select Availability from dbo_ProductScopeLine psl where psl.ProductId = @ProductId and psl.ProductScopeId = @ProductScopeId";
	private static final String GetScopesForDocumentsQuery = "select distinct \tProductScopeId from \tdbo_DocumentProductScope where DocumentId in (@DocumentIds)";
	private static final String InsertQuery = "insert into dbo_DocumentProductScope (DocumentProductScopeId,DocumentId,ProductScopeId)values(@DocumentProductScopeId,@DocumentId,@ProductScopeId)";
	
	/**
	 * Fetched once at construction and used by every method except getScopesForDocuments, which
	 * asks DataBaseManager for its own connector.
	 */
	private IDbConnector _connector;
	
	public DocumentProductScopeRepository() throws Exception
	{
		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}

    /**
     * Removes only the row that matches both the document and the scope. A pair that is not linked
     * deletes nothing and raises no error.
     */
    public void deleteDocumentScope(Integer productScopeId, int documentId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        	DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        	parameterList.add(documentIdParam);
        	
        	DbParameterSingleValue sproductScopeIdParam = new DbParameterSingleValue("@ProductScopeId", DbType.Integer, productScopeId);
        	parameterList.add(sproductScopeIdParam);
        	

        query.setParameterList(parameterList);
        query.setQueryTemplate(DeleteQuery);

        this._connector.executeNonQuery(query);
    }
	
	/**
	 * Issues one delete statement per scope id, in list order. An empty list runs no statement,
	 * and a null list fails with NullPointerException when the iterator is requested.
	 */
	public void deleteDocumentScopes(List<Integer> scopesList, int documentId) throws LibraryException
    {
        Iterator<Integer> iterator = scopesList.iterator();

        while (iterator.hasNext())
        {
            Integer scopeId = iterator.next();
            deleteDocumentScope(scopeId, documentId);
        }
    }
	
	public void deleteDocumentsScopes(List<Integer> documentIds) throws LibraryException
	{
		// Returning early means an "in ()" clause with nothing inside is never built or sent.
		if ((documentIds == null) || (documentIds.isEmpty() == true))
		{
			return;
		}
		
	    String documentIdsText = CSVUtil.arrayListToString(documentIds);

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        // A single bound parameter cannot stand for a list, so the joined ids replace the
        // placeholder text itself, and the parameter list stays empty.
        String queryText = DeleteForDocumentsQuery.replace("@DocumentIds", documentIdsText);
        
        query.setParameterList(parameterList);
        query.setQueryTemplate(queryText);

	    this._connector.executeNonQuery(query);
	}

    /**
     * Returns the product id paired with its availability in the given scope. A missing line or a
     * NULL Availability both give false; for example, product 7 with no line in scope 3 gives (7,
     * false).
     */
    public Pair<Integer, Boolean> findAvailability(Integer productScopeId, Integer productId) throws LibraryException
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        Pair<Integer, Boolean> result = null;

        DbParameterSingleValue productScopeIdParam = new DbParameterSingleValue("@ProductScopeId", DbType.Integer, productScopeId);
        parameterList.add(productScopeIdParam);

        DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParam);

        query.setQueryTemplate(SelectAvailabilityForProductQuery);
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);

        // Only the first row is read, even if several lines match the product and scope.
        if(reader.nextResult() == true)
        {
        	int availabilityOridinal = reader.getOrdinal("Availability");
            result = Pair.create(productId, reader.isDBNull(availabilityOridinal) == true ? false : reader.getBoolean(availabilityOridinal));
        }

        // Reached when no row came back, so callers never receive null.
        if(result == null)
        {
            result = Pair.create(productId, false);
        }

        reader.close();

        return result;
    }
	
	/**
	 * Collects the distinct scope ids linked to any of the given documents. A null or empty input
	 * returns an empty list without querying.
	 */
	public List<Integer> getScopesForDocuments(List<Integer> documentIds) throws Exception
	{
		List<Integer> result = new ArrayList<Integer>();
		
		if((documentIds == null) || (documentIds.isEmpty() == true))
			return result;
		
	    	String documentIdsText = CSVUtil.arrayListToString(documentIds);
	      DbExecuteSingleQuery query = new DbExecuteSingleQuery();
	      List<DbParameter> parameterList = new ArrayList<DbParameter>();

	      String queryText = GetScopesForDocumentsQuery.replace("@DocumentIds", documentIdsText);

	      query.setQueryTemplate(queryText);
	      query.setParameterList(parameterList);

	      IDbConnector connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	      IDataReader reader = connector.executeReader(query);
	      
	      while(reader.nextResult() == true)
	    {
	        // Column 0 is the only selected column, ProductScopeId.
	        Integer productScopeId = reader.getInt32(0);
	          
	        result.add(productScopeId);
	    }

	      reader.close();

	      return result;
	}
    
    /**
     * Draws a new id from the table pool before the insert. Each call uses up one id, even if the
     * insert that follows fails.
     */
    public void saveDocumentScope(ProductScope scope, int documentId) throws Exception
    {
    	
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        int documentProductScopeId = getNextDocumentProductScopeId();

        	DbParameterSingleValue documentProductScopeIdParam = new DbParameterSingleValue("@DocumentProductScopeId", DbType.Integer, documentProductScopeId);
        	parameterList.add(documentProductScopeIdParam);
        	
        	DbParameterSingleValue documentIdParam = new DbParameterSingleValue("@DocumentId", DbType.Integer, documentId);
        	parameterList.add(documentIdParam);
        	
        	DbParameterSingleValue sproductScopeIdParam = new DbParameterSingleValue("@ProductScopeId", DbType.Integer, scope.getProductScopeId());
        	parameterList.add(sproductScopeIdParam);
        	

        query.setParameterList(parameterList);
        query.setQueryTemplate(InsertQuery);

        this._connector.executeNonQuery(query);
    }
    
    /**
     * Inserts the scopes one by one, each with its own pooled id. Duplicate scopes in the list
     * produce duplicate link rows with different ids.
     */
    public void saveDocumentScopes(List<ProductScope> scopesList, int documentId) throws Exception
    {
        Iterator<ProductScope> iterator = scopesList.iterator();

        while (iterator.hasNext())
        {
            ProductScope scope = iterator.next();
            saveDocumentScope(scope, documentId);
        }
    }
	
	/**
	 * The table pool repository is created with a null identity and asked for the next unique id
	 * under this table's name.
	 */
	private int getNextDocumentProductScopeId() throws Exception
	{
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
		TablePool tablePool = tablePoolRepository.getNextUniqueId(TableName);
		
		int id = tablePool.getTableUniqueId();
		
		return id;
	}
}
