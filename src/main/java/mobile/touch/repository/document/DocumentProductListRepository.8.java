package mobile.touch.repository.document;

import android.util.Pair;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RequestContext;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.DistributionHistoryFactDefinitionList;
import mobile.touch.domain.entity.appparameter.AppParameterValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.service.UnitCalculator;

import neon.core.DynamicColumnsManager;

/**
 * Builds SQL fragments for the document product list and fills derived quantities into the loaded
 * rows.
 */
public class DocumentProductListRepository extends BaseDocumentProductListRepository
{
	private static final Entity AvailabilityDocumentCheckEntity = EntityType.AvailabilityCheckDocument.getEntity();
    private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    /**
     * isDocument compares the repository identity against this value.
     */
    private static final Integer RepositoryIdentytyId = 164;
    
	List<DynamicColumnProperties> _columns;
	
	private InventoryNarrowingMode _inventoryNarrowingMode;
	private InventoryDocumentActionType _inventoryDocumentActionType;
	
	/**
	 * Returns a fragment that starts with AND, or an empty string when neither part applies. The
	 * narrowing filter is added only when the promotion flag is not set, withNarrowing is true and
	 * the mode is NarrowToState or NarrowToStateWithAdding.
	 */
	private String fillInventoryNarrowingModeWhereFirstQuery(EntityData entityData, boolean appendFakeWhere, boolean withNarrowing)
	{
		StringBuilder result = new StringBuilder();
		
		if (!this.isSetPromotionParamValue(entityData) && withNarrowing && 
			(_inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
			 _inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding))
		{
			// Keeps only products that were inspected or that have a positive inventory quantity.
			result.append("AND (WasInspected > 0 OR InventoryQuantity > 0)");							
		}
		
		// Always-true conditions that keep the inventory parameters referenced by the query
		if (appendFakeWhere)
		{
			result.append(" AND ifnull(@InventoryTypeId,1) = ifnull(@InventoryTypeId,1) " +
							" AND ifnull(@InventoryEntityId,1) = ifnull(@InventoryEntityId,1) " +
							" AND ifnull(@InventoryEntityElementId,1) = ifnull(@InventoryEntityElementId,1) ");
		}
		
		return result.toString();
	}
	
    /**
     * Does nothing unless the document is a BasicDocument. For each row whose product has a
     * document line, it converts the line's pseudo quantity into the row's unit, writes it to
     * Quantity and marks the row as inspected. Rows without a matching line are left as they are.
     */
    private void fillNewDerivedDocumentQuantity(Document document, DataTable dataTable)
            throws Exception
    {
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument)document;
            List<BasicDocumentLine> lines = basicDocument.getLines();
            Map<Integer, Pair<BigDecimal, Map<Integer, ProductUnit>>> derivedQuantities =
                    new HashMap<Integer, Pair<BigDecimal, Map<Integer, ProductUnit>>>();
            for(BasicDocumentLine line : lines)
            {
                BigDecimal pseudoQuantity = line.getPseudoQuantity();
                Integer productCatalogEntryId = line.getProductCatalogEntryId();
                Map<Integer, ProductUnit> units = line.getUnits();
                // When several lines share a product, the last line overwrites the earlier ones.
                derivedQuantities.put(productCatalogEntryId, Pair.create(pseudoQuantity, units));
            }

            DataColumnCollection columns = dataTable.getColumns();
            DataColumn dataColumn;
            dataColumn = columns.get("UnitId");
            int unitIdIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("ProductCatalogEntryId");
            int productCatalogEntryIdColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("Quantity");
            int quantityColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("WasInspected");
            int wasInscpectedColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());
            dataColumn = columns.get("WasInspectedFilter");
            int wasInscpectedFilterColumnIdx = (dataColumn == null ? -1 : dataColumn.getIndex());

            DataRowCollection rows = dataTable.getRows();
            for(DataRow row : rows)
            {
                Integer productCatalogEntryId = row.getValueAsInt(productCatalogEntryIdColumnIdx);
                Pair<BigDecimal, Map<Integer, ProductUnit>> lineData = derivedQuantities.get(productCatalogEntryId);
                if (lineData != null) {
                    Integer unitId = row.getValueAsInt(unitIdIdx);
                    BigDecimal pseudoQuantity = lineData.first;
                    // The unit is looked up by the row's UnitId, so the same pseudo quantity gives
                    // a different real quantity for each unit row of a product.
                    ProductUnit productUnit = lineData.second.get(unitId);
                    BigDecimal realQuantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, productUnit);
                    row.setValue(quantityColumnIdx, realQuantity);
                    row.setValue(wasInscpectedColumnIdx, 1);
                    row.setValue(wasInscpectedFilterColumnIdx, 1);
                }
            }
        }
    }
    
    /**
     * Adds two select columns for one fact definition. The value "left" must match the suffix of
     * the _dhf_ and uahf join aliases. For example, left=2 gives "_dhf_2.Value" and
     * "uahf2.Multiplier". When isUnitStored is 1 the stored value is used as it is. Otherwise it
     * is converted from the pseudo quantity. The raw value is always exposed as the mapping name
     * plus "InPseudoUnit".
     */
    private String findDistributionHistoryFactColumns(int left, int definitionEntityId, int definitionEntityElementId, int isUnitStored)
    {
    	String mapping = DynamicColumnsManager.getDynamicColumnMapping(definitionEntityId, definitionEntityElementId);
    	StringBuilder builder = new StringBuilder();
    	builder
	    	.append(", \n")
	    	.append("case ").append("when ").append(isUnitStored).append(" = 1 then ").append("_dhf_").append(left).append(".Value ")
	    	.append("else ").append("mt_quantity_from_pseudo_quantity(_dhf_").append(left).append(".Value, ")
			 	.append("uahf").append(left).append(".Multiplier, uahf").append(left).append(".UnitMultiplicationModeId) end ")
	    	.append("as ").append(mapping).append(", \n").append("_dhf_").append(left)
	    	.append(".Value as ").append(mapping).append("InPseudoUnit");
    	
    	String distributionHistoryFactDefinitionJoinColumns = builder.toString();
    	return distributionHistoryFactDefinitionJoinColumns;
    }



	/**
	 * Returns null when the data collection has no ProductScopeList.
	 */
	private List<ProductScope> findProductScopeList(EntityData entityData) 
	{
		List<ProductScope> result = null;
		
		Object value = entityData.getEntityValueFromDataCollection("ProductScopeList", DocumentEntity);
		if (value != null) 
		{			
			result = (List<ProductScope>)value;
		}
		
		return result;
	}    
    
	/**
	 * Closes every CASE opened by the callers. A builder that was never started gets a literal 0,
	 * so the select list still has a value for each column.
	 */
	private void finishColumnQueries(StringBuilder isObligatoryColumnBuilder, boolean isObligatoryColumnBuilderInitiated,
									  StringBuilder isListingColumnBuilder, boolean isListingColumnBuilderInitiated,
									  StringBuilder isCompliantBaseColumnBuilder, boolean isCompliantBaseColumnBuilderInitiated,
									  StringBuilder isObligatoryTmpColumnBuilder, boolean isObligatoryTmpColumnBuilderInitiated,
									  StringBuilder isListingTmpColumnBuilder, boolean isListingTmpColumnBuilderInitiated)
	{
		//Now we are at the end of WHEN keywords so finish the cases
		finishColumnQuery(isObligatoryColumnBuilder, isObligatoryColumnBuilderInitiated, 
				isObligatoryTmpColumnBuilder, isObligatoryTmpColumnBuilderInitiated);
		
		finishColumnQuery(isListingColumnBuilder, isListingColumnBuilderInitiated,
				isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated);
		
		//Add rest of compliantBase query and close the case
		if (isCompliantBaseColumnBuilderInitiated)
		{
			isCompliantBaseColumnBuilder.append(" THEN 1 ELSE 0 END");
		}
		else
		{
			isCompliantBaseColumnBuilder.append(0);
		}
	}

	/**
	 * Produces "CASE WHEN a THEN 1 ELSE CASE WHEN b THEN 2 ELSE 0 END END" when both builders are
	 * started. The main builder supplies the opening "CASE WHEN a". The tmp builder must supply
	 * "CASE WHEN b". The second END closes the CASE opened by the tmp builder.
	 */
	private void finishColumnQuery(StringBuilder columnBuilder, boolean columnBuilderInitiated,
									StringBuilder tmpColumnBuilder, boolean tmpColumnBuilderInitiated)
	{
		if (columnBuilderInitiated)
		{
			columnBuilder.append(" THEN 1 ELSE ");
			
			if (tmpColumnBuilderInitiated)
			{
				// A started tmp builder is ignored when the main builder was not started.
				columnBuilder.append(tmpColumnBuilder).append(" THEN 2 ELSE ");
			}
			
			columnBuilder.append(" 0 END ");
			
			if (tmpColumnBuilderInitiated)
			{
				columnBuilder.append(" END ");
			}
		}
		else //We did not enter in WHEN keyword so just set the default value
		{
			columnBuilder.append(0);
		}	
	}

	/**
	 * Only DecrementState reads Quantity. Any other action type, including null, reads
	 * LockedQuantity. The value stays in pseudo units.
	 */
	private String formatQuantityInPseudoUnitQueryFromDocumentActionType()
    {
    	return _inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ?
    						"\nCAST( ifnull(iuvv.Quantity, 0) AS FLOAT) AS InventoryQuantityInPseudoUnit" :
    						"\nCAST( ifnull(iuvv.LockedQuantity,0) AS FLOAT) AS InventoryQuantityInPseudoUnit";
    }
    
    /**
     * Chooses the same source column as the pseudo-unit variant, then converts it. The ua2 unit is
     * preferred, and ua is used when ua2 has no multiplier or mode.
     */
    private String formatQuantityQueryFromDocumentActionType()
    {
    	return _inventoryDocumentActionType == InventoryDocumentActionType.DecrementState ? 
									"\nCAST( mt_quantity_from_pseudo_quantity(ifnull(iuvv.Quantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity" : 
									"\nCAST( mt_quantity_from_pseudo_quantity( ifnull(iuvv.LockedQuantity,0), ifnull(ua2.Multiplier,ua.Multiplier), ifnull(ua2.UnitMultiplicationModeId, ua.UnitMultiplicationModeId) ) AS FLOAT) AS InventoryQuantity";		
    }
    

    /**
     * Lookup order is BasicDocument, then Document, then AvailabilityCheckDocument. The result is
     * null when none of them is present.
     */
    private Document getDocument(EntityData entityData)
    {
        Document result = (Document)entityData.getFirstElement(BasicDocumentEntity);
        if (result == null)
        {
            result = (Document)entityData.getFirstElement(DocumentEntity);
            if (result == null)
            {
                result = (Document)entityData.getFirstElement(AvailabilityDocumentCheckEntity);
            }
        }

        return result;
    }
    
    /**
     * Uses the same entity order as getDocument.
     */
    private DocumentDefinition getDocumentDefinition(EntityData entityData) throws LibraryException {
        DocumentDefinition documentDefinition = (DocumentDefinition) entityData.getValue(BasicDocumentEntity, "DocumentDefinition");
        if (documentDefinition == null) {
            documentDefinition = (DocumentDefinition) entityData.getValue(DocumentEntity, "DocumentDefinition");

            if (documentDefinition == null) {
                documentDefinition = (DocumentDefinition) entityData.getValue(AvailabilityDocumentCheckEntity, "DocumentDefinition");
            }
        }

        return documentDefinition;
    }
    
    private InventoryDocumentActionType getInventoryDocumentActionType(EntityData entityData) throws LibraryException
    {
    	DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);
    	InventoryDocumentActionType actionType = null;
    	// A missing definition gives a null action type. This null reads LockedQuantity in the
    	// quantity queries.
    	if(documentDefinition != null)
    		actionType = documentDefinition.getInventoryDocumentActionType();
        return actionType;
    }
    
    private InventoryNarrowingMode getInventoryNarrowMode(EntityData entityData) throws LibraryException
    {
	InventoryNarrowingMode inventoryNarrowMode = null;
    	DocumentDefinition documentDefinition = this.getDocumentDefinition(entityData);
    
    	if (documentDefinition != null)
    		inventoryNarrowMode = documentDefinition.getInventoryNarrowingMode();
        
        return 	inventoryNarrowMode;
    }
    
    /**
     * Returns null when the parameter is absent or has no value. A non-numeric value throws
     * NumberFormatException.
     */
    private Integer getParamValueAsInt(AppParameterValue paramValue)
    {
    	Integer availabilityQuantityDefaultValueParamValue;
	if ((paramValue != null) && (paramValue.hasValue()))
	{
		availabilityQuantityDefaultValueParamValue = Integer.valueOf(paramValue.getValue());
	}
	else
	{
		availabilityQuantityDefaultValueParamValue = null;
	}
	return availabilityQuantityDefaultValueParamValue;
    }


    
    private boolean isDocument()
    {
        boolean result = false;

        // True only for the repository whose identity id equals RepositoryIdentytyId.
        int repositoryIdentityId = this.getIdentity().getId();
        if (repositoryIdentityId == DocumentProductListRepository.RepositoryIdentytyId)
        {
            result = true;
        }

        return result;
    }
    
    private boolean isSalesPromotionRealized(EntityData entityData) throws Exception
    {
        boolean result = false;

        Document document = this.getDocument(entityData);

        // Any other document type counts as not realized.
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument)document;

            if (basicDocument.getIsSalesPromotionSelected() == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }
    
    private boolean isSetInventoryParamValue(EntityData entityData)
    {
		boolean result = false;
		
    	Object inventoryTypeIdValue = entityData.getEntityValueFromDataCollection("InventoryTypeId", DocumentEntity);
    	Object inventoryEntityIdValue = entityData.getEntityValueFromDataCollection("InventoryEntityId", DocumentEntity);
    	Object inventoryEntityElementIdValue = entityData.getEntityValueFromDataCollection("InventoryEntityElementId", DocumentEntity);

    	// All three inventory parameters must be present. Any single missing one gives false.
    	if (inventoryTypeIdValue != null && inventoryEntityIdValue != null
   				&& inventoryEntityElementIdValue != null) 
    	{
    		result = true;
    	}
    	
    	return result;    	
    }
    
    private boolean isSetPromotionParamValue(EntityData entityData)
    {
        boolean result = false;
 
        Object value = entityData.getEntityValueFromDataCollection("IsSetPromotion", BasicDocumentEntity);
        
        if (value != null)
        {
        	// Integer.equals matches only a boxed Integer 1, so a Long or a String "1" gives
        	// false.
        	result = value.equals(1);       
        }
 
        return result;
    }

    
    /**
     * Returns true if any scope in the list uses OnlyProductsFromTheScope. The loop stops at the
     * first such scope. A null or empty list gives false.
     */
    private boolean onlyProductsFromTheScope(Document document)
    {
        boolean onlyProductsFromTheScope = false;
 
        List<ProductScope> productScopeList = document.getProductScopeList();
 
        if(productScopeList != null)
        {        	
 
           Iterator<ProductScope> iterator = productScopeList.iterator();
           while(!onlyProductsFromTheScope && iterator.hasNext())
           {
                 ProductScope productScope = iterator.next();
                 ProductScopeNarrowingMode productScopeNarrowingMode = productScope.getProductScopeNarrowingMode();
 
                 if (productScopeNarrowingMode == ProductScopeNarrowingMode.OnlyProductsFromTheScope)
                 {
                	 onlyProductsFromTheScope = true;
                 }
                 else
                 {
                     onlyProductsFromTheScope = false;
                 }
           }
        }

        return onlyProductsFromTheScope;
	}

    
    /**
     * Stores the layout's dynamic columns in _columns and registers the ids of the fact
     * definitions they reference. The list entity is added to entityData even when it is empty or
     * when the layout has no columns.
     */
    private void prepareEntityDataForDistributionHistoryFact(
            EntityData entityData,
            ClientRequestInfo clientRequestInfo) throws Exception
    {
		RequestContext requestContext = clientRequestInfo.getRequestContext();
		Integer componentColumnLayoutDefinitionId = requestContext.getComponentColumnLayoutDefinitionId();
		
    	DynamicColumnsManager dynamicColumnsManagerInstance = DynamicColumnsManager.getInstance();
		_columns = dynamicColumnsManagerInstance.getComponentDynamicColumnList(componentColumnLayoutDefinitionId);
		int distributionHistoryFactDefinitionEntityId = EntityType.DistributionHistoryFactDefinition.getValue();

		int distributionHistoryFactDefinitionListEntityId = EntityType.DistributionHistoryFactDefinitionList.getValue();
		Entity distributionHistoryFactDefinitionListEntity = new Entity(distributionHistoryFactDefinitionListEntityId);
		
		DistributionHistoryFactDefinitionList distributionHistoryFactDefinitions =
				new DistributionHistoryFactDefinitionList(distributionHistoryFactDefinitionListEntity);
		
		if (_columns != null)
		{
			for (DynamicColumnProperties columnInfo : _columns)
			{
				int definitionEntityId = columnInfo.getSourceId();
				
				if (definitionEntityId == distributionHistoryFactDefinitionEntityId)
				{
					int definitionId = columnInfo.getSourceElementId();
					distributionHistoryFactDefinitions.addDefinitionData(definitionId);
				}		
			}			
		}
		
		entityData.addEntityElement(distributionHistoryFactDefinitionListEntity, distributionHistoryFactDefinitions);
    }

	/**
	 * Loads the availability check result of the audited document. The definition's multiplication
	 * setting and detail level are passed along with the audited line ids.
	 */
	private Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> readDefaultsFromAuditedAvailableCheckDocument(
			Document document, 
			DocumentDefinition documentDefinition,
			Map<Integer, Integer> auditedLinesIds) 
			throws Exception 
	{
		DocumentRepository documentRepository = 
				(DocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());

		Map<Pair<Integer, Object>, Pair<Boolean, Pair<BigDecimal, Integer>>> availabilityCheckParameters;
		
		Integer auditedDocumentId = document.getAuditedDocumentId();
		availabilityCheckParameters =
				documentRepository.loadAvailabilityCheckResult(
						auditedDocumentId,
						auditedDocumentId,
						documentDefinition.allowProductMultiplication(),
						documentDefinition.getDocumentDetailLevel(),
						auditedLinesIds);
		
		return availabilityCheckParameters;
	}

}
