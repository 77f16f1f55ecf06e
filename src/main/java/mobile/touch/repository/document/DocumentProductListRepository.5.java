package mobile.touch.repository.document;

import java.util.LinkedHashMap;

import mobile.touch.domain.entity.document.DocumentDetailLevel;
import neon.core.QueryHook;

public class DocumentProductListRepository extends BaseDocumentProductListRepository
{

	private boolean _isNarrowingToStateWithInventoryProductMultiplication;
	
	
	/**
	 * Adds the audit columns with null expressions and no join or where text.
	 */
	private QueryHook createHookForAuditingAvailabilityCheckDocument()
	{
		LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();				
		
		columnList.put("AuditedAvailability", null);		
		columnList.put("AuditedQuantity", null);
		columnList.put("AuditedAvailabilityCheckDocumentLineId", null);

		columnList.put("AuditedQuantityInPseudounits", null);		
		columnList.put("AuditedUnitId", null);
		
		QueryHook result = new QueryHook(null, null, columnList);
		return result;
	}
	
	/**
	 * Builds the LevelId, ParentId, RowId and BatchNumber expressions for the multiplied product
	 * list. The batch join is added only for ProductAndBatch.
	 */
	private QueryHook createHookForProductMultiplication(boolean isMultiplicationEnable, DocumentDetailLevel documentDetailLevel,
			boolean isSalesPromotionRealized, boolean isMaster, boolean isRepositoryForBasicDocument)
	{
		StringBuilder joinClauseBuilder = new StringBuilder();
		boolean isProductInstanceLevel = (documentDetailLevel == DocumentDetailLevel.ProductInstance) ? true : false;
		String levelIdValue;
		String parentIdValue;
		String rowIdValue;
		String batchNumberValue;

		// A master row outside product-instance level is always top level. With multiplication on,
		// its RowId is cast to Text so it has the same type as the composite child ids.
		if(isMaster && !isProductInstanceLevel)
		{
			levelIdValue = isMultiplicationEnable ? "0" : "NULL";
			parentIdValue = "NULL";
			rowIdValue = isMultiplicationEnable ? "cast(prdce.ProductCatalogEntryId as Text)" : "prdce.ProductCatalogEntryId"; 
			
			batchNumberValue = "NULL";
		}
		else
		{			
			StringBuilder columnBuilder = new StringBuilder();

			if (isMultiplicationEnable && !isProductInstanceLevel)
			{
				columnBuilder.append("CASE WHEN ");

				createCheckIfIsLineCondition(isRepositoryForBasicDocument, columnBuilder);

				columnBuilder.append("THEN 1 ELSE 0 END");
			}
			else
			{
				columnBuilder.append("NULL");
			}

			levelIdValue = columnBuilder.toString();
			// The builder is reused for ParentId. Without the reset, ParentId would start with the
			// LevelId text.
			columnBuilder.setLength(0);

			if (isMultiplicationEnable && !isProductInstanceLevel)
			{
				columnBuilder.append("CASE WHEN ");

				createCheckIfIsLineCondition(isRepositoryForBasicDocument, columnBuilder);

				columnBuilder.append(" THEN cast(prdce.ProductCatalogEntryId as Text) ELSE NULL END");
			}
			else
			{
				columnBuilder.append("NULL");
			}

			parentIdValue = columnBuilder.toString();
			columnBuilder.setLength(0);
			
			StringBuilder rowIdBuilder = new StringBuilder("prdce.ProductCatalogEntryId");
			
			if(isMultiplicationEnable)
			{
				batchNumberValue = documentDetailLevel == DocumentDetailLevel.ProductAndBatch ? "ba.BatchNumber" : "NULL";				
				// The child id joins the entry id and a level key. For example, entry 12 with
				// batch 7 gives "12_7".
				rowIdBuilder.append(" || '_' || ");
				
				switch (documentDetailLevel)
				{
				case ProductAndDocumentLine:
					if (isRepositoryForBasicDocument)
					{
						rowIdBuilder.append("bdl.BasicDocumentLineId");
					}
					else
					{
						rowIdBuilder.append("acdl.AvailabilityCheckDocumentLineId");
					}
					break;
				case ProductAndBatch:
					joinClauseBuilder.append(" left outer join dbo_Batch ba ON (");
					if (isRepositoryForBasicDocument)
					{						
						joinClauseBuilder.append("bdl.BatchId = ba.BatchId OR acdl.BatchId = ba.BatchId ");						
					}
					else
					{						
						joinClauseBuilder.append("acdl.BatchId = ba.BatchId ");												
					}
					// Falls back to the inventory view's batch when the document line has none.
					// The join gets the matching OR so those batches are found.
					if (_isNarrowingToStateWithInventoryProductMultiplication){
						joinClauseBuilder.append("OR iuvv.BatchId = ba.BatchId ");
						rowIdBuilder.append("IFNULL(ba.BatchId, iuvv.BatchId)");
					}
					else
					{
						rowIdBuilder.append("ba.BatchId");
					}					
					joinClauseBuilder.append(")");
					break;
				case ProductAndSerialNumber: 
				{ 
					if (_isNarrowingToStateWithInventoryProductMultiplication)
					{
						rowIdBuilder.append("IFNULL(");
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".SerialNumber");
						rowIdBuilder.append(", iuvv.SerialNumber)");
					}
					else
					{
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".SerialNumber");
					}
				}		
				break;			
				case ProductInstance:	
				{
					if (_isNarrowingToStateWithInventoryProductMultiplication)
					{
						rowIdBuilder.append("IFNULL(");
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".ProductInstanceId");
						rowIdBuilder.append(", iuvv.ProductInstanceId)");
					}
					else
					{
						rowIdBuilder.append(isRepositoryForBasicDocument ? "bdl" : "acdl");
						rowIdBuilder.append(".ProductInstanceId");
					}
				}
				break;
				default:
					break;
				}	
			}
			else
			{
				batchNumberValue = "NULL";
			}
			
			// Only rows that pass the line check get the composite id, and the rest keep the plain
			// entry id. At product-instance level every row gets the composite id.
			if (isMultiplicationEnable && !isProductInstanceLevel)
			{
				columnBuilder.append("cast(CASE WHEN ");

				createCheckIfIsLineCondition(isRepositoryForBasicDocument, columnBuilder);

				columnBuilder.append(" THEN ");
				columnBuilder.append(rowIdBuilder.toString());
				columnBuilder.append(" ELSE  prdce.ProductCatalogEntryId END as Text)");
			}
			else
			{
				columnBuilder.append("cast(");
				columnBuilder.append(rowIdBuilder.toString());
				columnBuilder.append(" as Text)");
			}
			
			rowIdValue = columnBuilder.toString(); 
		}		
		
		// Stays null unless multiplication is on for a basic document, which gives an empty
		// string.
		String whereClause = null;

		if (isMultiplicationEnable && isRepositoryForBasicDocument)
		{
			whereClause = "";
		}
		
		// The text starts with OR or AND, so it extends a condition that already exists.
		if (isMultiplicationEnable && isMaster && _isNarrowingToStateWithInventoryProductMultiplication)
		{
			StringBuilder whereBuilder;
			if (isRepositoryForBasicDocument)
			{
				whereBuilder = new StringBuilder("OR (prdce.ProductCatalogId = @productCatalogId AND ");
				createCheckIfIsLineCondition(isRepositoryForBasicDocument, whereBuilder);
				whereBuilder.append(")");
			}
			else
			{
				whereBuilder = new StringBuilder(" AND (");
				createCheckIfIsLineCondition(isRepositoryForBasicDocument, whereBuilder);
				whereBuilder.append(")");
			}			
			
			whereClause = whereBuilder.toString();
		}
							
		LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
		
		columnList.put("LevelId", levelIdValue);
		columnList.put("ParentId", parentIdValue);
		columnList.put("RowId", rowIdValue);
		columnList.put("BatchNumber", batchNumberValue);
		// The string "null" is passed as a column expression.
		columnList.put("HideActionButton", "null");
		
		QueryHook result = new QueryHook(joinClauseBuilder.toString(), whereClause, columnList);
		return result;
	}
}
