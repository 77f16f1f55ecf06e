/*
 * Loads the gift benefits attached to one sales promotion condition threshold, restricted to
 * products the given document may offer. findAll binds the threshold id, the document definition
 * id and the document's product catalog id as parameters. It then splices join and where fragments
 * from the document product availability manager into a fixed SQL text and maps each result row to
 * a SalesPromotionGiftBenefitDefinition marked Unchanged. createIndexTable and fillEntityWithData
 * share one positional array, so the column order in one must match the index use in the other.
 */
package mobile.touch.repository.salespromotion;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.salespromotion.CalculationMode;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefitDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftMultiplicity;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftType;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;

import neon.core.repository.GenericBaseDbEntityRepository;

public class SalesPromotionGiftBenefitDefinitionRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	public SalesPromotionGiftBenefitDefinitionRepository(RepositoryIdentity descriptor) throws Exception
	{
		super(descriptor);
	}

	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		return null;
	}
	
	/**
	 * Returns an empty list when no row matches. The document must not be null, since its
	 * definition and catalog ids are read directly.
	 */
	public List<SalesPromotionGiftBenefitDefinition> findAll(int salesPromotionConditionThresholdDefinitionId, BasicDocument document) throws Exception
	{
		List<SalesPromotionGiftBenefitDefinition> result = new ArrayList<SalesPromotionGiftBenefitDefinition>();

		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		DbParameterSingleValue salesPromotionDefinitionIdParam = 
				this.createParameter("@SalesPromotionConditionThresholdDefinitionId", 
						DbType.Integer, salesPromotionConditionThresholdDefinitionId);
		
		parameterList.add(salesPromotionDefinitionIdParam);
		
		DbParameterSingleValue documentDefinitionId = 
				this.createParameter("@documentDefinitionId", DbType.Integer, document.getDocumentDefinitionId());		

		parameterList.add(documentDefinitionId);	
		
		// The catalog id is bound as a query parameter, given to the availability manager, and
		// passed on to fillEntityWithData for Freebie gifts.
		Integer productCatalogId = document.getProductCatalogId();

		DbParameterSingleValue productCatalogIdParam = 
				this.createParameter("@ProductCatalogId", DbType.Integer, productCatalogId);

		parameterList.add(productCatalogIdParam);

		// The manager returns SQL fragments under the keys wheres and joins, which replace the
		// #where# and #join# markers below; the third argument is always 1 here.
		Map<String, String> stringsMap = 
			DocumentAvailableProductDefinitionManager.getInstance().prepareDocumentAvailableProductDefinition(document.getDocumentDefinitionId(), productCatalogId, 1);
		
		String where = stringsMap.get("wheres");
		String join = stringsMap.get("joins");
		
		// For gift type 1, the benefit name comes from the catalog entry when one exists and
		// otherwise from the product, and the product is reached through the catalog entry; other
		// types reach the product through EntityElementId directly. Gift type 2 rows bypass the
		// availability filter through the OR branch. The 1 = 1 term keeps the parenthesised group
		// valid SQL when the where fragment is empty.
		String queryText = "SELECT spgbd.SalesPromotionGiftBenefitDefinitionId, "
				+ "spgbd.SalesPromotionGiftTypeId, "
				+ "spgbd.SalesPromotionGiftMultiplicityId, "
				+ "spgbd.IsObligatory, "
				+ "spgbd.ActiveInHigherThresholds, "	
				+ "spgbd.EntityElementId AS BenefitId, "
				+ "CASE WHEN spgbd.SalesPromotionGiftTypeId = 1 THEN IFNULL(prdce.Name, prd.Name) ELSE prd.Name END AS BenefitName, "
				+ "spgbd.NetPrice, "
				+ "spgbd.GrossPrice, "
				+ "spgbd.Discount, "
				+ "spgbd.Quantity, "
				+ "spgbd.UnitId, "
				+ " u.Name AS UnitName, "
				+ "CASE WHEN spgbd.SalesPromotionGiftTypeId = 1 THEN prdce.ProductCatalogEntryId ELSE NULL END AS ProductCatalogEntryId, "
				+ "isd.BinaryDataId as ProductIconId, "
				+ "spgbd.AllowModification as AllowModification,"
				+ "spgbd.ThresholdValueToMultiply,"
				+ "spgbd.CalculationModeId "
				+ "FROM dbo_SalesPromotionGiftBenefitDefinition spgbd LEFT OUTER JOIN dbo_ProductCatalogEntry prdce "
				+ "ON spgbd.EntityId = 82 AND spgbd.EntityElementId = prdce.ProductId AND prdce.ProductCatalogId = @ProductCatalogId "
				+ "JOIN dbo_Product prd "
				+ "ON CASE WHEN spgbd.SalesPromotionGiftTypeId = 1 THEN prdce.ProductId ELSE spgbd.EntityElementId END = prd.ProductId "
				+ "JOIN dbo_ProductType prdt "
				+ "ON prd.ProductTypeId = prdt.ProductTypeId "
				+ "left outer join dbo_IconSetDetail isd "
				+ "on isd.EntityId=75 and isd.EntityElementId=prdt.ProductTypeId and isd.Type='SmallIconId' "
				+ "JOIN dbo_Unit u "
				+ "ON spgbd.UnitId = u.UnitId #join# \n"
				+ "WHERE spgbd.SalesPromotionConditionThresholdDefinitionId = @SalesPromotionConditionThresholdDefinitionId "
				+ "AND ( "
				+ "  spgbd.SalesPromotionGiftTypeId = 2 \n"
				+ "  or (\n" 
				+ "       1 = 1 \n" 
				+ "       #where# \n"
				+ "  ))";
		
		queryText = queryText.replace("#join#", join);
		queryText = queryText.replace("#where#", where);
		query.setQueryTemplate(queryText);

		query.setParameterList(parameterList);

		// _connector is inherited from the base repository.
		IDataReader reader = this._connector.executeReader(query);

		// Ordinals are looked up once per result set rather than once per row.
		int[] idx = this.createIndexTable(reader);

		// Each row becomes a new entity bound to the requested threshold id; the reader is closed
		// after the last row.
		while (reader.nextResult())
		{
			SalesPromotionGiftBenefitDefinition entity = new SalesPromotionGiftBenefitDefinition(salesPromotionConditionThresholdDefinitionId);
			this.fillEntityWithData(entity, reader, idx, productCatalogId);

			result.add(entity);
		}

		reader.close();

		return result;
	}

	@Override
	public EntityElement modify(EntityElement item) throws Exception { return null; }

	/**
	 * The array order is the contract with fillEntityWithData: position 0 holds the definition id
	 * and position 17 the calculation mode id. A new column must be appended here and read at the
	 * same index there.
	 */
	private int[] createIndexTable(IDataReader reader)
	{
		int[] result = new int[]
		{
			reader.getOrdinal("SalesPromotionGiftBenefitDefinitionId"),
			reader.getOrdinal("SalesPromotionGiftTypeId"),		
			reader.getOrdinal("SalesPromotionGiftMultiplicityId"),
			reader.getOrdinal("IsObligatory"),
			reader.getOrdinal("ActiveInHigherThresholds"),			
			reader.getOrdinal("BenefitId"),
			reader.getOrdinal("BenefitName"),
			reader.getOrdinal("NetPrice"),			
			reader.getOrdinal("GrossPrice"),			
			reader.getOrdinal("Discount"),			
			reader.getOrdinal("Quantity"),
			reader.getOrdinal("UnitId"),
			reader.getOrdinal("UnitName"),
			reader.getOrdinal("ProductCatalogEntryId"),
			reader.getOrdinal("ProductIconId"),
			reader.getOrdinal("AllowModification"),
			reader.getOrdinal("ThresholdValueToMultiply"),
			reader.getOrdinal("CalculationModeId")
		};

		return result;
	}
	
	private void fillEntityWithData(SalesPromotionGiftBenefitDefinition entity, IDataReader reader, int[] idx, Integer productCatalogId)
	{
		// Nullable columns (prices, discount, unit, catalog entry, icon, threshold multiplier) are
		// read with the N-prefixed getters into object types; the rest use primitive getters.
		int salesPromotionGiftBenefitDefinitionId = reader.getInt32(idx[0]);
		int salesPromotionGiftTypeId = reader.getInt32(idx[1]);
		int salesPromotionGiftMultiplicityId =  reader.getInt32(idx[2]);
		boolean isObligatory = reader.getBoolean(idx[3]);
		boolean activeInHigherThresholds = reader.getBoolean(idx[4]);
		int benefitId = reader.getInt32(idx[5]);
		String benefitName =  reader.getString(idx[6]);
		BigDecimal netPrice = reader.getNReal(idx[7]);
		BigDecimal grossPrice = reader.getNReal(idx[8]);
		BigDecimal discount = reader.getNReal(idx[9]);
		int quantity = reader.getInt32(idx[10]);
		Integer unitId = reader.getNInt32(idx[11]);
		String unitName = reader.getString(idx[12]);
		Integer productCatalogEntryId = reader.getNInt32(idx[13]);
		Integer productIconId = reader.getNInt32(idx[14]);
		Integer allowModification = reader.getInt32(idx[15]);
		BigDecimal thresholdValueToMultiply = reader.getNReal(idx[16]);
		// The stored calculation mode id is mapped to its enum value through
		// CalculationMode.getType.
		CalculationMode calculationMode = CalculationMode.getType(reader.getInt32(idx[17]));
		
		entity.setSalesPromotionGiftBenefitDefinitionId(salesPromotionGiftBenefitDefinitionId);
		entity.setGiftType(SalesPromotionGiftType.getType(salesPromotionGiftTypeId));
		entity.setMultiplicity(SalesPromotionGiftMultiplicity.getType(salesPromotionGiftMultiplicityId));
		entity.setObligatory(isObligatory);
		entity.setActiveInHigherThresholds(activeInHigherThresholds);
		entity.setBenefitId(benefitId);
		entity.setBenefitName(benefitName);
		entity.setNetPrice(netPrice);
		entity.setGrossPrice(grossPrice);
		entity.setDiscount(discount);
		entity.setQuantity(quantity);
		entity.setUnitId(unitId);		
		entity.setUnitName(unitName);
		entity.setProductCatalogEntryId(productCatalogEntryId);
		entity.setProductIconId(productIconId);		
		// The catalog id is kept only for Freebie gifts; every other gift type gets null.
		entity.setProductCatalogId(SalesPromotionGiftType.getType(salesPromotionGiftTypeId) != SalesPromotionGiftType.Freebie ? null : productCatalogId);
		entity.setAllowModification(allowModification);
		entity.setThresholdValueToMultiply(thresholdValueToMultiply);
		entity.setCalculationMode(calculationMode);
		// The entity is marked Unchanged because it mirrors the stored row.
		entity.setState(EntityState.Unchanged);
	}
}
