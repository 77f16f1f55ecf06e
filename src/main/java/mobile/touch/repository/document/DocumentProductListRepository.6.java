package mobile.touch.repository.document;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLogMode;
import mobile.touch.domain.entity.productscope.ProductScopeNarrowingMode;
import mobile.touch.domain.entity.productscope.ProductScopeType;

import neon.core.DynamicColumnsManager;
import neon.core.QueryHook;

public class DocumentProductListRepository extends BaseDocumentProductListRepository
{

    /**
     * Builds the joins, computed columns and optional sort key that narrow a document's product
     * list by its product scopes. When checkScopes is false, no scope is visited, but the unit
     * placeholder joins are still emitted, so the ua6 and ua6_a columns always resolve.
     */
    private QueryHook createHookForProductScope(Document document, List<ProductScope> productScopeCollection,
    											boolean checkScopes, Collection<Integer> productScopeTypeIdInColumnLayout)
    {                   
    	StringBuilder joinClauseBuilder = new StringBuilder();                
                
        String whereClause = null;
        
        LinkedHashMap<String, String> columnList;
        
        StringBuilder isObligatoryColumnBuilder = new StringBuilder("");    		
        boolean isObligatoryColumnBuilderInitiated = false;    		
        StringBuilder isListingColumnBuilder = new StringBuilder("");
        boolean isListingColumnBuilderInitiated = false;
        
        StringBuilder isObligatoryTmpColumnBuilder = new StringBuilder("");    		
        boolean isObligatoryTmpColumnBuilderInitiated = false;
        StringBuilder isListingTmpColumnBuilder = new StringBuilder("");
        boolean isListingTmpColumnBuilderInitiated = false;
        
        StringBuilder isCompliantBaseColumnBuilder = new StringBuilder("");
        boolean isCompliantBaseColumnBuilderInitiated = false;
        
        
        // Only scope types listed in the column layout get their own dynamic column. The layout
        // size is just an initial capacity hint for the per-type maps.
        int productScopyDynamicColumnCount = productScopeTypeIdInColumnLayout.size();
        
        SparseArray<StringBuilder> scopeTypeColumnBuilderCollection = new SparseArray<StringBuilder>(productScopyDynamicColumnCount);
        SparseBooleanArray scopeTypeColumnBuilderInitiatedCollection = new SparseBooleanArray(productScopyDynamicColumnCount);
        
        SparseArray<StringBuilder> scopeTypeTmpColumnBuilderCollection = new SparseArray<StringBuilder>(productScopyDynamicColumnCount);
        SparseBooleanArray scopeTypeTmpColumnBuilderInitiatedCollection = new SparseBooleanArray(productScopyDynamicColumnCount);
        
        // Collects the layout type ids that at least one scope actually used. Only these get a
        // dynamic column, so a layout type with no matching scope adds nothing to columnList.
        Set<Integer> validScopeType = new HashSet<Integer>();
        
        List<String> productScopeAliasesList = new ArrayList<String>();
        
        
        // For unit default, unit availability and sequence, the scope with the lowest
        // ProductScopeTypeId wins. Each line alias is remembered next to its type id so the later
        // joins read from that scope's table.
        Integer unitDefaultProductScopeTypeId = null;
        String unitDefaultProductScopeLineTableAlias = null;
        
        Integer unitAvailabilityProductScopeTypeId = null;
        String unitAvailabilityProductScopeLineTableAlias = null;
        
        Integer sequenceProductScopeTypeId = null;
        String sequenceProductScopeLineTableAlias = null;
        
        if(checkScopes)
        {
	        for (int i = 0; i < productScopeCollection.size(); i++)
	        {
	            ProductScope scope = productScopeCollection.get(i);
	            
	            ProductScopeNarrowingMode productScopeNarrowingMode = scope.getProductScopeNarrowingMode();
	            ProductScopeAction productScopeAction = scope.getProductScopeAction();
	            ProductScopeLogMode productScopeLogMode = scope.getProductScopeLogMode();
	            ProductScopeType scopeType = scope.getProductScopeType();
	            
	            int productScopeId = scope.getProductScopeId();              
	            
	            // Aliases are derived from the list index, so each scope gets a distinct alias.
	            // Reordering the list changes which alias belongs to which scope.
	            String tableAlias = this.createTableAlias(i);
	            String tmpTableAlias = null;
	            
	          //INNER/LEFT JOIN
	            this.appendJoinClause(joinClauseBuilder, productScopeNarrowingMode, productScopeLogMode.getValue(), productScopeId, tableAlias);                    
	            
	            productScopeAliasesList.add(tableAlias);
	            
	            //Scheduled scopes logging all positions also join the temporary table
	            if(
               		scopeType.getIsScheduled()
               		&& 
               		productScopeLogMode.equals(ProductScopeLogMode.AllPositions)
                   )
	            {
	                if(
	                		!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)
	                  )
	                {
	                	// A temporary-table join is added only for a scheduled scope that logs all
	                	// positions and is not OnlyProductsFromTheScope. That alias also goes into
	                	// the alias list, so the ids column covers it.
	                	tmpTableAlias = this.createTmpTableAlias(i);
		            	this.appendTmpTableJoinClause(joinClauseBuilder, productScopeId, tmpTableAlias);                    
		            	
		            	productScopeAliasesList.add(tmpTableAlias);
	                }
	            }                   
	            else if(productScopeLogMode.equals(ProductScopeLogMode.NoSave))
	            {
	            	// With NoSave the scope has no separate temporary table. Its main alias stands
	            	// in for it, so every temporary-line condition below reads from the main join.
	            	tmpTableAlias = tableAlias;
	            }
	            
	            
	            // Only NoAction scopes are left out of the obligatory column.
	            boolean isObligatory = true;
	            
	            //CASE IsObligatory
	            if(productScopeAction.equals(ProductScopeAction.NoAction))
	            {	            	
	            	isObligatory = false;
	            }	            	            
	            
	           
	            // Every log mode except AllPositions is treated as a temporary line when building
	            // the base obligatory, listing and per-type columns.
	            boolean isTmpLine = true;	
	            //IsNotCompliantLineBaseOnly//IsNotCompliant//IsListing
	            if(productScopeLogMode.equals(ProductScopeLogMode.AllPositions))
	            {   	
	            	isTmpLine = false;
	            }
	            
	            
	            
	            if(isObligatory)
	            {	            	
	            	isObligatoryColumnBuilderInitiated = this.updateColumnValue(isObligatoryColumnBuilder, isObligatoryColumnBuilderInitiated, tableAlias, isTmpLine, false);
	            	
	            	//IsObligatory - DLA TABEL TYMCZASOWYCH
	                //NIE dodajemy WARUNKU w przypadku nadrzednego Scope'a
	                
	                //-- IsObligatory - JESLI nie NadrzednyScope
	                if(
	                		tmpTableAlias != null
	                		&&
	                		!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)
	                  )
	                {
	                    // The temporary obligatory condition needs a temporary alias and is
	                    // skipped for OnlyProductsFromTheScope scopes, matching the rule used for
	                    // the temporary join above.
	                    isObligatoryTmpColumnBuilderInitiated = this.updateColumnValue(isObligatoryTmpColumnBuilder, isObligatoryTmpColumnBuilderInitiated, tmpTableAlias, true, true);                        
	                }
	            }
	            
	            //ScopeNarrowing 
	            if(
	            		productScopeNarrowingMode.equals(ProductScopeNarrowingMode.FilterProductsFromTheScope)
	              )
	            {
	            	// Only FilterProductsFromTheScope scopes contribute to the listing columns.
	            	isListingColumnBuilderInitiated = this.updateColumnValue(isListingColumnBuilder, isListingColumnBuilderInitiated, tableAlias, isTmpLine, false);
	            	
	            	
	            	if(tmpTableAlias != null)
	            	{
	            		isListingTmpColumnBuilderInitiated = this.updateColumnValue(isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated, tmpTableAlias, true, true);
	            	}	            	            	
	            }       
	            
	            
	            //Obsluga grupowania Scope'ow
	            Integer productScopeTypeId = scope.getProductScopeTypeId();
	            
	            
	            // Several scopes can share one type id. Their conditions accumulate in a single
	            // builder per type, giving one dynamic column per type rather than per scope.
	            if(productScopeTypeIdInColumnLayout.contains(productScopeTypeId))
	            {                  
	            	//dodanie do kolekcji obslugiwanych Type'ow
	            	validScopeType.add(productScopeTypeId);
	            	
	            	
	            	StringBuilder stringBuilder = scopeTypeColumnBuilderCollection.get(productScopeTypeId);
	            	
	            	if(stringBuilder == null)
	            	{
	            		stringBuilder =  new StringBuilder("");
	            		// SparseArray.append falls back to put when the key is not larger than the
	            		// last one, so keys stay sorted and unique whatever order the ids arrive
	            		// in.
	            		scopeTypeColumnBuilderCollection.append(productScopeTypeId, stringBuilder);
	            	}	            	
	            	
	            	// SparseBooleanArray.get returns false for a missing key, so the first scope
	            	// of a type starts the column fresh. Appending the result replaces the stored
	            	// flag.
	            	scopeTypeColumnBuilderInitiatedCollection.append(productScopeTypeId, this.updateColumnValue(stringBuilder, scopeTypeColumnBuilderInitiatedCollection.get(productScopeTypeId), tableAlias, isTmpLine, false));
	               
	                //IsObligatory - DLA TABEL TYMCZASOWYCH
	                //NIE dodajemy WARUNKU w przypadku nadrzednego Scope'a
	                
	                //-- IsObligatory - JESLI nie NadrzednyScope
	                if(
	                		tmpTableAlias != null
	                		&&
	                		!productScopeNarrowingMode.equals(ProductScopeNarrowingMode.OnlyProductsFromTheScope)
	                  )
	                {
	                	StringBuilder tmpStringBuilder = scopeTypeTmpColumnBuilderCollection.get(productScopeTypeId);
		            	
		            	if(tmpStringBuilder == null)
		            	{
		            		tmpStringBuilder =  new StringBuilder("");
		            		scopeTypeTmpColumnBuilderCollection.append(productScopeTypeId, tmpStringBuilder);
		            	}	            	
		            	
		            	scopeTypeTmpColumnBuilderInitiatedCollection.append(productScopeTypeId, this.updateColumnValue(tmpStringBuilder, scopeTypeTmpColumnBuilderInitiatedCollection.get(productScopeTypeId), tmpTableAlias, true, true));           	                	                                   
	                }               
	            }
	            	          
	            
	            if(
	               		productScopeLogMode.equals(ProductScopeLogMode.AllPositions)
	               )
	            {
	                // The compliance base column is built only from AllPositions scopes.
	                isCompliantBaseColumnBuilderInitiated = this.updateIsCompliantBaseColumnValue(isCompliantBaseColumnBuilder, isCompliantBaseColumnBuilderInitiated, tableAlias);                                      
	            }
	            
	            
	            
	            //Znalezienie odpowiedniej jednostki na ProductScope'Typ obiektu
	            //Obiekt ma najnizszy ProductScopeType
	            if(scope.getDefaultUnitMarkerId() != null)
	            {
	            	// The strict comparison keeps the first scope on a tie. For example, types 5,
	            	// 3, 3 pick the first scope of type 3.
	            	if(unitDefaultProductScopeTypeId == null || unitDefaultProductScopeTypeId.compareTo(productScopeTypeId) > 0)
	            	{
	            		unitDefaultProductScopeTypeId = productScopeTypeId;
		            	// Prefers the temporary alias. For NoSave scopes this is the main alias
		            	// anyway.
		            	unitDefaultProductScopeLineTableAlias = (tmpTableAlias != null) ? tmpTableAlias : tableAlias;
	            	}	            
	            }
	            
	            if(scope.getAvailabilityUnitMarkerId() != null)
	            {
	            	if(unitAvailabilityProductScopeTypeId == null || unitAvailabilityProductScopeTypeId.compareTo(productScopeTypeId) > 0)
	            	{
	            		unitAvailabilityProductScopeTypeId = productScopeTypeId;
	            		unitAvailabilityProductScopeLineTableAlias = (tmpTableAlias != null) ? tmpTableAlias : tableAlias;
	            	}	            
	            }
	            
	            
	            if(scope.isRedefinesSequence())
	            {
	            	if(sequenceProductScopeTypeId == null || sequenceProductScopeTypeId.compareTo(productScopeTypeId) > 0)
	            	{
	            		sequenceProductScopeTypeId = productScopeTypeId;
	            		sequenceProductScopeLineTableAlias = (tmpTableAlias != null) ? tmpTableAlias : tableAlias;
	            	}	            
	            }
	        }
        }
        
        //Poszczegolne aliasy z wyliczonymi wartosciami
        this.appendProductScopeObjectJoin(productScopeAliasesList, joinClauseBuilder);
        
        
        {
        	if(unitDefaultProductScopeTypeId != null)
        	{
        		// The chosen type id is written into the SQL as a number. The document definition
        		// is bound later through @documentDefinitionId.
        		joinClauseBuilder.append(" left outer join dbo_ProductScopeTypeDocumentDefinition pstdd on pstdd.ProductScopeTypeId = ")
	            				 .append(unitDefaultProductScopeTypeId).append(" and pstdd.DocumentDefinitionId = @documentDefinitionId " + "\n")
	            				 
	            				 .append("left outer join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddum on pstddum.ProductScopeTypeDocumentDefinitionId = pstdd.ProductScopeTypeDocumentDefinitionId " + "\n")
	            				 	.append("left outer join (" + "\n")
	            				 		.append("   select " + "\n")
	            				 		.append("     psouma.ProductScopeObjectUnitMarkerAssignmentId as ProductScopeObjectUnitMarkerAssignmentId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectUnitMarkerId as ProductScopeObjectUnitMarkerId, " + "\n")
	            				 		.append("     psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectId as ProductScopeObjectId, " + "\n")
	            				 		.append("     ua2.ProductId as ProductId, " + "\n")
	            				        .append("     ua2.UnitId as UnitId " + "\n")	            				        	            				 
	            				 		.append("   from " + "\n")
	            				 		.append("     dbo_ProductScopeObjectUnitMarker psoum " + "\n")	            
	            				 		.append("     left outer join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId " + "\n")
	            				 		.append("     left outer join dbo_UnitAssignment ua2 on psouma.UnitAssignmentId = ua2.UnitAssignmentId " + "\n")
	            				 		.append("     left outer join dbo_ProductScopeObject pso2 on pso2.ProductScopeObjectId = psoum.ProductScopeObjectId and pso2.EntityElementId = ua2.ProductId and pso2.EntityId = 82 " + "\n")
	            				 		.append(") ua6 on " +
	            								 "ua6.ProductScopeObjectId = ").append(unitDefaultProductScopeLineTableAlias).append(".ProductScopeObjectId and " +
	            								 "ua6.UnitMarkerDefinitionId = pstddum.UnitMarkerDefinitionId " + "\n");
        	}	       
        	else
    		{
        		// Placeholder that supplies ua6 with all-null columns of the same names, so column
        		// expressions referring to ua6 still resolve when no scope defines a default unit.
        		joinClauseBuilder.append(" left outer join (" + "\n");
		        	
        		joinClauseBuilder.append(" select " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerAssignmentId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerId, " + "\n");
			        joinClauseBuilder.append(" null as UnitMarkerDefinitionId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectId, " + "\n");
			        joinClauseBuilder.append(" null as ProductId, " + "\n");
			        joinClauseBuilder.append(" null as UnitId " + "\n");
			        
        		joinClauseBuilder.append(" ) ua6 " + "\n");	
    		}
        	
        	if(unitAvailabilityProductScopeTypeId != null)
        	{
        		// The outer aliases carry an _a suffix because this block and the default-unit
        		// block can both be emitted into the same query.
        		joinClauseBuilder.append("left outer join dbo_ProductScopeTypeDocumentDefinition pstdd_a on pstdd_a.ProductScopeTypeId = ")
	            				 .append(unitAvailabilityProductScopeTypeId).append(" and pstdd_a.DocumentDefinitionId = @documentDefinitionId " + "\n")
	            				 
	            				 .append("left outer join dbo_ProductScopeTypeDocumentDefinitionUnitMarker pstddum_a on pstddum_a.ProductScopeTypeDocumentDefinitionId = pstdd_a.ProductScopeTypeDocumentDefinitionId " + "\n")
	            				 	.append("left outer join (" + "\n")
	            				 		.append("   select " + "\n")
	            				 		.append("     psouma.ProductScopeObjectUnitMarkerAssignmentId as ProductScopeObjectUnitMarkerAssignmentId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectUnitMarkerId as ProductScopeObjectUnitMarkerId, " + "\n")
	            				 		.append("     psoum.UnitMarkerDefinitionId as UnitMarkerDefinitionId, " + "\n")
	            				 		.append("     psoum.ProductScopeObjectId as ProductScopeObjectId, " + "\n")
	            				 		.append("     ua2.ProductId as ProductId, " + "\n")
	            				        .append("     ua2.UnitId as UnitId " + "\n")	            				        	            				 
	            				 		.append("   from " + "\n")
	            				 		.append("     dbo_ProductScopeObjectUnitMarker psoum " + "\n")	            
	            				 		.append("     left outer join dbo_ProductScopeObjectUnitMarkerAssignment psouma on psouma.ProductScopeObjectUnitMarkerId = psoum.ProductScopeObjectUnitMarkerId " + "\n")
	            				 		.append("     left outer join dbo_UnitAssignment ua2 on psouma.UnitAssignmentId = ua2.UnitAssignmentId " + "\n")
	            				 		.append("     left outer join dbo_ProductScopeObject pso2 on pso2.ProductScopeObjectId = psoum.ProductScopeObjectId and pso2.EntityElementId = ua2.ProductId and pso2.EntityId = 82 " + "\n")
	            				 		.append(") ua6_a on " +
	            								 "ua6_a.ProductScopeObjectId = ").append(unitAvailabilityProductScopeLineTableAlias).append(".ProductScopeObjectId and " +
	            								 "ua6_a.UnitMarkerDefinitionId = pstddum_a.UnitMarkerDefinitionId " + "\n");
        	}	       
        	else
    		{
        		// Same all-null placeholder as for ua6, here for ua6_a.
        		joinClauseBuilder.append(" left outer join (" + "\n");
		        	
        		joinClauseBuilder.append(" select " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerAssignmentId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectUnitMarkerId, " + "\n");
			        joinClauseBuilder.append(" null as UnitMarkerDefinitionId, " + "\n");
			        joinClauseBuilder.append(" null as ProductScopeObjectId, " + "\n");
			        joinClauseBuilder.append(" null as ProductId, " + "\n");
			        joinClauseBuilder.append(" null as UnitId " + "\n");
			        
        		joinClauseBuilder.append(" ) ua6_a " + "\n");	
    		}
        }
        
        
        // Runs after the loop so the id column lists every main and temporary alias that was
        // joined.
        String productScopeIdsColumns = this.createProductScopeIdsColumn(productScopeAliasesList);
        
        // Must run before the builders are turned into strings below, since finishing completes
        // their expressions.
        this.finishColumnQueries(
	    			isObligatoryColumnBuilder, isObligatoryColumnBuilderInitiated,
	    			isListingColumnBuilder, isListingColumnBuilderInitiated,
	    			isCompliantBaseColumnBuilder, isCompliantBaseColumnBuilderInitiated,
	    			isObligatoryTmpColumnBuilder, isObligatoryTmpColumnBuilderInitiated,
	    			isListingTmpColumnBuilder, isListingTmpColumnBuilderInitiated	    			
    			);
        
        
        columnList = this.createColumnList(isObligatoryColumnBuilder.toString(), isListingColumnBuilder.toString(), isCompliantBaseColumnBuilder.toString(), "NULL", productScopeIdsColumns);
        
        
        StringBuilder columnBuilder;
        
        // HashSet order is unspecified, so the order of the dynamic columns in the LinkedHashMap
        // is not fixed between runs.
        for(Integer productScopeTypeId : validScopeType)
        {
        	columnBuilder = scopeTypeColumnBuilderCollection.get(productScopeTypeId);
        	
        	// A type whose scopes never had a temporary alias has no temporary builder. A null
        	// builder and a false flag are passed for it.
        	this.finishColumnQuery(
        			columnBuilder, 
        			scopeTypeColumnBuilderInitiatedCollection.get(productScopeTypeId), 
        			scopeTypeTmpColumnBuilderCollection.get(productScopeTypeId), 
        			scopeTypeTmpColumnBuilderInitiatedCollection.get(productScopeTypeId)
        			);
        	
        	// The column name comes from the dynamic column mapping for the scope type. A repeated
        	// name would overwrite the earlier entry in columnList.
        	String dynamicColumnMapping = DynamicColumnsManager.getDynamicColumnMapping(BaseDocumentProductListRepository.ProductScopeTypeEntityId, productScopeTypeId);
        	columnList.put(dynamicColumnMapping, columnBuilder.toString());
        }
        
       
        
        String orderByClause = null;
        
    	// When a scope redefines the sequence, rows are sorted by that scope's ProductScopeObject
    	// sequence. Otherwise no order-by fragment is returned.
    	if(sequenceProductScopeTypeId != null)
    	{
    		joinClauseBuilder.append("left outer join dbo_ProductScopeObject psoSeq on psoSeq.ProductScopeObjectId = ")
    										.append(sequenceProductScopeLineTableAlias).append(".ProductScopeObjectId").append("\n");
    							   						   			  
    		// Rows without a matching sequence object get null here.
    		columnList.put("PsoSequence", "case when psoSeq.ProductScopeObjectId is not null then psoSeq.Sequence else null end");
    		
    		// The trailing comma makes this a leading sort key that further ordering terms must
    		// follow.
    		orderByClause = "PsoSequence,";
    	}
    	
        
        // No where clause is ever produced here. All narrowing is expressed through the joins and
        // computed columns.
        return new QueryHook(joinClauseBuilder.toString(), whereClause, orderByClause, columnList);
    }
    
    
    /**
     * Returns null when the list is null or empty, or when the first scope has no line entity
     * element id. Only the first scope is consulted.
     */
    private QueryHook createHookForProductScopeWithCategory(List<ProductScope> productScopeCollection)
    {
    	QueryHook result = null;
    	
    	if(productScopeCollection != null && !productScopeCollection.isEmpty())
    	{
    		LinkedHashMap<String, String> columnList;
    		
    		ProductScope scope = productScopeCollection.get(0);
    		 
    		Integer lineEntityElementId = scope.getLineEntityElementId();
    		
    		if(lineEntityElementId != null)
    		{
    			columnList = new LinkedHashMap<String, String>();
            		
            	// The category hook never marks a line non-compliant. This column is always the
            	// constant 0.
            	columnList.put(
    							"IsNotCompliantCategory",
    							" 0 "
            			   );
        	    
        	    
            	columnList.put(
    							"ProductScopeCategoryId",
    							" atrvpsc.AttributeEntryId "
            			   );
        	    
        	   
    			// The id is an Integer, so only its decimal digits are written into the join.
    			String s = String.valueOf(lineEntityElementId);
        	        	        	   
        		// The join refers to the prdce alias, so the base query this hook is applied to
        		// must define it.
        		result = new QueryHook(
        						 "\n left outer join dbo_AttributeValue atrvpsc on atrvpsc.AttributeId = " + s + " " +
        						 "and atrvpsc.EntityId = 82 and atrvpsc.EntityElementId = prdce.ProductId ",
        						 "", 
        						 columnList);
    		}            		        		
    	}
    	
    	return result;
    }
    
    /**
     * A null expression is passed for both quantity precision columns. Price precision is fixed at
     * 2 decimal places.
     */
    private QueryHook createHookForQuantityPrecision()
    {
    	QueryHook result;
    	
    	String whereClause = null;
    	
    	LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();
    	
    	columnList.put("QuantityPrecision", null);
    	columnList.put("AvailabilityQuantityPrecision", null);
    	
    	columnList.put("PricePrecision", "2");
    	
    	
    	result = new QueryHook(
    				"",
    				whereClause,
    				columnList
    				);
    	
    	return result;
    }
    
    /**
     * Adds the supplier columns with null expressions and no join.
     */
    private QueryHook createHookForSupplier()
    {
    	QueryHook result;
    	
    	String whereClause = null;
    	
    	LinkedHashMap<String, String> columnList = new LinkedHashMap<String, String>();

    	columnList.put("SupplierPartyRoleId", null);
    	columnList.put("SupplierName", null);
    	
    	result = new QueryHook(
    				"",
    				whereClause,
    				columnList
    				);
    	
    	return result;
    }
}
