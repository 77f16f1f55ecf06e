package mobile.touch.repository.productscope;

import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;
import neon.core.repository.GenericBaseDbEntityRepository;

/**
 * Repository for product scopes, with the SQL text and column name constants it uses.
 */
public class ProductScopeRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String TableName = "dbo_ProductScope";
	
	private static final String ProductCatalogIdColumnName = "ProductCatalogId";	
	private static final String ActionDefinitionAvailabilityIdColumnName = "ActionDefinitionAvailabilityId";
	private static final String ProductIdColumnName = "ProductId";
	private static final String ProductScopeObjectIdColumnName = "ProductScopeObjectId";
	private static final String ActivityStartColumnName = "ActivityStart";
	private static final String ActivityEndColumnName = "ActivityEnd";
	private static final String StandardValueColumnName = "StandardValue";
	private static final String AttributeEntryIdColumnName = "AttributeEntryId";
	
	private static final String UpdateScopesCountQuery = "update dbo_ProductScope set " +
			"CompliantProductsCount = (select count(*) from dbo_ProductScopeLine " +
			"where IsCompliant = 1 and dbo_ProductScope.ProductScopeId = ProductScopeId and ActiveOnDocument = 1), " +
			"ProductsCount = (select count(*) from dbo_ProductScopeLine " +
			"where dbo_ProductScope.ProductScopeId = ProductScopeId and ActiveOnDocument = 1) " +			
			"where ProductScopeId in (@ProductScopeId)";
	
	/**
	 * Reads CompliantProductsCount and ProductsCount, so run it after UpdateScopesCountQuery for
	 * the same ids. The FLOAT casts keep the fraction: 2 of 3 compliant gives 66.67. IsCompliant
	 * is true only when every counted line is compliant.
	 */
	private static final String UpdateScopeStatsQuery = "update dbo_ProductScope set " +
	"CompliantProductsPercentage = round(cast(CompliantProductsCount as FLOAT)/cast(ProductsCount AS FLOAT)*100,2), " +
	"IsCompliant = (CompliantProductsCount = ProductsCount) "  +
	"where ProductScopeId in (@ProductScopeId)";

	private static final String UpdatePercentageStatisticQuery = "update dbo_ProductScope set " +
			"AvailabilityPercentage = ((( select count(Availability) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and Availability = 1 and ActiveOnDocument = 1 ) * 100) / ProductsCount ), " +
			"AddedPercentage = ((( select count(IsAddedToDoc) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAddedToDoc = 1 and ActiveOnDocument = 1) * 100) / ProductsCount), " +
			"AvailableOrAddedPercentage = ((( select count(IsAvailableOrAdded) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAvailableOrAdded = 1 and ActiveOnDocument = 1) * 100) / ProductsCount) where ProductScopeId = @ProductScopeId and ifnull(ProductsCount,0) > 0";

    /**
     * The four branches are matched by UNION, which also drops duplicate rows, so each branch must
     * keep the same column count and order. The #productCatalogId#, #join# and #where# tokens are
     * not SQL and must be replaced before the query runs, in every branch. Null ActivityStart and
     * ActivityEnd default to 1990-01-01 and 2100-01-01, so open-ended objects fall inside any
     * realistic range. The final ORDER BY applies to the whole union.
     */
    private static final String ProductsInScopeForDocumentQuery = "select \n"
			+ "prd.ProductId as " + ProductIdColumnName + ", \n"
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", \n"
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", \n"
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " 
				+ ActivityStartColumnName + ", \n"
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " 
				+ ActivityEndColumnName + ", \n"
			+ "pso.StandardValue as " + StandardValueColumnName + " \n"
			+ "from \n"
			+ "dbo_ProductScopeObject pso \n"
			+ "inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId \n"
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n"
			+ "#join# \n"
			+ "where \n"
			+ "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n"
			+ "#where# \n"
			+ " union \n"
			+ "select distinct \n"
			+ "prd.ProductId as " + ProductIdColumnName + ", \n"
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", \n"
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", \n"
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " 
				+ ActivityStartColumnName + ", \n"
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " 
				+ ActivityEndColumnName + ", \n"
			+ "pso.StandardValue as " + StandardValueColumnName + " \n"
			+ "from \n"
			+ "dbo_ProductScopeObject pso \n"
			+ "join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId \n"
			+ "inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId \n"
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n"
			+ "#join# \n"
			+ "where \n"
			+ "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n"
			+ "#where# \n"
			+ " union \n"
			+ "select distinct \n"
			+ "prdce.ProductId as " + ProductIdColumnName + ", \n"
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", \n"
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", \n"
			+ " ifnull(prd.CreationDate, ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " 
				+ ActivityStartColumnName + ", \n"
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " 
				+ ActivityEndColumnName + ", \n"
			+ "pso.StandardValue as " + StandardValueColumnName + " \n"	
			+ "from \n"
			+ "dbo_ProductScopeObject pso \n"
			+ "inner join dbo_Product prd \n"
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n"
			+ "#join# \n"
			+ "where \n"
			+ "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n"
			+ "and pso.EntityId = -1 \n"
			+ "and pso.EntityElementId = -1 \n"
			+ "#where# \n"
			+ " union \n"
			+ "select distinct \n"
			+ "prdce.ProductId as " + ProductIdColumnName + ", \n"
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", \n"
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", \n"
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " 
				+ ActivityStartColumnName + ", \n"
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " 
				+ ActivityEndColumnName + ", \n"
			+ "pso.StandardValue as " + StandardValueColumnName + " \n"
			+ "from \n"
			+ "dbo_ProductScopeObject pso \n"
			+ "inner join dbo_AttributeValue av on av.AttributeEntryId = pso.EntityElementId "
			+ "inner join dbo_Product prd on av.EntityId = 82 and av.EntityElementId = prd.ProductId \n"
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n"
			+ "#join# \n"
			+ "where \n"
			+ "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n"
			+ "and pso.EntityId = 17 \n"
			+ "#where# \n"			
			+ "order by ProductId, ActivityStart";
    
	private static final String ProductsInScopeForSurveyQuery = "select distinct "
			+ "prd.ProductId as " + ProductIdColumnName + ", "
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", "
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", "
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " + ActivityStartColumnName + ", "
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " + ActivityEndColumnName + ","
			+ "#AttributeEntryId# as " + AttributeEntryIdColumnName +" "
			+ "from dbo_ProductScopeObject pso "
			+ "inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId "
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId "
			+ "#AttributeEntryIdJoin# "			
			+ "where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) "
			+ "and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000'))"			
			+ " union "
			+ "select distinct prd.ProductId as " + ProductIdColumnName + ", "
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", "
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", "
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " + ActivityStartColumnName + ", "
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " + ActivityEndColumnName + ","
			+ "#AttributeEntryId# as " + AttributeEntryIdColumnName + " "
			+ "from dbo_ProductScopeObject pso join #ProductSetEntry# pse on 187 = pso.EntityId "
			+ "and pso.EntityElementId = pse.ProductSetId "
			+ "inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 "
			+ "and prd.ProductId = pse.EntityElementId "
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId "
			+ "#AttributeEntryIdJoin# "			
			+ "where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) "
			+ "and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000'))"			
			+ " union "
			+ "select distinct prdce.ProductId as " + ProductIdColumnName + ", "
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", "
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", "
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " + ActivityStartColumnName + ", "
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " + ActivityEndColumnName + ","
			+ "#AttributeEntryId# as " + AttributeEntryIdColumnName + " "
			+ "from dbo_ProductScopeObject pso inner join dbo_ProductCatalogEntry prdce inner join dbo_Product prd on prd.ProductId = prdce.ProductId "
			+ "inner join dbo_ProductScopeDefinition psd on psd.ProductScopeDefinitionId = pso.ProductScopeDefinitionId "
			+ "inner join dbo_ProductScopeType pst on pst.ProductScopeTypeId = psd.ProductScopeTypeId "
			+ "#AttributeEntryIdJoin# "			
			+ "where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) "
			+ "and pso.EntityId = -1 "
			+ "and pso.EntityElementId = -1 "
			+ "and pst.ProductTypeId = prd.ProductTypeId "
			+ "and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) "
			
			//Kryterium oparte o atrybut
			+ " union "
			+ "select distinct prdce.ProductId as " + ProductIdColumnName + ", "
			+ "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as " + ActionDefinitionAvailabilityIdColumnName + ", " 
			+ "pso.ProductScopeObjectId as " + ProductScopeObjectIdColumnName + ", "
			+ "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " + ActivityStartColumnName + ", "
			+ "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " + ActivityEndColumnName + ", "			
			+ "av.AttributeEntryId as " + AttributeEntryIdColumnName + " " 
			+ "from dbo_ProductScopeObject pso inner join dbo_ProductScopeDefinition psd on pso.ProductScopeDefinitionId = psd.ProductScopeDefinitionId \n"				 
			+ "inner join dbo_ProductScopeType pst on psd.ProductScopeTypeId = pst.ProductScopeTypeId "
			+ "INNER JOIN dbo_AttributeValue av ON av.AttributeEntryId = pso.EntityElementId "
			+ "INNER JOIN dbo_Product prd ON av.EntityId = 82 AND av.EntityElementId = prd.ProductId "
            + "and prd.ProductTypeId = pst.ProductTypeId "
			+ "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId "
			+ "where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) "
			+ "and pso.EntityId = 17 " //AttributeEntry
			+ "and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) "
			+ "order by ProductId, ActivityStart";
	
	/**
	 * Ends with "in " so the caller must append a parenthesised id list. Tabs stand in for spaces
	 * between clauses.
	 */
	private static final String SelectProductSetIdsQuery = "select distinct \t" + 
		"pso.EntityElementId as ProductSetId from \t" + 
		"dbo_ProductScopeObject pso where \t" +				
		"pso.EntityId = 187\t" + 
		"and pso.ProductScopeDefinitionId in ";
	
    /**
     * Removes only the header row; nothing here deletes its lines.
     */
    private static final String DeleteQuery = "delete from " + TableName + " "
    		+ "where ProductScopeId = @ProductScopeId";
    
    private static final String InsertQuery = "insert into " + TableName + " ("
				+ "ProductScopeId, CreateDate, CreatorPartyRoleId, ClientPartyRoleId, "
				+ "ProductScopeTypeId, DocumentDefinitionId, ProductsCount, CompliantProductsCount, "
				+ "CompliantProductsPercentage, IsCompliant, IsMandatory, "
				+ "ProductScopeNarrowingModeId, ProductScopeLogModeId, "
				+ "ProductScopeActionId, "
				+ "ProductScopePresentationModeId, "
				+ "LineEntityId, LineEntityElementId, AuditedUserId,"
				+ "EntityDocumentDefinitionId,"
				+ "IsReady "
			+ ") values (@ProductScopeId, @CreateDate, @CreatorPartyRoleId, @ClientPartyRoleId, "
				+ "@ProductScopeTypeId, @DocumentDefinitionId, @ProductsCount, @CompliantProductsCount, "
			  	+ "@CompliantProductsPercentage, @IsCompliant, @IsMandatory, "
			  	+ "@ProductScopeNarrowingModeId,@ProductScopeLogModeId, "
			  	+ "@ProductScopeActionId, "
			  	+ "@ProductScopePresentationModeId, "
			  	+ "@LineEntityId, @LineEntityElementId, @AuditedUserId, "
			  	+ "@EntityDocumentDefinitionId, "
			  	+ "@IsReady)";
    
    /**
     * ProductScopeId is both set and used as the key, so it is written back unchanged.
     */
    private static final String UpdateQuery = "update " + TableName + " set "
    			+ "ProductScopeId =  @ProductScopeId, CreateDate = @CreateDate, "
    			+ "CreatorPartyRoleId = @CreatorPartyRoleId, ClientPartyRoleId = @ClientPartyRoleId, "
				+ "ProductScopeTypeId = @ProductScopeTypeId, DocumentDefinitionId = @DocumentDefinitionId, "
				+ "ProductsCount = @ProductsCount, CompliantProductsCount = @CompliantProductsCount, "
				+ "CompliantProductsPercentage = @CompliantProductsPercentage, "
				+ "IsCompliant = @IsCompliant, IsMandatory = @IsMandatory, "
				+ "ProductScopeNarrowingModeId = @ProductScopeNarrowingModeId, "
				+ "ProductScopeLogModeId = @ProductScopeLogModeId, "
				+ "ProductScopeActionId = @ProductScopeActionId, "
				+ "ProductScopePresentationModeId = @ProductScopePresentationModeId, "
				+ "LineEntityId = @LineEntityId, LineEntityElementId = @LineEntityElementId, "
				+ "AuditedUserId = @AuditedUserId,"
				+ "EntityDocumentDefinitionId = @EntityDocumentDefinitionId,"
				+ "IsReady = @IsReady"
				+ " where ProductScopeId = @ProductScopeId";
    
    private static final String SelectProductScopeDocumentQuery = "select DocumentProductScopeId from dbo_DocumentProductScope dps where dps.ProductScopeId = @ProductScopeId ";
	
	/**
	 * Returns 0, not null, for a document with no scopes.
	 */
	private static final String SelectProductScopeCountForDocumentQuery = "select count(DocumentProductScopeId) from dbo_DocumentProductScope where DocumentId = @DocumentId ";
	
	
	/**
	 * Matches only scope objects that name the product directly, reached through the scope's
	 * source definitions.
	 */
	private static final String SelectProductScopeObjectIdsForPricingQuery =  "SELECT pso.ProductScopeObjectId, pso.ProductScopeDefinitionId as ProductScopeDefinitionId, " + 
			"date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " + ActivityStartColumnName + ", " + 
			"date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " + ActivityEndColumnName + " " + 
			"FROM dbo_ProductScopeSource pss " + 
			"INNER JOIN dbo_ProductScopeObject pso ON pso.ProductScopeDefinitionId = pss.ProductScopeDefinitionId " + 
			"WHERE pss.ProductScopeId = @ProductScopeId " + 
			"AND pso.EntityId = 82 " + 
			"AND pso.EntityElementId = @ProductId ";
	
	private static final String SelectCategorisationProductScopeObjectIdsForPricingQuery = "SELECT pso.ProductScopeObjectId, pso.ProductScopeDefinitionId as ProductScopeDefinitionId, " + 				
			"date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as " + ActivityStartColumnName + ", " + 
			"date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as " + ActivityEndColumnName + " " + 
			"FROM dbo_ProductScopeSource pss " + 
			"INNER JOIN dbo_ProductScopeObject pso ON pso.ProductScopeDefinitionId = pss.ProductScopeDefinitionId " + 
			"INNER JOIN dbo_AttributeValue atrv ON atrv.AttributeId = @AttributeId " + 
			"and pso.EntityId = 17 and pso.EntityElementId = atrv.AttributeEntryId " +
			"WHERE pss.ProductScopeId = @ProductScopeId " + 
			"AND atrv.EntityId = 82 " + 
			"AND atrv.EntityElementId = @ProductId";

	/**
	 * Only documents that are not audited copies (AuditedDocumentId is null) count. Only scopes
	 * created on the communication's calendar day count. Scopes with ProductsCount of 0 are left
	 * out, so an empty mandatory scope never marks a document definition as non-compliant.
	 */
	private static final String SelectNotComplaintMandatoryScopeQuery = "select distinct " +
				"\tdoc.DocumentDefinitionId as DocumentDefinitionId " +
			"from " +
				"\tdbo_ProductScope prods " + 
				"\tjoin dbo_DocumentProductScope docps ON prods.ProductScopeId = docps.ProductScopeId " +
				"\tjoin dbo_Document doc ON doc.DocumentId = docps.DocumentId " +
				"\tjoin dbo_StatusMarker sm on sm.StatusId = doc.StatusId and sm.StatusMarkerDefinitionId in (5,6) " + 
			"where " + 
				"\tdoc.CommunicationId = @CommunicationId " +
				"\tand doc.AuditedDocumentId is null " +
				"\tand date(prods.CreateDate) = date(@CommunicationDate) " +
				"\tand prods.IsMandatory = 1 " +
				"\tand prods.IsCompliant = 0 " +
				"\tand prods.ProductsCount > 0";
	
	/**
	 * The last condition treats two null AuditedUserId values as a match, which a plain equality
	 * would not. Rows are matched by calendar day of CreateDate, not by the full timestamp.
	 */
	private static final String SelectProductScopeList = "select " +
				"ProductScopeId, CreateDate, CreatorPartyRoleId, ClientPartyRoleId, DocumentDefinitionId, " +
				"ProductsCount, CompliantProductsCount, CompliantProductsPercentage, IsCompliant, IsMandatory, " + 
				"ProductScopeNarrowingModeId, ProductScopeLogModeId, ProductScopeActionId, ProductScopePresentationModeId, " + 
				"LineEntityId, LineEntityElementId, AuditedUserId, EntityDocumentDefinitionId, " +
				"IsReady " +
			"from " +
				"dbo_ProductScope ps " +
			"where " +
				"ps.ClientPartyRoleId = @ClientPartyRoleId " +
				"and ps.CreatorPartyRoleId = @CreatorPartyRoleId " +
				"and ps.ProductScopeTypeId = @ProductScopeTypeId " +
				"and ps.DocumentDefinitionId = @DocumentDefinitionId " +
				"and ps.EntityDocumentDefinitionId = @EntityDocumentDefinitionId " + 
				"and date(ps.CreateDate) = date(@Date) " +
				"and ps.LineEntityId = @LineEntityId " +
				"and( " + 
					"(ps.AuditedUserId is null and @AuditedUserId is null) " +
					"or (ps.AuditedUserId = @AuditedUserId) " +
				") ";
	
	/**
	 * "(1 = 1)" lets #where# be empty or start with "and". #ProductSetId# is written in as a
	 * literal value.
	 */
	private static final String BaseProductProfileQuery = 	"select distinct \n" + 
															"\t#ProductSetId# as ProductSetId, \n" +
															"\t82 as EntityId, \n" + 
															"\tprd.ProductId as EntityElementId \n" + 
															"from dbo_Product prd \n" + 
															"\t#join# where \n" + 
															"\t(1 = 1)\t#where# \n";
	
	/**
	 * Merges saved lines with temporary ones. Temporary lines count only when IsPlanned is 0 or
	 * null, and UNION removes pairs present in both tables.
	 */
	private static final String SelectProductsFromScopesQuery = "select ProductScopeId,ProductId  from dbo_ProductScopeLine where ProductScopeId in (@ProductScopeId) "+
															     "union "+
															     "select ProductScopeId,ProductId  from dbo_ProductScopeLineTmp where ProductScopeId in (@ProductScopeId)  and IFNULL(IsPlanned,0) = 0 ";
	
	/**
	 * The subquery must yield at most one current scope for the type and client. LIMIT 1 keeps
	 * only the first KPI line for the product.
	 */
	private static final String CurrentProductScopeKPIValueQuery = "\tselect \t\tpsl.KPIValue as CurrentValue\n" + 
																   "\tFROM \n" + 
																   "\t\tdbo_ProductScopeLine psl \n" + 
																   "\twhere \t\tpsl.ProductId = @ProductId \t\tand psl.ProductScopeId = (select cps.ProductScopeId from dbo_CurrentProductScope cps where cps.ProductScopeTypeId = @ProductScopeTypeId and cps.ClientPartyRoleId = @ClientPartyRoleId) \n" + 
																   "\tlimit 1";
	
	/**
	 * The threshold join is a left join, so products without a matching threshold still appear
	 * with a null ColorRGB.
	 */
	private static final String GetCurrentScopeDetailsQuery = " select distinct p.Name, psl.KPIValue, p.ProductId, cps.ProductScopeTypeId, psl.StandardValue, p.ThresholdSetId, psl.ThresholdId, tr.ColorRGB "+
															   " from dbo_CurrentProductScope cps "+
															   " inner join dbo_ProductScope ps on ps.ProductScopeId = cps.ProductScopeId "+
															   " inner join dbo_ProductScopeLine psl on psl.ProductScopeId = cps.ProductScopeId "+
															   " inner join dbo_ProductScopeType pst on pst.ProductScopeTypeId = cps.ProductScopeTypeId "+
															   " inner join dbo_ProductType pt on pt.ProductTypeId = pst.ProductTypeId and pt.ProductStereotypeId = 3 "+
															   " inner join dbo_Product p on p.ProductId = psl.ProductId "+
															   " left join dbo_Threshold tr on tr.ThresholdId = psl.ThresholdId and tr.ThresholdSetId = p.ThresholdSetId "+
															   " where cps.ClientPartyRoleId = @ClientPartyRoleId"+
															   " order by ps.CreateDate desc";

	/**
	 * Zero-based positions for reading result columns by index; keep them in step with the select
	 * list they are used with.
	 */
	private static final int ProductScopeObjectIdColumnIdx = 0;
	
	private static final int ActivityStartColumnIdx = 1;
	
	private static final int ActivityEndColumnIdx = 2;
	
	private static final int StandardValueColumnIdx = 3;	
	
	/**
	 * Shares index 3 with StandardValueColumnIdx.
	 */
	private static final int AttributeEntryIdColumnIdx = 3;	
	
	private static final String AttributeEntryIdJoinQuery = "LEFT OUTER JOIN dbo_AttributeValue av ON av.AttributeId = @AttributeId and av.EntityId = 82 AND av.EntityElementId = prd.ProductId\n";
	
	private static final String AttributeEntriesProductScopeQuery = " SELECT pso.EntityElementId as "+ AttributeEntryIdColumnName +"  FROM dbo_ProductScopeObject pso WHERE pso.ProductScopeDefinitionId = @ProductScopeDefinitionId AND pso.EntityId = 17";
	
	/**
	 * MAX(IsVisible) per binary means one visible entry among the given scope objects keeps it. A
	 * binary is returned as excluded only when every matching row has IsVisible = 0.
	 */
	private static final String SelectExcludedMultimediaIdsQuery =	"select AttributeValueBinaryId from "+
			"\t( \n"+
			"\t\tselect avb.AttributeValueBinaryId as AttributeValueBinaryId, MAX(psmv.IsVisible) as IsVisible \n"+
			"\t\tfrom dbo_ProductScopeMultimediaVisibility psmv \n"+
			"\t\tjoin dbo_AttributeValueBinary avb on avb.AttributeValueBinaryId = psmv.AttributeValueBinaryId \n"+
			"\t\twhere psmv.ProductScopeObjectId in (@productScopeObjectIds) \n"+
			"\t\tgroup by avb.AttributeValueBinaryId \n"+
			"\t) where "+
			"\tIsVisible = 0";

	/**
	 * Read once from EntityType when the class loads.
	 */
	private static final int ActionDefAvailabilityEntityId = EntityType.ActionDefinitionAvailability.getValue();

	private static final int PartyRoleEntityId = EntityType.PartyRole.getValue();
}
