package mobile.touch.repository.document;
import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameterSingleValue;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.salespromotion.SalesPromotionDefinition;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.repository.salespromotion.SalesPromotionRepository;
import neon.core.QueryHook;
import neon.core.repository.IRepositoryQueryProvider;
import neon.core.repository.QueryParametersCreator;
import neon.core.repository.RepositoryQuery;
import neon.core.repository.RepositoryQueryInfo;

/**
 * Repository for the document product list. Builds the SQL query for listing
 * document products, adding product scope, inventory, multiplication and
 * sales promotion parts to it.
 */
public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
    private InventoryDocumentActionType _inventoryDocumentActionType;
    private InventoryNarrowingMode _inventoryNarrowingMode;
    private boolean _isInventoryEnabled;
	private boolean _isNarrowingToStateWithInventoryProductMultiplication;
    /**
     * Unknown until an inventory-enabled document sets it. It is never reset afterwards.
     */
    private DocumentDetailLevel _inventoryDetailLevel = DocumentDetailLevel.Unknown;
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    private String _queryStr;
    
    public DbExecuteSingleQuery prepareQueryParameters(RepositoryIdentity repositoryIdentity,
            ClientRequestInfo requestInfo, EntityData entityData, SortManager sort, FilterManager filter)
            throws Exception
    {
    	// This runs before the identity check, so it happens even when the call then throws.
    	prepareEntityDataForDistributionHistoryFact(entityData, requestInfo);
        if (repositoryIdentity == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("3c736391-0e49-41b5-961a-1c304716a318",
                    "To\u017csamo\u015b\u0107 repozytorium jest wymagana.", ContextType.Error));
        }
        RepositoryQueryInfo repositoryQueryInfo = RepositoryQueryInfo.getInstance();
        IRepositoryQueryProvider repositoryQueryProvider = repositoryQueryInfo.getRepositoryQueryProvider();
        RepositoryQuery repositoryQuery = repositoryQueryProvider.getQueryInfo(repositoryIdentity.getId());
        if (repositoryQuery == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("168b957c-80b7-4345-aefd-8030cfc2759b",
                    "Nie odnaleziono zapytania dla podanego repozytorium.", ContextType.Error));
        }
        DbExecuteSingleQuery query = repositoryQuery.asSingleQuery();
        // All edits work on this copy, which is written back to the query only at the end.
        this._queryStr = query.getQueryTemplate();
        // A missing document counts as not new.
        boolean isNewDocument = false;
		Document document = this.getDocument(entityData);
		if (document != null)
		{
			isNewDocument = document.isNew();
		}
        this._isInventoryEnabled = this.isSetInventoryParamValue(entityData);
        // The narrowing mode and inventory detail level are instance fields set only here. When
        // inventory is disabled they keep their values from the previous call.
        if (this._isInventoryEnabled)
        {
        	this._inventoryDetailLevel = document.getInventoryDetailLevel();
        	this._inventoryNarrowingMode = this.getInventoryNarrowMode(entityData);
        }
        this._inventoryDocumentActionType = this.getInventoryDocumentActionType(entityData);
        // All three conditions must hold. A stale narrowing mode or detail level from an earlier
        // call cannot leak in, because the flag also requires inventory to be enabled on this
        // call.
        this._isNarrowingToStateWithInventoryProductMultiplication = this._isInventoryEnabled && 
        		(this._inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState || this._inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding) && 
        		(this._inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch ||
        		 this._inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber ||
        		 this._inventoryDetailLevel == DocumentDetailLevel.ProductInstance);        
        // Existing documents always allow multiplication. A new document allows it only when
        // narrowing to state at the batch, serial number or instance level.
        boolean isProductMultiplicationEnabled = (!isNewDocument || this._isNarrowingToStateWithInventoryProductMultiplication);
        boolean isSalesPromotionRealized = this.isSalesPromotionRealized(entityData);
        boolean isMultiplicationEnable = false;
        DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);
        if (documentDefinition != null)
        {
        	isMultiplicationEnable = documentDefinition.allowProductMultiplication();
        }
        
		DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();
		boolean isRepositoryForBasicDocument = isDocument();
        
        // For example, a new document without inventory narrowing strips the multiplicity block.
        // An instance-level definition strips it whatever the other flags say.
        if (!isProductMultiplicationEnabled || !isMultiplicationEnable || documentDetailLevel == DocumentDetailLevel.ProductInstance)
        {
            // The lazy pattern removes each block from a begin marker to the nearest end marker,
            // markers included. With several blocks, each is removed separately and the text
            // between them is kept. [\d\D] matches any character, including newlines.
            this._queryStr = this._queryStr.replaceAll("(?s)\\-\\-beginProductMultiplicity[\\d\\D]*?\\-\\-endProductMultiplicity","");
        }
        if (!isSalesPromotionRealized || isNewDocument)
        {
            // The sales promotion block stays only for an existing document whose sales promotion
            // is realized. For example, a new document always loses it, even when a promotion is
            // realized.
            this._queryStr = this._queryStr.replaceAll("(?s)\\-\\-beginSalesPromotion[\\d\\D]*?\\-\\-endSalesPromotion","");
        }
        
        List<ProductScope> productScopeCollection = this.findProductScopeList(entityData);
        
        SalesPromotionRepository salesPromotionRepository = new SalesPromotionRepository(null);
        
        Integer sourceSalesPromotionId = null;
        
        SalesPromotionDefinition salesPromotionDefinition = document.getSalesPromotionDefinition();
        
        if (salesPromotionDefinition != null)
        {
        	sourceSalesPromotionId = salesPromotionDefinition.getSalesPromotionDefinitionId();
        }
        
		String productSetEntryQuery = 
				salesPromotionRepository.prepareProductSetQuery(sourceSalesPromotionId);
        
        // The replacement is literal and replaces every occurrence of the placeholder.
        this._queryStr = this._queryStr.replace("#ProductSetEntry#", productSetEntryQuery);
        
        ProductScopeRepository productScopeRepository = new ProductScopeRepository(null);
        
		// singletonList accepts null, so with no sales promotion definition the list holds one
		// null element.
		List<Integer> sourceSalesPromotionIdList = Collections.singletonList(sourceSalesPromotionId);

        String productScopeEntryReplace = productScopeRepository.preapreProductScopeEntryQuery(document, sourceSalesPromotionIdList);
        
        this._queryStr = this._queryStr.replace("#ProductScopeEntry#", productScopeEntryReplace);

        StringBuilder columnsBuider = new StringBuilder("");
        StringBuilder joinsBuider = new StringBuilder("");
        StringBuilder orderBuilder = new StringBuilder("");
        List<Integer> productScopeTypeIdInColumnLayout = this.getProductScopeTypeIdInColumnLayout(requestInfo, repositoryQuery);
        // The hook is asked to narrow only when a product scope list exists and the promotion
        // parameter is not set.
        QueryHook productScopeQueryHook = this.createHookForProductScope(
                document,
                productScopeCollection,
                (productScopeCollection != null && !this.isSetPromotionParamValue(entityData)),
                productScopeTypeIdInColumnLayout
		);
        if (productScopeQueryHook != null)
        {
            columnsBuider.append(productScopeQueryHook.getColumnsWithAliases());
            joinsBuider.append(productScopeQueryHook.getJoinClause());
            orderBuilder.append(productScopeQueryHook.getOrderByClause());
        }
        else
        {
            // Without a product scope hook, the aliases ua6 and ua6_a are still defined, each as a
            // single row of nulls. Template references to them then resolve and yield null.
            joinsBuider.append(" left outer join (\n");
                joinsBuider.append(" select \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerId, \n");
                joinsBuider.append(" null as UnitMarkerDefinitionId, \n");
                joinsBuider.append(" null as ProductScopeObjectId, \n");
                joinsBuider.append(" null as ProductId, \n");
                joinsBuider.append(" null as UnitId \n");
            joinsBuider.append(" ) ua6 \n");
            joinsBuider.append(" left outer join (\n");
                joinsBuider.append(" select \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerAssignmentId, \n");
                joinsBuider.append(" null as ProductScopeObjectUnitMarkerId, \n");
                joinsBuider.append(" null as UnitMarkerDefinitionId, \n");
                joinsBuider.append(" null as ProductScopeObjectId, \n");
                joinsBuider.append(" null as ProductId, \n");
                joinsBuider.append(" null as UnitId \n");
            joinsBuider.append(" ) ua6_a \n");
        }
        
        if (document.hasAnyScopeWithCategory())
        {
            List<ProductScope> scopesWithCategory = document.getProductScopeWithCategoryList();
            QueryHook scopeCategoryHook = this.createHookForProductScopeWithCategory(scopesWithCategory);
            columnsBuider.append(scopeCategoryHook.getColumnsWithAliases());
            joinsBuider.append(scopeCategoryHook.getJoinClause());
        }
        
		QueryHook unitPrecisionQueryHook = this.createHookForQuantityPrecision();
		if (unitPrecisionQueryHook != null)
		{
			columnsBuider.append(unitPrecisionQueryHook.getColumnsWithAliases());
			joinsBuider.append(unitPrecisionQueryHook.getJoinClause());
		}
        
        if (document.getAuditedDocumentId() != null)
        {
            QueryHook auditingDocumentQueryHook = this.createHookForAuditingAvailabilityCheckDocument();
            if (auditingDocumentQueryHook != null)
            {
                columnsBuider.append(auditingDocumentQueryHook.getColumnsWithAliases());
            }
        }

		if (document.getLinkedEntityId() != null && 
			document.getLinkedEntityId().intValue() == EntityType.ConsumerPromotion.getValue())
		{
			String objectCategoryForConsumerPromotionTypeJoin = 
					createJoinForObjectCategoryForConsumerPromotionType(document);
			if (objectCategoryForConsumerPromotionTypeJoin != null)
			{
				joinsBuider.append(objectCategoryForConsumerPromotionTypeJoin);
			}
		}
				
		QueryHook supplierQueryHook = this.createHookForSupplier();
		if (supplierQueryHook != null)
		{
			columnsBuider.append(supplierQueryHook.getColumnsWithAliases());
		}

		QueryHook budgetValueQueryHook = this.createHookForBudgetValue(document);
		if (budgetValueQueryHook != null)
		{
			columnsBuider.append(budgetValueQueryHook.getColumnsWithAliases());
			joinsBuider.append(budgetValueQueryHook.getJoinClause());
		}
		
		QueryHook masterProductMultiplicationHook =
			this.createHookForProductMultiplication(
				isMultiplicationEnable,
				documentDetailLevel,
				isSalesPromotionRealized,
				true,
				isRepositoryForBasicDocument);
		
		QueryHook slaveProductMultiplicationHook = null;
		// The slave hook stays null unless the sales promotion is not realized and multiplication
		// is enabled. The null value also decides the batch join removal further down.
		if (!isSalesPromotionRealized && isProductMultiplicationEnabled)
		{
			slaveProductMultiplicationHook =
				this.createHookForProductMultiplication(
					isMultiplicationEnable,
					documentDetailLevel,
					isSalesPromotionRealized,
					false,
					isRepositoryForBasicDocument);
		}
		
        QueryHook documentAvailableProductDefinitionQueryHook = document.createHookForDocumentAvailableProductDefinition();
        if (documentAvailableProductDefinitionQueryHook != null)
        {
            // The placeholder sits inside an SQL comment, so the template stays valid SQL when no
            // hook replaces it.
            this._queryStr = this._queryStr.replace("/*#whereDocAvailableDefinition#*/", 
                    documentAvailableProductDefinitionQueryHook.getWhereClause()
			);
            
            joinsBuider.append(documentAvailableProductDefinitionQueryHook.getJoinClause());
        }

        QueryHook dynamicQueryHook = createDynamicQueryHook(requestInfo, repositoryQuery, document);
        
        this._queryStr = this.appendInventoryAndProductMultiplicityInfo(
                entityData,
                this._queryStr,
                columnsBuider,
                joinsBuider,
                isSalesPromotionRealized,
                isNewDocument,
                isMultiplicationEnable,
                masterProductMultiplicationHook,
                slaveProductMultiplicationHook,
                isRepositoryForBasicDocument, 
                dynamicQueryHook, 
                documentDetailLevel
		);
		
        if (isMultiplicationEnable && 
        	(documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber ||
        	 documentDetailLevel == DocumentDetailLevel.ProductInstance))
        {
        	// At serial number and instance level with multiplication, the unit test becomes
        	// Multiplier = 1 instead of the base unit flag.
        	this._queryStr = this._queryStr.replace("then ua.IsBaseUnit = 1 else", "then ua.Multiplier = 1 else");
        }
        
    	// Only the first occurrence of uppercase SELECT changes. The inventory subquery uses
    	// lowercase select and is inserted later, so it is never affected.
    	this._queryStr = this._queryStr.replaceFirst("SELECT", "SELECT DISTINCT");
    	
        if (documentDetailLevel == DocumentDetailLevel.ProductInstance)
        {
        	this._queryStr = this._queryStr.replaceAll("(?s)\\-\\-beginGroupBy[\\d\\D]*?\\-\\-endGroupBy", "");
        	
        	if (isRepositoryForBasicDocument)
        	{
	        	// The marker is written back after the product instance join. The inventory join
	        	// inserted later therefore lands after it and can reference pi.ProductInstanceId.
	        	this._queryStr = this._queryStr.replace(
						"/*SerialNumberInventoryForNarrowingToState*/", 
						"\nleft outer join dbo_ProductInstance pi on pi.ProductId = prd.ProductId\n" + 
						"/*SerialNumberInventoryForNarrowingToState*/");
	        	this._queryStr = this._queryStr.replace(
						"bdl.SerialNumber as SerialNumber", 
						"ifnull(bdl.SerialNumber,pi.SerialNumber) as SerialNumber");
	        	this._queryStr = this._queryStr.replace(
						"/*AfterBasicLineJoin*/", 
						" and bdl.ProductInstanceId = pi.ProductInstanceId "); 
        	}
        	else
        	{
	        	this._queryStr = this._queryStr.replace(
						"/*BeforeLineJoin*/", 
						"\nleft outer join dbo_ProductInstance pi on pi.ProductId = prd.ProductId");
	        	this._queryStr = this._queryStr.replace(
						"acdl.SerialNumber as SerialNumber", 
						"ifnull(acdl.SerialNumber, pi.SerialNumber) as SerialNumber");
	        	// The marker is kept so that later replacements can still find it.
	        	this._queryStr = this._queryStr.replace(
						"/*AfterLineJoin*/", 
						" and acdl.ProductInstanceId = pi.ProductInstanceId /*AfterLineJoin*/ ");
        	}
        	
        	if (this._isNarrowingToStateWithInventoryProductMultiplication)
        	{
        		StringBuilder joinBuilder = new StringBuilder("");
				joinBuilder.append(
					"\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
					"AND iuvv.InventoryTypeId = @InventoryTypeId " +
					"AND iuvv.InventoryEntityId = @InventoryEntityId " +
					"AND iuvv.InventoryEntityElementId = @InventoryEntityElementId");
				
	        	// Matching on both instance and entry ties each inventory row to a single product
	        	// instance.
	        	joinBuilder.append(" AND iuvv.ProductInstanceId = pi.ProductInstanceId AND iuvv.InventoryEntryId = pi.InventoryEntryId ");
	        	
	        	// This replaces the marker, so only one inventory join is added. The join
	        	// references pi, which must already be joined above.
	        	this._queryStr = this._queryStr.replace("/*SerialNumberInventoryForNarrowingToState*/", joinBuilder.toString());
	    	}
	    	
	    	// These sort terms are added after any product scope ordering. The trailing comma
	    	// expects the #orders# placeholder to be followed by further sort terms.
	    	orderBuilder.append(" prdce.Sequence, pi.SerialNumber, ");
        }
			
		if (this._isNarrowingToStateWithInventoryProductMultiplication && 
				documentDetailLevel != DocumentDetailLevel.ProductInstance)
		{
			StringBuilder joinBuilder = new StringBuilder("");
			joinBuilder.append(
				"\nleft outer join (#DboInventoryQuantityVV#) iuvv on iuvv.ProductId = prd.ProductId " +
				"AND iuvv.InventoryTypeId = @InventoryTypeId " +
				"AND iuvv.InventoryEntityId = @InventoryEntityId " +
				"AND iuvv.InventoryEntityElementId = @InventoryEntityElementId");
			
			if (isRepositoryForBasicDocument)
			{
	        	// This rewrites the GROUP BY from its keyword up to the first
	        	// ProductCatalogEntryId. Columns after that point are kept. It has no effect if
	        	// the GROUP BY block was already removed for instance-level documents.
	        	this._queryStr = this._queryStr.replaceFirst("(?s)GROUP BY[\\d\\D]*?ProductCatalogEntryId", "GROUP BY\n" + 
								"\tprdce.ProductCatalogEntryId,\n" +
								"\tbdl.SerialNumber,\n" + 
								"\tbdl.BatchId,\n" + 
								"\tbdl.InventoryEntryId");
	        	this._queryStr = this._queryStr.replaceFirst("bdl.BatchId as BatchId", 
											 				 "IFNULL(bdl.BatchId, iuvv.BatchId) as BatchId");
	        	this._queryStr = this._queryStr.replaceFirst("bdl.SerialNumber as SerialNumber", 
											 				 "IFNULL(bdl.SerialNumber, iuvv.SerialNumber) as SerialNumber");
	        	// replaceFirst reads its first argument as a regex. The outer parentheses form a
	        	// group and are not matched literally, and the dots match any character. The
	        	// replacement is literal and adds its own pair of parentheses.
	        	this._queryStr = this._queryStr.replaceFirst("(acdl.Availability is null AND acdl.Quantity is null AND bdl.Quantity is null)", 
												  			  "(acdl.Availability is null AND acdl.Quantity is null AND bdl.Quantity is null AND iuvv.Quantity > 0)");
	        	
	        	// Once a basic line has an inventory entry, only that entry joins. Lines without
	        	// an entry accept any entry.
	        	joinBuilder.append(" AND (bdl.InventoryEntryId is null or iuvv.InventoryEntryId = bdl.InventoryEntryId )");
	        	
				// This condition keeps only real entries whose exit is not reserved. The closing
				// parenthesis is added on the next line.
				joinBuilder.append(" and ((iuvv.InventoryEntryId is not null and ifnull(iuvv.ExitIsReserved, 0) = 0)");
				joinBuilder.append(" ) ");
				
				this._queryStr = this._queryStr.replace("/*NarrowByInventory*/", joinBuilder.toString());
			}
			else
			{
	        	this._queryStr = this._queryStr.replaceFirst("(?s)GROUP BY[\\d\\D]*?ProductCatalogEntryId", "GROUP BY\n\tprdce.ProductCatalogEntryId");
	        	this._queryStr = this._queryStr.replaceFirst("acdl.BatchId as BatchId", 
											 				 "IFNULL(acdl.BatchId, iuvv.BatchId) as BatchId");
	        	this._queryStr = this._queryStr.replaceFirst("acdl.SerialNumber as SerialNumber", 
											 				 "IFNULL(acdl.SerialNumber, iuvv.SerialNumber) as SerialNumber");
	        	// The same regex reading as in the basic document branch applies here: the
	        	// parentheses group and the dots match any character.
	        	this._queryStr = this._queryStr.replaceFirst("(acdl.Availability is null AND acdl.Quantity is null)", 
												  			"(acdl.Availability is null AND acdl.Quantity is null AND iuvv.Quantity > 0)");
	        	
	        	// This compares inventory values with the line only where the line has them. A
	        	// null iuvv value falls back to the line's own value and so still matches.
	        	this._queryStr = this._queryStr.replace("/*AfterLineJoin*/", 
        				" and (ifnull(iuvv.InventoryEntryId, acdl.InventoryEntryId) = acdl.InventoryEntryId ) " +
        				"and (acdl.SerialNumber is null or (ifnull(iuvv.SerialNumber, acdl.SerialNumber) = acdl.SerialNumber)) " +
        				"and (acdl.BatchId is null or (ifnull(iuvv.BatchId, acdl.BatchId) = acdl.BatchId )) ");
				
				this._queryStr = this._queryStr.replace("/*NarrowByInventory2*/", joinBuilder.toString());
			}
    	}
		else if (isSalesPromotionRealized)
        {
        	// With a realized sales promotion and no inventory narrowing, the GROUP BY up to the
        	// first ProductCatalogEntryId is dropped.
        	this._queryStr = this._queryStr.replaceFirst("(?s)GROUP BY[\\d\\D]*?ProductCatalogEntryId", "");
		}

        // zapytanie sumujace ilosci ruchow
		String s = 
		documentDetailLevel == DocumentDetailLevel.ProductInstance && 
		this._inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ?
        ("select \n" +
        "ie.EntryEntityElementId as ProductId, \n" +
        "ie.InventoryTypeId, \n" +
        "ie.InventoryEntityId, \n" +
        "ie.InventoryEntityElementId, \n" +
        "ie.SerialNumber, \n" +
        "ie.BatchId, \n" +
        "ie.InventoryEntryId, \n" +
        "ie.EntryDate, \n" +
        "ifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as Quantity, \n" +
        "ifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \n" +
        "ie.ExitIsReserved as ExitIsReserved, \n" +
        "ie.ProductInstanceId as ProductInstanceId \n" +
        "from \n" +
        "dbo_InventoryEntry ie \n" +
        "join dbo_InventoryEntryLog iel on \n" +
        "\tiel.EntryEntityId = ie.EntryEntityId \n" +
        "\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
        "\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
        "\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
        "\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
        "/*LockingDocumentId*/ \n" +
        "\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0)  \n" + 
        "\tand ie.SerialNumber is null \n" +
        "where ifnull(iel.IsIncluded, 0) = 0 \n" +
        "and ie.ExitDate is null \n" +
        "group by ie.EntryEntityElementId, \n" +
        "ie.InventoryTypeId, \n" +
        "ie.InventoryEntityId, \n" +
        "ie.InventoryEntityElementId, \n" +
        "ie.SerialNumber, \n" +
        "ie.BatchId, \n" +
        "ie.InventoryEntryId, \n" +
        "ie.EntryDate, \n" +
        "ie.ProductInstanceId \n" +
        "union \n" +
        "select \n" +
        "ie.EntryEntityElementId as ProductId, \n" +
        "ie.InventoryTypeId, \n" +
        "ie.InventoryEntityId, \n" +
        "ie.InventoryEntityElementId, \n" +
        "ie.SerialNumber, \n" +
        "ie.BatchId, \n" +
        "ie.InventoryEntryId, \n" +
        "ie.EntryDate, \n" +
        "ifnull(ie.Quantity, 0) as Quantity, \n" +
        "ifnull(ie.Quantity, 0) as LockedQuantity, \n" +
        "ie.ExitIsReserved as ExitIsReserved, \n" +
        "ie.ProductInstanceId as ProductInstanceId \n" +
        "from \n" +
        "dbo_InventoryEntry ie \n" +
        "where \n" +
        "not exists \n" +
        "( \n" +
        "\tselect \n" +
        "\t\tiel.InventoryEntryLogId \n" +
        "\tfrom \n" +
        "\t\tdbo_InventoryEntryLog iel \n" +
        "\twhere \n" +
        "\t\tiel.EntryEntityId = ie.EntryEntityId \n" +
        "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
        "\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
        "\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
        "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
        "/*LockingDocumentId*/ \n" +
        "\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n" +
        ") \n" +
        "and ifnull(ie.ExitIsReserved,0) = 0 \n" +
        "union \n" +
        "select \n" +
        "iel.EntryEntityElementId as ProductId, \n" +
        "iel.InventoryTypeId, \n" +
        "iel.InventoryEntityId, \n" +
        "iel.InventoryEntityElementId, \n" +
        "null AS SerialNumber, \n" +
        "iel.BatchId, \n" +
        "null as InventoryEntryId, \n" +
        "null as EntryDate, \n" +
        "sum(ifnull(iel.Quantity, 0)) as Quantity, \n" +
        "sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \n" +
        "null as ExitIsReserved, \n" +
        "null as ProductInstanceId \n" +
        "from \n" +
        "dbo_InventoryEntryLog iel \n" +
        "where  \n" +
        "not exists \n" +
        "( \n" +
        "\tselect \n" +
        "\t\tie.InventoryEntryId \n" +        
        "\tfrom \n" +
        "\t\tdbo_InventoryEntry ie \n" +
        "\twhere  \n" +
        "\t\tiel.EntryEntityId = ie.EntryEntityId \n" +
        "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
        "\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
        "\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
        "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
        "/*LockingDocumentId*/ \n" +
        "\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n" +
        ") \n" +
        "and ifnull(iel.IsIncluded, 0) = 0 \n" +       
        "/*LockingDocumentId*/ \n" +
        "group by iel.EntryEntityElementId, \n" +
        "iel.InventoryTypeId, \n" +
        "iel.InventoryEntityId, \n" +
        "iel.InventoryEntityElementId, \n" +
        "iel.BatchId \n")
        .replace("and ifnull(ie.ExitIsReserved,0) = 0", "") :
        "select \n" +
        "ie.EntryEntityElementId as ProductId, \n" +
        "ie.InventoryTypeId, \n" +
        "ie.InventoryEntityId, \n" +
        "ie.InventoryEntityElementId, \n" +
        "ie.SerialNumber, \n" +
        "ie.BatchId, \n" +
        "ie.InventoryEntryId, \n" +
        "ie.EntryDate, \n" +
        "ifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as Quantity, \n" +
        "ifnull(ie.Quantity, 0) + sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \n" +
        "ie.ExitIsReserved as ExitIsReserved, \n" +
        "ie.ProductInstanceId as ProductInstanceId \n" +
        "from \n" +
        "dbo_InventoryEntry ie \n" +
        "join dbo_InventoryEntryLog iel on \n" +
        "\tiel.EntryEntityId = ie.EntryEntityId \n" +
        "\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
        "\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
        "\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
        "\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
        "/*LockingDocumentId*/ \n" +
        "\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0)  \n" + 
        "\tand ie.SerialNumber is null \n" +
        "where ifnull(iel.IsIncluded, 0) = 0 \n" +
        "and ie.ExitDate is null \n" +
        "group by ie.EntryEntityElementId, \n" +
        "ie.InventoryTypeId, \n" +
        "ie.InventoryEntityId, \n" +
        "ie.InventoryEntityElementId, \n" +
        "ie.SerialNumber, \n" +
        "ie.BatchId, \n" +
        "ie.InventoryEntryId, \n" +
        "ie.EntryDate, \n" +
        "ie.ProductInstanceId \n" +
        "union \n" +
        "select \n" +
        "ie.EntryEntityElementId as ProductId, \n" +
        "ie.InventoryTypeId, \n" +
        "ie.InventoryEntityId, \n" +
        "ie.InventoryEntityElementId, \n" +
        "ie.SerialNumber, \n" +
        "ie.BatchId, \n" +
        "ie.InventoryEntryId, \n" +
        "ie.EntryDate, \n" +
        "ifnull(ie.Quantity, 0) as Quantity, \n" +
        "ifnull(ie.Quantity, 0) as LockedQuantity, \n" +
        "ie.ExitIsReserved as ExitIsReserved, \n" +
        "ie.ProductInstanceId as ProductInstanceId \n" +
        "from \n" +
        "dbo_InventoryEntry ie \n" +
        "where \n" +
        "not exists \n" +
        "( \n" +
        "\tselect \n" +
        "\t\tiel.InventoryEntryLogId \n" +
        "\tfrom \n" +
        "\t\tdbo_InventoryEntryLog iel \n" +
        "\twhere \n" +
        "\t\tiel.EntryEntityId = ie.EntryEntityId \n" +
        "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
        "\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
        "\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
        "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
        "/*LockingDocumentId*/ \n" +
        "\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n" +
        ") \n" +
        "and ifnull(ie.ExitIsReserved,0) = 0 \n" +
        "union \n" +
        "select \n" +
        "iel.EntryEntityElementId as ProductId, \n" +
        "iel.InventoryTypeId, \n" +
        "iel.InventoryEntityId, \n" +
        "iel.InventoryEntityElementId, \n" +
        "null AS SerialNumber, \n" +
        "iel.BatchId, \n" +
        "null as InventoryEntryId, \n" +
        "null as EntryDate, \n" +
        "sum(ifnull(iel.Quantity, 0)) as Quantity, \n" +
        "sum(ifnull(iel.Quantity, 0)) as LockedQuantity, \n" +
        "null as ExitIsReserved, \n" +
        "null as ProductInstanceId \n" +
        "from \n" +
        "dbo_InventoryEntryLog iel \n" +
        "where  \n" +
        "not exists \n" +
        "( \n" +
        "\tselect \n" +
        "\t\tie.InventoryEntryId \n" +        
        "\tfrom \n" +
        "\t\tdbo_InventoryEntry ie \n" +
        "\twhere  \n" +
        "\t\tiel.EntryEntityId = ie.EntryEntityId \n" +
        "\t\tand iel.EntryEntityElementId = ie.EntryEntityElementId \n" +
        "\t\tand iel.InventoryTypeId = ie.InventoryTypeId \n" +
        "\t\tand iel.InventoryEntityId = ie.InventoryEntityId \n" +
        "\t\tand iel.InventoryEntityElementId = ie.InventoryEntityElementId \n" +
        "/*LockingDocumentId*/ \n" +
        "\t\tand ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \n" +
        ") \n" +
        "and ifnull(iel.IsIncluded, 0) = 0 \n" +       
        "/*LockingDocumentId*/ \n" +
        "group by iel.EntryEntityElementId, \n" +
        "iel.InventoryTypeId, \n" +
        "iel.InventoryEntityId, \n" +
        "iel.InventoryEntityElementId, \n" +
        "iel.BatchId \n";
		
		// The inventory subquery is a union of three parts. The first is open entries plus the sum
		// of their not yet included log rows. The second is entries with no log rows. The third is
		// summed log rows with no entry. In the instance-level DecrementState variant, the
		// trailing replace applies only to the parenthesised branch and drops the ExitIsReserved
		// filter from its second part. This insert must run before the LockingDocumentId markers
		// are filled below, because the subquery brings its own markers.
		this._queryStr = this._queryStr.replace("#DboInventoryQuantityVV#", s);
		Integer documentId = (Integer)entityData.getEntityValueFromDataCollection("Id", DocumentEntity);
		if (documentId != null)
		{
			StringBuilder builder = new StringBuilder();
			builder.append("\tand iel.LockingDocumentId != ");
			// The id is an Integer, so only digits are written into the SQL text.
			builder.append(documentId);
			
			// Every marker, including those inside the inventory subquery, excludes log rows
			// locked by this document. Without a document id the markers stay as SQL comments, so
			// no log rows are excluded.
			this._queryStr = this._queryStr.replace("/*LockingDocumentId*/", builder.toString());
		}
            
    	if (documentDetailLevel == DocumentDetailLevel.ProductAndBatch && 
			slaveProductMultiplicationHook != null)
		{
			// Only the first occurrence of each batch join text is removed, for batch-level
			// documents that have a slave multiplication hook.
			this._queryStr = this._queryStr.replaceFirst("left outer join dbo_Batch ba on ba.BatchId = bdl.BatchId", "");
			this._queryStr = this._queryStr.replaceFirst("left outer join dbo_Batch ba on ba.BatchId = acdl.BatchId", "");
		}

		// The result overwrites the whole query string. The call takes no query text, so every
		// edit above must already be stored in _queryStr by this point.
		this._queryStr = this.createQueryForDistirbutionHistoryFact(entityData);
		
		// This runs after all text edits, so it sees the final placeholders.
		this._queryStr = QueryParametersCreator.prepareCollectionParameters(repositoryQuery, entityData, this._queryStr);
		
        List<DbParameterSingleValue> businessParameters = QueryParametersCreator.createParameterList(repositoryQuery, entityData);

		Entity documentEntity = EntityType.Document.getEntity();

		Integer creatorPartySummaryId = 
			(Integer)entityData.getEntityValueFromDataCollection("ClientPartySummaryId", documentEntity);
		if (creatorPartySummaryId != null)
		{
			// The party id is written into the text as a literal. This happens after the parameter
			// list is built, and only when the id is present.
			this._queryStr = this._queryStr.replace("@partyRoleId", String.valueOf(creatorPartySummaryId.intValue()));
		}
		
		this._queryStr = this._queryStr.replace("#orders#", orderBuilder.toString());

		query.setQueryTemplate(this._queryStr);
		
		query.addParameterListWithValue(businessParameters);
        
		return query;
	}
    
}
