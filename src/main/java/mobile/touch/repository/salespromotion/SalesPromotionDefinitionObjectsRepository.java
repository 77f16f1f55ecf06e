/*
 * Builds the product list for one sales promotion definition. The SQL template registered for the
 * sales promotion products repository gets the promotion's product-set subquery spliced in and its
 * optional dynamic column, join and where fragments filled, then runs on the database connector.
 * Both interface overloads route into the overload taking entity data and a QueryHook, which does
 * all the work. After the query, each product scope type linked to the definition is looked up,
 * and a row is prepared for each one found, carrying its id, its name, an editable flag of 0 and
 * the product-scope-type entity id.
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.productscope.ProductScopeTypeRepository;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.Repository;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class SalesPromotionDefinitionObjectsRepository extends GenericDataDbRepository
{
	/**
	 * Connector obtained once in the constructor from the database manager singleton; every query
	 * this repository runs goes through it.
	 */
	private IDbConnector _connector;
	
	/**
	 * Column names read from the entity data and from the result table; they must match the
	 * aliases produced by the registered query template.
	 */
	private static final String COLUMN_SALES_PROMOTION_DEFINITION_ID = "SalesPromotionDefinitionId";
	private static final String COLUMN_PRODUCT_ID = "ProductId";
	private static final String COLUMN_NAME = "Name";
	private static final String COLUMN_ENTITY_ID = "EntityId";
	private static final String COLUMN_IS_EDITABLE = "IsEditable";
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
	{
		return this.getData(clientInformation, entityData, null, null);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager) throws Exception
	{
		// Sort and filter arguments are not passed on; the query runs with no hook, so any dynamic
		// placeholders are blanked out.
		return this.getData(entityData, null);
	}
	
	public SalesPromotionDefinitionObjectsRepository(RepositoryIdentity descriptor) throws Exception
	{
		super(descriptor);
		
		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}

	/**
	 * Returns null when the definition id is missing or no non-empty template is registered;
	 * otherwise it returns the query result wrapped in Data.
	 */
	public IData getData(EntityData entityData, QueryHook queryHook) throws Exception
	{
		IData result = null;
		
		RepositoryQuery repositoryQuery = RepositoryQueryInfo.getInstance().getRepositoryQueryProvider().
				getQueryInfo(Repository.SalesPromotionProductsRepository.getValue());				
		
		DbExecuteSingleQuery dbQuery = repositoryQuery.asSingleQuery(entityData);
		
		Integer salesPromotionDefinitionId = (Integer)entityData.getValue(EntityType.SalesPromotionDefinition.getEntity(), COLUMN_SALES_PROMOTION_DEFINITION_ID);
		
		if (salesPromotionDefinitionId != null && dbQuery.getQueryTemplate() != null && !dbQuery.getQueryTemplate().isEmpty())
		{			
			SalesPromotionRepository salesPromotionRepository =  
					(SalesPromotionRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.SalesPromotion.getValue());
			
			List<Integer> salesPromotionDefinitionIdList = new ArrayList<Integer>();
			salesPromotionDefinitionIdList.add(salesPromotionDefinitionId);
			// The subquery is built for a single definition id and replaces every
			// #ProductSetEntry# marker in the template.
			String subQuery = salesPromotionRepository.prepareProductSetQuery(salesPromotionDefinitionIdList);
			
			String newQuery = dbQuery.getQueryTemplate().replace("#ProductSetEntry#", subQuery);

			// Only dynamic queries have their #columns#, #joins# and #where# markers filled.
			// Without a hook, the markers are replaced with empty strings so that no placeholder
			// text reaches the database.
			if (repositoryQuery.isDynamic())
			{									
				if (queryHook != null)
				{
					newQuery = newQuery.replace("#columns#", queryHook.getColumns());
					newQuery = newQuery.replace("#joins#", queryHook.getJoinClause());
					newQuery = newQuery.replace("#where#", queryHook.getWhereClause());					
				}
					else
				{
					newQuery = newQuery.replace("#columns#", "");
					newQuery = newQuery.replace("#joins#", "");
					newQuery = newQuery.replace("#where#", "");
				}
			}
			
			// The template is overwritten before execution, so the connector runs the
			// placeholder-free text.
			dbQuery.setQueryTemplate(newQuery);				
			
			DataTable dataTable = this._connector.executeDataTable(dbQuery);
			
			// The scope type lookup reuses the same definition id, passed as a one-element list.
			List<Integer> productScopeTypeIdsForSalesPromotionDefinition = 
					         salesPromotionRepository.getProductScopeTypeIdsForSalesPromotionDefinition(Collections.singletonList(salesPromotionDefinitionId));
					
			if (!productScopeTypeIdsForSalesPromotionDefinition.isEmpty())
			{
				ProductScopeTypeRepository productScopeTypeRepository = 
						(ProductScopeTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScopeType.getValue());
				
				DataColumnCollection columns = dataTable.getColumns();
				
				// Indexes are resolved once, before the loop. The entity id column is optional and
				// is written only when getColumnIndex returned 0 or more.
				int productIdColumnIndex = columns.getColumnIndex(COLUMN_PRODUCT_ID);						
				int nameColumnIndex = columns.getColumnIndex(COLUMN_NAME);
				int isEditableColumnIndex = columns.getColumnIndex(COLUMN_IS_EDITABLE);
				int entityIdColumnIndex = columns.getColumnIndex(COLUMN_ENTITY_ID);
				
				for (Integer productScopeTypeId : productScopeTypeIdsForSalesPromotionDefinition)
				{
					ProductScopeType productScopeType = productScopeTypeRepository.findProductScopeTypeById(productScopeTypeId);
					
					// Scope type ids with no matching product scope type are skipped.
					if (productScopeType != null)
					{
						DataRow dataRow = dataTable.emptyRow();
						
						dataRow.setValue(productIdColumnIndex, productScopeType.getProductScopeTypeId()); //jakis id dla wpisu
						dataRow.setValue(nameColumnIndex, productScopeType.getName());
						// Rows built from product scope types get 0 in the editable column.
						dataRow.setValue(isEditableColumnIndex, 0);
						
						if (entityIdColumnIndex >= 0)
						{
							dataRow.setValue(entityIdColumnIndex, EntityType.ProductScopeType.getValue());
						}
					}						
				}
			}
			
			result = new Data(dataTable);
		}
		
		return result;
	}
}
