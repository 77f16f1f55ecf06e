/*
 * Writes and clears rows of dbo_ProductScopeSource, each linking a product scope id to a product
 * scope definition id. Each method builds its own parameterised statement and runs it through the
 * connector taken from the DataBaseManager singleton; no state is kept between calls.
 * saveScopeSource inserts one link under a new id drawn from the table pool for this table.
 * deleteSourcesForScope removes every link held by one scope.
 */
package mobile.touch.repository.productscope;

import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class ProductScopeSourceRepository 
{
    /*
     * Private static fields
     */
	
	private static final String TableName 
		= "dbo_ProductScopeSource";
			
	private static final String InsertProductScopeSourceQuery = 
		"insert into dbo_ProductScopeSource " +
		"(ProductScopeSourceId, ProductScopeId, ProductScopeDefinitionId) " +
		"values " +
		"(@ProductScopeSourceId, @ProductScopeId, @ProductScopeDefinitionId)";

	private static final String DeleteScopeSourcesQuery = 
		"delete from dbo_ProductScopeSource " +
		"where ProductScopeId = @ProductScopeId";

	
	/*
	 * Public methods 
	 */
	
	public void deleteSourcesForScope(Integer productScopeId)
			throws Exception
		{
			// Removes all rows for the scope id in a single statement. The result of
			// executeNonQuery is not read, so deleting zero rows goes unnoticed here.
			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
			List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
			
		    DbParameterSingleValue productScopeIdParameter = new DbParameterSingleValue(
		    	"@ProductScopeId", DbType.Integer, productScopeId);
		    
		    dbParameterList.add(productScopeIdParameter);
		        
		    dbQuery.setQueryTemplate(ProductScopeSourceRepository.DeleteScopeSourcesQuery);
		    dbQuery.setParameterList(dbParameterList);

		    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		    
		    dbConnector.executeNonQuery(dbQuery);
		}
	
	public void saveScopeSource(ProductScope productScope, ProductScopeDefinition productScopeDefinition) 
			throws Exception
	{
		// A fresh id is taken on every call, and no check is made for an existing link with the
		// same scope and definition.
		TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
	    TablePool tablePool = tablePoolRepository.getNextUniqueId(ProductScopeSourceRepository.TableName);
	    int id = tablePool.getTableUniqueId();
	    DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
	    List<DbParameter> dbParameterList = this.createParams(productScope, productScopeDefinition, id);
	    
	    dbQuery.setQueryTemplate(ProductScopeSourceRepository.InsertProductScopeSourceQuery);
	    dbQuery.setParameterList(dbParameterList);

	    IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	    
	    dbConnector.executeNonQuery(dbQuery);
	}
	
	/**
	 * Parameter names match the placeholders in InsertProductScopeSourceQuery; the third parameter
	 * carries the definition id despite its variable name.
	 */
	private List<DbParameter> createParams(
		ProductScope productScope, 
		ProductScopeDefinition productScopeDefinition,
		int id)
	{
		List<DbParameter> dbParameterList = new ArrayList<DbParameter>();
			    
	    DbParameterSingleValue idParameter = new DbParameterSingleValue(
	    	"@ProductScopeSourceId", DbType.Integer, id);
	    	    
	    dbParameterList.add(idParameter);
	    
	    DbParameterSingleValue productScopeIdParameter = new DbParameterSingleValue(
	    	"@ProductScopeId", DbType.Integer, productScope.getProductScopeId());
	    
	    dbParameterList.add(productScopeIdParameter);
	        
	    DbParameterSingleValue productScopeSourceIdParameter = new DbParameterSingleValue(
	    	"@ProductScopeDefinitionId", DbType.Integer, productScopeDefinition.getProductScopeDefinitionId());

	    dbParameterList.add(productScopeSourceIdParameter);
	    
	    return dbParameterList;
	}
}
