/*
 * Builds and runs the product selection query for a consumer promotion object category, then trims
 * the result to products in the addressation of the promotion's client. getData first reads the
 * object category from the source entity data into instance fields and only then calls
 * prepareQueryParameters, which reads those fields, so the two calls must run in that order. For
 * dynamic queries, placeholders in the stored template are filled with column-layout hook text,
 * attribute restriction joins and an IN filter built from intersected product scope lists.
 * Parameters are bound last, and the shared database connector executes the query.
 */
package mobile.touch.repository.promotion;

import android.annotation.SuppressLint;

import zallatia.common.CSVUtil;
import zallatia.common.Date;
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
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObjectCategoryFileEntity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategory;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionTypeObjectCategoryRestriction;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.CheckAddressationManager;

import neon.core.QueryHook;
import neon.core.repository.GenericDataDbRepository;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

public class ProductSelectionListRepository extends GenericDataDbRepository
{
	/**
	 * Promotion that owns the object category found in the last getData call; null when the source
	 * data has no object category.
	 */
	private ConsumerPromotion _consumerPromotion;
	/**
	 * Object category taken from the source data; it supplies the promotion and the restriction
	 * attribute entry ids.
	 */
	private ConsumerPromotionObjectCategory _consumerPromotionObjectCategory;
	/**
	 * Id of the object category's type object category; when null, no restriction joins or filters
	 * are added to the query.
	 */
	private Integer _consumerPromotionTypeObjectCategoryId;
	
	public ProductSelectionListRepository(RepositoryIdentity repositoryIdentity)
	{
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientRequestInfo, EntityData sourceEntityData, SortManager sortManager, FilterManager filterManager) throws Exception 
	{
		// Must run before prepareQueryParameters, because it resets and fills the fields that the
		// query builder reads.
		_consumerPromotion = this.getConsumerPromotion(sourceEntityData);
		DbExecuteSingleQuery dbQuery = this.prepareQueryParameters(this.getIdentity(), 
				clientRequestInfo, sourceEntityData, sortManager, filterManager);

		if(dbQuery != null)
        {
            DataBaseManager dbManager = DataBaseManager.getInstance();
            DbManager manager = dbManager.getDbManager();
            IDbConnector connector = manager.getDbConnector();
            DataTable dataTable = connector.executeDataTable(dbQuery);
            Data data = new Data(dataTable);
            
            // Removes rows from the loaded table for products outside the addressation of the
            // promotion's client; when there is no promotion, the client id passed is null.
            CheckAddressationManager.narrowDataTableToProductInAddressation(_consumerPromotion == null ? null : _consumerPromotion.getClientPartyRoleId(), data.getData(), this.getIdentity());
            
	        return data;
        }
		else
        {
            // Reached only when no query object could be prepared.
            throw new LibraryException(Dictionary.getInstance().translate("35010af1-ac92-4915-bb51-67f0b0fbefe7", "Nie powiodło się tworzenie zapytania.", ContextType.Error));
        }
	}
	
	@Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData sourceEntityData) throws Exception 
    {
		// Delegates with no sorting and no filtering.
		return this.getData(clientRequestInfo, sourceEntityData, null, null);
    }

	private ConsumerPromotion getConsumerPromotion(EntityData sourceEntityData) throws Exception
	{
		ConsumerPromotion consumerPromotion = null;
		Entity consumerPromotionObjectCategoryEntity = EntityType.ConsumerPromotionObjectCategory.getEntity();
		
		// Cleared first so that an id from a previous call never carries into a request whose
		// source data has no type object category.
		_consumerPromotionTypeObjectCategoryId = null;
		// Only the first object category element is used; the promotion stays null if there is
		// none.
		_consumerPromotionObjectCategory = (ConsumerPromotionObjectCategory)sourceEntityData.getFirstElement(consumerPromotionObjectCategoryEntity);
		if(_consumerPromotionObjectCategory != null)
		{
			ConsumerPromotionTypeObjectCategory consumerPromotionTypeObjectCategory = _consumerPromotionObjectCategory.getConsumerPromotionTypeObjectCategory(); 
			if(consumerPromotionTypeObjectCategory != null)
				_consumerPromotionTypeObjectCategoryId = consumerPromotionTypeObjectCategory.getConsumerPromotionTypeObjectCategoryId();
			
			consumerPromotion = _consumerPromotionObjectCategory.getConsumerPromotion();
		}
	
		return consumerPromotion;
	}
	
	private String getRestrictionEntryIds() throws Exception
	{
		// Returns the object category's restriction attribute entry id text, or null when there is
		// no object category; the caller turns null into an empty string.
		String restrictionAttributeEntryId = null;
		if(_consumerPromotionObjectCategory!=null)
			restrictionAttributeEntryId = _consumerPromotionObjectCategory.getRestrictionAttributeEntryId();
		
		return restrictionAttributeEntryId;
	}
	
	/**
	 * Builds one pair of inner joins, aliased a_rN and av_rN with N counting from 1, for each run
	 * of consecutive restrictions in the Attribute group that share an attribute id. Each pair
	 * requires the row to carry one of that run's values, either as an attribute entry or as a
	 * plain value. If an attribute repeats after a different one, the repeat gets a join of its
	 * own. Returns an empty builder when the map has no Attribute key.
	 */
	@SuppressLint("DefaultLocale")
	private StringBuilder joinConsumerPromotionTypeObjectCategoryRestriction(LinkedHashMap<Integer, List<ConsumerPromotionTypeObjectCategoryRestriction>> restrictionList) throws Exception 
	{
		StringBuilder joinPart = new StringBuilder();
		if(restrictionList.containsKey(EntityType.Attribute.getValue()))
		{
			List<ConsumerPromotionTypeObjectCategoryRestriction> restrictions = restrictionList.get(EntityType.Attribute.getValue());
			
			// counter numbers the aliases; attributeId 0 marks that no restriction has been read
			// yet.
			int counter = 1;
			int attributeId = 0;
			StringBuilder join = new StringBuilder();
			join.append("inner join dbo_Attribute a_r%d on a_r%d.AttributeId = %d \n");
			join.append("inner join dbo_AttributeValue av_r%d on av_r%d.AttributeId =  a_r%d.AttributeId \n ");
			join.append("\tand ((av_r%d.EntityId = 82 and av_r%d.EntityElementId = prdce.ProductId) \n ");
			join.append("          or (av_r%d.EntityId = 84 and av_r%d.EntityElementId = prdce.ProductCatalogEntryId) \n");
			join.append("\t      or (av_r%d.EntityId = 17 and av_r%d.EntityElementId = ae.AttributeEntryId) ) \n");
			join.append("\tand (a_r%d.AttributeValueTypeId IN (5,6) AND av_r%d.AttributeEntryId in (%s)\n");
			join.append("\tor a_r%d.AttributeValueTypeId = 4 AND av_r%d.Value in (%s)) \n");
			
			StringBuilder valueJoin = new StringBuilder();
			for(ConsumerPromotionTypeObjectCategoryRestriction restriction: restrictions)
			{
				Integer attributeValue = restriction.getEntityElementValueId();
				
				// A change of attribute id writes the values collected for the previous attribute
				// as a join and starts a new list with the current value. For restrictions given
				// as attribute and value, (7,1), (7,2), (9,5): the first two build "1,2", and the
				// third emits the a_r1 join for attribute 7 with IN (1,2) and leaves "5" for
				// attribute 9.
				if(attributeId != 0 && attributeId != restriction.getEntityElementId().intValue())
				{
					join.setLength(0);
					join.append("inner join dbo_Attribute a_r");
					join.append(counter);
					join.append(" on a_r");
					join.append(counter);
					join.append(".AttributeId = ");
					join.append(attributeId);
					join.append("\n");
					join.append("inner join dbo_AttributeValue av_r");
					join.append(counter);
					join.append(" on av_r");
					join.append(counter);
					join.append(".AttributeId =  a_r");
					join.append(counter);
					join.append(".AttributeId \n ");
					join.append("\tand ((av_r");
					join.append(counter);
					join.append(".EntityId = 82 and av_r");
					join.append(counter);
					join.append(".EntityElementId = prdce.ProductId) \n ");
					join.append("          or (av_r");
					join.append(counter);
					join.append(".EntityId = 84 and av_r");
					join.append(counter);
					join.append(".EntityElementId = prdce.ProductCatalogEntryId) \n");
					join.append("\t      or (av_r");
					join.append(counter);
					join.append(".EntityId = 17 and av_r");
					join.append(counter);
					join.append(".EntityElementId = ae.AttributeEntryId) ) \n");
					join.append("\tand (a_r");
					join.append(counter);
					join.append(".AttributeValueTypeId IN (5,6) AND av_r");
					join.append(counter);
					join.append(".AttributeEntryId in (");
					join.append(valueJoin.toString());
					join.append(")\n");
					join.append("\tor a_r");
					join.append(counter);
					join.append(".AttributeValueTypeId = 4 AND av_r");
					join.append(counter);
					join.append(".Value in (");
					join.append(valueJoin.toString());
					join.append(")) \n");
					
					String joinStatement = join.toString();
					joinPart.append(joinStatement);
					// Alias numbers advance only when a join is emitted, so each emitted join has
					// its own aliases.
					counter++;
					valueJoin.setLength(0);
					valueJoin.append(attributeValue);
				}
				else if(valueJoin.length()>0)
				{
					valueJoin.append(",");
					valueJoin.append(attributeValue);
				}
				else
					valueJoin.append(attributeValue);
				
				// Remembered after the branch so the next iteration compares against this
				// restriction's attribute.
				attributeId = restriction.getEntityElementId();
			}
			// Emits the join for the last run of values, which the loop itself never writes out;
			// in the example above, this is a_r2 for attribute 9 with IN (5).
			if(valueJoin.length() > 0)
			{
				join.setLength(0);
				join.append("inner join dbo_Attribute a_r");
				join.append(counter);
				join.append(" on a_r");
				join.append(counter);
				join.append(".AttributeId = ");
				join.append(attributeId);
				join.append("\n");
				join.append("inner join dbo_AttributeValue av_r");
				join.append(counter);
				join.append(" on av_r");
				join.append(counter);
				join.append(".AttributeId =  a_r");
				join.append(counter);
				join.append(".AttributeId \n ");
				join.append("\tand ((av_r");
				join.append(counter);
				join.append(".EntityId = 82 and av_r");
				join.append(counter);
				join.append(".EntityElementId = prdce.ProductId) \n ");
				join.append("          or (av_r");
				join.append(counter);
				join.append(".EntityId = 84 and av_r");
				join.append(counter);
				join.append(".EntityElementId = prdce.ProductCatalogEntryId) \n");
				join.append("\t      or (av_r");
				join.append(counter);
				join.append(".EntityId = 17 and av_r");
				join.append(counter);
				join.append(".EntityElementId = ae.AttributeEntryId) ) \n");
				join.append("\tand (a_r");
				join.append(counter);
				join.append(".AttributeValueTypeId IN (5,6) AND av_r");
				join.append(counter);
				join.append(".AttributeEntryId in (");
				join.append(valueJoin.toString());
				join.append(")\n");
				join.append("\tor a_r");
				join.append(counter);
				join.append(".AttributeValueTypeId = 4 AND av_r");
				join.append(counter);
				join.append(".Value in (");
				join.append(valueJoin.toString());
				join.append(")) \n");
				
				String joinStatement = join.toString();
				joinPart.append(joinStatement);
			}
		}
		
		return joinPart;
	}
	
	/**
	 * Looks up the stored query for the repository id. For dynamic queries it then replaces the
	 * #restrictionAttributeEntrys#, #columns#, #joins# and #where# placeholders; collection
	 * parameters and single-value parameters from the source data are applied afterwards.
	 * Non-dynamic templates go through the parameter steps only. Throws when the identity is null
	 * or no query is registered for it. Reads the fields set by getConsumerPromotion, so that
	 * method must already have run for the same source data.
	 */
	private DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity repositoryIdentity, 
			ClientRequestInfo clientRequestInfo, EntityData sourceEntityData, SortManager sortManager, FilterManager filterManager) throws Exception 
	{
		if (repositoryIdentity == null)
        {
			throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318", "Tożsamość repozytorium jest wymagana.", ContextType.Error));
        }

		RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        RepositoryQuery repositoryQuery = repositoryQueryInfo.getRepositoryQueryProvider().getQueryInfo(repositoryIdentity.getId());
        
        if (repositoryQuery == null)
        {
        	throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b", "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }

        DbExecuteSingleQuery executeSingleQuery = repositoryQuery.asSingleQuery();
        String queryTemplate = executeSingleQuery.getQueryTemplate();
        
        if(repositoryQuery.isDynamic())
        {
        	// The requesting component's column layout definition selects the hook that supplies
        	// extra columns, joins and where text; without a layout definition, these parts stay
        	// empty.
        	Integer componentColumnLayoutDefinitionId = clientRequestInfo.getRequestContext().getComponentColumnLayoutDefinitionId();
        	StringBuilder columns = new StringBuilder();
        	StringBuilder joins = new StringBuilder();
        	StringBuilder where = new StringBuilder();
        	if(componentColumnLayoutDefinitionId != null)
        	{
        		QueryHook queryHook = repositoryQueryInfo.getQueryHookProvider().getQueryHook(componentColumnLayoutDefinitionId.intValue());
        		columns.append(queryHook.getColumns());
        		joins.append(queryHook.getJoinClause());
        		where.append(queryHook.getWhereClause());
        	}
        
        	// Restriction joins and filters are appended after the hook's own join and where text,
        	// in the same builders.
        	if(_consumerPromotionTypeObjectCategoryId != null)
        	{
        		ConsumerPromotionTypeObjectCategoryRepository reopsitory = (ConsumerPromotionTypeObjectCategoryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ConsumerPromotionTypeObjectCategory.getValue());
        		LinkedHashMap<Integer, List<ConsumerPromotionTypeObjectCategoryRestriction>> restrictions = reopsitory.loadConsumerPromotionTypeObjectCategoryRestriction(_consumerPromotionTypeObjectCategoryId);
        		String join = this.joinConsumerPromotionTypeObjectCategoryRestriction(restrictions).toString();
        		
        		joins.append(join);
        		
        		// Taken from the source data, the catalog id keys the cached product list, and the
        		// file entity id decides whether the filter uses product ids or attribute entry
        		// ids.
        		Integer productCatalogId = (Integer) sourceEntityData.getValue(EntityType.ProductCatalog.getEntity(), "ProductCatalogId");
        		Integer fileEntityId = (Integer) sourceEntityData.getValue(EntityType.ConsumerPromotionObjectCategory.getEntity(), "FileEntityId");
        		where.append(this.whereConsumerPromotionTypeObjectCategoryRestriction(productCatalogId, restrictions, fileEntityId).toString());
        	}
        	
        	String attributeEntryRestrictions = this.getRestrictionEntryIds();
        	// Null becomes empty so that the placeholder is still removed from the template.
        	if(attributeEntryRestrictions == null)
        		attributeEntryRestrictions = "";
        		
        	queryTemplate = queryTemplate.replace("#restrictionAttributeEntrys#", attributeEntryRestrictions);
        	queryTemplate = queryTemplate.replace("#columns#", columns.toString());
        	queryTemplate = queryTemplate.replace("#joins#", joins.toString());
        	queryTemplate = queryTemplate.replace("#where#", where.toString());
        }
    	
    	// Collection parameters are applied to the template text only after all placeholders have
    	// been replaced.
    	queryTemplate = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, sourceEntityData, queryTemplate);
        executeSingleQuery.setQueryTemplate(queryTemplate);	
        
        List<DbParameterSingleValue> dbParameters = QueryParametersCreator.createParameterList(repositoryQuery, sourceEntityData);
        executeSingleQuery.addParameterListWithValue(dbParameters);
        
        return executeSingleQuery;
	}
	
	/**
	 * Returns an extra where condition only when the restriction map has a ProductScopeType group;
	 * otherwise the builder stays empty.
	 */
	private StringBuilder whereConsumerPromotionTypeObjectCategoryRestriction(Integer productCatalogId, LinkedHashMap<Integer, List<ConsumerPromotionTypeObjectCategoryRestriction>> restrictionList, Integer fileEntityId) throws Exception
	{
		StringBuilder where = new StringBuilder();
		if(restrictionList.containsKey(EntityType.ProductScopeType.getValue()))
		{
			// The intersected list is cached on the promotion for each pair of type object
			// category and catalog, so it is computed only when the promotion has nothing stored
			// for that pair.
			List<Integer> restrictionProductList = _consumerPromotion.getRestrictionProductIdList(_consumerPromotionTypeObjectCategoryId, productCatalogId);
			if(restrictionProductList == null)
			{
				List<ConsumerPromotionTypeObjectCategoryRestriction> restrictions = restrictionList.get(EntityType.ProductScopeType.getValue());
				
				ProductScopeRepository productScopeRepository = (ProductScopeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductScope.getValue());
				Integer clientId = _consumerPromotion.getClientPartyRoleId();
				List<Integer> productScopeProductList;
				Date collectionDate = _consumerPromotion.getCreateDate();
				Integer businessUnitId = null;
				
				List<Integer> resultProductList = new ArrayList<Integer>();
				List<Integer> tmpProductList = new ArrayList<Integer>();
				
				// the result is the intersection of the product lists of all product scope types
				boolean isFirst = true;
				// Example: scope lists (1,2,3) and then (2,3,4) leave (2,3); each later list can
				// only shrink the result, and the order of the first list is kept.
				for(ConsumerPromotionTypeObjectCategoryRestriction restriction:restrictions)
				{
					Integer productScopeTypeId = restriction.getEntityElementId();
					
					// File entity Product requests the scope's product ids; any other value
					// requests its attribute entry ids.
					if(fileEntityId.intValue() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue())
						productScopeProductList = productScopeRepository.getProductScopeProductList(clientId, productScopeTypeId, collectionDate, _consumerPromotion, businessUnitId);
					else
						productScopeProductList = productScopeRepository.getProductScopeAttributeEntries(clientId, productScopeTypeId, collectionDate, _consumerPromotion, businessUnitId);
					
					if(isFirst)
					{
						resultProductList.addAll(productScopeProductList);
						isFirst = false;
					}
					else
					{
						tmpProductList.clear();
						tmpProductList.addAll(resultProductList);
						resultProductList.clear();
						
						for(Integer productId:tmpProductList)
						{
							if(productScopeProductList.contains(productId))
								resultProductList.add(productId);
						}
					}
				}
				// Stored and then read back, so the list used below is whatever the promotion now
				// holds for that key.
				_consumerPromotion.addRestrictionProductIdList(_consumerPromotionTypeObjectCategoryId, productCatalogId, resultProductList);
				restrictionProductList = _consumerPromotion.getRestrictionProductIdList(_consumerPromotionTypeObjectCategoryId, productCatalogId);
			}
			
			String productList;
			// An empty or missing list becomes -1 so that the IN clause always has at least one
			// value.
			if(restrictionProductList != null && !restrictionProductList.isEmpty())
				productList = CSVUtil.arrayListToString(restrictionProductList);
			else
				productList = "-1";
				
			
			// The same file entity test chooses the filtered column: product id for Product,
			// attribute entry id otherwise.
			if(fileEntityId.intValue() == ConsumerPromotionObjectCategoryFileEntity.Product.getValue())
			{
				where.append(" and prd.ProductId in(");
				where.append(productList);
				where.append(") \n");
			}
			else
			{
				where.append(" and ae.AttributeEntryId in(");
				where.append(productList);
				where.append(") \n");
			}
		}
		return where;
	}
}
