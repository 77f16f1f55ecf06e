package mobile.touch.repository.productscope;

import zallatia.common.entity.EntityElement;

import mobile.touch.domain.EntityType;
import neon.core.repository.GenericBaseDbEntityRepository;
import android.util.Pair;
import zallatia.common.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import mobile.touch.domain.entity.productscope.ProductScopeDefinition;
import mobile.touch.domain.entity.productscope.ProductScopeType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.document.BasicDocumentLineRepository;
import mobile.touch.repository.document.DocumentDefinitionRepository;
import mobile.touch.repository.document.DocumentRepository;
import mobile.touch.repository.document.availabilitycheck.AvailabilityCheckDocumentLineRepository;
import mobile.touch.repository.task.TaskPartyList;
import neon.core.repository.TablePoolRepository;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.repository.document.DocumentRoleType;
import android.util.SparseIntArray;
import zallatia.common.CSVUtil;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import zallatia.common.CSVUtilElementCreator;
import mobile.touch.repository.product.ProductProfileRepository;
import zallatia.common.ApplicationContext;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import neon.core.entity.TablePool;
import android.annotation.SuppressLint;
import zallatia.common.DateCalculator;
import mobile.touch.service.DocumentAvailableProductDefinitionManager;
import java.util.regex.Matcher;
import neon.core.rules.RulesManager;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.communication.CommunicationRepository;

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
	
	private static final String UpdateScopeStatsQuery = "update dbo_ProductScope set " +
	"CompliantProductsPercentage = round(cast(CompliantProductsCount as FLOAT)/cast(ProductsCount AS FLOAT)*100,2), " +
	"IsCompliant = (CompliantProductsCount = ProductsCount) "  +
	"where ProductScopeId in (@ProductScopeId)";

	private static final String UpdatePercentageStatisticQuery = "update dbo_ProductScope set " +
			"AvailabilityPercentage = ((( select count(Availability) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and Availability = 1 and ActiveOnDocument = 1 ) * 100) / ProductsCount ), " +
			"AddedPercentage = ((( select count(IsAddedToDoc) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAddedToDoc = 1 and ActiveOnDocument = 1) * 100) / ProductsCount), " +
			"AvailableOrAddedPercentage = ((( select count(IsAvailableOrAdded) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAvailableOrAdded = 1 and ActiveOnDocument = 1) * 100) / ProductsCount) where ProductScopeId = @ProductScopeId and ifnull(ProductsCount,0) > 0";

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
	
	private static final String SelectProductSetIdsQuery = "select distinct \t" + 
		"pso.EntityElementId as ProductSetId from \t" + 
		"dbo_ProductScopeObject pso where \t" +				
		"pso.EntityId = 187\t" + 
		"and pso.ProductScopeDefinitionId in ";
	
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
	
	private static final String SelectProductScopeCountForDocumentQuery = "select count(DocumentProductScopeId) from dbo_DocumentProductScope where DocumentId = @DocumentId ";
	
	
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
	
	private static final String BaseProductProfileQuery = 	"select distinct \n" + 
															"\t#ProductSetId# as ProductSetId, \n" +
															"\t82 as EntityId, \n" + 
															"\tprd.ProductId as EntityElementId \n" + 
															"from dbo_Product prd \n" + 
															"\t#join# where \n" + 
															"\t(1 = 1)\t#where# \n";
	
	private static final String SelectProductsFromScopesQuery = "select ProductScopeId,ProductId  from dbo_ProductScopeLine where ProductScopeId in (@ProductScopeId) "+
															     "union "+
															     "select ProductScopeId,ProductId  from dbo_ProductScopeLineTmp where ProductScopeId in (@ProductScopeId)  and IFNULL(IsPlanned,0) = 0 ";
	
	private static final String CurrentProductScopeKPIValueQuery = "\tselect \t\tpsl.KPIValue as CurrentValue\n" + 
																   "\tFROM \n" + 
																   "\t\tdbo_ProductScopeLine psl \n" + 
																   "\twhere \t\tpsl.ProductId = @ProductId \t\tand psl.ProductScopeId = (select cps.ProductScopeId from dbo_CurrentProductScope cps where cps.ProductScopeTypeId = @ProductScopeTypeId and cps.ClientPartyRoleId = @ClientPartyRoleId) \n" + 
																   "\tlimit 1";
	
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

	private static final int ProductScopeObjectIdColumnIdx = 0;
	
	private static final int ActivityStartColumnIdx = 1;
	
	private static final int ActivityEndColumnIdx = 2;
	
	private static final int StandardValueColumnIdx = 3;	
	
	private static final int AttributeEntryIdColumnIdx = 3;	
	
	private static final String AttributeEntryIdJoinQuery = "LEFT OUTER JOIN dbo_AttributeValue av ON av.AttributeId = @AttributeId and av.EntityId = 82 AND av.EntityElementId = prd.ProductId\n";
	
	private static final String AttributeEntriesProductScopeQuery = " SELECT pso.EntityElementId as "+ AttributeEntryIdColumnName +"  FROM dbo_ProductScopeObject pso WHERE pso.ProductScopeDefinitionId = @ProductScopeDefinitionId AND pso.EntityId = 17";
	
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
	 * Compared with a definition's availability entity id in checkDefinition. A match with
	 * PartyRoleEntityId requires the definition to name the client party role directly, a match
	 * with ActionDefAvailabilityEntityId hands the decision to checkAddressation, and any other
	 * value makes checkDefinition throw.
	 */
	private static final int ActionDefAvailabilityEntityId = EntityType.ActionDefinitionAvailability.getValue();

	private static final int PartyRoleEntityId = EntityType.PartyRole.getValue();

	/**
	 * Compiled with Pattern.LITERAL so the '#' placeholders are matched as plain text and no regex
	 * escaping is needed. The replacement strings are also passed through
	 * Matcher.quoteReplacement, so a '$' or backslash in them is not read as a group reference.
	 */
	private static final Pattern ATTRIBUTE_ENTRY_ID_PATTERN = Pattern.compile("#AttributeEntryId#", Pattern.LITERAL);
	private static final Pattern ATTRIBUTE_ENTRY_ID_JOIN_PATTERN = Pattern.compile("#AttributeEntryIdJoin#", Pattern.LITERAL);

	/**
	 * Two-level addressation cache filled by checkAddressation. The outer key pairs an action
	 * definition availability id with the checkOnlyLeftSide flag, and the inner map holds the
	 * verdict per party role id. Checking availability 40 for party 7 with the flag false stores
	 * {(40,false) -> {7 -> true}}, and a later check of 40 with the flag true misses and queries
	 * again. determineProductScope and some of the getters clear it before use.
	 */
	private final HashMap<Pair<Integer, Boolean>,HashMap<Integer,Boolean>> _actionDefinitionAvailabilityAdresationCache = new HashMap<>();
    //Cache
	private final Map<Integer, Boolean> _rulesResultCache = new HashMap<>();

    /**
     * Repozytorium adresacji
     */
	private TaskPartyList _taskPartyListRepository = new TaskPartyList(null);
    /**
     * Resolved through RepositoryFactory in the constructor; supplies the scope types that apply
     * to a document or communication, and single types by id.
     */
    private ProductScopeTypeRepository _scopeTypeRepository;
    /**
     * Resolved in the constructor; supplies definitions by scope source, by audited document and
     * by type and priority, plus the supplier dictionary.
     */
    private ProductScopeDefinitionRepository _definitionRepository;
	/**
	 * Writes and deletes the rows that link a stored scope to each definition it was built from.
	 */
	private ProductScopeSourceRepository _scopeSourceRepository = new ProductScopeSourceRepository();
	/**
	 * Created on first use by getTablePoolRepository, which insertEntity reaches when it needs a
	 * new scope id.
	 */
	private TablePoolRepository _tablePoolRepository;
    /**
     * Repozytorium do operowania na elementach przechowywanych zakresów
     */
	private ProductScopeLineRepository _scopeLineRepository = new ProductScopeLineRepository(null);
	/**
	 * Fetched from RepositoryFactory when the instance is built and cast; used by
	 * updateScopeStatistic to read the products or categories on a basic document's lines.
	 */
	private BasicDocumentLineRepository _basicDocumentLineRepository = (BasicDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BasicDocumentLine.getValue());
	/**
	 * Fetched the same way; used for non-basic documents to read the products or categories
	 * reported available within given scopes.
	 */
	private AvailabilityCheckDocumentLineRepository _availabilityCheckDocumentLineRepository = (AvailabilityCheckDocumentLineRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AvailabilityCheckDocumentLine.getValue());
	/**
	 * Created on first use by getDocumentRepository, needed only when an audit document's
	 * calculation date must be read.
	 */
	private DocumentRepository _documentRepository;
	/**
	 * Fetched at construction; getCategoriesForScope uses it to read the group attribute values of
	 * the products in a scope.
	 */
	private AttributeValueRepository _attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
	/**
	 * Created on first use by getDocumentDefinitionRepository to map a document's availability
	 * definition id to its definition id.
	 */
	private DocumentDefinitionRepository _documentDefinitionRepository;

	// fields
	private EntityElement _entityElement;
	/**
	 * Filled by getDocumentDefinitionId at the start of determineProductScope and
	 * loadPreviousScopesList. createScopeForType and loadCalculatedScope call
	 * getDocumentDefinitionId again instead of reading this field, so both values come from the
	 * same parent entity.
	 */
	private int _documentDefinitionId;
	/**
	 * Set by setupDateForCalculations from the document's creation date or the communication's
	 * initiation date. New scopes are stamped with it, and loadCalculatedScope matches stored
	 * scopes against its calendar day.
	 */
	private Date _dateForCreate;
	/**
	 * Reference day for definition lookup and activity windows. setupDateForCalculations derives
	 * it from the parent entity, and the public survey getters overwrite it with the date the
	 * caller passes. It keeps its last value between calls, so any method that reads it must run
	 * after one of these setters.
	 */
	private Date _dateForCalculations;
	/**
	 * Group attribute id of the first obligatory scope type seen in a determineProductScope call,
	 * kept so later obligatory types can be compared with it.
	 */
	private Integer _lastProductGroupAttributeId;
	/**
	 * Whether that first obligatory type had a group attribute at all. It is null until the first
	 * obligatory type is met, which marks the first comparison.
	 */
	private Boolean _lastObligatoryHadGroupAttributeId;
	/**
	 * Set when two obligatory scope types disagree on the product group attribute. It stops the
	 * type loop, makes determineProductScope return an empty map, and can be read by callers
	 * through hasCategoryError.
	 */
	private boolean _hasCategoryError;

    public ProductScopeRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        // Hands the identity to the generic base repository, which supplies _connector for every
        // query in this class.
        super(repositoryIdentity);

        // Both casts throw ClassCastException if the factory returns another repository class for
        // these entity types.
        _scopeTypeRepository = (ProductScopeTypeRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ProductScopeType.getValue());
        _definitionRepository = (ProductScopeDefinitionRepository)RepositoryFactory.getInstance()
                .getEntityRepository(EntityType.ProductScopeDefinition.getValue());
    }

    public static String getConfigurationErrorMessage()
    {
        // Builds a three-line user message from three Dictionary translations, each looked up by a
        // key with a default text, and joined by newline characters.
        String firstErrorMessage = Dictionary.getInstance()
                .translate("c5e531ff-13f6-4d1d-956d-5d96f84b8b5c", "B\u0142\u0119dna konfiguracja kategorii zakres\u00f3w produkt\u00f3w.",
                        ContextType.UserMessage);
        String secondErrorMessage = Dictionary.getInstance()
                .translate("041cf69e-40b0-4f04-96e1-42d7cefae52e", "Realizacja zadania nie jest mo\u017cliwa.",
                        ContextType.UserMessage);
        String thirdErrorMessage = Dictionary.getInstance()
                .translate("c3699b13-7eed-42d7-93d3-8299106bdef6", "Skontaktuj si\u0119 z administratorem.",
                        ContextType.UserMessage);

        return firstErrorMessage + "\n" + secondErrorMessage + "\n" + thirdErrorMessage;
    }

    //Usuwa wszystkie wskazane zakresy produktów
    public void deleteScopes(List<Integer> scopeIdsList)
            throws Exception
    {
        // A null list is ignored. Each id goes through deleteProductScope, which leaves a scope in
        // place while any DocumentProductScope row still refers to it; the boolean it returns is
        // dropped here.
        if (scopeIdsList != null)
        {
            for (Integer productSopeId : scopeIdsList)
            {
                // Each deletion runs on its own; a failure partway through leaves the earlier
                // scopes already deleted.
                deleteProductScope(productSopeId);
            }
        }
    }

    //Określa zakresy produktów dla danego dokumentu z uwzględnieniem roli dokumentu
    public Map<EntityType, List<ProductScope>> determineProductScope(Document document, boolean createNewScope,
                                                                     DocumentRoleType documentRole)
            throws Exception
    {
        // The instance keeps caches and flags between calls, so they are reset first. Otherwise
        // rule results, addressation verdicts, a category error or the remembered group attribute
        // from the previous call would carry into this document.
        _rulesResultCache.clear();
        _actionDefinitionAvailabilityAdresationCache.clear();
        _hasCategoryError = false;
        _lastObligatoryHadGroupAttributeId = null;
        _lastProductGroupAttributeId = null;

        // Must be set before getDocumentDefinitionId and setupDateForCalculations run, because
        // both read _entityElement to choose their document branch.
        _entityElement = document;
        _documentDefinitionId = getDocumentDefinitionId();
        // Fills _dateForCreate and _dateForCalculations, which loadCalculatedScope, getDefinitions
        // and the product queries below all read.
        setupDateForCalculations();

        // Scope types that apply to this document and its resolved definition id; the loop walks
        // them in the order this list returns.
        List<ProductScopeType> productScopeTypeList = _scopeTypeRepository
                .findProductScopeType(document, null, _documentDefinitionId);
        List<ProductScope> productScopeList = new ArrayList<ProductScope>();
        List<ProductScope> attrProductScopeList = new ArrayList<ProductScope>();

        Iterator<ProductScopeType> productScopeTypeIterator = productScopeTypeList.iterator();

        // Obligatory scopes whose line saving waits until after the cross-scope filtering below,
        // with what is needed to build their category scope then. The LinkedHashMap keeps them in
        // the order they were queued.
        Map<ProductScope, LoggedScopeConstarintElemet> hashMap =
                new LinkedHashMap<ProductScope, LoggedScopeConstarintElemet>();
        // Loaded from the definition repository at most once per call, the first time a scope type
        // has isPricesIncludeSuppliers set.
        SparseArray<Collection<Integer>> supplierDefitionDictionary = null;
        // Document switches read by the filtering loop: the first lets a filtering scope remove
        // products it lacks from other scopes, the second only marks such products inactive.
        boolean allProductsAlwaysNotObligatory = document.isProductOutsideScopeAlwaysNotMandatory();
        boolean OnlyVisibleProductsAdded =  document.isProductsOutsideScopeMandatoryIfAdded();
        // The loop ends as soon as a category error is found, so the remaining types are not
        // processed at all.
        while (!_hasCategoryError && productScopeTypeIterator.hasNext())
        {
            ProductScopeType productScopeType = productScopeTypeIterator.next();

            boolean proceedWithScopeCalculation = true;

            // With a document role given, types of another role are skipped. With a null role
            // every type is processed.
            if (documentRole != null && !productScopeType.getDocumentRoleTypeId().equals(documentRole.getValue()))
            {
                proceedWithScopeCalculation = false;
            }

            if (proceedWithScopeCalculation)
            {
                // Looks for a scope already stored for this client, creator, type, definition,
                // parent kind and day, with Product as line entity; null when none exists.
                ProductScope productProductScope = loadCalculatedScope(productScopeType, EntityType.Product, document);

                ProductScopeAction productScopeAction = productScopeType.getProductScopeAction();
                // A type counts as obligatory when its action is set and is not NoAction; a null
                // action is not obligatory.
                boolean isObligatory = productScopeAction != null
                        && !productScopeAction.equals(ProductScopeAction.NoAction);

                // The matching category scope uses Attribute as its line entity and is looked up
                // the same way.
                ProductScope productCategoryScope = loadCalculatedScope(productScopeType, EntityType.Attribute, document);

                // A stored scope joins the output list at once, even if it later turns out to have
                // no valid definitions.
                boolean hasStoredProductScope = productProductScope != null;
                if (hasStoredProductScope)
                {
                    productScopeList.add(productProductScope);
                }
                //zakres produktu nie zostal wczesniej zdefiniowany dla  tego dokumentu
                if (productProductScope == null && createNewScope)
                {
                    // Builds the scope in memory only; it is persisted further down once its
                    // definitions are known. createScopeForType returns null when no client party
                    // role can be resolved, and the type is then passed over.
                    productProductScope = createScopeForType(productScopeType, EntityType.Product, document);
                }

                boolean hasStoredProductCategoryScope = productCategoryScope != null;
                if (hasStoredProductCategoryScope)
                {
                    attrProductScopeList.add(productCategoryScope);
                }
                // The category scope is built alongside; determineProductCategoryScope persists it
                // later only when its conditions hold.
                if (productCategoryScope == null && createNewScope)
                {
                    productCategoryScope = createScopeForType(productScopeType, EntityType.Attribute, document);
                }

                if (productProductScope != null)
                {
                    ProductScopeLogMode scopeLogMode = productProductScope.getProductScopeLogMode();
                    ProductScopeNarrowingMode scopeNarrowingMode = productProductScope.getProductScopeNarrowingMode();

                    // With a role given, definitions are always revalidated for the current date
                    // and addressation, even when the scope already has stored sources.
                    List<ProductScopeDefinition> definitions =
                            getDefinitions(productProductScope, documentRole != null);

                    // Without any valid definition the type contributes nothing further; a stored
                    // scope added above stays in the list.
                    if (definitions.isEmpty())
                    {
                        continue;
                    }
                    // Category consistency across obligatory types. The first one records whether
                    // it has a product group attribute and which one, and each later one must
                    // agree. For example, attribute 5 followed by a type with none sets the error,
                    // 5 followed by 7 sets it as well, and 5 followed by 5 passes.
                    if (isObligatory)
                    {
                        Integer productCategoryAttributeId = productScopeType.getProductGroupAttributeId();
                        Boolean hasProductGroupAttributeId = productCategoryAttributeId != null ? true : false;
                        if (_lastObligatoryHadGroupAttributeId == null)
                        {
                            _lastObligatoryHadGroupAttributeId = hasProductGroupAttributeId;
                            _lastProductGroupAttributeId = productCategoryAttributeId;
                        }
                        else
                        {
                            _hasCategoryError = !_lastObligatoryHadGroupAttributeId.equals(hasProductGroupAttributeId);

                            // Attribute ids are compared only when both types have one; comparing
                            // the stored Boolean with true unboxes it.
                            if (_hasCategoryError == false && _lastObligatoryHadGroupAttributeId == true)
                            {
                                _hasCategoryError =
                                        !_lastProductGroupAttributeId.equals(productCategoryAttributeId);
                            }
                        }
                    }
                    if (!_hasCategoryError)
                    {
                        // Supplier party roles are attached per definition id from the dictionary
                        // loaded above; a definition absent from the dictionary passes null.
                        if (productScopeType.isPricesIncludeSuppliers())
                        {
                            if (supplierDefitionDictionary == null)
                            {
                                supplierDefitionDictionary =
                                        _definitionRepository.loadProductScopeSupplierDefinition();
                            }

                            for (ProductScopeDefinition definition : definitions)
                            {
                                int definitionId = definition.getProductScopeDefinitionId();

                                productProductScope.addAllSupplierPartyRoleId(definitionId,
                                        supplierDefitionDictionary.get(definitionId));
                            }
                        }

                        // Full calculation happens for a newly created scope, and for any scope in
                        // NoSave log mode, whether it was stored or new.
                        if ((createNewScope && !hasStoredProductScope) || scopeLogMode
                                .equals(ProductScopeLogMode.NoSave))
                        {
                            // A new scope is persisted first, so it has an id before its
                            // definition sources and lines are written against it.
                            if (createNewScope && !hasStoredProductScope)
                            {
                                productProductScope.persist();
                                storeProductScopeDefinitions(productProductScope, definitions);
                            }

                            // Computes every line, not only planned ones. For a scope without an
                            // action the lines are saved inside this call; for one with an action,
                            // saving waits.
                            calculateAndStoreScopeList(productProductScope, definitions, false);

                            //jeśli obowiązkowy to dodanie do listy
                            if (isObligatory)
                            {
                                // Obligatory scopes are queued so their lines are saved only after
                                // the other scopes have had the chance to remove or deactivate
                                // products in them.
                                addLoggedScopeToList(hashMap, productProductScope,
                                        productCategoryScope, hasStoredProductCategoryScope, definitions, false);
                            }
                            addScopeToList(productScopeList, productProductScope);
                        }
                        else if (hasStoredProductScope && productScopeType.getIsScheduled())
                        {
                            // A stored scheduled scope only has its planned lines recalculated,
                            // and nothing happens when its narrowing mode is
                            // OnlyProductsFromTheScope.
                            if (!scopeNarrowingMode
                                    .equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
                            {
                                calculateAndStoreScopeList(productProductScope, definitions, true);

                                //jeśli obowiązkowy to dodanie do listy
                                if (isObligatory)
                                {
                                    addLoggedScopeToList(hashMap, productProductScope,
                                            productCategoryScope, hasStoredProductCategoryScope, definitions,
                                            true);
                                }
                                addScopeToList(productScopeList, productProductScope);
                            }
                        }
                        //jesli zakres zostal dodany bo obowiazkowy to nie sa rozwazane zakresy kategorii produktow
                        if (!isObligatory)
                        {
                            // Non-obligatory types get their category scope now. Obligatory ones
                            // get theirs after filtering, from the data queued in the map.
                            determineProductCategoryScope(createNewScope, attrProductScopeList, productProductScope,
                                    productCategoryScope, hasStoredProductCategoryScope, definitions);
                        }
                    }
                }
            }
        }

        //jeżeli określono rolę dokumentu
        List<ProductScope> filteredProductScopeList = null;
        // With a role given, the returned Product list is a copy of the scopes determined in this
        // call. The document's existing scopes of other roles are then added to productScopeList
        // only, so they take part in the filtering below without being returned.
        if (documentRole != null)
        {
            filteredProductScopeList = new ArrayList<ProductScope>();
            filteredProductScopeList.addAll(productScopeList);

            List<ProductScope> docuemtProductScopeList = document.getProductScopeList();
            if (docuemtProductScopeList != null && !docuemtProductScopeList.isEmpty())
            {
                for (ProductScope ps : docuemtProductScopeList)
                {
                    ProductScopeType pst = ps.getProductScopeType();
                    if (!pst.getDocumentRoleTypeId().equals(documentRole.getValue()))
                    {
                        productScopeList.add(ps);
                    }
                }
            }
        }

        // Cross-scope filtering: each line of a scope with an action is checked against every
        // other scope in the list.
        for (ProductScope calculatedProductScope : productScopeList)
        {
            List<ProductScopeLineElement> productScopeLineList =
                    calculatedProductScope.getProductsInScopeList();

            if (!calculatedProductScope.getProductScopeAction().equals(ProductScopeAction.NoAction))
            {
                ListIterator<ProductScopeLineElement> productScopeLineIterator =
                        productScopeLineList.listIterator();

                //Walidacja obowiazkowych
                while (productScopeLineIterator.hasNext())
                {
                    ProductScopeLineElement productScopeLineElement = productScopeLineIterator.next();
                    boolean removeProduct = false;
                    boolean isValidDocumentRole = false;

                    // A product is removed when another Customer- or User-role scope with
                    // OnlyProductsFromTheScope lacks it, or when the document treats products
                    // outside a scope as never mandatory and another FilterProductsFromTheScope
                    // scope lacks it. For example, product 10 in obligatory scope A and a Customer
                    // scope B narrowed to products 11 and 12 drops 10 from A.
                    for (ProductScope productScope : productScopeList)
                    {
                        // A scope is not compared with itself; identity here is the product scope
                        // id.
                        if (productScope.getProductScopeId() == calculatedProductScope.getProductScopeId())
                        {
                            continue;
                        }
                        DocumentRoleType productScopeDocumentRole = DocumentRoleType.getType(
                                productScope.getProductScopeType().getDocumentRoleTypeId());

                        // Recomputed for each other scope, so only that scope's own role decides
                        // the narrowing test.
                        isValidDocumentRole = productScopeDocumentRole.equals(DocumentRoleType.Customer)
                                || productScopeDocumentRole.equals(DocumentRoleType.User);

                        if (((isValidDocumentRole
                                && productScope.getProductScopeNarrowingMode()
                                .equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
                                || (allProductsAlwaysNotObligatory
                                && productScope.getProductScopeNarrowingMode()
                                .equals(ProductScopeNarrowingMode.FilterProductsFromTheScope)))
                                && (productScope
                                .getElementByProductId(productScopeLineElement.getProductId()) == null)
                                )
                        {
                            removeProduct = true;
                            break;
                        }
                        // With OnlyVisibleProductsAdded the product stays in the list but is
                        // marked inactive when a filtering scope lacks it. This runs for each
                        // other scope until a removal breaks out of the loop.
                        if (OnlyVisibleProductsAdded && productScope.getProductScopeNarrowingMode() 
                                .equals(ProductScopeNarrowingMode.FilterProductsFromTheScope))
                        {    
                            if (productScope.getElementByProductId(productScopeLineElement.getProductId()) == null)
                            {
                                productScopeLineElement.setActiveOnDocument(false);
                            }
                        }
                    }

                    if (removeProduct)
                    {
                        // Removal goes through the iterator so the list can shrink while it is
                        // walked.
                        productScopeLineIterator.remove();
                    }
                }

                // Only scopes queued as obligatory are saved here, after filtering, with the
                // onlyPlanned flag recorded when they were queued; their category scope is then
                // built from the queued data.
                LoggedScopeConstarintElemet value = hashMap.get(calculatedProductScope);
                if (value != null)
                {
                    saveLines(calculatedProductScope, productScopeLineList, value.isOnlyPlanned());
                    determineProductCategoryScope(createNewScope, attrProductScopeList, calculatedProductScope,
                            value.getCalculatedCategoryScope(), value.isHasStoredScopeWithCategory(),
                            value.getDefinitions());
                }
            }
        }

        // On a category error the map comes back without Product or Attribute entries; callers
        // tell this case apart with hasCategoryError.
        Map<EntityType, List<ProductScope>> result = new HashMap<EntityType, List<ProductScope>>();
        if (!_hasCategoryError)
        {
            if (filteredProductScopeList != null)
            {
                result.put(EntityType.Product, filteredProductScopeList);
            }
            else
            {
                result.put(EntityType.Product, productScopeList);
            }

            result.put(EntityType.Attribute, attrProductScopeList);
        }

        return result;
    }

    //Określa zakresy produktow dla danej kampanii/akcji promocyjnej
    public Map<EntityType, List<ProductScope>> determineProductScope(Communication communication,
                                                                     boolean createNewScope)
            throws Exception
    {
        // Resets the caches and the category flag. The communication path never sets
        // _hasCategoryError, so the loop runs over all types.
        _rulesResultCache.clear();
        _actionDefinitionAvailabilityAdresationCache.clear();
        _hasCategoryError = false;

        // Holding the communication switches getDocumentDefinitionId, getPartyRoleIdFromDocument
        // and setupDateForCalculations to their communication branches.
        _entityElement = communication;
        setupDateForCalculations();

        // Scope types come from findKPIScopeType for the communication's definition and id.
        List<ProductScopeType> productScopeTypeList = _scopeTypeRepository
                .findKPIScopeType(communication.getCommunicationDefinitionId(), communication.getCommunicationId());
        List<ProductScope> productScopeList = new ArrayList<ProductScope>();

        Iterator<ProductScopeType> productScopeTypeIterator = productScopeTypeList.iterator();

        while (!_hasCategoryError && productScopeTypeIterator.hasNext())
        {
            ProductScopeType productScopeType = productScopeTypeIterator.next();

            ProductScope productScope = loadCalculatedScope(productScopeType, EntityType.Product, communication);

            boolean hasStoredProductScope = (productScope != null);
            if (hasStoredProductScope)
            {
                productScopeList.add(productScope);
            }

            //zakres produktu nie zostal wczesniej zdefiniowany dla  tego dokumentu
            if (productScope == null && createNewScope)
            {
                productScope = createScopeForType(productScopeType, EntityType.Product, communication);
            }

            if (productScope != null)
            {
                // Stored sources are reused when present; definitions are validated from the type
                // only when none are stored.
                List<ProductScopeDefinition> definitions = getDefinitions(productScope, false);

                if (definitions.isEmpty())
                {
                    continue;
                }

                // A new scope is persisted, linked to its definitions and fully calculated. Lines
                // are saved inside calculateAndStoreScopeList only when the scope has no action.
                if (createNewScope && !hasStoredProductScope)
                {
                    productScope.persist();

                    storeProductScopeDefinitions(productScope, definitions);

                    calculateAndStoreScopeList(productScope, definitions, false);

                    addScopeToList(productScopeList, productScope);
                }
                else if (hasStoredProductScope && productScopeType.getIsScheduled())
                {
                    // A stored scheduled scope gets its planned lines recalculated and is added if
                    // not already listed.
                    calculateAndStoreScopeList(productScope, definitions, true);

                    addScopeToList(productScopeList, productScope);
                }
            }
        }

        // The result holds only a Product entry; this path builds no category scopes.
        Map<EntityType, List<ProductScope>> result = new HashMap<EntityType, List<ProductScope>>();
        if (!_hasCategoryError)
        {
            result.put(EntityType.Product, productScopeList);
        }

        return result;
    }

    /**
     * Always returns null, whatever identity is passed.
     */
    @Override
    public EntityElement find(EntityIdentity iEntityIdentity)
            throws Exception
    {
        return null;
    }

    public List<Pair<Integer, Boolean>> findAvailability(List<ProductScopeLineElement> productsList,
                                                         int productScopeId)
            throws Exception
    {
        // One pair per non-planned line, in list order; a null IsPlanned counts as not planned.
        List<Pair<Integer, Boolean>> result = new ArrayList<Pair<Integer, Boolean>>();

        DocumentProductScopeRepository docProdScopeRepository = new DocumentProductScopeRepository();

        for (ProductScopeLineElement productLine : productsList)
        {
            // Each product needs its own DocumentProductScopeRepository query, so cost grows with
            // the list size.
            if (productLine.getIsPlanned() == null || !productLine.getIsPlanned())
            {
                Integer productId = productLine.getProductId();
                Pair<Integer, Boolean> isAvailable =
                        docProdScopeRepository.findAvailability(productScopeId, productId);

                result.add(isAvailable);
            }
        }

        return result;
    }

    /**
     * Returns null when no scope type defines multimedia visibility for the product type;
     * otherwise the map built by getAllProductScopeObjectList.
     */
    public Map<Integer, List<Integer>> findProductsInScopeDetereminingMultimediaVisibility(
            Integer customerPartyRoleId, Integer productTypeId)
            throws Exception
    {
        Map<Integer, List<Integer>> result = null;
        //wyszukuj produktów tylko dla wybranego typu produktu
        Integer scopeTypeId =
                _scopeTypeRepository.getScopeTypeDefinesMultimediaVisibilityForProductType(productTypeId);

        if (scopeTypeId != null)
        {
            result = getAllProductScopeObjectList(customerPartyRoleId, scopeTypeId);
        }

        return result;
    }

    public Map<Integer, List<Integer>> getAllProductScopeObjectList(Integer partyRoleId, Integer productScopeTypeId)
            throws Exception
    {
        // The current moment becomes the calculation date, so the activity filter in the product
        // query is checked against today.
        _dateForCalculations = new Date();

        // With no scope id there are no stored sources, so definitions are validated from the type
        // for this date and party role, without a context object or user.
        List<ProductScopeDefinition> definitionList = this
                .getDefinitions(null, productScopeTypeId, partyRoleId, null, null, false, false);

        // Cleared after definition validation, so addressation verdicts from that step are not
        // reused by the product-level checks that follow.
        _actionDefinitionAvailabilityAdresationCache.clear();
        return getProductsForExcludingMultimedia(definitionList, partyRoleId);
    }

    public List<ProductScopeLineElement> getCategoryProductScopeObjectList(Integer partyRoleId,
                                                                           Integer productScopeTypeId, Date date,
                                                                           Object object, Integer userId)
            throws Exception
    {
        List<ProductScopeLineElement> attrList = null;

        // The caller's date goes into the shared field before getDefinitions, which passes it on
        // to findByType.
        _dateForCalculations = date;

        List<ProductScopeDefinition> definitionList = this
                .getDefinitions(null, productScopeTypeId, partyRoleId, object, userId, false, false);

        ProductScopeType productScopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        _actionDefinitionAvailabilityAdresationCache.clear();

        // The type's definition-level element id becomes the attribute id, which makes
        // getProductsForSurveyQuery join that attribute's values and fill AttributeEntryId; a null
        // id leaves that column null.
        Integer categoryId = productScopeType.getDefinitionLevelEntityElementId();

        attrList = getProductsForSurveyQuery(productScopeType, definitionList, false, partyRoleId, userId, categoryId);

        return attrList;
    }

    @NonNull
    public List<Object[]> getCurentProductScopesInfo(Integer clientPartyRoleId)
            throws Exception
    {
        // Reads the current scope lines of the client for product types with stereotype id 3, with
        // product name, KPI and standard values, threshold data and threshold colour. The left
        // join keeps lines without a matching threshold, leaving ThresholdId or ColorRGB null, and
        // rows come newest scope first.
        DbExecuteSingleQuery subquery = new DbExecuteSingleQuery(" select distinct p.Name, psl.KPIValue, p.ProductId, cps.ProductScopeTypeId, psl.StandardValue, p.ThresholdSetId, psl.ThresholdId, tr.ColorRGB " +
                " from dbo_CurrentProductScope cps " +
                " inner join dbo_ProductScope ps" +
                " on ps.ProductScopeId = cps.ProductScopeId " +
                " inner join dbo_ProductScopeLine psl" + 
                " on psl.ProductScopeId = cps.ProductScopeId " +
                " inner join dbo_ProductScopeType pst" + 
                " on pst.ProductScopeTypeId = cps.ProductScopeTypeId " +
                " inner join dbo_ProductType pt" +
                " on pt.ProductTypeId = pst.ProductTypeId" + 
                " and pt.ProductStereotypeId = 3 " +
                " inner join dbo_Product p on p.ProductId = psl.ProductId " +
                " left join dbo_Threshold tr on tr.ThresholdId = psl.ThresholdId" +
                " and tr.ThresholdSetId = p.ThresholdSetId " + 
                " where cps.ClientPartyRoleId = @ClientPartyRoleId order by ps.CreateDate desc");
        
        subquery.addSingleParameter("@ClientPartyRoleId",DbType.Integer,clientPartyRoleId);
        IDataReader reader = _connector.executeReader(subquery);
        
        // Ordinals are looked up once before the loop instead of per row.
        int nameIndex = reader.getOrdinal("Name");
        int kpiValueIndex = reader.getOrdinal("KPIValue");
        int productIdIndex = reader.getOrdinal("ProductId");
        int productScopeTypeIdIndex = reader.getOrdinal("ProductScopeTypeId");
        int standardValueIndex = reader.getOrdinal("StandardValue");
        int thresholdSetIdIndex = reader.getOrdinal("ThresholdSetId");
        int thresholdIdIndex = reader.getOrdinal("ThresholdId");
        int colorRGBIndex = reader.getOrdinal("ColorRGB");
        
        List<Object[]> result = new ArrayList<Object[]>();
        // The nullable getters keep missing values as null instead of failing.
        while(reader.nextResult())
        {
            String name = reader.getNString(nameIndex);
            BigDecimal kpiValue = reader.getNReal(kpiValueIndex);
            Integer productId = reader.getNInt32(productIdIndex);
            Integer productScopeTypeId = reader.getNInt32(productScopeTypeIdIndex);
            BigDecimal standardValue = reader.getNReal(standardValueIndex);
            Integer thresholdSetId = reader.getNInt32(thresholdSetIdIndex);
            Integer thresholdId = reader.getNInt32(thresholdIdIndex);
            Integer colorRGB = reader.getNInt32(colorRGBIndex);
                
            // Eight values in fixed order: name, KPI value, product id, scope type id, standard
            // value, threshold set id, threshold id, colour. Callers index the array by position,
            // so this order must not change.
            Object[] currentProductScopesInfo = {name,kpiValue,productId,productScopeTypeId,standardValue,thresholdSetId,thresholdId,colorRGB};
            result.add(currentProductScopesInfo);
        }
        
        reader.close();
        
        return result;
    }

    public boolean hasDeterminedProductScopes(Integer documentId) throws LibraryException
    {        
        // True when at least one DocumentProductScope row links to the document.
        boolean result = false;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue documentIdentifier = new DbParameterSingleValue();
        documentIdentifier.setName("@DocumentId");
        documentIdentifier.setType(DbType.Integer);
        documentIdentifier.addValue(documentId);
        parameterList.add(documentIdentifier);
        
        query.setQueryTemplate("select count("
        		             + "DocumentProductScopeId)"
        		             + " from dbo_DocumentProductScope"
        		             + " where DocumentId = @DocumentId "
        		             );       
        query.setParameterList(parameterList);

        Integer count = 0;
        Object value = _connector.executeScalar(query);
        
        // A null scalar counts as zero; otherwise it is cast to Integer, so the connector must
        // return that type for count().
        if (value != null)
            count = (Integer) value;
        
        if (count > 0)
            result = true;
        
        return result;
    }

    public Collection<Integer> getExcludedMultimediaIds(Collection<Integer> productScopeObjectIdCollection) throws LibraryException
    {
        Collection<Integer> result = new HashSet<>();

        // Returns ids of binary attribute values hidden under all the given scope objects:
        // MAX(IsVisible) per binary is 0 only if no object marks it visible. With objects 10 and
        // 11, a binary hidden under 10 and visible under 11 has MAX 1 and is not returned.
        String query =  "select AttributeValueBinaryId from \t" +
                        "( \n" +
                        "\t\tselect avb.AttributeValueBinaryId as AttributeValueBinaryId, MAX(psmv.IsVisible) as IsVisible \n" +
                        "\t\tfrom dbo_ProductScopeMultimediaVisibility psmv \n" +
                        "\t\tjoin dbo_AttributeValueBinary avb on avb.AttributeValueBinaryId = psmv.AttributeValueBinaryId \n" +
                        "\t\twhere psmv.ProductScopeObjectId in (@productScopeObjectIds) \n" +
                        "\t\tgroup by avb.AttributeValueBinaryId \n" +
                        "\t) where \tIsVisible = 0";

        // The ids are written into the SQL text as a comma list rather than bound as a parameter,
        // so the placeholder is replaced before execution.
        query = query.replace("@productScopeObjectIds", CSVUtil.collectionToString(productScopeObjectIdCollection, true));

        IDataReader reader = this._connector.executeReader(query);

        int attributeValueIdOrdinal = reader.getOrdinal("AttributeValueBinaryId");

        while (reader.nextResult())
        {
            Integer attributeValueId = reader.getInt32(attributeValueIdOrdinal);
            // A HashSet, so each binary id appears once in the result.
            result.add(attributeValueId);
        }

        reader.close();

        return result;

    }

    public Pair<Integer, Integer> getIsProductInListingOrIsObligatory(Integer productId, List<ProductScope> scopeCollection)
    {
        // Returns (inListing, obligatory). Both are 0 when no scope holds the product and 2 when
        // the first holding scope has it as planned. Otherwise inListing is 1 when that scope
        // narrows at all and obligatory is 1 when it has an action; a WithoutNarrowing scope with
        // an action gives (0, 1).
        int isInListing = 0;
        int isObligatory = 0;
        boolean set = false;
        
        // The loop stops at the first scope that contains the product, so scope order decides the
        // answer.
        for (Iterator<ProductScope> iterator = scopeCollection.iterator(); iterator.hasNext() && !set;)        
        {
            ProductScope item = iterator.next();
            ProductScopeLineElement element = item.getElementByProductId(productId);

            if (element != null)
            {
                // A null IsPlanned counts as not planned.
                if (element.getIsPlanned() != null && element.getIsPlanned())
                {
                    isInListing = 2;
                    isObligatory = 2;
                }
                else
                {
	                ProductScopeNarrowingMode productScopeNarrowingMode = item.getProductScopeNarrowingMode();
	                
	                if (!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.WithoutNarrowing))
	                        isInListing = 1;
	                
	                ProductScopeAction productScopeAction = item.getProductScopeAction();
	                
	                if (!productScopeAction.equals(ProductScopeAction.NoAction))
	                    isObligatory = 1;
                }
                
                set = true;
            }
        }
        
        return Pair.create(isInListing, isObligatory);        
    }
    
    public List<Integer> getNotComplaintMandatoryScopeCollection(int communicationId, Date communicationDate)  throws LibraryException
    {
        // Distinct document definition ids for the communication's non-audit documents whose
        // status has marker definition 5 or 6 and that hold a mandatory, non-compliant scope with
        // products, created on the communication's day.
        List<Integer> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue communicationIdParameter = new DbParameterSingleValue ("@CommunicationId", DbType.Integer, communicationId);
        parameterList.add(communicationIdParameter);
        DbParameterSingleValue communicationDateParameter = new DbParameterSingleValue ("@CommunicationDate", DbType.DateTime, communicationDate);
        parameterList.add(communicationDateParameter);

        query.setQueryTemplate( "select distinct " +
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
                                "\tand prods.ProductsCount > 0");

        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);

        int documentDefinitionIdOrdinal = reader.getOrdinal("DocumentDefinitionId");

        while (reader.nextResult())
        {
            Integer documentDefinitionId = reader.getInt32(documentDefinitionIdOrdinal);
            result.add(documentDefinitionId);
        }

        reader.close();

        return result;
    }
    
    public List<Integer> getProductScopeAttributeEntries(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context, Integer userId) throws Exception
    {
        // Reads attribute entry ids stored as scope objects with entity id 17 for the first valid
        // definition of the type.
        List<Integer> attributeEntryIdList = new ArrayList<>();

        _dateForCalculations = date;
        
        // Only the first valid definition is used; the list must not be empty, since get(0) on an
        // empty list throws.
        ProductScopeDefinition psd = getDefinitions(null, productScopeTypeId, originalPartyId, context, userId, false, false).get(0);
        int productScopeDefinitionId = psd.getProductScopeDefinitionId();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue psdId = new DbParameterSingleValue ("@ProductScopeDefinitionId", DbType.Integer, productScopeDefinitionId);
        parameterList.add(psdId);
        
        query.setQueryTemplate(" SELECT pso.EntityElementId as AttributeEntryId  "
                + "FROM dbo_ProductScopeObject pso "
                + "WHERE pso.ProductScopeDefinitionId = @ProductScopeDefinitionId "
                + "AND pso.EntityId = 17");
        
        query.setParameterList(parameterList);
        
        IDataReader reader = this._connector.executeReader(query);
        int attributeEntryIdOrdinal = reader.getOrdinal("AttributeEntryId");

        while (reader.nextResult())
        {
            Integer attributeEntryId = reader.getInt32(attributeEntryIdOrdinal);
            attributeEntryIdList.add(attributeEntryId);
        }
        reader.close();
        return attributeEntryIdList;
    }

    public List<ProductScopeLineElement> getProductScopeObjectElementList(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context) throws Exception
    {
        // Returns every line for the type and party on the given date, planned ones included.
        // Unlike getProductScopeObjectList it passes no user id and does not clear the
        // addressation cache.
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, originalPartyId, context, null, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        List<ProductScopeLineElement> prodcutScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, originalPartyId, null, null);

        return prodcutScopeLineElementList;
    }

    public Integer getProductScopeObjectId(Integer orginialPartyId, Integer productScopeTypeId, Date date, Object context, Integer productId) throws Exception
    {
        // Runs the same lookup as getProductScopeObjectElementList and picks out one product.
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, orginialPartyId, context, null, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        List<ProductScopeLineElement> prodcutScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, orginialPartyId, null, null);

        Integer productScopeObjectId = null;

        Iterator<ProductScopeLineElement> iterator = prodcutScopeLineElementList.iterator();

        // Stops at the first line for productId; null when the product is not in the scope.
        while (productScopeObjectId == null && iterator.hasNext())
        {
            ProductScopeLineElement element =  iterator.next();

            if (element.getProductId().equals(productId))
                productScopeObjectId = element.getProductScopeObjectId();
        }

        return productScopeObjectId;
    }

    public List<Pair<Integer, Integer>> getProductScopeObjectIdsForPricing(Document document, ProductScope productScope, Integer productId) throws Exception
    {
        // Returns (scope object id, definition id) pairs from the scope's sources that cover
        // productId and are active on the document's creation day.
        List<Pair<Integer, Integer>> list = new ArrayList<>();
        _entityElement = document;
        Integer productScopeId = productScope.getProductScopeId();
        
        // The document's creation date is cut to midnight so it compares with the day-level
        // ActivityStart and ActivityEnd values.
        Calendar dateForCalculationsTmp = new GregorianCalendar();
	    dateForCalculationsTmp.setTime(document.getCreateDate());
	    dateForCalculationsTmp.set(Calendar.SECOND, 0);
		dateForCalculationsTmp.set(Calendar.MINUTE, 0);
		dateForCalculationsTmp.set(Calendar.HOUR_OF_DAY, 0);
		dateForCalculationsTmp.set(Calendar.MILLISECOND, 0);
        long dateForCalculations = dateForCalculationsTmp.getTimeInMillis();
        
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<>();

        DbParameterSingleValue productScopeIdParameter = new DbParameterSingleValue ("@ProductScopeId", DbType.Integer, productScopeId);
        parameterList.add(productScopeIdParameter);
        
        DbParameterSingleValue productIdParameter = new DbParameterSingleValue ("@ProductId", DbType.Integer, productId);
        parameterList.add(productIdParameter);

        // A type with a definition-level element id matches the product through its value of that
        // attribute. Otherwise the match uses scope objects with entity id 82 whose element is the
        // product itself.
        Integer attributeId = productScope.getProductScopeType().getDefinitionLevelEntityElementId();
        
        if (attributeId != null)
        {
            DbParameterSingleValue attributeIdParameter = new DbParameterSingleValue ("@AttributeId", DbType.Integer, attributeId);
            parameterList.add(attributeIdParameter);
            query.setQueryTemplate("SELECT pso.ProductScopeObjectId" + 
                    ", pso.ProductScopeDefinitionId as ProductScopeDefinitionId" + 
                    ", date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart" + 
                    ", date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd" + 
                    " FROM dbo_ProductScopeSource pss" +
                    " INNER JOIN dbo_ProductScopeObject pso" +
                    " ON pso.ProductScopeDefinitionId = pss.ProductScopeDefinitionId" + 
                    " INNER JOIN dbo_AttributeValue atrv ON atrv.AttributeId = @AttributeId and pso.EntityId = 17 and pso.EntityElementId = atrv.AttributeEntryId" +
                    " WHERE pss.ProductScopeId = @ProductScopeId" +
                    " AND atrv.EntityId = 82 AND atrv.EntityElementId = @ProductId");
        }
        else
        {
            query.setQueryTemplate("SELECT pso.ProductScopeObjectId" + 
                    ", pso.ProductScopeDefinitionId as ProductScopeDefinitionId" + 
                    ", date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart" + 
                    ", date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd" + 
                    " FROM dbo_ProductScopeSource pss" +
                    " INNER JOIN dbo_ProductScopeObject pso" +
                    " ON pso.ProductScopeDefinitionId = pss.ProductScopeDefinitionId" + 
                    " WHERE pss.ProductScopeId = @ProductScopeId" +
                    " AND pso.EntityId = 82 AND pso.EntityElementId = @ProductId ");
        }
        
        query.setParameterList(parameterList);

        IDataReader reader = this._connector.executeReader(query);
        int productScopeIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        int productScopeDefinitionIdOrdinal = reader.getOrdinal("ProductScopeDefinitionId");
        int activityStartOrdinal = reader.getOrdinal("ActivityStart");
        int activityEndOrdinal = reader.getOrdinal("ActivityEnd");

        while (reader.nextResult())
        {
            Integer productScopeObjectId = reader.getInt32(productScopeIdOrdinal);
            Integer productScopeDefinitionId = reader.getInt32(productScopeDefinitionIdOrdinal);
            Date startValue = reader.getDateTime(activityStartOrdinal);
            Date endValue =reader.getDateTime(activityEndOrdinal);

            long start = startValue.getTime();
	        long end = endValue.getTime();

            // Both bounds are inclusive. With a window from day 3 to day 10, a document created at
            // noon on day 10 becomes day 10 at midnight and is included.
            boolean include = dateForCalculations <= end && dateForCalculations >= start;
            if (include)
            {
                list.add(Pair.create(productScopeObjectId, productScopeDefinitionId)); 
            }
        }
        reader.close();

        return list;
    }

    public List<ProductScopeLineElement> getProductScopeObjectList(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context, Integer userId) throws Exception
    {
        // Clears the addressation cache after definition validation and returns every line,
        // planned or not, with AttributeEntryId null.
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, originalPartyId, context, userId, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        _actionDefinitionAvailabilityAdresationCache.clear();

        return getProductsForSurveyQuery(scopeType, list, false, originalPartyId, userId, null);
    }

    public SparseIntArray getProductScopeObjectMap(Integer orginialPartyId, Integer productScopeTypeId, Date date, Object context) throws Exception
    {
        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, orginialPartyId, context, null, false, false);
        
        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        List<ProductScopeLineElement> prodcutScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, orginialPartyId, null, null);
        
        SparseIntArray result = new SparseIntArray();        
        
        for (ProductScopeLineElement element : prodcutScopeLineElementList)
        {
            // Planned lines are skipped. The unboxing is safe here because
            // getProductsForSurveyQuery gives each element a non-null IsPlanned.
            if (element.getIsPlanned())
                continue;
            
            Integer productId = element.getProductId();
            Integer productScopeObjectId = element.getProductScopeObjectId();            
            // Keys come from a HashMap in no set order; SparseIntArray.append falls back to a
            // normal insert when a key is smaller than the last.
            result.append(productId, productScopeObjectId);            
        }
        
        return result;
    }

    public List<Integer> getProductScopeProductList(Integer originalPartyId, Integer productScopeTypeId, Date date, Object context, Integer userId) throws Exception
    {
        // Product ids of all lines, planned ones included, in the order getProductsForSurveyQuery
        // returns them.
        List<Integer> productIdList = new ArrayList<>();

        _dateForCalculations = date;

        List<ProductScopeDefinition> list = getDefinitions(null, productScopeTypeId, originalPartyId, context, userId, false, false);

        ProductScopeType scopeType = _scopeTypeRepository.findProductScopeTypeById(productScopeTypeId);

        _actionDefinitionAvailabilityAdresationCache.clear();

        List<ProductScopeLineElement> productScopeLineElementList = getProductsForSurveyQuery(scopeType, list, false, originalPartyId, userId, null);


        for (ProductScopeLineElement element : productScopeLineElementList)
        {
            productIdList.add(element.getProductId());
        }

        return productIdList;
    }

    public boolean hasCategoryError()
    {
        return _hasCategoryError;
    }

    public Map<EntityType, List<ProductScope>> loadPreviousScopesList(Document document) throws Exception
    {
        // Read-only counterpart of determineProductScope. It sets up the entity, definition id and
        // dates, then only loads stored scopes, without creating, calculating or filtering
        // anything; the addressation cache is not cleared.
        _rulesResultCache.clear();

        _entityElement = document;
        _documentDefinitionId = getDocumentDefinitionId();

        setupDateForCalculations();

        List<ProductScopeType> productScopeTypeList = _scopeTypeRepository.findProductScopeType(document);

        List<ProductScope> scopesList = new ArrayList<>();
        List<ProductScope> scopeWithCategoryList = new ArrayList<>();

        for (ProductScopeType scopeType : productScopeTypeList)
        {
            ProductScope calculatedScope = loadCalculatedScope(scopeType, EntityType.Product, document);
            if (calculatedScope != null)
            {
                scopesList.add(calculatedScope);
            }

            // A category scope is looked up only for types with a product group attribute.
            Integer productGroupAttributeId = scopeType.getProductGroupAttributeId();
            if (productGroupAttributeId != null)
            {
                ProductScope calculatedCategoryScope = loadCalculatedScope(scopeType, EntityType.Attribute, document);
                if (calculatedCategoryScope != null)
                {
                    scopeWithCategoryList.add(calculatedCategoryScope);
                }
            }
        }

        Map<EntityType, List<ProductScope>> result = new HashMap<>();
        result.put(EntityType.Product, scopesList);
        result.put(EntityType.Attribute, scopeWithCategoryList);

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item) throws Exception
    {
        try
        {
            // Dispatches on entity state inside a connector transaction; any exception rolls back
            // and is rethrown.
            _connector.beginTransaction();

            EntityState state = item.getState();

            ProductScope productScope = (ProductScope)item;

            switch (state)
            {
                // Unchanged writes nothing and returns the item as it came in.
                case Unchanged:
                    break;

                case New:
                    item = insertEntity(productScope);
                    break;

                case Changed:
                    item = updateEntity(productScope);
                    break;

                // Returns null when the row was removed, or the item itself when a document still
                // references the scope.
                case Deleted:
                    item = deleteEntity(productScope);
                    break;

                default:
                    // Any other state throws, which the catch turns into a rollback.
                    throw new LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error));
            }

            _connector.commitTransaction();

            return item;
        }
        catch (Exception ex)
        {
            _connector.rollbackTransaction();

            throw ex;
        }
    }

    @NonNull
    public String preapreProductScopeEntryQuery(Document document, List<Integer> salesPromotionDefinitionIdCollection) throws Exception
    {
        // Builds a parenthesised UNION subquery of (scope type id, 82, product id) rows for the
        // document's scopes whose type belongs to one of the given sales promotion definitions.
        List<ProductScope> productScopeCollection = document.getProductScopeList();
        SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
        List<Integer> productScopeTypeIdsForSalesPromotionDefinition = salesPromotionRepository.getProductScopeTypeIdsForSalesPromotionDefinition(salesPromotionDefinitionIdCollection);

        // Without eligible types, or without scopes on the document, a single zero placeholder row
        // is returned, so callers still get a valid subquery.
        if (!productScopeTypeIdsForSalesPromotionDefinition.isEmpty() && productScopeCollection!= null && !productScopeCollection.isEmpty())
        {
            StringBuilder queryBuilder = new StringBuilder("(");

            for (ProductScope ps : productScopeCollection)
            {
                // The builder starts with '(', so a length above one means a member was already
                // written and a UNION separator is needed.
                if(queryBuilder.length() > 1)
                {
                    queryBuilder.append("\nUNION\n");
                }

                Integer productScopeTypeId = ps.getProductScopeTypeId();
                // Other scope types, and scopes without products, add a zero placeholder row, so
                // the union has one member per scope. For two scopes where only type 4 qualifies
                // with products 10 and 11, the result is a type 4 member listing those ids, UNION
                // a zero row.
                if(productScopeTypeIdsForSalesPromotionDefinition.contains(productScopeTypeId) && !ps.getProductsInScopeList().isEmpty())
                {
                    queryBuilder.append("SELECT ");
                    queryBuilder.append(productScopeTypeId);
                    queryBuilder.append(" as ProductScopeTypeId, 82 as EntityId, ProductId as EntityElementId \n");
                    queryBuilder.append("FROM dbo_Product \n");
                    queryBuilder.append("WHERE ProductId IN (");
                    queryBuilder.append(ps.getProductIdsAsString());
                    queryBuilder.append(")");
                }
                else
                {
                    queryBuilder.append("SELECT 0 as ProductScopeTypeId, 82 as EntityId, 0 as EntityElementId");
                }
            }

            queryBuilder.append(")\n");

            return queryBuilder.toString();
        }
        else
        {
            return "( SELECT 0 as ProductScopeTypeId, 82 as EntityId, 0 as EntityElementId )";
        }
    }

    /**
     * Metoda generująca ujednolicone zapytanie wybierające produkty należące do zestawu produktów.
     *
     * @param productSetList Identyfikatory zestawów produktów.
     * @return Sformatowane zapytanie wybierające listę produktów należących do podanych zestawów produktów.
     * @throws Exception
     */
    public String prepareProductSetQueryForProductSets(List<Integer> productSetList)
            throws Exception
    {
        StringBuilder queryBuilder = new StringBuilder();
        ProductProfileRepository productProfileRepository = new ProductProfileRepository();
        String query;
        String partialQuery;

        // Per-set template: the set id is written in as a literal, and ProductProfileRepository
        // fills in the joins and conditions that select the set's products.
        query =
                "select distinct \n"
                        + "\t#ProductSetId# as ProductSetId, \n" +
                        "\t82 as EntityId, \n" +
                        "\tprd.ProductId as EntityElementId \n" +
                        "from dbo_Product prd \n"
                        + "\t#join# where \n"
                        + "\t(1 = 1)\t#where# \n";

        // Members are joined with UNION; sets 3 and 8 give '(query for 3 UNION query for 8)'.
        if (productSetList != null && !productSetList.isEmpty())
            for (Integer productSetId : productSetList)
            {
                partialQuery = query.replace("#ProductSetId#", productSetId.toString());
                partialQuery = productProfileRepository.findAvailabilityProductSetList(productSetId, partialQuery);

                if (queryBuilder.length() > 0)
                    queryBuilder.append(" UNION ");

                queryBuilder.append(partialQuery);
            }

        // With no sets the plain table name dbo_ProductSetEntry is returned, so a
        // #ProductSetEntry# placeholder then names the real table instead of a subquery.
        if (queryBuilder.length() == 0)
            queryBuilder.append("dbo_ProductSetEntry");
        else
        {
            queryBuilder.insert(0, '(');
            queryBuilder.append(')');
        }

        return queryBuilder.toString();
    }

    /**
     * Metoda ustawia dokument dla którego są tworzone zakresy produktów.
     *
     * @param document Dokument dla którego są tworzone zakresy produktów.
     */
    public void setDocument(Document document)
    {
        // Only sets _entityElement; the dates and the definition id field are not recomputed.
        this._entityElement = document;
    }

    /**
     * Metoda aktualizująca statystyki dla zakrsów podanych w parametrze.
     *
     * @param documentId          Identyfikator dokumentu na którym zapisywane są zakresy.
     * @param scopeList           Lista zakresów dla których zapisane są statystyki.
     * @param isBasicDocument     Flaga informująca o tym czy aktualizowane są statystyki dla dokumentu podstawowego.
     * @throws Exception
     */
    public void updateStatisticForScopes(int documentId, List<ProductScope> scopeList, boolean isBasicDocument)
            throws Exception
    {
        //jeśli na dokumencie nie ma zapisanych żadnych zakresów to nie ma co wykonywać żadnej operacji
        if (scopeList == null)
            return;

        // Ids of scopes whose action counts as done for this kind of document, per
        // isActionDoneForScope. The steps below run in a fixed order: line flags, counts,
        // percentages, then compliance in its own transaction through updateScopeStatistic.
        List<Integer> productScopeList = new ArrayList<Integer>();

        //najpierw wypełniamy kolekcję identyfikatorami zakresów, dla których wykonano akcję
        for (ProductScope item : scopeList)
            if (isActionDoneForScope(item, isBasicDocument))
            {
                Integer scopeId = item.getProductScopeId();
                productScopeList.add(scopeId);
            }

        //w dalszej kolejności aktualizujemy rozkład zawartości dla zakresów z logowaniem wszystkich pozycji
        for (ProductScope productScope : scopeList)
        {
            // Line flags are refreshed before counting, because updateProductScopeCount counts
            // only lines with ActiveOnDocument set.
            ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();
            if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
            {
                int productScopeId = productScope.getProductScopeId();
                checkAndUpdateScopeDistribution(productScopeId);
            }
        }

        //następnie dla zapisywanych zakresów aktualizowana jest liczba produktów w zakresie
        if (!productScopeList.isEmpty())
        {
            // Counts are refreshed before the percentage step, which divides by ProductsCount.
            String scopesIdText = CSVUtil.arrayListToString(productScopeList);
            updateProductScopeCount(scopesIdText);
        }

        //dla zakresów z logowaniem wszystkich pozycji aktualizowane są statystyki procentowe
        for (ProductScope productScope : scopeList)
        {
            // Percentages are computed for AllPositions scopes only, including those whose action
            // is not counted as done.
            ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();
            if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
            {
                int productScopeId = productScope.getProductScopeId();
                updatePercentageStatistic(productScopeId);
            }
        }

        //na koniec aktualizowane są statystyki zakresów na dokumencie
        updateScopeStatistic(documentId, productScopeList, isBasicDocument);
    }

    /**
     * Category variant with a different order: counts are refreshed first, and the flag refresh
     * and percentage step then run per scope inside checkAndUpdateScopeWithCategoryDistribution.
     * Compliance is recomputed last through updateScopeWithCategoryStatistic.
     */
    public void updateStatisticForScopesWithCategory(int documentId, List<ProductScope> scopeList, boolean isBasicDocument)
            throws Exception
    {
        //jeśli na dokumencie nie ma zapisanych żadnych zakresów to nie ma co wykonywać żadnej operacji
        if (scopeList == null)
            return;

        List<ProductScope> productScopeList = new ArrayList<ProductScope>();

        //najpierw wypełniamy kolekcję zakresami, dla których wykonano akcję
        for (ProductScope item : scopeList)
            if (isActionDoneForScope(item, isBasicDocument))
                productScopeList.add(item);

        //następnie dla zapisywanych zakresów aktualizowana jest liczba produktów w zakresie
        if (!productScopeList.isEmpty())
        {
            // Maps each scope to its id so CSVUtil can build the id list.
            CSVUtilElementCreator<ProductScope, Integer> scopeIdCreator = new CSVUtilElementCreator<ProductScope, Integer>()
            {
                @Override
                public Integer getValue(ProductScope object)
                {
                    return object.getProductScopeId();
                }
            };

            String scopesIdText = CSVUtil.arrayListToString(productScopeList, scopeIdCreator);
            updateProductScopeCount(scopesIdText);
        }

        //w dalszej kolejności aktualizujemy rozkład zawartości dla zakresów z logowaniem wszystkich pozycji
        for (ProductScope productScope : scopeList)
        {
            ProductScopeLogMode productScopeLogMode = productScope.getProductScopeLogMode();
            if (productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
                checkAndUpdateScopeWithCategoryDistribution(productScope);
        }

        //na koniec aktualizowane są statystyki zakresów na dokumencie
        updateScopeWithCategoryStatistic(documentId, productScopeList, isBasicDocument);
    }

    /**
     * Metoda wczytująca identyfikatory produktów należących do podanych zakresów.
     *
     * @param scopeCollection Kolekcja zakresów produktów.
     * @return Produkty pogrupowane według identyfikatora zakresu.
     * @throws LibraryException
     */
    protected SparseArray<List<Integer>> fillProductsInScopeCollection(List<ProductScope> scopeCollection)
            throws LibraryException
    {
        // Builds a comma list of scope ids, then reads scope and product pairs from the saved
        // lines and from the non-planned temporary lines. UNION drops duplicate pairs, products
        // are grouped per scope id, and a scope without lines has no entry.
        SparseArray<List<Integer>> result = new SparseArray<List<Integer>>();
        StringBuilder stringBuilder = new StringBuilder();
        Iterator<ProductScope> iterator = scopeCollection.iterator();

        while (iterator.hasNext())
        {
            ProductScope productScope = iterator.next();
            int productScopeId = productScope.getProductScopeId();
            stringBuilder.append(productScopeId);

            // Commas go only between ids.
            if (iterator.hasNext())
                stringBuilder.append(",");
        }

        // Both occurrences of @ProductScopeId are replaced textually with the list; nothing is
        // bound as a parameter.
        String queryString = "select ProductScopeId,ProductId  from dbo_ProductScopeLine where ProductScopeId in (@ProductScopeId) union select ProductScopeId,ProductId  from dbo_ProductScopeLineTmp where ProductScopeId in (@ProductScopeId)  and IFNULL(IsPlanned,0) = 0 "
                .replace("@ProductScopeId", stringBuilder.toString());
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(queryString);

        IDataReader reader = _connector.executeReader(query);
        int productScopeIdOrdinal = reader.getOrdinal("ProductScopeId");
        int productIdOrdinal = reader.getOrdinal("ProductId");

        while (reader.nextResult())
        {
            Integer productScopeId = reader.getInt32(productScopeIdOrdinal);
            Integer productId = reader.getInt32(productIdOrdinal);
            List<Integer> productList = result.get(productScopeId.intValue());

            // The first row of a scope creates its list.
            if (productList == null)
            {
                productList = new ArrayList<Integer>();
                result.append(productScopeId, productList);
            }

            productList.add(productId);
        }

        reader.close();
        return result;
    }

    /**
     * Metoda dodająca zakres wraz z danymi do logowania do mapy, jeżli zakres nie jest nullem i nie ma go jeszcze w mapie.
     */
    private void addLoggedScopeToList(Map<ProductScope, LoggedScopeConstarintElemet> scopeLoggedList,
                                      ProductScope calculatedScope, ProductScope calculatedCategoryScope, boolean hasStoredScopeWithCategory, List<ProductScopeDefinition> definitions, boolean onlyPlanned)
    {
        // The first registration of a scope wins; a later call for the same scope does not replace
        // its stored data or onlyPlanned flag.
        if (calculatedScope != null && !scopeLoggedList.containsKey(calculatedScope))
        {
            LoggedScopeConstarintElemet value = new LoggedScopeConstarintElemet();
            value.setCalculatedCategoryScope(calculatedCategoryScope);
            value.setHasStoredScopeWithCategory(hasStoredScopeWithCategory);
            value.setDefinitions(definitions);
            value.setOnlyPlanned(onlyPlanned);
            scopeLoggedList.put(calculatedScope, value);

        }
    }

    /**
     * Metoda dodająca zakres do kolekcji zakresów przekazanych jako parametr. Zakres dane jest do kolekcji jeżli zakres
     * nie jest nullem i jeżli nie istnieje w kolekcji.
     *
     * @param scopeList Kolekcja zakresów do której należy dodać zakres.
     * @param productScope Zakres produktów.
     */
    private void addScopeToList(List<ProductScope> scopeList, ProductScope productScope)
    {
        // Duplicates are found with List.contains, so ProductScope.equals decides what counts as
        // already present.
        if (scopeList != null && productScope != null && !scopeList.contains(productScope))
            scopeList.add(productScope);
    }

    /**
     * Metoda obliczająca listę kategorii dla przekazanego zakresu.
     *
     * @param productsInScope Lista produktów z przekazanego zakresu.
     * @param categoryScope Zakres kategorii, dla którego należy obliczyć listę kategorii.
     * @throws Exception
     */
    private void calculateAndStoreCategoryScopeList(List<ProductScopeLineElement> productsInScope,
                                                    ProductScope categoryScope)
        throws Exception
    {
        // Category lines come from the products' group attribute values; a null or empty result
        // adds and saves nothing.
        ProductScopeType scopeType = categoryScope.getProductScopeType();
        List<ProductScopeLineElement> categoriesList = getCategoriesForScopeForDocument(scopeType, productsInScope);

        if (categoriesList != null && !categoriesList.isEmpty())
        {
            categoryScope.addProductsInScopeList(categoriesList);
            // Category lines are saved as full lines, never as planned only.
            saveLines(categoryScope, categoriesList, false);
        }
    }

    /**
     * Metoda obliczająca listę produktów objętych zakresem.
     *
     * @param scope Zakres produktów.
     * @param definitions Definicje zakresu produktów.
     * @param onlyPlanned Flaga określająca, czy obliczana jest wyłącznie planowana zawartość zakresu.
     * @throws Exception
     */
    private void calculateAndStoreScopeList(ProductScope scope, List<ProductScopeDefinition> definitions, boolean
            onlyPlanned)
        throws Exception
    {
        ProductScopeType scopeType = scope.getProductScopeType();
        DocumentRoleType documentRoleType = DocumentRoleType.getType(scopeType.getDocumentRoleTypeId());
        List<ProductScopeLineElement> productsList;
        boolean checkOnlyLeftSide = false;
        // partyRoleId drives the addressation checks and the KPI lookup in the product query.
        // Communications use their customer party role, and documents their client party summary
        // id.
        Integer partyRoleId = null;

        if (_entityElement != null)
        {
            if (_entityElement instanceof Communication)
                partyRoleId = ((Communication) _entityElement).getCustomerPartyRoleId();
            else if (_entityElement instanceof Document)
            {
                partyRoleId = ((Document) _entityElement).getClientPartySummaryId();
                // On documents, User-role scopes check only the left side of addressation.
                checkOnlyLeftSide = documentRoleType.equals(DocumentRoleType.User);
            }
        }

        // Computes the lines for the calculation date and adds them to the scope.
        productsList = getProductsForDocumentQuery(scope, definitions,
                onlyPlanned, partyRoleId, checkOnlyLeftSide);
        scope.addProductsInScopeList(productsList);

        ProductScopeAction productScopeAction = scope.getProductScopeAction();
        // Scopes without an action save their lines here. Scopes with an action leave saving to
        // the caller, which for obligatory document scopes happens after cross-scope filtering.
        if (productScopeAction == null || productScopeAction.equals(ProductScopeAction.NoAction))
            saveLines(scope, productsList, onlyPlanned);
    }

    /**
     * Metoda obliczająca liczbę aktywnych, nieplanowanych elementów w zakresie.
     *
     * @param elements Wszystkie elementy w zakresie.
     * @return Liczba elementów w zakresie.
     */
    private int calculateElementsInScopeCount(List<ProductScopeLineElement> elements)
    {
        // Counts lines that are active on the document and not planned; a null IsPlanned counts as
        // not planned. Lines (active, not planned), (active, planned) and (inactive, not planned)
        // give 1.
        int count = 0;

        for (ProductScopeLineElement element : elements)
            if ((element.getIsPlanned() == null || !element.getIsPlanned()) && element.isActiveOnDocument())
                count++;

        return count;
    }

    /**
     * Metoda obliczająca wynik reguły obligatoryjności akcji dla typu zakresu.
     *
     * @param scopeType Typ zakresu produktów.
     * @throws Exception
     */
    private Boolean calculateMandatoryRule(ProductScopeType scopeType)
            throws Exception
    {
        // False when the type has no mandatory rule set; otherwise the rule result for the current
        // parent entity, cached per rule id.
        Boolean result = false;
        Integer ruleId = scopeType.getActionMandatoryRuleSetId();

        if (ruleId != null)
            result = getRuleResult(ruleId, _entityElement);

        return result;
    }

    /**
     * Metoda sprawdzająca poprawność przypisania podmiotu do adresu definicji.
     *
     * @param partyRoleId Model podmiotowy dokumentu, lub komunikacji.
     * @param userId Użytkownik, dla którego sprawdzana jest poprawność adresacji.
     * @param actionDefinitionAvailabilityId Adresat definicji zakresu produktów.
     * @return Informacja o poprawności przypisania podmiotu do adresu definicji.
     * @throws Exception
     */
    private boolean checkAddressation(Integer partyRoleId, Integer userId, Integer actionDefinitionAvailabilityId,
    										boolean checkOnlyLeftSide) throws Exception
    {
    	// Uses the cached verdict when present; otherwise asks TaskPartyList and stores the answer
    	// under (availability id, flag) and party role. The key leaves out userId, so a verdict
    	// stored for a party role answers later calls for any user until the cache is cleared.
    	boolean                           isValid         = true;
        boolean                           hasValueInCache = false;
    	HashMap<Integer, Boolean>         cacheMap        = _actionDefinitionAvailabilityAdresationCache.get(
                Pair.<Integer, Boolean>create(actionDefinitionAvailabilityId,checkOnlyLeftSide));
        Boolean                           value;

        if (cacheMap != null)
        {
            value = cacheMap.get(partyRoleId);

            if (value != null)
                hasValueInCache = true;
            else
                hasValueInCache = false;

            if (hasValueInCache)
                isValid = value;
        }

        if (!hasValueInCache)
        {
            // actionDefinitionAvailabilityId must be non-null here, since intValue unboxes it.
            isValid = _taskPartyListRepository.checkAddressation(actionDefinitionAvailabilityId.intValue(), partyRoleId,
                     userId,checkOnlyLeftSide);

            // The inner map is created the first time a given (availability id, flag) pair is
            // checked.
            if (cacheMap == null)
            {
                cacheMap = new HashMap<Integer, Boolean>();
                _actionDefinitionAvailabilityAdresationCache.put(
                        Pair.<Integer, Boolean>create(actionDefinitionAvailabilityId, checkOnlyLeftSide), cacheMap);
            }
            cacheMap.put(partyRoleId, isValid);
        }
    	return isValid;
    }

    /**
     * Metoda aktualizująca informacje o produktach z zakresu na temat ich dostępności.
     *
     * @param productScopeId Identyfikator zakresu dla którego ma być uaktualniona informacja na temat dostępności.
     * @throws Exception
     */
    private void checkAndUpdateScopeDistribution(Integer productScopeId)
        throws Exception
    {
    	// Refreshes four line flags in this order: availability, added to document, the combined
    	// available-or-added flag, then active on document.
    	_scopeLineRepository.updateAvailability(productScopeId);
        _scopeLineRepository.updateIsAddedToDoc(productScopeId);
        _scopeLineRepository.updateAvailabilityOrIsAddedToDoc(productScopeId);
        _scopeLineRepository.updateActiveOnDocument(productScopeId);
    }

    /**
     * Metoda aktualizująca informacje o kategoriach produktów z zakresu na temat ich dostępności.
     *
     * @param productScope Zakres dla którego ma być uaktualniona informacja na temat dostępności.
     * @throws Exception
     */
    private void checkAndUpdateScopeWithCategoryDistribution(ProductScope productScope)
            throws Exception
    {
        // Availability and added flags are set through the category-aware variants, which take the
        // whole scope; the last two steps and the percentages work on the id alone.
        Integer productScopeId = productScope.getProductScopeId();
        _scopeLineRepository.updateAvailabilityForScopeWithCategory(productScope);
        _scopeLineRepository.updateIsAddedToDocForScopeWithCategory(productScope);
        _scopeLineRepository.updateAvailabilityOrIsAddedToDoc(productScopeId);
        _scopeLineRepository.updateActiveOnDocument(productScopeId);
        updatePercentageStatistic(productScopeId);
    }

    /**
     * Metoda sprawdzająca definicję zakresu produktów.
     *
     * @param definition Definicja zakresu produktów.
     * @param clientPartyRoleId Model podmiotowy dokumentu, lub komunikacji.
     * @param context Obiekt, w ramach którego obliczana jest reguła biznesowa modułu workflow.
     * @param userId Użytkownik, dla którego sprawdzana jest poprawność adresacji.
     * @return Informacja o poprawności definicji zakresu produktów.
     * @throws Exception
     */
    private boolean checkDefinition(ProductScopeDefinition definition, Integer clientPartyRoleId,
    													Object context, Integer userId, boolean checkOnlyLeftSide)
            throws Exception
    {
        boolean   result      = false;
        // The availability rule is evaluated first and cached per rule id; a failing rule rejects
        // the definition without looking at its addressee.
        boolean   isRuleValid = this.getRuleResult(definition.getAvailabilityRuleSetId(), context);
        
        if (isRuleValid)
        {
        	Integer availabilityEntityId        = definition.getAvailabilityEntityId();
        	Integer availabilityEntityElementId = definition.getAvailabilityEntityElementId();
        	// Comparing the Integer with an int unboxes it, so a definition needs a non-null
        	// availability entity id.
        	if (availabilityEntityId == PartyRoleEntityId)
        	{
        		// A direct party role assignment matches only when both ids are present and equal.
        		if (availabilityEntityElementId != null && clientPartyRoleId != null &&
        				availabilityEntityElementId.equals(clientPartyRoleId))
        			result = true;
        		else
        			result = false;
        	}
        	else if (availabilityEntityId == ActionDefAvailabilityEntityId)
        	{
        		result = checkAddressation(clientPartyRoleId, userId, availabilityEntityElementId,checkOnlyLeftSide);
        	}
        	else
            	throw new LibraryException(
            					Dictionary.getInstance().translate("55ca23b2-2d1e-45e3-872c-4076f3b6213c",
            					"Nieobsługiwane przypisanie definicji zakresu produktów."
                                , ContextType.Error));
        }

        return result;
    }

    /**
     * Metoda sprawdzająca definicje zakresu produktów.
     *
     * @param definitions Definicje zakresu produktów.
     * @param partyRoleId Model podmiotowy dokumentu, lub komunikacji.
     * @param context Obiekt, w ramach którego obliczana jest reguła biznesowa modułu workflow.
     * @param userId Identyfikator użytkownika, dla którego ma być sprawdzana poprawność utworzenia zakresu.
     * @return Lista zdefiniowanych warunków dla przypisania produktów do zakresu.
     * @throws Exception
     */
    private List<ProductScopeDefinition> checkDefinitions(Map<Integer, List<ProductScopeDefinition>> definitions,
                                                          Integer partyRoleId, Object context, Integer userId,
                                                          boolean checkOnlyLeftSide)
            throws Exception
    {
        // Priority groups are tried in the iteration order of the map returned by findByType, and
        // the first group with at least one valid definition wins. With groups [A, B] then [C],
        // where A fails and B passes, the result is [B] and C is never evaluated; if both fail, C
        // is tried.
        List<ProductScopeDefinition> result = new ArrayList<ProductScopeDefinition>();
        boolean isValid = false;

        Collection<List<ProductScopeDefinition>> priorities = definitions.values();
        for (Iterator<List<ProductScopeDefinition>> iterator = priorities.iterator();
             iterator.hasNext() && !isValid;)
        {
            List<ProductScopeDefinition> level = iterator.next();
            List<ProductScopeDefinition> validDefinitions = validateDefinitions(level, partyRoleId, context,
                                                                                        userId, checkOnlyLeftSide);

            if (validDefinitions != null && !validDefinitions.isEmpty())
                isValid = true;
            else
                isValid = false;

            if (isValid)
                result.addAll(validDefinitions);
        }

        return result;
    }

    /**
     * Metoda tworzy encję zakresu produktów na podstawie przekazanego reader'a.
     *
     * @param reader Reader bazy danych, z którego parsowane są informacje do encji.
     * @param indexTable Indeksy wykorzystywane do parsowania informacji z reader'a bazodanowego do encji.
     * @param scopeType Typ zakresu produktów.
     * @param parentEntity Encja, dla której wczytywana jest kolekcja zakresów produktów.
     * @return nowa instancja zakresu produktów.
     * @throws Exception
     */
    private ProductScope createEntity(IDataReader reader, int[] indexTable, ProductScopeType scopeType,
                                      EntityElement parentEntity)
            throws Exception
    {
        // Column positions come from createIndexTable, so index i here must match entry i there.
        Integer productScopeId = reader.getInt32(indexTable[0]);
        Date createDate = reader.getDateTime(indexTable[1]);
        Integer creatorPartyRoleId = reader.getInt32(indexTable[2]);
        Integer clientPartyRoleId = reader.getInt32(indexTable[3]);
        Integer documentDefinitionId = reader.getInt32(indexTable[4]);
        Integer productsCount;

        // ProductsCount, CompliantProductsCount, CompliantProductsPercentage, IsCompliant and
        // LineEntityElementId may be NULL and are kept as null; the other columns are read without
        // a null check.
        if (reader.isDBNull(indexTable[5]))
            productsCount = null;
        else
            productsCount = reader.getInt32(indexTable[5]);

        Integer compliantProductsCount;

        if (reader.isDBNull(indexTable[6]))
            compliantProductsCount = null;
        else
            compliantProductsCount = reader.getInt32(indexTable[6]);

        BigDecimal compliantProductsPercentage;

        if (reader.isDBNull(indexTable[7]))
            compliantProductsPercentage = null;
        else
            compliantProductsPercentage = reader.getReal(indexTable[7]);

        Boolean isCompliant;

        if (reader.isDBNull(indexTable[8]))
            isCompliant = null;
        else
            isCompliant = reader.getBoolean(indexTable[8]);

        Boolean isMandatory = reader.getBoolean(indexTable[9]);
        Integer productScopeNarrowingModeId = reader.getInt32(indexTable[10]);
        Integer productScopeLogModeId = reader.getInt32(indexTable[11]);
        Integer productScopeActionId = reader.getInt32(indexTable[12]);
        Integer productScopePresentationModeId = reader.getInt32(indexTable[13]);
        Integer lineEntityId = reader.getInt32(indexTable[14]);
        EntityType lineEntity = EntityType.getType(lineEntityId);
        Integer lineEntityElementId = reader.isDBNull(indexTable[15]) ? null : reader.getInt32(indexTable[15]);
        Integer auditedUserId = reader.getInt32(indexTable[16]);
        boolean ready = reader.getBoolean(indexTable[17]);
        // Position 18 holds EntityDocumentDefinitionId and is unboxed when passed to the
        // constructor.
        Integer entityId = reader.getInt32(indexTable[18]);

        ProductScope result = new ProductScope(parentEntity, productScopeId, createDate,
                                               creatorPartyRoleId, clientPartyRoleId,
                                               scopeType, documentDefinitionId, productsCount,
                                               compliantProductsCount, compliantProductsPercentage,
                                               isCompliant, isMandatory, productScopeNarrowingModeId,
                                               productScopeLogModeId, productScopeActionId, productScopePresentationModeId,
                                               auditedUserId, ready, entityId.intValue(),
                                               scopeType.getDefaultUnitMarkerId(),
                                               scopeType.getAvailabilityUnitMarkerId(),
                                               scopeType.getDivisibilityUnitMarkerId(),
                                               scopeType.isRedefinesSequence());
        result.setLineEntity(lineEntity);
        result.setLineEntityElementId(lineEntityElementId);

        //Dokument z zablokowanym logowaniem i statystykami zakresów nie zapisuje zakresu
        if (_entityElement != null && _entityElement instanceof Document && ((Document)_entityElement).isBlockScopeLogAndStatistics())
        {
            // For a document that blocks scope logging and statistics, the loaded scope is
            // switched to NoAction and NoSave and marked to skip persisting, whatever the stored
            // row says.
            result.setProductScopeAction(ProductScopeAction.NoAction);
            result.setProductScopeLogMode(ProductScopeLogMode.NoSave);
            result.setBlockPersist(true);
        }

        return result;
    }

    /**
     * Metoda tworzy tablicę indeksów na podstawie przekazanego Reader'a.
     *
     * @param reader Reader bazy danych, który jest analizowany i tworzony jest na jego podstawie index table.
     * @return Tablica indeksów stworzona na podstawie Reader'a.
     */
    private int[] createIndexTable(IDataReader reader)
    {
        // Ordinals in the fixed order createEntity reads them; a new column needs the same index
        // in both places.
        int[] result = new int[]
                {
                        reader.getOrdinal("ProductScopeId"),
                        reader.getOrdinal("CreateDate"),
                        reader.getOrdinal("CreatorPartyRoleId"),
                        reader.getOrdinal("ClientPartyRoleId"),
                        reader.getOrdinal("DocumentDefinitionId"),
                        reader.getOrdinal("ProductsCount"),
                        reader.getOrdinal("CompliantProductsCount"),
                        reader.getOrdinal("CompliantProductsPercentage"),
                        reader.getOrdinal("IsCompliant"),
                        reader.getOrdinal("IsMandatory"),
                        reader.getOrdinal("ProductScopeNarrowingModeId"),
                        reader.getOrdinal("ProductScopeLogModeId"),
                        reader.getOrdinal("ProductScopeActionId"),
                        reader.getOrdinal("ProductScopePresentationModeId"),
                        reader.getOrdinal("LineEntityId"),
                        reader.getOrdinal("LineEntityElementId"),
                        reader.getOrdinal("AuditedUserId"),
                        reader.getOrdinal("IsReady"),
                        reader.getOrdinal("EntityDocumentDefinitionId")
                };

        return result;
    }

    private List<DbParameter> createParams(ProductScope item, int scopeId)
    {
        // Names must match the @ placeholders in the insert and update templates. Narrowing mode,
        // log mode, action, presentation mode and line entity are turned into their numeric
        // values, so they must be set on the scope before saving.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue scopeIdParam = createParameter("@ProductScopeId", DbType.Integer,
                scopeId);
        parameterList.add(scopeIdParam);

        DbParameterSingleValue createDateParam = createParameter("@CreateDate", DbType.DateTime,
            item.getCreateDate());
        parameterList.add(createDateParam);

        DbParameterSingleValue creatorIdParam = createParameter("@CreatorPartyRoleId", DbType.Integer,
            item.getCreatorPartyRoleId());
        parameterList.add(creatorIdParam);

        DbParameterSingleValue clientIdParam = createParameter("@ClientPartyRoleId", DbType.Integer,
            item.getClientPartyRoleId());
        parameterList.add(clientIdParam);

        DbParameterSingleValue scopeTypeIdParam = createParameter("@ProductScopeTypeId", DbType.Integer,
            item.getProductScopeTypeId());
        parameterList.add(scopeTypeIdParam);

        DbParameterSingleValue documentDefinitionIdParam = createParameter("@DocumentDefinitionId", DbType.Integer,
            item.getDocumentDefinitionId());
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue productsCountParam = createParameter("@ProductsCount", DbType.Integer,
            item.getProductsCount());
        parameterList.add(productsCountParam);

        DbParameterSingleValue compliantCountParam = createParameter("@CompliantProductsCount", DbType.Integer,
                item.getCompliantProductsCount());
        parameterList.add(compliantCountParam);

        BigDecimal compilantPercentage = item.getCompliantProductsPercentage();
        // Sent as DbType.Real2 and may be null for a scope whose lines have not been counted yet.
        DbParameterSingleValue compliantPercentageParam = createParameter("@CompliantProductsPercentage", DbType.Real2,
                compilantPercentage);
        parameterList.add(compliantPercentageParam);

        DbParameterSingleValue isCompliantParam = createParameter("@IsCompliant", DbType.Boolean, item.getIsCompliant());
        parameterList.add(isCompliantParam);

        DbParameterSingleValue isMandatoryParam = createParameter("@IsMandatory", DbType.Boolean, item.getIsMandatory());
        parameterList.add(isMandatoryParam);

        DbParameterSingleValue narrowingModeParam = createParameter("@ProductScopeNarrowingModeId", DbType.Integer,
            item.getProductScopeNarrowingMode().getValue());
        parameterList.add(narrowingModeParam);

        DbParameterSingleValue logModeParam = createParameter("@ProductScopeLogModeId", DbType.Integer,
                item.getProductScopeLogMode().getValue());
        parameterList.add(logModeParam);

        DbParameterSingleValue scopeActionParam = createParameter("@ProductScopeActionId", DbType.Integer,
            item.getProductScopeAction().getValue());
        parameterList.add(scopeActionParam);

        DbParameterSingleValue presentationModeParam = createParameter("@ProductScopePresentationModeId", DbType.Integer,
            item.getProductScopePresentationMode().getValue());
        parameterList.add(presentationModeParam);

        DbParameterSingleValue lineEntityIdParam = createParameter("@LineEntityId", DbType.Integer,
            item.getLineEntity().getValue());
        parameterList.add(lineEntityIdParam);

        DbParameterSingleValue lineEntityElementIdParam = createParameter("@LineEntityElementId", DbType.Integer,
            item.getLineEntityElementId());
        parameterList.add(lineEntityElementIdParam);

        DbParameterSingleValue auditedUserIdParam = createParameter("@AuditedUserId", DbType.Integer, item.getAuditedUserId());
        parameterList.add(auditedUserIdParam);

        DbParameterSingleValue entityDocumentDefinitionIdParam = createParameter("@EntityDocumentDefinitionId", DbType.Integer, item.getEntityDocumentDefinitionId());
        parameterList.add(entityDocumentDefinitionIdParam);

        DbParameterSingleValue readyParam = createParameter("@IsReady", DbType.Boolean, item.isReady());
        parameterList.add(readyParam);

        return parameterList;
    }

    private List<DbParameter> createParams(Integer productScopeId)
    {
        // Single id parameter, used by updatePercentageStatistic.
        List<DbParameter> parameterList = new ArrayList<DbParameter>();
        DbParameterSingleValue scopeIdParam = new DbParameterSingleValue("@ProductScopeId", DbType.Integer,
            productScopeId);
        parameterList.add(scopeIdParam);

        return parameterList;
    }

    private ProductScope createScopeForType(ProductScopeType scopeType, EntityType lineEntity, EntityElement parentEntity)
            throws Exception
    {
        // Returns null when no client party role is found for the type's document role; callers
        // then skip the type.
        ProductScope scope = null;

        Integer creatorPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
        // The creator is the current application user; loadCalculatedScope matches stored scopes
        // by the same user.
        Integer clientPartyRoleId = getPartyRoleIdFromDocument(scopeType.getDocumentRoleTypeId());

        if (clientPartyRoleId != null)
        {
            scope  = new ProductScope(parentEntity);
            
            Integer documentDefinitionId = getDocumentDefinitionId();
            // Counters and compliance start as null; saveLines fills them in for AllPositions
            // scopes.
            Integer productsCount = null;
            Integer compliantProductsCount = null;
            BigDecimal compliantProductsPercentage = null;
            Boolean isCompliant = null;
            // The mandatory flag comes from the type's mandatory rule set, or false when the type
            // has none.
            Boolean isMandatory =  calculateMandatoryRule(scopeType);
            ProductScopeNarrowingMode productScopeNarrowingMode = scopeType.getProductScopeNarrowingMode();
            ProductScopeLogMode productScopeLogMode = scopeType.getProductScopeLogMode();
            ProductScopeAction productScopeAction = scopeType.getProductScopeAction();
            ProductScopePresentationMode productScopePresentationMode = scopeType.getProductScopePresentationMode();
            Integer auditedUserId = null;

            scope.setCreateDate(_dateForCreate);

            // Stays 0 without a parent entity; otherwise it takes the value of
            // EntityType.Communication or EntityType.DocumentDefinition, the same values
            // loadCalculatedScope uses to find this scope again.
            int entityDocumentDefinitionId = 0;

            if (_entityElement != null)
            {
                if (_entityElement instanceof Communication)
                {
                    Communication communication = (Communication) _entityElement;

                    // An audit records the audited user id. Ordinary documents and communications
                    // keep null, which loadCalculatedScope matches with its null-to-null
                    // condition.
                    if (communication.getAuditedCommunicationId() != null)
                    {
                        auditedUserId = communication.getAuditedUserId();
                    }

                    entityDocumentDefinitionId = EntityType.Communication.getValue();
                }
                else if (_entityElement instanceof Document)
                {
                    Document document = (Document) _entityElement;

                    if (document.getAuditedDocumentId() != null)
                    {
                        auditedUserId = document.getAuditedUserId();
                    }

                    entityDocumentDefinitionId = EntityType.DocumentDefinition.getValue();
                }
            }

            scope.setCreatorPartyRoleId(creatorPartyRoleId);
            scope.setClientPartyRoleId(clientPartyRoleId);
            scope.setProductScopeType(scopeType);
            scope.setDocumentDefinitionId(documentDefinitionId);
            scope.setProductsCount(productsCount);
            scope.setCompliantProductsCount(compliantProductsCount);
            scope.setCompliantProductsPercentage(compliantProductsPercentage);
            scope.setIsCompliant(isCompliant);
            scope.setIsMandatory(isMandatory);
            scope.setProductScopeNarrowingMode(productScopeNarrowingMode);
            scope.setProductScopeLogMode(productScopeLogMode);
            scope.setProductScopeAction(productScopeAction);
            scope.setProductScopePresentationMode(productScopePresentationMode);
            scope.setLineEntity(lineEntity);
            scope.setAuditedUserId(auditedUserId);
            // Scopes are marked ready only when the parent is a document.
            scope.setReady(_entityElement != null && _entityElement instanceof Document);

            scope.setEntityDocumentDefinitionId(entityDocumentDefinitionId);
            scope.setDefaultUnitMarkerId(scopeType.getDefaultUnitMarkerId());
            scope.setAvailabilityUnitMarkerId(scopeType.getAvailabilityUnitMarkerId());
            scope.setDivisibilityUnitMarkerId(scopeType.getDivisibilityUnitMarkerId());
            scope.setRedefinesSequence(scopeType.isRedefinesSequence());
            
            // ProductScopeObject lines carry the type's group attribute id as element id; Product
            // and Attribute lines get null.
            switch (lineEntity)
            {
                case ProductScopeObject:
                    scope.setLineEntityElementId(scopeType.getProductGroupAttributeId());
                    break;
                default:
                    scope.setLineEntityElementId(null);
                    break;
            }
        }

        return scope;
    }



    private ProductScope deleteEntity(ProductScope item) throws Exception
    {
        int productScopeId = item.getProductScopeId();

        // Null signals that the row was deleted; the item itself comes back when the scope was
        // kept.
        return this.deleteProductScope(productScopeId) == true ? null : item;
    }



    private boolean deleteProductScope(Integer productScopeId) throws Exception
    {

        boolean result = false;

        // Nothing is deleted while any DocumentProductScope row refers to the scope, whichever
        // document that row belongs to.
        if (isScopeUsedInOtherDocuments(productScopeId) == false)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue identifier = createParameter("@ProductScopeId", DbType.Integer, productScopeId);
            parameterList.add(identifier);

            query.setParameterList(parameterList);
            query.setQueryTemplate("delete from dbo_ProductScope where ProductScopeId = @ProductScopeId");
            // The scope row is removed first, then its definition sources, then its lines.
            _connector.executeNonQuery(query);

            // delete sources
            _scopeSourceRepository.deleteSourcesForScope(productScopeId);

            // delete scope lines
            _scopeLineRepository.deleteScopeLines(productScopeId);

            result = true;
        }

        return result;
    }






    /**
     * Metoda zapisuje zakres kategorii (grup produktów) dla nowego dokumentu, jeśli taki zakres
     * nie został jeszcze zapisany, a typ zakresu ma atrybut grupy produktu.
     * @throws Exception
     */
    private void determineProductCategoryScope(
        boolean isNewDocument, List<ProductScope> scopeWithCategoryList, ProductScope calculatedScope,
        ProductScope calculatedCategoryScope, boolean hasStoredScopeWithCategory, List<ProductScopeDefinition> definitions)
            throws Exception
    {
        // A category scope is saved only for a new document without a stored category scope, when
        // the type has a group attribute and the scope either logs all positions or the type has
        // an action. The action is read from the type and the log mode from the scope.
        ProductScopeType scopeType = calculatedScope.getProductScopeType();
        ProductScopeLogMode logMode = calculatedScope.getProductScopeLogMode();
        ProductScopeAction scopeAction = scopeType.getProductScopeAction();

        if (isNewDocument && hasStoredScopeWithCategory == false && scopeType.getProductGroupAttributeId() != null
                && (logMode.equals(ProductScopeLogMode.AllPositions)
                    || (scopeAction.equals(ProductScopeAction.NoAction) == false)))
        {
            // jeśli wszystkie produkty się dodają lub mają akcję na tym zakresie to uwzględniamy grupy
            List<ProductScopeLineElement> productsInScope = calculatedScope.getProductsInScopeList();
            // Persisted before its sources and lines so it has an id to attach them to.
            calculatedCategoryScope.persist();
            storeProductScopeDefinitions(calculatedCategoryScope, definitions);
            calculateAndStoreCategoryScopeList(productsInScope, calculatedCategoryScope);
            addScopeToList(scopeWithCategoryList, calculatedCategoryScope);
        }
    }



    private List<ProductScopeLineElement> getCategoriesForScope(int attributeId, ProductScopeType scopeType,
        List<ProductScopeLineElement> productsInScope) throws Exception
    {
        // Both creators map planned lines to null and other lines to their product id or scope
        // object id.
        CSVUtilElementCreator<ProductScopeLineElement, Integer> csvProductCreator
            = new CSVUtilElementCreator<ProductScopeLineElement, Integer>() {

                @Override
                public Integer getValue(ProductScopeLineElement object)
                {
                    Integer result;

                    if (object.getIsPlanned() == null || object.getIsPlanned() == false)
                    {
                        result = object.getProductId();
                    }
                    else
                    {
                        result = null;
                    }

                    return result;
                }

            };

        String productIds = CSVUtil.arrayListToString(productsInScope, csvProductCreator);

        CSVUtilElementCreator<ProductScopeLineElement, Integer> csvProductScopeObejctCreator
            = new CSVUtilElementCreator<ProductScopeLineElement, Integer>() {

                @Override
                public Integer getValue(ProductScopeLineElement object)
                {
                    Integer result;

                    if (object.getIsPlanned() == null || object.getIsPlanned() == false)
                    {
                        result = object.getProductScopeObjectId();
                    }
                    else
                    {
                        result = null;
                    }

                    return result;
                }

            };

        List<Integer> productScopeObjectIds = CSVUtil.arrayListToObjectList(productsInScope,
            csvProductScopeObejctCreator);
        // Looks up the group attribute values of the non-planned products; each returned value
        // becomes one category line.
        List<Integer> scopeCategories = _attributeValueRepository.getOneOfManyValuesForElements(
            attributeId, EntityType.Product.getValue(), productIds);
        List<ProductScopeLineElement> result = new ArrayList<ProductScopeLineElement>();

        Integer productScopeObjectId;

        // A shared scope object id is kept only when the list holds exactly one id; with products
        // under objects 30 and 31 the category lines get null.
        if (productScopeObjectIds.size() == 1)
        {
            productScopeObjectId = productScopeObjectIds.get(0);
        }
        else
        {
            productScopeObjectId = null;
        }

        for (Integer scopeCategory : scopeCategories)
        {
            // Category lines are not new, not pending removal and not planned.
            ProductScopeLineElement element = new ProductScopeLineElement(scopeCategory,
                productScopeObjectId, false, false, false, scopeType, true, false);
            result.add(element);
        }

        return result;
    }



    private List<ProductScopeLineElement> getCategoriesForScopeForDocument(ProductScopeType scopeType,
        List<ProductScopeLineElement> productsInScope) throws Exception
    {
        // The type's product group attribute is the attribute whose values form the categories.
        Integer attributeId = scopeType.getProductGroupAttributeId();
        return getCategoriesForScope(attributeId, scopeType, productsInScope);
    }



    private BigDecimal getCurrentProductScopeLineKPIValue(Integer productScopeTypeId, Integer productId, Integer partyRoleId)
            throws Exception
    {
        // Reads the KPI value of productId in the client's current scope of this type; limit 1
        // takes the first matching line.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue productIdParam = new DbParameterSingleValue("@ProductId", DbType.Integer,
            productId);
        parameterList.add(productIdParam);

        DbParameterSingleValue productScopeTypeIdParam = new DbParameterSingleValue("@ProductScopeTypeId",
            DbType.Integer, productScopeTypeId);
        parameterList.add(productScopeTypeIdParam);

        DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer,
            partyRoleId);
        parameterList.add(partyRoleIdParam);

        query.setParameterList(parameterList);
        query.setQueryTemplate("\tselect \t\tpsl.KPIValue as CurrentValue\n" + "\tFROM \n" + "\t\tdbo_ProductScopeLine psl \n"
            + "\twhere " + "\t\tpsl.ProductId = @ProductId " + "\t\tand psl.ProductScopeId = "
            + "(select cps.ProductScopeId from dbo_CurrentProductScope cps where cps.ProductScopeTypeId = @ProductScopeTypeId and cps.ClientPartyRoleId = @ClientPartyRoleId) \n" + "\tlimit 1");

        // The scalar is cast straight to BigDecimal.
        Object value = _connector.executeScalar(query);
        return (BigDecimal) value;
    }



    private List<ProductScopeDefinition> getDefinitions(ProductScope scope, boolean alwaysValidateDefinitions)
            throws Exception
    {
        // Requires a non-null scope. The party role follows the type's document role.
        int productScopeId = scope.getProductScopeId();
        ProductScopeType scopeType = scope.getProductScopeType();
        Integer documentRoleTypeId = scopeType.getDocumentRoleTypeId();
        Integer partyRoleId = getPartyRoleIdFromDocument(documentRoleTypeId);

        Integer userId = null;
        boolean checkOnlyLeftSide = false;

        // A user id is passed only for audit documents and for communications, and the
        // left-side-only check applies to User-role audits.
        if (_entityElement != null)
        {
            if (_entityElement instanceof Document && ((Document) _entityElement).getAuditedDocumentId() != null)
            {
                userId = ((Document) _entityElement).getAuditedUserId();

                DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
                checkOnlyLeftSide = documentRoleType.equals(DocumentRoleType.User);
            }
            else if (_entityElement instanceof Communication)
            {
                userId = ((Communication) _entityElement).getAuditedUserId();
            }
        }

        List<ProductScopeDefinition> result = getDefinitions(productScopeId, scopeType.getProductScopeTypeId(), partyRoleId,
            _entityElement, userId, checkOnlyLeftSide, alwaysValidateDefinitions);

        return result;
    }



    private List<ProductScopeDefinition> getDefinitions(Integer productScopeId, Integer productScopeTypeId,
            Integer partyRoleId, Object context, Integer userId, boolean checkOnlyLeftSide,
            boolean alwaysValidateDefinitions) throws Exception
    {
        // Definitions come from the audited document when the context is an audit. Otherwise they
        // come from the scope's stored sources when it has an id; a null or zero scope id means
        // nothing is stored.
        List<ProductScopeDefinition> result = new ArrayList<ProductScopeDefinition>();

        Integer auditedDocumentId;

        if (context instanceof Document)
        {
            auditedDocumentId = ((Document) context).getAuditedDocumentId();
        }
        else
        {
            auditedDocumentId = null;
        }

        List<ProductScopeDefinition> definitions;

        if (auditedDocumentId != null)
        {
            definitions = _definitionRepository.findByDocumentId(auditedDocumentId, productScopeTypeId);
        }
        else
        {
            if (productScopeId == null || productScopeId == 0)
            {
                definitions = null;
            }
            else
            {
                definitions = _definitionRepository.findByScopeSource(productScopeId);
            }
        }

        // Definitions are validated from the type when forced or when nothing was stored:
        // findByType groups them by priority for _dateForCalculations and the party role, and
        // checkDefinitions keeps the first group that passes.
        if (alwaysValidateDefinitions == true ||
            definitions == null || definitions.isEmpty() == true)
        {
            Map<Integer, List<ProductScopeDefinition>> definitionsList = _definitionRepository.findByType(
                productScopeTypeId, _dateForCalculations, partyRoleId);
            List<ProductScopeDefinition> validDefinitions = checkDefinitions(definitionsList, partyRoleId, context, userId,
                    checkOnlyLeftSide);
            result.addAll(validDefinitions);
        }
        else
        {
            result.addAll(definitions);
        }

        return result;
    }



    private Integer getDocumentDefinitionId() throws Exception
    {
        // Null without a parent entity.
        Integer documentDefinitionId = null;

        if (_entityElement != null)
        {
            // For a communication, the communication id itself serves as the definition id.
            if (_entityElement instanceof Communication)
            {
                documentDefinitionId = ((Communication) _entityElement).getCommunicationId();
            }
            else if (_entityElement instanceof Document)
            {
                // For a document, the definition mapped to its availability definition id is
                // preferred, falling back to the document's own definition id.
                Integer availabilityDocumentDefinitionId = ((Document) _entityElement).getDocumentDefinitionId();

                DocumentDefinitionRepository documentDefinitionRepository = getDocumentDefinitionRepository();
                documentDefinitionId = documentDefinitionRepository.getDocumentDefinitionForAvailabilityId(availabilityDocumentDefinitionId);

                if (documentDefinitionId == null)
                {
                    documentDefinitionId = ((Document) _entityElement).getDocumentDefinitionId();
                }
            }
        }

        return documentDefinitionId;
    }


    private DocumentDefinitionRepository getDocumentDefinitionRepository() throws Exception
    {
        // Created once per repository instance and reused.
        if (_documentDefinitionRepository == null)
        {
            _documentDefinitionRepository = new DocumentDefinitionRepository(null);
        }

        return _documentDefinitionRepository;
    }


    private DocumentRepository getDocumentRepository() throws Exception
    {
        // Looked up through RepositoryFactory on first use and cast.
        if (_documentRepository == null)
        {
            _documentRepository = (DocumentRepository) RepositoryFactory.getInstance().getEntityRepository(
                    EntityType.Document.getValue());
        }

        return _documentRepository;
    }

    private int getNextProductScopeId() throws Exception
    {
        // Takes the next unique id for dbo_ProductScope from the table pool.
        TablePool pool = this.getTablePoolRepository().getNextUniqueId("dbo_ProductScope");
        int id = pool.getTableUniqueId();

        return id;
    }



    private Integer getPartyRoleIdFromDocument(Integer documentRoleTypeId)
    {
        // Precedence: for an audit document and the User role, the audited user id; for other
        // document cases, the party role the document holds for that role; for a communication,
        // its customer party role whatever the role; null without a parent entity.
        DocumentRoleType documentRoleType = DocumentRoleType.getType(documentRoleTypeId);
        Integer result = null;

        if (_entityElement != null)
        {
            if (documentRoleType != null && documentRoleType.equals(DocumentRoleType.User) &&
                _entityElement instanceof Document && ((Document) _entityElement).getAuditedDocumentId() != null)
            {
                result = ((Document) _entityElement).getAuditedUserId();
            }
            else if (_entityElement instanceof Document) 
            {
                result = ((Document)_entityElement).getPartyRoleIdByDocumentRoleType(documentRoleTypeId);
            }
            else if (_entityElement instanceof Communication) 
            {
                result = ((Communication)_entityElement).getCustomerPartyRoleId();
            }
        }

        return result;
    }

    @SuppressLint("DefaultLocale")
    private List<Integer> getProductCatalog(List<ProductScopeDefinition> productScopeDefinitions, ProductScope productScope)
        throws Exception
    {
        List<Integer> productCatalogs = new ArrayList<Integer>();

        // Outside a document, catalogs come from the scope objects: directly listed products,
        // products of listed sets, and for -1/-1 objects any catalog entry. The ifnull chain takes
        // the first non-null of the three per row.
        if (!(_entityElement instanceof Document))
        {
            StringBuilder stringQuery = new StringBuilder();
            stringQuery.append("select  \n");
            stringQuery.append("   distinct ifnull(prdce.ProductCatalogId, ifnull(prdceSet.ProductCatalogId, prdceAll.ProductCatalogId)) as ProductCatalogId \n");
            stringQuery.append("from dbo_ProductScopeObject pso \n");
            stringQuery.append("   left outer join dbo_ProductCatalogEntry prdce on prdce.ProductId = pso.EntityElementId and pso.EntityId = 82 \n");
            stringQuery.append("   left outer join #ProductSetEntry# pse on pse.ProductSetId = pso.EntityElementId and pso.EntityId = 187 \n");
            stringQuery.append("   left outer join dbo_ProductCatalogEntry prdceSet on prdceSet.ProductId = pse.EntityElementId and pse.EntityId = 82 \n");
            stringQuery.append("   left outer join dbo_ProductCatalogEntry prdceAll on pso.EntityElementId = -1 and pso.EntityId = -1 \n");
            stringQuery.append("where \n");
            stringQuery.append("   pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n");

            String productsListQuery = this.getProductsListQuery(productScopeDefinitions, stringQuery.toString());
            
            // With a scope, catalogs are limited to those available for the scope's document
            // definition, whose id is written into the SQL text.
            if (productScope != null)
            {
                productsListQuery = "select inr.ProductCatalogId as ProductCatalogId \n" +
                        "from (" + productsListQuery + ") inr \n" + 
                        "join dbo_DocumentAvailableCatalogDefinition dacd on dacd.ProductCatalogId = inr.ProductCatalogId \n" + 
                        "where dacd.DocumentDefinitionId = " + productScope.getDocumentDefinitionId();
            }

            IDataReader reader = this._connector.executeReader(productsListQuery);
            int productCatalogIdIx = reader.getOrdinal("ProductCatalogId");

            while (reader.nextResult())
            {
                Integer productCatalogId = reader.getInt32(productCatalogIdIx);
                productCatalogs.add(productCatalogId);
            }
            reader.close();
        }
        else
        {
            // A document counts only its own catalog; a document without one gives an empty list.
            Integer catalogId = ((Document)_entityElement).getProductCatalogId();
            if (catalogId != null)
            {
                productCatalogs.add(catalogId);
            }
        }

        return productCatalogs;
    }

    private List<Integer> getProductSetIdsForProductScopeDefinitions(List<ProductScopeDefinition> productScopeDefinitionList)
            throws LibraryException {
        // Selects the distinct set ids named by scope objects with entity id 187 for the given
        // definitions.
        StringBuilder queryBuilder = new StringBuilder("");

        queryBuilder
                .append("select distinct ")
                .append("\tpso.EntityElementId as ProductSetId ")
                .append("from ")
                .append("\tdbo_ProductScopeObject pso ")
                .append("where ")
                .append("\tpso.EntityId = 187")
                .append("\tand pso.ProductScopeDefinitionId in ")
                .append("(");

        if (productScopeDefinitionList != null && !productScopeDefinitionList.isEmpty()) {
            String productScopeDefinitionIdsString = CSVUtil.arrayListToString(productScopeDefinitionList,
                    new CSVUtilElementCreator<ProductScopeDefinition, Integer>() {
                        @Override
                        public Integer getValue(ProductScopeDefinition productScopeDefinition) {
                            return productScopeDefinition.getProductScopeDefinitionId();
                        }
                    });
            queryBuilder.append(productScopeDefinitionIdsString);

        } else {
            // A null or empty list becomes 'in (0)', so the statement stays syntactically valid.
            queryBuilder.append(0);
        }

        queryBuilder
                .append(")");

        List<Integer> productSetIdList = new ArrayList<Integer>();
        DbExecuteSingleQuery query = new DbExecuteSingleQuery(queryBuilder.toString());
        IDataReader reader = this._connector.executeReader(query);

        while (reader.nextResult()) {
            // Read by position because the query has a single column.
            Integer productSetId = reader.getInt32(0);
            productSetIdList.add(productSetId);
        }

        reader.close();
        return productSetIdList;
    }

    private List<ProductScopeLineElement> getProductsForDocumentQuery(ProductScope productScope,
            List<ProductScopeDefinition> productScopeDefinitions, boolean onlyPlanned, Integer partyId, boolean checkOnlyLeftSide)
        throws Exception
    {
        // Reads candidates from four union branches, merges rows per product into one activity
        // window, drops products that fail addressation, then classifies each as new, pending
        // removal or planned against the calculation day.
        List<ProductScopeLineElement> result = new ArrayList<>();

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        Integer documentDefinitionId = this.getDocumentDefinitionId();
        DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@documentDefinitionId", DbType.Integer, 
            documentDefinitionId);
        parameterList.add(documentDefinitionIdParam);

        DbParameterSingleValue dateForCalculationsParam = new DbParameterSingleValue("@DateForCalculations", DbType.DateTime, 
            this._dateForCalculations);
        parameterList.add(dateForCalculationsParam);

        DbParameterSingleValue productCatalogIdParam = new DbParameterSingleValue("@productCatalogId", DbType.Integer, 
            this._entityElement instanceof Document ? ((Document)this._entityElement).getProductCatalogId() : null);
        parameterList.add(productCatalogIdParam);

        StringBuilder where = new StringBuilder();
        StringBuilder join = new StringBuilder();

        // For documents, each catalog's available-product conditions are joined with OR and their
        // joins appended, so a product qualifies when any catalog's definition admits it.
        if (this._entityElement instanceof Document)
        {
            // Available product definition
            for (Integer productCatalogId : this.getProductCatalog(productScopeDefinitions, productScope))
            {
                if (where.length() > 0)
                {
                    where.append("or \n");
                }

                Map<String, String> stringsMap = DocumentAvailableProductDefinitionManager.getInstance()
                        .prepareDocumentAvailableProductDefinition(documentDefinitionId, productCatalogId, 1);

                String whereStr = stringsMap.get("wheres");
                // A condition starting with ' and ' loses its first 'and' so it can stand inside
                // the OR group; ' and prd.X = 1' becomes '  prd.X = 1'.
                if (whereStr.indexOf(" and ") == 0)
                {
                    whereStr = whereStr.replaceFirst("and", "");
                }

                where.append(whereStr);
                join.append(stringsMap.get("joins"));
            }
        }

        // The OR group is wrapped as ' and ( ... ) ' and replaces #where# in every branch; with no
        // conditions #where# becomes empty.
        if (where.length() > 0)
        {
            where.insert(0, " and ( \n");
            where.append("\n) ");
        }

        StringBuilder productCatalogBuilder = new StringBuilder();
        // Documents restrict catalog entries to the document's catalog by writing its id into the
        // SQL; communications keep every catalog.
        if (this._entityElement instanceof Document)
        {
            productCatalogBuilder.append(" and prdce.ProductCatalogId = ").append(((Document)this._entityElement).getProductCatalogId());
        }
        else
        {
            productCatalogBuilder.append("");
        }

        // Four branches joined with UNION: objects naming a product (entity id 82), objects naming
        // a set expanded through #ProductSetEntry# (187), -1/-1 objects taking every catalog
        // product with the product's creation date as start when present, and attribute-entry
        // objects (17) matched through attribute values. Sorting by product and start lets the
        // merge see each product's earliest window first.
        String productsListQuery = "select \n" +
            "prd.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +

            "#join# \n" +

            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "#where# \n" +
            
            /* Produkty z pozycji zakresu odwo&#322;uj&#261;ce si&#281; do zestawu produkt&#243;w */
            " union \n" +
            "select distinct \n" +
            "prd.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId \n" +
            "inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +
            
            "#join# \n" +

            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "#where# \n" +
            " union \n" +
            "select distinct \n" +
            "prdce.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            " ifnull(prd.CreationDate, ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "inner join dbo_Product prd \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +
            
            "#join# \n" +

            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "and pso.EntityId = -1 \n" +
            "and pso.EntityElementId = -1 \n" +
            "#where# \n" +
            /* atrybuty */
            " union \n" +
            "select distinct \n" +
            "prdce.ProductId as ProductId, \n" +
            "ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, \n" +
            "pso.ProductScopeObjectId as ProductScopeObjectId, \n" +
            "date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, \n" +
            "date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, \n" +
            "pso.StandardValue as StandardValue \n" +
            "from \n" +
            "dbo_ProductScopeObject pso \n" +
            "inner join dbo_AttributeValue av on av.AttributeEntryId = pso.EntityElementId " +
            "inner join dbo_Product prd on av.EntityId = 82 and av.EntityElementId = prd.ProductId \n" +
            "inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #productCatalogId# \n" +

            "#join# \n" +
            
            "where \n" +
            "pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) \n" +
            "and pso.EntityId = 17 \n" +
            "#where# \n" +
            "order by ProductId, ActivityStart";

        // Placeholders are filled before getProductsListQuery writes in the definition id list and
        // the product set subquery.
        productsListQuery = productsListQuery.replace("#productCatalogId#", productCatalogBuilder.toString());
        productsListQuery = productsListQuery.replace("#join#", join);
        productsListQuery = productsListQuery.replace("#where#", where);

        ProductScopeType scopeType = productScope.getProductScopeType();

        productsListQuery = this.getProductsListQuery(productScopeDefinitions, productsListQuery);
        query.setParameterList(parameterList);
        query.setQueryTemplate(productsListQuery);

        IDataReader reader = this._connector.executeReader(query);
        int productIdIx = reader.getOrdinal("ProductId");
        int actionDefinitionAvailabilityIdIdx = reader.getOrdinal("ActionDefinitionAvailabilityId");
        int productObjectIdIdx = reader.getOrdinal("ProductScopeObjectId");
        int activityStartIdx = reader.getOrdinal("ActivityStart");
        int activityEndIdx = reader.getOrdinal("ActivityEnd");
        int standardValueIdx = reader.getOrdinal("StandardValue");

        // Per product: [0] scope object id, [1] activity start, [2] activity end, [3] standard value
        Map<Integer, Object[]> elementMap = new HashMap<Integer, Object[]>();

        // The calculation date cut to midnight, for the day-level comparisons below.
        Calendar dateForCalculationsTmp = new GregorianCalendar();
        dateForCalculationsTmp.setTime(this._dateForCalculations);

        dateForCalculationsTmp.set(java.util.Calendar.SECOND, 0);
        dateForCalculationsTmp.set(java.util.Calendar.MINUTE, 0);
        dateForCalculationsTmp.set(java.util.Calendar.HOUR_OF_DAY, 0);
        dateForCalculationsTmp.set(java.util.Calendar.MILLISECOND, 0);

        Integer productScopeKPIModeId = productScope.getProductScopeType().getProductScopeKPIModeId();
        // Standard values are kept only for KPI mode ids 2 and 3; other lines get null.
        boolean saveStandardValue = productScopeKPIModeId != null
                && (productScopeKPIModeId.intValue() == 3 || productScopeKPIModeId.intValue() == 2);

        while (reader.nextResult())
        {
            Integer productId = reader.getInt32(productIdIx);
            Integer productScopeObjectId = reader.getInt32(productObjectIdIdx);
            Date activityStart = reader.getDateTime(activityStartIdx);
            Date activityEnd = reader.getDateTime(activityEndIdx);

            Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdIdx);
            BigDecimal standardValue = reader.getNReal(standardValueIdx);

            // Rows carrying an exclusive action definition availability are dropped when the party
            // fails addressation; rows without one pass.
            if (actionDefinitionAvailabilityId != null)
            {
                if (!this.checkAddressation(partyId, null, actionDefinitionAvailabilityId, checkOnlyLeftSide))
                {
                    continue;
                }
            }

            // The array holds scope object id, start, end and standard value at positions 0 to 3.
            Object[] productData = elementMap.get(productId);
            if (productData == null)
            {
                productData = new Object[4];
                productData[0] = productScopeObjectId;
                productData[1] = activityStart;
                productData[2] = activityEnd;
                productData[3] = standardValue;

                elementMap.put(productId, productData);
            }
            else
            {
                Integer currentObjectId = (Integer)productData[0];
                Date currentEndDate = (Date)productData[2];

                // Sprawdzmy czy r&oacute;&#380;nica mi&#281;dzy dat&#261; ko&#324;ca a pocz&#261;tka to dwa dni, je&#380;eli tak
                // nie bierzemy jej pod uwag&#281;
                int difference = DateCalculator.getDiffBetweenDates(currentEndDate, activityStart, DateCalculator.DiffType.Days);
                // A later row is a separate window when it starts after the stored end with a gap
                // other than exactly two days as DateCalculator counts it, or ends before the
                // stored end. Otherwise the end moves to the row's end and the smaller object id
                // is kept with its standard value: stored days 1 to 10 with object 9, then days 5
                // to 20 with object 4, gives end 20 and object 4.
                if (((activityStart.compareTo(currentEndDate) == 1) &&  difference != 2) || activityEnd.compareTo(currentEndDate) == -1)
                {
                    // A separate window replaces the stored one only when the stored window ended
                    // before the calculation day.
                    if (currentEndDate.before(dateForCalculationsTmp.getTime()))
                    {
                        productData[1] = activityStart;
                        productData[2] = activityEnd;
                        productData[0] = productScopeObjectId;
                        productData[3] = standardValue;
                    }
                }
                else
                {
                    productData[2] = activityEnd;
                    if (currentObjectId.compareTo(productScopeObjectId) == 1)
                    {
                        productData[0] = productScopeObjectId;
                        productData[3] = standardValue;
                    }
                }
            }
        }
        reader.close();

        // Highlight periods in days from the type; a null setting counts as zero.
        Integer newItemsDays = scopeType.getHighlightNewItemsDays();
        Integer pendingInclusionDays = scopeType.getHighlightPendingInclusionDays();
        Integer pendingRemovalDays = scopeType.getHighlightPendingRemovalDays();

        long newItems = 0L;
        long pendingInclusion = 0L;
        long pendinRemoval = 0L;

        if (newItemsDays != null)
        {
            newItems = newItemsDays.longValue();
        }
        if (pendingInclusionDays != null)
        {
            pendingInclusion = pendingInclusionDays.longValue();
        }
        if (pendingRemovalDays != null)
        {
            pendinRemoval = pendingRemovalDays.longValue();
        }

        long dateForCalculations = dateForCalculationsTmp.getTimeInMillis();
        // tmp is the calculation moment, not cut to midnight, plus the pending-inclusion days: the
        // latest start a line may have and still be listed.
        Calendar tmpCalendar = new GregorianCalendar();
        tmpCalendar.setTime(this._dateForCalculations);
        tmpCalendar.add(java.util.Calendar.DAY_OF_MONTH, (int)pendingInclusion);

        long tmp = tmpCalendar.getTimeInMillis();

        boolean skipPlanned = false;
        // Scheduled types narrowing to OnlyProductsFromTheScope leave planned lines out of full
        // calculations.
        if (scopeType.getIsScheduled() != null && scopeType.getIsScheduled() && 
            scopeType.getProductScopeNarrowingMode().equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope))
        {
            skipPlanned = true;
        }

        Iterator<Map.Entry<Integer, Object[]>> elementIterator = elementMap.entrySet().iterator();
        Calendar startCalendar = new GregorianCalendar();

        while (elementIterator.hasNext())
        {
            Map.Entry<Integer, Object[]> element = elementIterator.next();
            Integer productId = element.getKey();
            Object[] elementData = element.getValue();
            Integer productScopeObjectId = (Integer)elementData[0];
            Date startValue = (Date)elementData[1];
            Date endValue = (Date)elementData[2];

            // Start is cut to midnight because the -1 branch may return the product's full
            // creation timestamp rather than a date.
            startCalendar.setTime(startValue);

            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);

            long start = startCalendar.getTimeInMillis();
            long end = endValue.getTime();

            // Listed when the calculation day is not after the end and the start is no later than
            // tmp.
            boolean shouldBeAdded = dateForCalculations <= end && tmp >= start;
            if (shouldBeAdded)
            {
                long pendingInclusionTime = start - (86400000L * pendingInclusion);
                long dayBeforeStart = (start - 86400000L);

                // Planned means the calculation day falls in the pending-inclusion days before
                // start. With 3 days and start on day 10, a calculation on day 8 lies in the range
                // day 7 to day 9, so the line is planned; on day 10 it is not. With 0 days the
                // range is empty and nothing is planned.
                Boolean isPlanned = dateForCalculations >= pendingInclusionTime && dateForCalculations <= dayBeforeStart;
                // onlyPlanned keeps just planned lines; otherwise every listed line is kept,
                // except planned ones when skipPlanned is set.
                if ((!onlyPlanned && (!skipPlanned || !isPlanned)) || (onlyPlanned && isPlanned))
                {
                    long newItemsTime = start + 86400000L * newItems;
                    // New from start until newItems days later, start inclusive and the end
                    // exclusive; with newItems 0 nothing is new.
                    Boolean isNew = dateForCalculations >= start && dateForCalculations < newItemsTime;

                    long pendingRemovalTime = end - (86400000L * pendinRemoval);
                    // Pending removal from pendingRemoval days before the end through the end
                    // itself, both inclusive.
                    Boolean isPendingRemoval = dateForCalculations >= pendingRemovalTime && dateForCalculations <= end;

                    BigDecimal decimal = saveStandardValue ? (BigDecimal)elementData[3]:null;

                    // One KPI query per listed product, against the client's current scope of this
                    // type.
                    BigDecimal currentKPIValue = this.getCurrentProductScopeLineKPIValue(scopeType.getProductScopeTypeId(), productId, partyId);

                    ProductScopeLineElement lineElement = new ProductScopeLineElement(productId, productScopeObjectId,
                        isNew, isPendingRemoval, isPlanned, scopeType, true, false);
                    lineElement.setStandardValue(decimal);
                    lineElement.setCurrentKPIValue(currentKPIValue);
                    result.add(lineElement);
                }
            }
        }

        return result;
    }

    private List<ProductScopeLineElement> getProductsForSurveyQuery(ProductScopeType scopeType,
                                                                    List<ProductScopeDefinition> productScopeDefinitions, boolean onlyPlanned, Integer partyRoleId, Integer userId, Integer aaId)
            throws Exception {

        // Like getProductsForDocumentQuery, but the activity filter on end dates runs in SQL,
        // there are no catalog restrictions, and planned is judged by start alone.
        List<ProductScopeLineElement> products = new ArrayList<ProductScopeLineElement>();

        DbExecuteSingleQuery dbGetProductsForSurveyQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        String getProductsForSurveyQueryText = this.getProductsListQuery(productScopeDefinitions,
                "select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductCatalogEntry prdce inner join dbo_Product prd on prd.ProductId = prdce.ProductId inner join dbo_ProductScopeDefinition psd on psd.ProductScopeDefinitionId = pso.ProductScopeDefinitionId inner join dbo_ProductScopeType pst on pst.ProductScopeTypeId = psd.ProductScopeTypeId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = -1 and pso.EntityElementId = -1 and pst.ProductTypeId = prd.ProductTypeId and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000'))  union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, av.AttributeEntryId as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductScopeDefinition psd on pso.ProductScopeDefinitionId = psd.ProductScopeDefinitionId \ninner join dbo_ProductScopeType pst on psd.ProductScopeTypeId = pst.ProductScopeTypeId INNER JOIN dbo_AttributeValue av ON av.AttributeEntryId = pso.EntityElementId INNER JOIN dbo_Product prd ON av.EntityId = 82 AND av.EntityElementId = prd.ProductId and prd.ProductTypeId = pst.ProductTypeId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = 17 and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) order by ProductId, ActivityStart");


        // With an attribute id the placeholders bring in a left join on that attribute's values
        // and output av.AttributeEntryId, and @AttributeId is bound. Without one the column
        // becomes null and the join disappears; the last branch selects av.AttributeEntryId itself
        // and has no placeholders.
        if (aaId != null) {
            Matcher m = ATTRIBUTE_ENTRY_ID_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m.replaceAll(Matcher.quoteReplacement("av.AttributeEntryId"));

            Matcher m2 = ATTRIBUTE_ENTRY_ID_JOIN_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m2.replaceAll(Matcher.quoteReplacement("LEFT OUTER JOIN dbo_AttributeValue av ON av.AttributeId = @AttributeId and av.EntityId = 82 AND av.EntityElementId = prd.ProductId\n"));

            parameters.add(new DbParameterSingleValue("@AttributeId", DbType.Integer, aaId));
        } else {
            Matcher m = ATTRIBUTE_ENTRY_ID_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m.replaceAll(Matcher.quoteReplacement("null"));

            Matcher m2 = ATTRIBUTE_ENTRY_ID_JOIN_PATTERN.matcher(getProductsForSurveyQueryText);
            getProductsForSurveyQueryText = m2.replaceAll(Matcher.quoteReplacement(""));
        }


        // Only scope objects whose end is not before the calculation day come back from the query.
        DbParameterSingleValue dateForCalculations = new DbParameterSingleValue("@DateForCalculations", DbType.DateTime,
                this._dateForCalculations);
        parameters.add(dateForCalculations);

        dbGetProductsForSurveyQuery.setParameterList(parameters);
        dbGetProductsForSurveyQuery.setQueryTemplate(getProductsForSurveyQueryText);
        IDataReader reader = this._connector.executeReader(dbGetProductsForSurveyQuery);

        int productIdOrdinal = reader.getOrdinal("ProductId");
        int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
        int productScopeObjectIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        int startDateOrdinal = reader.getOrdinal("ActivityStart");
        int endDateOrdinal = reader.getOrdinal("ActivityEnd");
        int attributeEntryIdOrdinal = reader.getOrdinal("AttributeEntryId");


        Map<Integer, Object[]> mergedRowsByProductId = new HashMap<Integer, Object[]>();

        while (reader.nextResult()) {
            final Integer productId = reader.getInt32(productIdOrdinal);
            final Integer productScopeObjectId = reader.getInt32(productScopeObjectIdOrdinal);
            final Date startDate = reader.getDateTime(startDateOrdinal);
            final Date endDate = reader.getDateTime(endDateOrdinal);
            final Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdOrdinal);
            final Integer attributeEntryId = reader.getNInt32(attributeEntryIdOrdinal);

            // Addressation here uses the given user id and checks both sides.
            if (actionDefinitionAvailabilityId != null
                    && !this.checkAddressation(partyRoleId, userId, actionDefinitionAvailabilityId, false)) {
                continue;
            }

            // Same per-product merge as in getProductsForDocumentQuery, with the attribute entry
            // id at position 3.
            Object[] row = mergedRowsByProductId.get(productId);
            if (row == null) {
                row = new Object[4];
                row[0] = productScopeObjectId;
                row[1] = startDate;
                row[2] = endDate;
                row[3] = attributeEntryId;
                mergedRowsByProductId.put(productId, row);
            } else {
                Integer rowProductScopeObjectId = (Integer) row[0];
                Date rowEndDate = (Date) row[2];

                int endDateDiff = DateCalculator.getDiffBetweenDates(rowEndDate, startDate,
                        DateCalculator.DiffType.Days);
                // A separate later window is skipped, so the first window read for a product
                // stays. An overlapping one, or one two days apart, extends the end and keeps the
                // smaller object id, while the attribute entry id stays that of the first row.
                if ((startDate.compareTo(rowEndDate) == 1 && endDateDiff != 2)
                        || endDate.compareTo(rowEndDate) == -1)
                    continue;
                row[2] = endDate;
                if (rowProductScopeObjectId.compareTo(productScopeObjectId) == 1)
                    row[0] = productScopeObjectId;
            }
        }

        Calendar rightNowCalendar = new GregorianCalendar();
        rightNowCalendar.setTime(this._dateForCalculations);
        rightNowCalendar.set(Calendar.SECOND, 0);
        rightNowCalendar.set(Calendar.MINUTE, 0);
        rightNowCalendar.set(Calendar.HOUR_OF_DAY, 0);
        rightNowCalendar.set(Calendar.MILLISECOND, 0);

        long rightNow = rightNowCalendar.getTimeInMillis();

        for (Iterator<Map.Entry<Integer, Object[]>> it = mergedRowsByProductId.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Object[]> e = it.next();
            final Integer productId = e.getKey();
            Object[] d = e.getValue();

            final Integer productScopeObjectId = (Integer) d[0];
            final Date startDateObject = (Date) d[1];
            final Integer attributeEntryId = (Integer) d[3];

            long startDate = startDateObject.getTime();
            // Planned means the stored start lies after the calculation day; there is no
            // pending-inclusion limit, so a start far ahead is still planned.
            Boolean isPlanned = rightNow < startDate;

            // onlyPlanned drops current lines; otherwise planned and current lines are both
            // returned.
            if (onlyPlanned && !isPlanned) {
                continue;
            }

            ProductScopeLineElement newProductScopeLineElement;
            // Survey lines are never new or pending removal, and they carry the attribute entry
            // id.
            newProductScopeLineElement = new ProductScopeLineElement(productId, productScopeObjectId, false, false,
                    isPlanned, scopeType, true, true, attributeEntryId);

            products.add(newProductScopeLineElement);
        }
        reader.close();

        return products;

    }

    private Map<Integer, List<Integer>> getProductsForExcludingMultimedia(
            List<ProductScopeDefinition> productScopeDefinitions, Integer partyRoleId) throws Exception {

        // Maps product id to every scope object id that covers it on the calculation date and
        // passes addressation. No window merging happens, so a product under two objects lists
        // both ids.
        Map<Integer, List<Integer>> products = new HashMap<Integer, List<Integer>>();

        DbExecuteSingleQuery dbGetProductsForSurveyQuery = new DbExecuteSingleQuery();
        List<DbParameter> parameters = new ArrayList<DbParameter>();

        String getProductsForExcludingMultimediaQuery = this.getProductsListQuery(productScopeDefinitions,
                "select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_Product prd on pso.EntityId = 82 and prd.ProductId = pso.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prd.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso join #ProductSetEntry# pse on 187 = pso.EntityId and pso.EntityElementId = pse.ProductSetId inner join dbo_Product prd on pso.EntityId = 187 and pse.EntityId = 82 and prd.ProductId = pse.EntityElementId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd,#AttributeEntryId# as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductCatalogEntry prdce inner join dbo_Product prd on prd.ProductId = prdce.ProductId inner join dbo_ProductScopeDefinition psd on psd.ProductScopeDefinitionId = pso.ProductScopeDefinitionId inner join dbo_ProductScopeType pst on pst.ProductScopeTypeId = psd.ProductScopeTypeId #AttributeEntryIdJoin# where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = -1 and pso.EntityElementId = -1 and pst.ProductTypeId = prd.ProductTypeId and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000'))  union select distinct prdce.ProductId as ProductId, ifnull(prdce.ExclusiveActionDefinitionAvailabilityId, prd.ExclusiveActionDefinitionAvailabilityId) as ActionDefinitionAvailabilityId, pso.ProductScopeObjectId as ProductScopeObjectId, date(ifnull(pso.ActivityStart, '1990-01-01 00:00:00.000')) as ActivityStart, date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) as ActivityEnd, av.AttributeEntryId as AttributeEntryId from dbo_ProductScopeObject pso inner join dbo_ProductScopeDefinition psd on pso.ProductScopeDefinitionId = psd.ProductScopeDefinitionId \ninner join dbo_ProductScopeType pst on psd.ProductScopeTypeId = pst.ProductScopeTypeId INNER JOIN dbo_AttributeValue av ON av.AttributeEntryId = pso.EntityElementId INNER JOIN dbo_Product prd ON av.EntityId = 82 AND av.EntityElementId = prd.ProductId and prd.ProductTypeId = pst.ProductTypeId inner join dbo_ProductCatalogEntry prdce on prdce.ProductId = prd.ProductId where pso.ProductScopeDefinitionId in (@ProductScopeDefinitionId) and pso.EntityId = 17 and date(@DateForCalculations) <= date(ifnull(pso.ActivityEnd, '2100-01-01 00:00:00.000')) order by ProductId, ActivityStart");


        // Placeholders become a null column and no join, since no attribute id applies here.
        Matcher m = ATTRIBUTE_ENTRY_ID_PATTERN.matcher(getProductsForExcludingMultimediaQuery);
        getProductsForExcludingMultimediaQuery = m.replaceAll(Matcher.quoteReplacement("null"));

        Matcher m2 = ATTRIBUTE_ENTRY_ID_JOIN_PATTERN.matcher(getProductsForExcludingMultimediaQuery);
        getProductsForExcludingMultimediaQuery = m2.replaceAll(Matcher.quoteReplacement(""));


        DbParameterSingleValue dateForCalculations = new DbParameterSingleValue("@DateForCalculations", DbType.DateTime,
                this._dateForCalculations);
        parameters.add(dateForCalculations);

        dbGetProductsForSurveyQuery.setParameterList(parameters);
        dbGetProductsForSurveyQuery.setQueryTemplate(getProductsForExcludingMultimediaQuery);
        IDataReader reader = this._connector.executeReader(dbGetProductsForSurveyQuery);

        int productIdOrdinal = reader.getOrdinal("ProductId");
        int actionDefinitionAvailabilityIdOrdinal = reader.getOrdinal("ActionDefinitionAvailabilityId");
        int productScopeObjectIdOrdinal = reader.getOrdinal("ProductScopeObjectId");
        while (reader.nextResult()) {
            final Integer productId = reader.getInt32(productIdOrdinal);
            final Integer productScopeObjectId = reader.getInt32(productScopeObjectIdOrdinal);
            final Integer actionDefinitionAvailabilityId = reader.getNInt32(actionDefinitionAvailabilityIdOrdinal);

            // Addressation here uses no user id and checks both sides.
            if (actionDefinitionAvailabilityId != null) {
                boolean isValid = this.checkAddressation(partyRoleId, null, actionDefinitionAvailabilityId, false);

                if (!isValid) {
                    continue;
                }
            }
            List<Integer> productData = products.get(productId);

            if (productData == null) {
                productData = new ArrayList<Integer>();
                productData.add(productScopeObjectId);
                products.put(productId, productData);

            } else {
                productData.add(productScopeObjectId);
            }
        }
        reader.close();
        return products;
    }

    private String getProductsListQuery(List<ProductScopeDefinition> productScopeDefinitions,
                                        String getProductsForSurveyQueryText) throws Exception {
        // Writes the definition ids as a comma list in place of every @ProductScopeDefinitionId,
        // so definitions 3 and 8 give 'in (3,8)'.
        StringBuilder productScopeDefinitionsBuilder = new StringBuilder();
        boolean addComa = false;

        if (productScopeDefinitions != null) {
            for (ProductScopeDefinition productScopeDefinition : productScopeDefinitions) {
                if (addComa) {
                    productScopeDefinitionsBuilder.append(",");
                }
                Integer productScopeDefinitionId = productScopeDefinition.getProductScopeDefinitionId();
                productScopeDefinitionsBuilder.append(productScopeDefinitionId);
                addComa = true;
            }
        }
        String productScopeDefinitionsQuery = productScopeDefinitionsBuilder.toString();

        getProductsForSurveyQueryText = getProductsForSurveyQueryText.replace("@ProductScopeDefinitionId",
                productScopeDefinitionsQuery);

        // The set subquery replaces every #ProductSetEntry#; building it runs a query of its own
        // for the set ids.
        String prepareProductSetQuery = this.prepareProductSetQuery(productScopeDefinitions);
        getProductsForSurveyQueryText = getProductsForSurveyQueryText.replace("#ProductSetEntry#",
                prepareProductSetQuery);
        return getProductsForSurveyQueryText;
    }

    private boolean getRuleResult(int ruleId, Object context) throws Exception {
        // Each rule id is evaluated once per cache lifetime, so a later call with another context
        // gets the first result. determineProductScope and loadPreviousScopesList clear this cache
        // at their start.
        if (!this._rulesResultCache.containsKey(ruleId)) {
            boolean ruleResult = RulesManager.getInstance().calculateFromRule(ruleId, true, context);
            this._rulesResultCache.put(ruleId, ruleResult);
        }

        boolean result = this._rulesResultCache.get(ruleId);
        return result;
    }

    private TablePoolRepository getTablePoolRepository() throws Exception {
        // Created on first use and then reused.
        if (this._tablePoolRepository == null) {
            this._tablePoolRepository = new TablePoolRepository(null);
        }

        return this._tablePoolRepository;
    }

    private ProductScope insertEntity(ProductScope item) throws Exception {
        try {
            this._connector.beginTransaction();
            int scopeId = item.getProductScopeId();
            // An id of 0 means none is assigned yet, so one is taken from the table pool.
            if (scopeId == 0)
                scopeId = getNextProductScopeId();
            DbExecuteSingleQuery dbInsertProductScopeQuery = new DbExecuteSingleQuery();
            dbInsertProductScopeQuery.setQueryTemplate("insert into dbo_ProductScope ("
                    + "ProductScopeId, CreateDate, CreatorPartyRoleId, ClientPartyRoleId, ProductScopeTypeId, DocumentDefinitionId, ProductsCount, "
                    + "CompliantProductsCount, CompliantProductsPercentage, " + "IsCompliant, IsMandatory, "
                    + "ProductScopeNarrowingModeId, ProductScopeLogModeId, ProductScopeActionId, ProductScopePresentationModeId, "
                    + "LineEntityId, LineEntityElementId, AuditedUserId,EntityDocumentDefinitionId,IsReady " + ") values ("
                    + "@ProductScopeId, @CreateDate, @CreatorPartyRoleId, @ClientPartyRoleId, @ProductScopeTypeId, @DocumentDefinitionId, @ProductsCount, "
                    + "@CompliantProductsCount, @CompliantProductsPercentage, "
                    + "@IsCompliant, @IsMandatory, @ProductScopeNarrowingModeId,@ProductScopeLogModeId, "
                    + "@ProductScopeActionId, @ProductScopePresentationModeId, "
                    + "@LineEntityId, @LineEntityElementId, @AuditedUserId, @EntityDocumentDefinitionId, @IsReady)");

            List<DbParameter> parameters = createParams(item, scopeId);

            // Supervisors
            int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
            DbParameterSingleValue supervisorPartyRoleId = this.createParameter("@SupervisorPartyRoleId", DbType.Integer,
                    Integer.valueOf(userId));
            parameters.add(supervisorPartyRoleId);

            dbInsertProductScopeQuery.setParameterList(parameters);
            this._connector.executeNonQuery(dbInsertProductScopeQuery);

            // The id is written back, and the state set to Unchanged, only after the insert has
            // run.
            item.setProductScopeId(scopeId);
            item.setState(EntityState.Unchanged);
            this._connector.commitTransaction();
        } catch (Exception er) {
            this._connector.rollbackTransaction();
            throw er;
        }
        return item;
    }

		
	/**
	 * Holds what determineProductScope needs to finish an obligatory scope after filtering: its
	 * category scope, whether that one was already stored, the definitions, and whether only
	 * planned lines were computed.
	 */
	static class LoggedScopeConstarintElemet
	{
		private ProductScope calculatedCategoryScope;
		private List<ProductScopeDefinition> definitions;
		private boolean hasStoredScopeWithCategory;
		private boolean onlyPlanned;
		
		public ProductScope getCalculatedCategoryScope()
		{
			return calculatedCategoryScope;
		}
		public void setCalculatedCategoryScope(ProductScope calculatedCategoryScope)
		{
			this.calculatedCategoryScope = calculatedCategoryScope;
		}
		
		public List<ProductScopeDefinition> getDefinitions()
		{
			return definitions;
		}
		public void setDefinitions(List<ProductScopeDefinition> definitions)
		{
			this.definitions = definitions;
		}
		
		public boolean isHasStoredScopeWithCategory()
		{
			return hasStoredScopeWithCategory;
		}
		public void setHasStoredScopeWithCategory(boolean hasStoredScopeWithCategory)
		{
			this.hasStoredScopeWithCategory = hasStoredScopeWithCategory;
		}
		
		public boolean isOnlyPlanned()
		{
			return onlyPlanned;
		}
		public void setOnlyPlanned(boolean onlyPlanned)
		{
			this.onlyPlanned = onlyPlanned;
		}
	}
		
	/**
	 * Scopes outside AllPositions log mode always count as not done. A null or zero products count
	 * also means not done. ProductShouldBeAdded applies to basic documents only, ProductShouldExist
	 * to other documents only, and ProductShouldExistOrBeAdded to both.
	 */
	private boolean isActionDoneForScope(ProductScope productScope, boolean isBasicDocument)
	{
		ProductScopeLogMode logMode = productScope.getProductScopeLogMode();
		ProductScopeAction action = productScope.getProductScopeAction();
		Integer count = productScope.getProductsCount();
				
		boolean resilt = false;
		if(logMode.equals(ProductScopeLogMode.AllPositions))
		{
			boolean scopeHasPositions = (count != null && count > 0);
			
			switch(action)
			{
				case ProductShouldBeAdded:
					if(isBasicDocument && scopeHasPositions)
					{
						resilt = true;
					}
					else
					{
						resilt = false;
					}
					break;
				case ProductShouldExistOrBeAdded:
					resilt = scopeHasPositions;
					break;
				case ProductShouldExist:
					if(!isBasicDocument && scopeHasPositions)
					{
						resilt = true;
					}
					else
					{
						resilt = false;
					}
					break;
				// NoAction, and any other action not listed above, leave the result false.
				default:
					break;
			}
		}
		
		return resilt;
	}
		
	private boolean isScopeUsedInOtherDocuments(int productScopeId)
		throws Exception
	{
		DbExecuteSingleQuery dbQuery = new DbExecuteSingleQuery();
		// True as soon as any DocumentProductScope row names the scope, whatever document it
		// belongs to.
		dbQuery.setQueryTemplate("select DocumentProductScopeId " +
				 				 "from dbo_DocumentProductScope dps " +
				 				 "where dps.ProductScopeId = @ProductScopeId ");
		
		dbQuery.addSingleParameter("@ProductScopeId", DbType.Integer, productScopeId);
		
		IDataReader reader = _connector.executeReader(dbQuery);
		
		// Only the first row is read; its presence alone decides.
		boolean result = reader.nextResult();
		reader.close();
		return result;
		
	}
	
	private ProductScope loadCalculatedScope(ProductScopeType productScopeType, EntityType lineEntity, EntityElement parentEntity)
		throws Exception
	{
		// Finds a stored scope by client, creator, type, definition, parent kind, line entity and
		// creation day, with the audited user matching null to null or equal ids. Only the first
		// matching row is used, and its saved lines are loaded afterwards.
		ProductScope result = null;
		Integer productScopeTypeId = productScopeType.getProductScopeTypeId();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		List<DbParameter> parameterList = new ArrayList<DbParameter>();
		
		Integer partyRoleId = this.getPartyRoleIdFromDocument(productScopeType.getDocumentRoleTypeId());
		DbParameterSingleValue clientIdParameter = new DbParameterSingleValue("@ClientPartyRoleId", DbType.Integer, partyRoleId);
		parameterList.add(clientIdParameter);
		
		// The creator is the current application user, matching what createScopeForType writes.
		int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue creatorIdParameter = new DbParameterSingleValue("@CreatorPartyRoleId", DbType.Integer, userId);
		parameterList.add(creatorIdParameter);
		
		DbParameterSingleValue productScopeTypeParameter = new DbParameterSingleValue("@ProductScopeTypeId", DbType.Integer, productScopeTypeId);
		parameterList.add(productScopeTypeParameter);
		
		DbParameterSingleValue documentDefinitionIdParameter = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, getDocumentDefinitionId());
		parameterList.add(documentDefinitionIdParameter);
		
		Integer auditedUserId = null;
		// Same values createScopeForType writes, so a scope created earlier on the same day is
		// found again.
		int entityDocumentDefinitionId = 0;
		if(_entityElement != null)
		{
			if(_entityElement instanceof Communication)
			{
				Communication communication = (Communication) _entityElement;
				if(communication.getAuditedCommunicationId() != null)
				{
					auditedUserId = communication.getAuditedUserId();
				}
				
				entityDocumentDefinitionId = EntityType.Communication.getValue();
			}
			else if(_entityElement instanceof Document)
			{
				Document document = (Document) _entityElement;
				if(document.getAuditedDocumentId() != null)
				{
					auditedUserId = document.getAuditedUserId();
				}
				
				entityDocumentDefinitionId = EntityType.DocumentDefinition.getValue();
			}
		}
		
		
		DbParameterSingleValue entityDocumentDefinitionIdParameter = new DbParameterSingleValue("@EntityDocumentDefinitionId", DbType.Integer, entityDocumentDefinitionId);
		parameterList.add(entityDocumentDefinitionIdParameter);
				
		// Matched by calendar day against _dateForCreate, so setupDateForCalculations must already
		// have run.
		DbParameterSingleValue dateParameter = new DbParameterSingleValue("@Date", DbType.DateTime, _dateForCreate);
		parameterList.add(dateParameter);
		
		DbParameterSingleValue entityTypeParameter = new DbParameterSingleValue("@LineEntityId", DbType.Integer, lineEntity.getValue());
		parameterList.add(entityTypeParameter);
		
		DbParameterSingleValue auditedUserParameter = new DbParameterSingleValue("@AuditedUserId", DbType.Integer, auditedUserId);
		parameterList.add(auditedUserParameter);
		
		query.setQueryTemplate("select ProductScopeId, CreateDate, CreatorPartyRoleId, " +
							"ClientPartyRoleId, DocumentDefinitionId, ProductsCount, " +
							"CompliantProductsCount, CompliantProductsPercentage, IsCompliant, " +
							"IsMandatory, ProductScopeNarrowingModeId, ProductScopeLogModeId, " +
							"ProductScopeActionId, ProductScopePresentationModeId, LineEntityId, LineEntityElementId, AuditedUserId, " +
							"EntityDocumentDefinitionId, IsReady " +
							"from dbo_ProductScope ps " +
							"where ps.ClientPartyRoleId = @ClientPartyRoleId " +
							"and ps.CreatorPartyRoleId = @CreatorPartyRoleId " +
							"and ps.ProductScopeTypeId = @ProductScopeTypeId " +
							"and ps.DocumentDefinitionId = @DocumentDefinitionId " +
							"and ps.EntityDocumentDefinitionId = @EntityDocumentDefinitionId " +
							"and date(ps.CreateDate) = date(@Date) " +
							"and ps.LineEntityId = @LineEntityId " +
							"and( (ps.AuditedUserId is null and @AuditedUserId is null) " +
							"or (ps.AuditedUserId = @AuditedUserId) ) ");
		
		query.setParameterList(parameterList);
		
		IDataReader reader = _connector.executeReader(query);
		
		int[] indexTable = this.createIndexTable(reader);
		
		if(reader.nextResult())
		{
			result = this.createEntity(reader, indexTable, productScopeType, parentEntity);
			// Marked Unchanged so a later modify writes nothing unless the scope is changed.
			result.setState(EntityState.Unchanged);
		}
		reader.close();
		
		if(result != null)
		{
			// Lines are read for the party role used in the lookup above.
			List<ProductScopeLineElement> elements = _scopeLineRepository.findLinesForScope(productScopeType, result.getProductScopeId(), partyRoleId);
			result.addProductsInScopeList(elements);
		}
		
		return result;
	}
			
	private String prepareProductSetQuery(List<ProductScopeDefinition> productScopeDefinitions)
		throws Exception
	{
		List<Integer> productSetList = null;
		
		// A null or empty list skips the set lookup and ends as the plain dbo_ProductSetEntry
		// table.
		if(productScopeDefinitions != null && !productScopeDefinitions.isEmpty())
		{
			productSetList = this.getProductSetIdsForProductScopeDefinitions(productScopeDefinitions);
		}
		return this.prepareProductSetQueryForProductSets(productSetList);
	}
	
	private void saveLines(ProductScope scope, List<ProductScopeLineElement> productsList, boolean onlyPlanned)
		throws Exception
	{
		ProductScopeLogMode logMode = scope.getProductScopeLogMode();
		boolean saveStatisticts = logMode.equals(ProductScopeLogMode.AllPositions);
		// Lines are always handed to the line repository, with statistics requested only in
		// AllPositions log mode.
		_scopeLineRepository.saveScopeLines(scope, productsList, saveStatisticts);
    	
    	// After a full AllPositions calculation the scope is reset to zero compliance with the
    	// count of active, non-planned lines and persisted. For five lines of which one is planned
    	// and one inactive, ProductsCount becomes 3 and CompliantProductsCount 0; the real
    	// compliance figures come later from updateStatisticForScopes.
    	if(!onlyPlanned && saveStatisticts)
    	{
        	int productsCount = this.calculateElementsInScopeCount(productsList);
        	scope.setProductsCount(productsCount);
        	scope.setIsCompliant(false);
        	scope.setCompliantProductsCount(0);
        	scope.setCompliantProductsPercentage(BigDecimal.ZERO);
        	scope.persist();
    	}
	}
	
	private void saveScopeSource(ProductScope scope, ProductScopeDefinition definition)
		throws Exception
	{
		// One source row links the scope to this definition.
		_scopeSourceRepository.saveScopeSource(scope, definition);
	}
	
	private void setupDateForCalculations()
		throws Exception
	{
		// Without a parent entity both dates keep their previous values.
		if(_entityElement != null)
		{
			if(_entityElement instanceof Document)
			{
				_dateForCreate = ((Document)_entityElement).getCreateDate();
				// An audit computes against the audited document's creation date while new scopes
				// are still stamped with its own.
				if(((Document)_entityElement).getAuditedDocumentId() != null)
				{
					DocumentRepository documentRepository = this.getDocumentRepository();
					Integer auditedDocumentId = ((Document)_entityElement).getAuditedDocumentId();
					_dateForCalculations = documentRepository.getDocumentCreateDate(auditedDocumentId);
				}
				else
				{
					_dateForCalculations = ((Document)_entityElement).getCreateDate();
					
					Integer communicationId = ((Document)_entityElement).getCommunicationId();
					if(communicationId != null)
					{
						Integer partyRoleId = ((Document)_entityElement).getClientPartySummaryId();
						// When application parameter 21 for the client reads -2910, the
						// communication's initiation date replaces the creation date if it exists.
						// A non-numeric parameter value makes parseInt throw.
						IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(21), null, partyRoleId);
						String value = paramValue.getValue();
						boolean initiateDate = value != null && Integer.parseInt(value) == -2910;
						if(initiateDate)
						{
							CommunicationRepository communicationRepository = new CommunicationRepository(null);
							Date dateInitiated = communicationRepository.getCommunicationInitiateDate(communicationId);
							if(dateInitiated != null)
							{
								_dateForCalculations = dateInitiated;
							}
						}
					}
				}    			
			}
			else if(_entityElement instanceof Communication)
			{
				_dateForCreate = ((Communication)_entityElement).getDateInitiated();
				// An audit of a communication computes against the audited communication's
				// initiation date.
				if(((Communication)_entityElement).getAuditedCommunicationId() != null)
				{
					_dateForCalculations = Communication.find(((Communication)_entityElement).getAuditedCommunicationId()).getDateInitiated();
				}
				else
				{
					_dateForCalculations = ((Communication)_entityElement).getDateInitiated();
				}    			
			}
		}			
	}
	
	private void storeProductScopeDefinitions(ProductScope productScope, List<ProductScopeDefinition> definitions)
		throws Exception
	{
		// One source row per definition; for a stored scope, getDefinitions later reads these back
		// through findByScopeSource.
		for(ProductScopeDefinition definition : definitions)
		{
			this.saveScopeSource(productScope, definition);
		}
	}
	
	private ProductScope updateEntity(ProductScope item) throws Exception
	{
		try
		{
			_connector.beginTransaction();
			
			// Rewrites every column of the row, the id included, from the current scope values,
			// then marks the item Unchanged.
			int id = item.getProductScopeId();			
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();				
			
			query.setQueryTemplate("update dbo_ProductScope " +							
							"set ProductScopeId =  @ProductScopeId, " +
							"CreateDate = @CreateDate, " +
							"CreatorPartyRoleId = @CreatorPartyRoleId, " +
							"ClientPartyRoleId = @ClientPartyRoleId, " +
							"ProductScopeTypeId = @ProductScopeTypeId, " +
							"DocumentDefinitionId = @DocumentDefinitionId, " +		
							"ProductsCount = @ProductsCount, " +
							"CompliantProductsCount = @CompliantProductsCount, " +
							"CompliantProductsPercentage = @CompliantProductsPercentage, " +
							"IsCompliant = @IsCompliant, " +
							"IsMandatory = @IsMandatory, " +
							"ProductScopeNarrowingModeId = @ProductScopeNarrowingModeId, " +
							"ProductScopeLogModeId = @ProductScopeLogModeId, " +
							"ProductScopeActionId = @ProductScopeActionId, " +
							"ProductScopePresentationModeId = @ProductScopePresentationModeId, " +
							"LineEntityId = @LineEntityId, " +
							"LineEntityElementId = @LineEntityElementId, " +
							"AuditedUserId = @AuditedUserId," +
							"EntityDocumentDefinitionId = @EntityDocumentDefinitionId," +
							"IsReady = @IsReady " +
							"where ProductScopeId = @ProductScopeId" 							
							);

			List<DbParameter> parameterList = createParams(item, id);
			
			query.setParameterList(parameterList);
			
			_connector.executeNonQuery(query);
			
			item.setState(EntityState.Unchanged);
			
			_connector.commitTransaction();
		}
		catch (Exception ex)
		{
			_connector.rollbackTransaction();
			throw ex;
		}
		
		return item;
	}
	
	private void updatePercentageStatistic(Integer productScopeId) throws LibraryException
	{
		List<DbParameter> parameterList = createParams(productScopeId);
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();
		// Each percentage is the count of active lines with that flag set, times 100, divided by
		// ProductsCount, so 3 available lines out of 8 give 300 divided by 8. Rows whose
		// ProductsCount is null or zero are left out, so the division never sees zero.
		query.setQueryTemplate("update dbo_ProductScope set "+
										"AvailabilityPercentage = ((( select count(Availability) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and Availability = 1 and ActiveOnDocument = 1 ) * 100) / ProductsCount ), " +
										"AddedPercentage = ((( select count(IsAddedToDoc) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAddedToDoc = 1 and ActiveOnDocument = 1) * 100) / ProductsCount), " +
										"AvailableOrAddedPercentage = ((( select count(IsAvailableOrAdded) from dbo_ProductScopeLine where ProductScopeId = dbo_ProductScope.ProductScopeId and IsAvailableOrAdded = 1 and ActiveOnDocument = 1) * 100) / ProductsCount) " +
								"where ProductScopeId = @ProductScopeId " +
								"and ifnull(ProductsCount,0) > 0");
		query.setParameterList(parameterList);
	    _connector.executeNonQuery(query);
	}
	
	private void updateProductScopeCount(String productScopeIdList)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
		
		// Both counts include only lines active on the document, and the compliant count also
		// needs IsCompliant = 1; a scope without such lines gets 0.
		String queryText =
				"update dbo_ProductScope " +
				"set " +
				"CompliantProductsCount = (select count(*) from dbo_ProductScopeLine " + 
					"where IsCompliant = 1 and dbo_ProductScope.ProductScopeId = ProductScopeId and ActiveOnDocument = 1), " +				
				"ProductsCount = (select count(*) from dbo_ProductScopeLine " + 
					"where dbo_ProductScope.ProductScopeId = ProductScopeId and ActiveOnDocument = 1) " +
				"where ProductScopeId in (@ProductScopeId)";
		
		// The comma list of ids replaces the placeholder textually.
		queryText = queryText.replace("@ProductScopeId", productScopeIdList);
		
		query.setQueryTemplate(queryText);
		
		_connector.executeNonQuery(query);
	}
		
	private void updateProductScopeStatistic(String productScopeIdList)
		throws LibraryException
	{
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();		
		
		// The percentage is computed in floating point and rounded to two places, and IsCompliant
		// is true when the two counts are equal. With 3 of 4 lines compliant the percentage is 75
		// and IsCompliant is false.
		String queryText =
				"update dbo_ProductScope " +
				"set " +
				"CompliantProductsPercentage = round(cast(CompliantProductsCount as FLOAT)/cast(ProductsCount AS FLOAT)*100,2), " +
				"IsCompliant = (CompliantProductsCount = ProductsCount) " +
				"where ProductScopeId in (@ProductScopeId)";
				
		queryText = queryText.replace("@ProductScopeId", productScopeIdList);
		
		query.setQueryTemplate(queryText);
				
		this._connector.executeNonQuery(query);
	}
	
	private void updateScopeStatistic(int documentId, List<Integer> productScopeList, boolean isBasicDocument)
			throws Exception
	{
		// Nothing to do for a null or empty list.
		if(productScopeList == null ||  productScopeList.isEmpty())
		{
			return;
		}
		
		try
		{
			_connector.beginTransaction();
			
			List<Integer> productsList;

			String scopesIdText = CSVUtil.arrayListToString(productScopeList);

			// Compliant products are those on the basic document's lines, or for other documents
			// those reported available in the given scopes.
			if (isBasicDocument)
			{
				productsList = this._basicDocumentLineRepository.getProductsForDocument(documentId);
			}
			else
			{
				productsList = this._availabilityCheckDocumentLineRepository
						.getAvailableProductsFromScopes(scopesIdText);
			}
			
			String productsIdsText = CSVUtil.arrayListToString(productsList);
			
			// The matching scope lines are flagged compliant, then counts and percentages are
			// recomputed from those flags, all in one transaction.
			this._scopeLineRepository.setCompilantLines(productsIdsText, scopesIdText);
			
			this.updateProductScopeCount(scopesIdText);
			
			this.updateProductScopeStatistic(scopesIdText);
			
			this._connector.commitTransaction();
		}
		catch(LibraryException ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}

	private void updateScopeWithCategoryStatistic(int documentId, List<ProductScope> productScopeList, boolean isBasicDocument)
			throws Exception
	{
		// Nothing to do for a null or empty list.
		if(productScopeList == null ||  productScopeList.isEmpty())
		{
			return;
		}
		
		try
		{
			_connector.beginTransaction();
			
			CSVUtilElementCreator<ProductScope, Integer> scopeIdCreator =  new CSVUtilElementCreator<ProductScope, Integer>()
			{
				@Override
				public Integer getValue(ProductScope object)
				{
					return object.getProductScopeId();
				}				
			};
			
			List<Integer> compliantCategories;
			String scopesIdText = CSVUtil.arrayListToString(productScopeList, scopeIdCreator);

			// Here the compliant values are categories rather than product ids, matched against
			// the category scope lines.
			if (isBasicDocument)
			{
				compliantCategories = this._basicDocumentLineRepository.getProductsInCategoriesForDocument(documentId);
			}
			else
			{
				compliantCategories = this._availabilityCheckDocumentLineRepository.getAvailableProductsCategoriesFromScopes(scopesIdText);
			}
			
			String compliantCategoriesText = CSVUtil.arrayListToString(compliantCategories);
			
			this._scopeLineRepository.setCompilantLines(compliantCategoriesText, scopesIdText);
			
			this.updateProductScopeCount(scopesIdText);
			
			this.updateProductScopeStatistic(scopesIdText);
			
			this._connector.commitTransaction();
		}
		catch(LibraryException ex)
		{
			this._connector.rollbackTransaction();
			throw ex;
		}
	}
	
	private List<ProductScopeDefinition> validateDefinitions(List<ProductScopeDefinition> level, Integer partyRoleId,
			Object context, Integer userId, boolean checkOnlyLeftSide) throws Exception
	{
		// Keeps the definitions of one priority group that pass checkDefinition, in their original
		// order.
		List<ProductScopeDefinition> result = new ArrayList<ProductScopeDefinition>();

		for (ProductScopeDefinition definition : level)
		{
			boolean isValid = this.checkDefinition(definition, partyRoleId, context, userId, checkOnlyLeftSide);
			if (isValid)
			{
				result.add(definition);
			}
		}

		return result;
	}
}
