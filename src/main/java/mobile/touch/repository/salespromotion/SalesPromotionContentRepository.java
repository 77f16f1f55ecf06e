/*
 * Reads sales-promotion definition data: one definition row, the supplier party roles allowed for
 * a definition, and the product catalogs of all definitions grouped by definition id. Each reading
 * method builds a DbExecuteSingleQuery, walks the rows of an IDataReader and closes the reader.
 * modify returns its input without writing anything, so this repository only reads.
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SalesPromotionContentRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    //SalesPromotionDefinition
    private static final String SelectQuery = "select SalesPromotionDefinitionId, IsSetPromotion, Name,PromotionalCampaignId, SalesPromotionTypeId from dbo_SalesPromotionDefinition";
    
    //AvailableSuppliers
    private static final String SelectAvailableSupplierQuery = "SELECT PartyRoleId FROM dbo_SalesPromotionSupplierDefinition WHERE SalesPromotionDefinitionId = @SalesPromotionDefinitionId";
    
    //AvailableProductCatalogs
    private static final String SelectAvailableProductCatalogQuery = "SELECT SalesPromotionDefinitionId,ProductCatalogId FROM dbo_SalesPromotionProductCatalogDefinition";

    public SalesPromotionContentRepository(RepositoryIdentity repositoryIdentity)
        throws Exception
    {
        super(repositoryIdentity);
    }
    
    /**
     * Turns the first matching row into a SalesPromotionContent and returns null when there is
     * none. The caller's identity is bound into the select by bindParameters.
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        
        String queryString = this.bindParameters(SelectQuery, entityIdentity, parameterList);
        query.setQueryTemplate(queryString);
        query.setParameterList(parameterList);
        
        IDataReader reader = this._connector.executeReader(query);
        SalesPromotionContent result = null;
        
        if (reader.nextResult())
        	{
	            // Ordinals are looked up only after a row is known to exist.
	            int salesPromotionDefinitionIdOrdinal = reader.getOrdinal("SalesPromotionDefinitionId");
	            int isSetPromotionOrdinal = reader.getOrdinal("IsSetPromotion");
	        		int salesPromotionNameOrdinal = reader.getOrdinal("Name");
	        		int promotionalCampaignIdOrdinal = reader.getOrdinal("PromotionalCampaignId");
	        		int salesPromotionTypeIdOrdinal = reader.getOrdinal("SalesPromotionTypeId");
	            
	            int salesPromotionDefinitionId = reader.getInt32(salesPromotionDefinitionIdOrdinal);
	            boolean isSetPromotion = reader.getBoolean(isSetPromotionOrdinal);
	        		String salesPromotionName = reader.getString(salesPromotionNameOrdinal);
	        		// PromotionalCampaignId is read with getNInt32, so it may be null.
	        		// SalesPromotionTypeId is read with getInt32 and boxed, so it is never null
	        		// here.
	        		Integer promotionalCampaignId = reader.getNInt32(promotionalCampaignIdOrdinal);
	        		Integer salesPromotionTypeId = reader.getInt32(salesPromotionTypeIdOrdinal);
	            result = new SalesPromotionContent(salesPromotionDefinitionId, isSetPromotion, salesPromotionName, promotionalCampaignId, salesPromotionTypeId); 
        	}
        
        reader.close();
        
        return result;
    }
	
    /**
     * Returns the PartyRoleId of every supplier row for the given definition, or an empty list
     * when there are none.
     */
    public List<Integer> getAvailableSuppliersForPromotion(Integer salesPromotionDefinitionId) throws LibraryException
    {
		List <Integer> result = new ArrayList<Integer>();        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue salesPromotionDefinitionIdParam = this.createParameter("@SalesPromotionDefinitionId", DbType.Integer, salesPromotionDefinitionId);
        parameterList.add(salesPromotionDefinitionIdParam);

        query.setQueryTemplate(SelectAvailableSupplierQuery);
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);
		// The ordinal is resolved before the first nextResult call.
		int partyRoleId = reader.getOrdinal("PartyRoleId");
        while (reader.nextResult())
    	{ 
    		Integer partyIdValue=reader.getInt32(partyRoleId);
			result.add(partyIdValue);
    	}
		reader.close();

        return result;
    }
    
    /**
     * Reads the whole catalog table with no parameters and groups catalog ids by definition id,
     * keeping the order the rows are read in. For example, rows (5,10), (5,11) and (6,10) give
     * {5:[10,11], 6:[10]}.
     */
    public Map<Integer, List<Integer>> getSalesPromotionProductCatalogDefinition() throws LibraryException
    {
    	Map<Integer, List<Integer>> result = new java.util.HashMap<Integer, List<Integer>>();
    		        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        query.setQueryTemplate(SelectAvailableProductCatalogQuery);
        query.setParameterList(parameterList);
        IDataReader reader = this._connector.executeReader(query);
        
        
        int salesPromotionDefinitionIdOrdinal = reader.getOrdinal("SalesPromotionDefinitionId");
        int productCatalogIdOrdinal = reader.getOrdinal("ProductCatalogId");

        while (reader.nextResult())
    	{ 
            Integer salesPromotionDefinitionId = reader.getInt32(salesPromotionDefinitionIdOrdinal);
            Integer productCatalogId = reader.getInt32(productCatalogIdOrdinal);
            List<Integer> list = result.get(salesPromotionDefinitionId);
            // A definition's list is created the first time one of its rows appears, so no key is
            // ever mapped to an empty list.
            if (list == null) 
            {
            	list = new ArrayList<Integer>();
            	result.put(salesPromotionDefinitionId, list);
            }
			list.add(productCatalogId);
    	}
		reader.close();
		
        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
    {
        // Writes nothing and hands back the same item.
        return item;
    }
}
