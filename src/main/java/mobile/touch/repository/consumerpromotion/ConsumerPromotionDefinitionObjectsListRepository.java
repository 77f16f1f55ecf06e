/*
 * Loads the promotion objects of one consumer promotion definition, with one or more rows for each
 * object category linked to the definition's promotion type. The query gives assigned objects with
 * their names, prices, quantity and unit, or null object columns where a category has none. Both
 * inherited getData overloads lead to the one-argument version. That version reads the definition
 * id from the entity data, binds it as the query's only parameter and wraps the resulting table.
 * The connector is fetched once in the constructor and reused for every query.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import mobile.touch.domain.EntityType;

import neon.core.repository.GenericDataDbRepository;

public class ConsumerPromotionDefinitionObjectsListRepository
    extends GenericDataDbRepository
{

	/**
	 * Two selects joined by union, which also drops duplicate rows. The first handles objects with
	 * ObjectEntityId 82 and groups by product, object and price. ObjectName is the catalog entry
	 * name when exactly one linked catalog matches in the group, so a product in two linked
	 * catalogs, or in none, shows the product name. Quantity goes through
	 * mt_quantity_from_pseudo_quantity with the multiplier defaulting to 1. The second select
	 * handles ObjectEntityId 17, takes names from AttributeEntry and leaves unit columns null. Its
	 * product join on 1=0 never matches, so prd columns are always null there. Left joins keep
	 * categories that have no objects.
	 */
	private final static String SELECT_OBJECTS_QUERY =
		"select\n" +
		"    cpoc.ConsumerPromotionObjectCategoryId as ConsumerPromotionObjectCategoryId,\n" +
		"    cpoc.Name as ConsumerPromotionObjectCategoryName,\n" +
		"    cptoc.ConsumerPromotionTypeObjectCategoryId as ConsumerPromotionTypeObjectCategoryId,\n" +
		"    cpoc.ProductTypeId as ProductTypeId,\n" +
		"    cpo.ConsumerPromotionObjectId as ConsumerPromotionObjectId,\n" +
		"    cpo.ObjectEntityId as ObjectEntityId,\n" +
		"    cpo.ObjectEntityElementId as ObjectEntityElementId,\n" +
		"    case \n" +
		"        when count(cpocpcv.ProductCatalogId) = 1 then prdce.Name \n" +
		"        else prd.Name \n" +
		"    end as ObjectName, \n" +
		"    cpo.Price as Price,\n" +
		"    cpo.MinPrice as MinPrice,\n" +
		"    cpo.MaxPrice as MaxPrice,\n" +
		"    mt_quantity_from_pseudo_quantity(cpo.Quantity, ifnull(ua.Multiplier, 1), ua.UnitMultiplicationModeId) as Quantity, \n" +
		"    cpo.Cost as Cost,\n" +
		"    cpo.UnitId as UnitId,\n" +
		"    u.Name as UnitName\n" +
        "from \n" +
		"    dbo_ConsumerPromotionDefinition cpd \n" +
	 	"    join dbo_ConsumerPromotionTypeObjectCategory cptoc on cptoc.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId\n" +
	 	"    join dbo_ConsumerPromotionObjectCategory cpoc on cpoc.ConsumerPromotionObjectCategoryId = cptoc.ConsumerPromotionObjectCategoryId \n" +
	 	"    left outer join dbo_ConsumerPromotionObject cpo on cpoc.ConsumerPromotionObjectCategoryId = cpo.ConsumerPromotionObjectCategoryId \n" + 
	 	"        and cpo.ObjectEntityId = 82 \n" + 
	 	"        and cpo.EntityId = 220 \n" +
        "        and cpo.EntityElementId = cpd.ConsumerPromotionDefinitionId \n" +
        "    left outer join dbo_Product prd ON cpo.ObjectEntityElementId = prd.ProductId\n" +
        "    left outer join dbo_ProductCatalogEntry prdce ON prd.ProductId = prdce.ProductId\n" +
        "    left outer join dbo_ConsumerPromotionObjectCategoryProductCatalogVV cpocpcv ON cpo.ConsumerPromotionObjectCategoryId = cpocpcv.ConsumerPromotionObjectCategoryId \n" +
        "        and prdce.ProductCatalogId = cpocpcv.ProductCatalogId\n" +
        "    left outer join dbo_Unit u on u.UnitId = cpo.UnitId and cpo.Quantity is not null \n" +
        "    left outer join dbo_UnitAssignment ua on ua.UnitId = cpo.UnitId and ua.ProductId = cpo.ObjectEntityElementId and cpo.ObjectEntityId = 82 \n" +
        "where\n" +
		"    cpd.ConsumerPromotionDefinitionId  = @EntityElementId \n" +
        "group by\n" +
		"    prd.ProductId, cpo.ConsumerPromotionObjectId, cpo.Price\n" +
		"union\n" +
		"select\n" +
		"    cpoc.ConsumerPromotionObjectCategoryId as ConsumerPromotionObjectCategoryId,\n" +
		"    cpoc.Name as ConsumerPromotionObjectCategoryName,\n" +
		"    cptoc.ConsumerPromotionTypeObjectCategoryId as ConsumerPromotionTypeObjectCategoryId,\n" +
		"    cpoc.ProductTypeId as ProductTypeId,\n" +
		"    cpo.ConsumerPromotionObjectId as ConsumerPromotionObjectId,\n" +
		"    cpo.ObjectEntityId as ObjectEntityId,\n" +
		"    cpo.ObjectEntityElementId as ObjectEntityElementId,\n" +
		"    ae.Name as ObjectName, \n" +
		"    cpo.Price as Price,\n" +
		"    cpo.MinPrice as MinPrice,\n" +
		"    cpo.MaxPrice as MaxPrice,\n" +
		"    cpo.Quantity as Quantity,\n" +
		"    cpo.Cost as Cost,\n" +
		"    null as UnitId,\n" +
		"    null as UnitName\n" +
        "from  \n" +
		"    dbo_ConsumerPromotionDefinition cpd \n" +
	 	"    join dbo_ConsumerPromotionTypeObjectCategory cptoc on cptoc.ConsumerPromotionTypeId = cpd.ConsumerPromotionTypeId\n" +
	 	"    join dbo_ConsumerPromotionObjectCategory cpoc on cpoc.ConsumerPromotionObjectCategoryId = cptoc.ConsumerPromotionObjectCategoryId \n" +
	 	"    left outer join dbo_ConsumerPromotionObject cpo on cpoc.ConsumerPromotionObjectCategoryId = cpo.ConsumerPromotionObjectCategoryId \n" + 
	 	"        and cpo.ObjectEntityId = 17\n" +
	 	"        and cpo.EntityId = 220 \n" +
        "        and cpo.EntityElementId = cpd.ConsumerPromotionDefinitionId \n" +
        "    left outer join dbo_AttributeEntry ae on cpo.ObjectEntityElementId = ae.AttributeEntryId \n" + 
        "    left outer join dbo_Product prd on 1=0   /* tak ma by\u0107, potrzebujemy produkt do dynamicznego zapytania */\n" +
        "where\n" +
		"    cpd.ConsumerPromotionDefinitionId = @EntityElementId \n" +
        "order by\n" + 
        "    cpoc.ConsumerPromotionObjectCategoryId, cpoc.Name\n";
	
	/**
	 * Set only in the constructor and shared by every call to getData on this instance.
	 */
	private IDbConnector _connector;
	
	public ConsumerPromotionDefinitionObjectsListRepository(RepositoryIdentity identity)
		throws Exception
	{
		super(identity);
		
		// Any failure to get the connector propagates out of the constructor, so no repository is
		// created without one.
		this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
	}
	
	@Override
	public IData getData(ClientRequestInfo requestInfo, EntityData entityData)
		throws Exception
	{
		// Passes no sort or filter, which matches the full overload because that overload ignores
		// them anyway.
		return this.getData(requestInfo, entityData, null, null);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
		throws Exception
	{
		// Request info, sort and filter are not passed on, so row order comes only from the
		// query's order by on category id and name.
		return this.getData(entityData);
	}
	
	public IData getData(EntityData entityData)
		throws Exception
	{
		IData data = null;
		
		// The value must be an Integer or null; any other type makes this cast throw
		// ClassCastException.
		Integer consumerPromotionDefinitionId =  (Integer) entityData.getValue(EntityType.ConsumerPromotionDefinition.getEntity(), "ConsumerPromotionDefinitionId");
				
		// Without a definition id no query runs and the method returns null instead of an empty
		// data set, so callers must handle null.
		if (consumerPromotionDefinitionId != null)
		{
			DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery(SELECT_OBJECTS_QUERY);
			
			// One binding serves both selects, since @EntityElementId appears in each where
			// clause.
			dbQuery.addSingleParameter("@EntityElementId", DbType.Integer, consumerPromotionDefinitionId);
			
			DataTable dataTable = this._connector.executeDataTable(dbQuery);
			
			data = new Data(dataTable);
		}
		
		return data;
	}
	
}
