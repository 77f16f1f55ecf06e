/*
 * Sums one measure column of dbo_SalesAggregate into a single number for an expression, using one
 * SQL query built from the operator's operands. evaluate resets three builders for the select
 * list, the from-and-join text and the where text, then loads the sales aggregate definition named
 * by the first operand. It then runs the append steps in turn; each reads operands, checks them
 * against the definition, adds text to the join or where builder, and throws on codes it does not
 * accept. The query is the select text followed by the join and where text, with the date range
 * bound as @DateStart and @DateEnd. Party role references that read the survey need
 * setCurrentContext to run before evaluate.
 */
package mobile.touch.domain.entity.survey.operators;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.salesaggregate.SalesAggregateDefinition;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveySection;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.exception.NullOperandException;
import neon.core.expressions.exception.OperandValueException;

public class SalesAggregateValueOperator
	extends BaseExpressionOperator
{
	/**
	 * Pieces of one query: the select list, the from clause with any inner joins, and the where
	 * clause. evaluate recreates all three on each call and joins them in that order.
	 */
	private StringBuilder _queryBuilder;
	private StringBuilder _joinBuilder;
	private StringBuilder _whereBuilder;
	/**
	 * Holds the finished template and the two date parameters; recreated on each evaluate.
	 */
	private DbExecuteSingleQuery _query;
	
	/**
	 * Filled by getDbConnector on first use and reused by later evaluations of this instance.
	 */
	private IDbConnector _connector;
	
	/**
	 * Set by setCurrentContext and read only by appendPartyRole for the survey client and survey
	 * concerns references, so a Survey context is needed before those references are evaluated.
	 */
	private Survey _survey;
	/**
	 * Loaded in evaluate from the definition operand; the time, product, party role and additional
	 * steps all read it, so it must be loaded before them.
	 */
	private SalesAggregateDefinition _salesAggregateDefinition;
	
	public SalesAggregateValueOperator()
	{
		super(ExpressionOperatorType.SalesAggregateValue);		
	}
	
	@Override
	public ExpressionOperand evaluate() 
		throws Exception
	{	
		BigDecimal result;
		// Everything is rebuilt here so a repeated evaluate carries no text or parameters over
		// from an earlier call.
		_query = new DbExecuteSingleQuery();
		_queryBuilder = new StringBuilder(4096).append("select\n");
		_joinBuilder = new StringBuilder(2084).append("from\n  dbo_SalesAggregate sa\n");
		_whereBuilder = new StringBuilder(2048).append("where\n");
		
		// Must run first: it writes the only where condition without a leading "and", and its id
		// is needed to load the definition.
		int salesAggregateDefinitionId = this.appendSalesAggregateDefinitionConditions();
		
		// Throws when no definition exists, before any step that reads its fields.
		this.loadSalesAggregationDefinition(salesAggregateDefinitionId);
		
		this.appendMeasureColumn();
		
		this.appendTimeRangeConditions();
		
		this.appendClientPartyRoleConditions();
		
		this.appendProductConditions();
		
		this.appendWholesalerPartyRoleConditions();
		
		// Example: measure VALUE, definition 5, mode DAY and every aggregation TOTAL give "select
		// sum(ifnull(sa.Value, 0.0)) as Value from dbo_SalesAggregate sa where
		// sa.SalesAggregateDefinitionId = 5 and date(sa.DateReportStart) >= date(@DateStart) and
		// date(sa.DateReportEnd) <= date(@DateEnd)".
		this.appendAdditionalConditions();
	
		// Join text must come before the where text, which is why steps write to separate builders
		// that are combined only here.
		_queryBuilder.append(_joinBuilder);
		_queryBuilder.append(_whereBuilder);
		_query.setQueryTemplate(_queryBuilder.toString());
		
		IDbConnector connector = this.getDbConnector();
		
		// The query returns one value, the sum column; the cast requires the connector to hand it
		// back as BigDecimal.
		result = (BigDecimal)connector.executeScalar(_query);
		
		ExpressionOperand expressionOperand = new ExpressionOperand();
		expressionOperand.setValue(result);
		
		return expressionOperand;
	}

	/**
	 * Takes either a Survey directly or a collection searched for its first Survey; any other
	 * value leaves _survey unchanged.
	 */
	@Override
	public void setCurrentContext(Object contextValue, Integer contextTableId, Integer contextElementId)
	{
		if (contextValue instanceof Survey)
		{
			_survey = (Survey)contextValue;
		}
		else if (contextValue instanceof Collection)
		{
			Iterator<EntityElement> iterator = ((Collection)contextValue).iterator();
			
			// Cleared first, so a collection without any Survey leaves no survey from an earlier
			// context.
			_survey = null;
			// Each element goes back through this method, and the loop stops at the first element
			// that sets _survey.
			while (iterator.hasNext() && _survey == null)
			{
				EntityElement entityElement = iterator.next();
				this.setCurrentContext(entityElement, contextTableId, contextElementId);
			}
		}
	}

	/**
	 * Filters sa.ExtFeatureValueId only for CATEGORIZATION; TOTAL adds nothing and any other code
	 * throws.
	 */
	private void appendAdditionalConditions()
		throws Exception
	{	
		int additionalAggregation = this.getOperandIntValue(Operand.ADDITIONAL_AGGREGATION, "ADDITIONAL_AGGREGATION");
		
		switch (additionalAggregation)
		{
			case AdditionalAggregation.TOTAL:
				break;
			case AdditionalAggregation.CATEGORIZATION:
				 int additionalReferenceValue = this.getOperandIntValue(Operand.ADDITIONAL_REFERENCE_VALUE, "ADDITIONAL_REFERENCE_VALUE");
				 
				 switch(additionalReferenceValue)
				 {
					case AdditionalReferenceValue.STATIC_VALUE:
					case AdditionalReferenceValue.SURVEY_ELEMENT_VALUE:
					case AdditionalReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE:
						// All three reference sources are handled alike: ids come from
						// ADDITIONAL_REFERENCE_ID, and the definition's extra feature must be the
						// Attribute entity type, otherwise an exception is thrown.
						Integer extFeatureEntityId = _salesAggregateDefinition.getExtFeatureEntityId();
						
						if (extFeatureEntityId == null)
						{
							throw NullOperandException.create("brak wartości definicji agregatu (ExtFeatureEntityId) dla agregacji CATEGORIZATION");
						}
						else
						{
							if (extFeatureEntityId.equals(EntityType.Attribute.getValue()))
							{
								IExpressionElement additionalReferenceIdOperand = this.getOperandValue(Operand.ADDITIONAL_REFERENCE_ID);								
								
								_whereBuilder.append("  and sa.ExtFeatureValueId");
								
								// Completes the line with " = id" or " in(...)"; for id 12 it
								// reads "  and sa.ExtFeatureValueId = 12".
								_whereBuilder = this.appendFeatureCondition(_whereBuilder, additionalReferenceIdOperand);						
							}
							else
							{									
								throw OperandValueException.create("nieobsługiwana wartość w definicji agregatu (ExtFeatureEntityId) dla agregacji CATEGORIZATION (", extFeatureEntityId, ")");
							}
						}
						break;
					default:
						throw OperandValueException.create("błędna wartość ADDITIONAL_REFERENCE_VALUE (", additionalReferenceValue, ")");
				 }
				break;
				
			default:
				throw OperandValueException.create("błędna wartość ADDITIONAL_AGGREGATION (", additionalAggregation, ")");
		}
	}

	private void appendClientPartyRoleConditions()
		throws Exception
	{	
		this.appendPartyRole(PartyRoleTypeType.CLIENT);
	}

	/**
	 * Writes the right-hand side of a condition whose column text the caller has already appended,
	 * and returns the same builder that callers assign back.
	 */
	private StringBuilder appendFeatureCondition(StringBuilder stringBuilder, 
			IExpressionElement expressionElement)			
		throws Exception
	{
		Object elementValue = expressionElement.getElementValue().getValue();
		
		Integer featureId = null;
		@SuppressWarnings("unchecked")
		List<Pair<Object, String>> listValue = null;
		
		// A single numeric value becomes an equality; any other non-null value is taken as a list
		// of pairs whose first items carry the ids.
		if (elementValue instanceof BigDecimal)
		{
			featureId = ((BigDecimal)elementValue).intValue();				
		}
		else if (elementValue != null)
		{
			listValue = (List<Pair<Object, String>>)elementValue;
		}			
		
		if (featureId == null)
		{
			// A null value or an empty list throws NullOperandException instead of writing a
			// condition.
			if (listValue == null || listValue.isEmpty())
			{
				throw NullOperandException.create("brak wartości dla ", expressionElement.toString());
			}
			else
			{
				stringBuilder.append(" in(");
				
				// i counts accepted ids so commas go only between them; a pair whose first item is
				// neither Integer nor SurveySection is skipped. For [(7,..), (section with element
				// id 12,..), ("x",..)] the text is " in(7,12)".
				int i = 0;
				for (Pair<Object, String> pair : listValue)
				{
					Object object = pair.first;
					
					// Reset for each pair so a skipped item is not written with the previous
					// pair's id.
					featureId = null;
					if (object instanceof Integer)
					{
						featureId = (Integer)object;
					}
					else if (object instanceof SurveySection)
					{
						featureId = ((SurveySection)object).getEntityElementId();
					}
					
					if (featureId != null)
					{
						if (i > 0)
						{														
							stringBuilder.append(',');
						}
						
						stringBuilder.append(featureId);										
									
						i ++;
					}
				}					
				stringBuilder.append(")\n");
			}
		}
		else
		{
			// For a BigDecimal of 12 the text is " = 12" and a newline; intValue drops any
			// fraction.
			stringBuilder.append(" = ");
			stringBuilder.append(featureId);
			stringBuilder.append("\n");
		}
		
		return stringBuilder;
	}

	/**
	 * Maps the MEASURE code to a dbo_SalesAggregate column and writes the only select item; an
	 * unknown code throws.
	 */
	private void appendMeasureColumn()
		throws Exception
	{
		String columnName = null;
		
		int operandId = Operand.MEASURE;
		int measure = this.getOperandIntValue(operandId, "MEASURE");
		
		switch (measure)
		{
			case Measure.QUANTITY:
				columnName = "Quantity";
				break;
			case Measure.VALUE:
				columnName = "Value";
				break;
			case Measure.MARKET_QUANTITY:
				columnName = "MarketQuantity";
				break;
			case Measure.MARKET_VALUE:
				columnName = "MarketValue";
				break;
				
			default:
				throw OperandValueException.create("błędna wartość MEASURE (", measure, ")");
		}		
		
		// ifnull counts a null cell as 0.0 in the sum, and the item is aliased Value whichever
		// column is summed.
		_queryBuilder.append("  sum(ifnull(sa.");
		_queryBuilder.append(columnName);
		_queryBuilder.append(", 0.0)) as Value\n");
	}
	
	/**
	 * Shared by the client and wholesaler steps; the role picks the operand ids, the sa column,
	 * the join alias and the definition fields, so both roles follow the same rules.
	 */
	private void appendPartyRole(PartyRoleTypeType partyRoleTypeType)
		throws Exception
	{
		IExpressionElement aggregationOperand = this.getPartyRoleOperandTypeValue(partyRoleTypeType, PartyRoleOperand.AGGREGATION);
		BigDecimal aggregation = (BigDecimal)aggregationOperand.getElementValue().getValue();
		
		// The aggregation operand is required; a null value throws.
		if (aggregation == null)
		{
			throw NullOperandException.create("brak ", partyRoleTypeType.toString(), "_AGGREGATION");
		}
		
		// TOTAL adds no condition for this role.
		if (aggregation.intValue() != PartyRoleAggregation.TOTAL)
		{
			String featureColumnName = this.getPartyRoleFeatureColumnMapping(partyRoleTypeType);
			String attributeValueAlias = this.getAttributeValueAlias(partyRoleTypeType);
					
			IExpressionElement referenceValueOperand = this.getPartyRoleOperandTypeValue(partyRoleTypeType, PartyRoleOperand.REFERENCE_VALUE);
			IExpressionElement referenceIdOperand = this.getPartyRoleOperandTypeValue(partyRoleTypeType, PartyRoleOperand.REFERENCE_ID);
			
			BigDecimal tmp = (BigDecimal)referenceValueOperand.getElementValue().getValue();			
			// A null reference value becomes 0, which matches no reference code, so each
			// aggregation below then throws.
			Integer referenceValue = (tmp != null) ? tmp.intValue() : 0;
			
			Integer partyRoleId;
			
			switch (aggregation.intValue())
			{
				case PartyRoleAggregation.TOTAL:
					break;
				case PartyRoleAggregation.PARTY_ROLE:
					// Set only by the two survey references; the other sources write their
					// condition at once and leave it null.
					partyRoleId = null;
					
					switch (referenceValue)
					{
						case PartyRoleReferenceValue.SURVEY_CLIENT_PARTY_ROLE:
							// Reads the survey given to setCurrentContext.
							partyRoleId = _survey.getClientPartyRoleId();
							break;
						case PartyRoleReferenceValue.SURVEY_CONCERNS_PARTY_ROLE:
							partyRoleId = _survey.getConcernsPartyRoleId();
							break;
						case PartyRoleReferenceValue.STATIC_VALUE:
						case PartyRoleReferenceValue.SURVEY_ELEMENT_VALUE:
						case PartyRoleReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE:
							_whereBuilder.append("  and sa.");
							_whereBuilder.append(featureColumnName);
							
							_whereBuilder = this.appendFeatureCondition(_whereBuilder, referenceIdOperand);
							
							break;
						default:
							throw OperandValueException.create("błędna wartość ", partyRoleTypeType.toString(), "_REFERENCE_VALUE dla agregacji PARTY_ROLE (", referenceValue, ")");
					}					
					
					// A survey reference that yields a null id adds no filter, so the sum covers
					// every party of this role.
					if (partyRoleId != null)
					{
						_whereBuilder.append("  and sa.");
						_whereBuilder.append(featureColumnName);
						
						_whereBuilder.append(" = ");
						_whereBuilder.append(partyRoleId);
						_whereBuilder.append("\n");
					}
					
					break;
					
				case PartyRoleAggregation.PARTY_ROLES:
					// PARTY_ROLES accepts only the survey matrix source; any other code throws.
					if (referenceValue != PartyRoleReferenceValue.SURVEY_MATRIX_VALUE)
					{
						throw OperandValueException.create("błędna wartość ", partyRoleTypeType.toString(), "_REFERENCE_VALUE dla agregacji PARTY_ROLES (", referenceValue, ")");
					}
					
					_whereBuilder.append("  and sa.");
					_whereBuilder.append(featureColumnName);
					
					_whereBuilder = this.appendFeatureCondition(_whereBuilder, referenceIdOperand);
					
					break;
					
				case PartyRoleAggregation.CATEGORIZATION:			
					
					// CATEGORY gives the attribute id used for the join or compared with the
					// definition below.
					IExpressionElement categoryOperand = this.getPartyRoleOperandTypeValue(partyRoleTypeType, PartyRoleOperand.CATEGORY);
					
					tmp = (BigDecimal)categoryOperand.getElementValue().getValue();
					
					Integer attributeId = null;
					if (tmp != null)
					{
						attributeId = tmp.intValue();
					}
					
					switch (referenceValue)
					{
						case PartyRoleReferenceValue.STATIC_VALUE:
						case PartyRoleReferenceValue.SURVEY_ELEMENT_VALUE:
						case PartyRoleReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE:
							
								Integer entityId = this.getPartyRoleFeatureEntityId(partyRoleTypeType);
								Integer entityElementId = this.getPartyRoleFeatureEntityElementId(partyRoleTypeType);
								
								// With no feature entity in the definition, the role column is
								// joined to values of the category attribute for EntityId 33 and
								// the attribute entry is filtered; the role's own alias keeps
								// client and wholesaler joins apart in one query.
								if (entityId == null)
								{
									_joinBuilder.append("  inner join dbo_AttributeValue ");
									_joinBuilder.append(attributeValueAlias);				
									_joinBuilder.append(" on ");
									_joinBuilder.append(attributeValueAlias);
									_joinBuilder.append(".AttributeId = ");
									_joinBuilder.append(attributeId);
									
									_joinBuilder.append(" and ");
									_joinBuilder.append(attributeValueAlias);
									_joinBuilder.append(".EntityId = 33 and ");
									
									_joinBuilder.append(attributeValueAlias);
									_joinBuilder.append(".EntityElementId = sa.");
									_joinBuilder.append(featureColumnName);
									_joinBuilder.append(" and ");
								
									_joinBuilder.append(attributeValueAlias);
									_joinBuilder.append(".AttributeEntryId ");
									
									// Example for CLIENT, attribute 7, entry 40: "inner join
									// dbo_AttributeValue av_cl on av_cl.AttributeId = 7 and
									// av_cl.EntityId = 33 and av_cl.EntityElementId =
									// sa.ClientFeatureValueId and av_cl.AttributeEntryId = 40".
									_joinBuilder = this.appendFeatureCondition(_joinBuilder, referenceIdOperand);
								}
								else
								{
									// When the definition's feature is the Attribute entity with
									// the same element id as the category, the role column is
									// filtered directly with no join; any other feature entity
									// throws.
									if (entityId.equals(EntityType.Attribute.getValue()) && 
											entityElementId != null && entityElementId.equals(attributeId))
									{
										_whereBuilder.append("  and sa.");
										_whereBuilder.append(featureColumnName);
										
										_whereBuilder = this.appendFeatureCondition(_whereBuilder, referenceIdOperand);										
									}
									else
									{									
										throw OperandValueException.create("nieobsługiwana wartość w definicji agregatu (FeatureEntityId) dla agregacji CATEGORIZATION dla ", partyRoleTypeType.toString(), "(", entityId, ")");
									}
								}
							
							break;
							
						default:
							throw OperandValueException.create("błędna wartość ", partyRoleTypeType.toString(), "_REFERENCE_VALUE dla agregacji CATEGORIZATION (", referenceValue, ")");
					}
					break;
					
				default:
					throw OperandValueException.create("błędna wartość ", partyRoleTypeType.toString(), "_AGGREGATION (", aggregation, ")");
			}
		}
	}
	
	/**
	 * Adds product filters unless PRODUCT_AGGREGATION is TOTAL; the definition's product feature
	 * entity decides whether sa.ProductFeatureValueId is filtered directly or through a join.
	 */
	private void appendProductConditions()
		throws Exception
	{	
		int operandId = Operand.PRODUCT_AGGREGATION;
		int productAggregation = this.getOperandIntValue(operandId, "PRODUCT_AGGREGATION");
		
		if (productAggregation != ProductAggregation.TOTAL)
		{
			IExpressionElement productReferenceIdOperand = this.getOperandValue(Operand.PRODUCT_REFERENCE_ID);
			
			Integer productFeatureEntityId = _salesAggregateDefinition.getProductFeatureEntityId();
			Integer productFeatureEntityElementId = _salesAggregateDefinition.getProductFeatureEntityElementId();
			
			int productReferenceValue = this.getOperandIntValue(Operand.PRODUCT_REFERENCE_VALUE, "PRODUCT_REFERENCE_VALUE", 0);
			
			switch(productAggregation)
			{
				case ProductAggregation.TOTAL:					
					break;
					
				case ProductAggregation.PRODUCT:
					// PRODUCT takes sources 1 to 3; PRODUCTS below takes only the matrix source,
					// and each throws on other codes.
					switch(productReferenceValue)
					{
						case ProductReferenceValue.STATIC_VALUE:
						case ProductReferenceValue.SURVEY_ELEMENT_VALUE:
						case ProductReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE:
							this.appendProductOrProductCatalogEntryCondition(productReferenceIdOperand, productFeatureEntityId, "PRODUCT");
							break;
							
						default:
							throw OperandValueException.create("błędna wartość PRODUCT_REFERENCE_VALUE dla agregacji produktu PRODUCT (", productReferenceValue, ")");
					}
					
					break;
					
				case ProductAggregation.PRODUCTS:
					
					if (productReferenceValue != ProductReferenceValue.SURVEY_MATRIX_VALUE)
					{
						throw OperandValueException.create("błędna wartość PRODUCT_REFERENCE_VALUE dla agregacji produktu PRODUCTS (", productReferenceValue, ")");
					}

					this.appendProductOrProductCatalogEntryCondition(productReferenceIdOperand, productFeatureEntityId, "PRODUCTS");
					break;
					
				case ProductAggregation.CATEGORIZATION:					
					// PRODUCT_CATEGORY gives the attribute whose entries are matched against the
					// reference ids.
					int productCategoryAttributeId = this.getOperandIntValue(Operand.PRODUCT_CATEGORY, "PRODUCT_CATEGORY");
					
					switch (productReferenceValue)
					{
						case ProductReferenceValue.STATIC_VALUE:
						case ProductReferenceValue.SURVEY_ELEMENT_VALUE:
						case ProductReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE:
							if (productFeatureEntityId == null)
							{
								throw NullOperandException.create("brak wartości definicji agregatu (ProductFeatureEntityId) dla agregacji produktu CATEGORIZATION");
							}
							else
							{
								// Product and catalog-entry features both join dbo_AttributeValue
								// as av_prd, differing only in the EntityId compared, 82 or 84.
								if (productFeatureEntityId.equals(EntityType.Product.getValue()))
								{
									
									_joinBuilder.append("  inner join dbo_AttributeValue av_prd on av_prd.AttributeId = ");
									_joinBuilder.append(productCategoryAttributeId);
									_joinBuilder.append(" and av_prd.EntityId = 82 and av_prd.EntityElementId = sa.ProductFeatureValueId ");
									_joinBuilder.append(" and av_prd.AttributeEntryId ");
									
									_joinBuilder = this.appendFeatureCondition(_joinBuilder, productReferenceIdOperand);
								}
								else if (productFeatureEntityId.equals(EntityType.ProductCatalogEntry.getValue()))
								{
									_joinBuilder.append("  inner join dbo_AttributeValue av_prd on av_prd.AttributeId = ");
									_joinBuilder.append(productCategoryAttributeId);
									_joinBuilder.append(" and av_prd.EntityId = 84 and av_prd.EntityElementId = sa.ProductFeatureValueId ");
									_joinBuilder.append(" and av_prd.AttributeEntryId ");
									
									_joinBuilder = this.appendFeatureCondition(_joinBuilder, productReferenceIdOperand);
								}
								else if (productFeatureEntityId.equals(EntityType.Attribute.getValue()) && 
										productFeatureEntityElementId != null && productFeatureEntityElementId.equals(productCategoryAttributeId))
								{
									// The definition's feature is the Attribute entity whose
									// element id equals the category, so the column is compared
									// directly.
									_whereBuilder.append("  and sa.ProductFeatureValueId ");
									
									_whereBuilder = this.appendFeatureCondition(_whereBuilder, productReferenceIdOperand);										
								}
								else
								{									
									throw OperandValueException.create("nieobsługiwana wartość definicji agregatu (ProductFeatureEntityId) dla agregacji produktu CATEGORIZATION (", productFeatureEntityId, ")");
								}
							}

							break;
							
						default:
							throw OperandValueException.create("błędna wartość PRODUCT_REFERENCE_VALUE dla agregacji produktu CATEGORIZATION (", productReferenceValue, ")");
					}
					
					break;
					
				default:
					throw OperandValueException.create("błędna wartość PRODUCT_AGGREGATION (", productAggregation, ")");
			}
		}
	}

	/**
	 * Used by PRODUCT and PRODUCTS; productTypeName only appears in the exception text.
	 */
	private void appendProductOrProductCatalogEntryCondition(IExpressionElement productReferenceIdOperand, Integer productFeatureEntityId, String productTypeName)
			throws Exception
	{
		if (productFeatureEntityId == null)
		{
			throw LibraryException.create("brak wartości definicji agregatu (ProductFeatureEntityId) dla agregacji produktu ", productTypeName);
		}
		else if (productFeatureEntityId.equals(EntityType.Product.getValue()))
		{
			// For a Product feature the reference ids are compared with sa.ProductFeatureValueId
			// itself.
			_whereBuilder.append("  and sa.ProductFeatureValueId ");
			
			_whereBuilder = this.appendFeatureCondition(_whereBuilder, productReferenceIdOperand);										
		}
		else if (productFeatureEntityId.equals(EntityType.ProductCatalogEntry.getValue()))
		{
			// For a catalog-entry feature the join matches reference ids against pce.ProductId, so
			// "pce.ProductId" is followed by " = 9" or " in(...)".
			_joinBuilder.append("  inner join dbo_ProductCatalogEntry pce on pce.ProductCatalogEntryId = sa.ProductFeatureValueId and pce.ProductId \n");
			
			_joinBuilder = this.appendFeatureCondition(_joinBuilder, productReferenceIdOperand);																				
		}
		else 
		{									
			throw LibraryException.create("nieobsługiwana wartość definicji agregatu (ProductFeatureEntityId) dla agregacji produktu ", productTypeName, " (", productFeatureEntityId, ")");
		}
	}

	/**
	 * Reads the definition id, writes the first where condition and returns the id for loading; a
	 * null operand gives id 0.
	 */
	private int appendSalesAggregateDefinitionConditions()
		throws Exception
	{
		int salesAggregateDefinitionId = 0;
		
		IExpressionElement salesAggregateDefinitionOperand = this.getOperandValue(Operand.SALES_AGGREGATE_DEFINITION);
		
		BigDecimal tmp = (BigDecimal)salesAggregateDefinitionOperand.getElementValue().getValue();
		
		if (tmp != null)
		{
			salesAggregateDefinitionId = tmp.intValue();
		}
		
		// No leading "and": this must be the first condition after "where".
		_whereBuilder.append("sa.SalesAggregateDefinitionId = ");
		_whereBuilder.append(salesAggregateDefinitionId);
		_whereBuilder.append("\n");
		
		return salesAggregateDefinitionId;
	}
	
	/**
	 * Both dates are always bound as parameters, even when the mode below adds no time condition.
	 */
	private void appendTimeRangeConditions()
		throws Exception
	{	
		IExpressionElement beginTimeRangeOperand = this.getOperandValue(Operand.BEGIN_TIME_RANGE);
		IExpressionElement endTimeRangeOperand = this.getOperandValue(Operand.END_TIME_RANGE);
		
		Date beginTimeRange = (Date)beginTimeRangeOperand.getElementValue().getValue();
		Date endTimeRange = (Date)endTimeRangeOperand.getElementValue().getValue();
		
		_query.addSingleParameter("@DateStart", DbType.DateTime, beginTimeRange);
		_query.addSingleParameter("@DateEnd", DbType.DateTime, endTimeRange);
		
		// The mode comes from the loaded definition, not from an operand.
		switch (_salesAggregateDefinition.getSalesTimeAggregateModeId())
		{
			case SalesTimeAggregateMode.PERIOD:
				// PERIOD keeps rows whose time period has the definition's period type and whose
				// start or end date lies inside the range, comparing dates only.
				_whereBuilder.append(
					"  and sa.TimePeriodId in (select tp.TimePeriodId\n");
				_whereBuilder.append("                            from dbo_TimePeriod tp\n");
				_whereBuilder.append("                           where tp.TimePeriodTypeId = ");
				_whereBuilder.append(_salesAggregateDefinition.getTimePeriodTypeId());
				_whereBuilder.append("\n                             and (date(tp.StartDate) between date(@DateStart) and date(@DateEnd) \n");
				_whereBuilder.append("                                  or\n");
				_whereBuilder.append("                                  date(tp.EndDate) between date(@DateStart) and date(@DateEnd))\n");
				_whereBuilder.append("                         )\n");
				break;
				
			case SalesTimeAggregateMode.DAY:
				// DAY keeps rows whose report start and end dates both lie inside the range.
				_whereBuilder.append("  and date(sa.DateReportStart) >= date(@DateStart) and date(sa.DateReportEnd) <= date(@DateEnd)\n");
				break;
				
			// Any other mode leaves the query without a time filter.
			default:
				break;
		}
	}

	private void appendWholesalerPartyRoleConditions()
		throws Exception
	{	
		this.appendPartyRole(PartyRoleTypeType.WHOLESALER);
	}
	
	//Pobiera Alias dla tabeli z wartościami atrybutów na podstawie typu roli
	private String getAttributeValueAlias(PartyRoleTypeType partyRoleTypeType)
	{
		// Distinct aliases let the client and wholesaler joins appear together in one query.
		switch (partyRoleTypeType)
		{
			case CLIENT:
				return "av_cl";
				
			case WHOLESALER:
				return "av_wh";
				
			default:
				return "av_none";
		}
	}
	
	private IDbConnector getDbConnector()
		throws Exception
	{
		// Fetched once; later evaluations of this instance reuse the same connector.
		if (_connector == null)
		{
			_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();			
		}
		
		return _connector;
	}
	
	//Pobiera nazwę kolumny w tabeli SalesAggregate na podstawie typu roli
	private String getPartyRoleFeatureColumnMapping(PartyRoleTypeType partyRoleTypeType)
	{
		// Wholesalers are filtered through the Supplier column of dbo_SalesAggregate.
		switch (partyRoleTypeType)
		{
			case CLIENT:
				return "ClientFeatureValueId";
				
			case WHOLESALER:
				return "SupplierFeatureValueId";
				
			default:
				return null;
		}
	}
	
	//Pobiera Id entity elementu definicji agregatu sprzedaży dla zadanego PartyRoleType
	private Integer getPartyRoleFeatureEntityElementId(PartyRoleTypeType partyRoleTypeType)
	{
		switch (partyRoleTypeType)
		{
			case CLIENT:
				return _salesAggregateDefinition.getClientFeatureEntityElementId();
				
			case WHOLESALER:
				return _salesAggregateDefinition.getSupplierFeatureEntityElementId();
				
			default:
				return null;
		}		
	}
	
	//Pobiera Id encji elementu definicji agregatu sprzedaży dla zadanego PartyRoleType
	private Integer getPartyRoleFeatureEntityId(PartyRoleTypeType partyRoleTypeType)
	{
		// Used with getPartyRoleFeatureEntityElementId to tell appendPartyRole whether to join or
		// to compare the role column directly.
		switch (partyRoleTypeType)
		{
			case CLIENT:
				return _salesAggregateDefinition.getClientFeatureEntityId();
				
			case WHOLESALER:
				return _salesAggregateDefinition.getSupplierFeatureEntityId();
				
			default:
				return null;
		}		
	}
	
	//Pobiera IExpressionElement odpowiadający zadanemy PartyRoleType i operand PartyRoleOperand
	private IExpressionElement getPartyRoleOperandTypeValue(PartyRoleTypeType partyRoleType, PartyRoleOperand partyRoleOperand)
		throws Exception
	{
		// Each combination of the two enums sets an operand id, for example WHOLESALER with
		// REFERENCE_ID gives 17.
		int operandId = -1;
		
		switch (partyRoleType)
		{
			case CLIENT:
				switch (partyRoleOperand)
				{
					case AGGREGATION:
						operandId = Operand.CLIENT_AGGREGATION;
						break;
					case CATEGORY:
						operandId = Operand.CLIENT_CATEGORY;
						break;
					case REFERENCE_VALUE:
						operandId = Operand.CLIENT_REFERENCE_VALUE;
						break;
					case REFERENCE_ID:
						operandId = Operand.CLIENT_REFERENCE_ID;
						break;
				}
				break;
				
			case WHOLESALER:
				switch (partyRoleOperand)
				{
					case AGGREGATION:
						operandId = Operand.WHOLESALER_AGGREGATION;
						break;
					case CATEGORY:
						operandId = Operand.WHOLESALER_CATEGORY;
						break;
					case REFERENCE_VALUE:
						operandId = Operand.WHOLESALER_REFERENCE_VALUE;
						break;
					case REFERENCE_ID:
						operandId = Operand.WHOLESALER_REFERENCE_ID;
						break;
				}
				break;
		}		
		
		return this.getOperandValue(operandId);
	}
	
	private void loadSalesAggregationDefinition(int salesAggregateDefinitionId)
		throws Exception
	{
		// A null result stops evaluation here, before any step reads the definition.
		_salesAggregateDefinition = SalesAggregateDefinition.find(salesAggregateDefinitionId);
		
		if (_salesAggregateDefinition == null)
		{
			throw LibraryException.create("Brak definicji agregatu sprzedażowego dla id = ", salesAggregateDefinitionId);
		}
	}

	/**
	 * Codes of the ADDITIONAL_AGGREGATION operand.
	 */
	private static final class AdditionalAggregation
	{
		private static final int TOTAL = 1;
		private static final int CATEGORIZATION = 2;
	}

	/**
	 * Sources accepted for additional categorization; all three are handled the same way.
	 */
	private static final class AdditionalReferenceValue
	{
		private static final int STATIC_VALUE = 1;
		private static final int SURVEY_ELEMENT_VALUE = 2;
		private static final int SURVEY_CURRENT_SECTION_ELEMENT_VALUE = 3;
	}

	/**
	 * MEASURE codes, each mapped to one summed column.
	 */
	private static final class Measure
	{
		private static final int QUANTITY = 1;
		private static final int VALUE = 2;
		private static final int MARKET_QUANTITY = 3;
		private static final int MARKET_VALUE = 4;
	}

	/**
	 * Compared with the definition's SalesTimeAggregateModeId; DAY is 1 and PERIOD is 2.
	 */
	private static final class SalesTimeAggregateMode
	{
		private static final int PERIOD = 2;
		private static final int DAY = 1;
	}

	/**
	 * Operand positions passed to getOperandValue and getOperandIntValue.
	 */
	private static final class Operand
	{
		private static final int SALES_AGGREGATE_DEFINITION = 0;
		private static final int MEASURE = 1;
		private static final int BEGIN_TIME_RANGE = 3;
		private static final int END_TIME_RANGE = 5;
		private static final int CLIENT_AGGREGATION = 6;
		private static final int CLIENT_CATEGORY = 7;
		private static final int CLIENT_REFERENCE_VALUE = 8;
		private static final int CLIENT_REFERENCE_ID = 9;
		private static final int PRODUCT_AGGREGATION = 10;
		private static final int PRODUCT_CATEGORY = 11;
		private static final int PRODUCT_REFERENCE_VALUE = 12;
		private static final int PRODUCT_REFERENCE_ID = 13;
		private static final int WHOLESALER_AGGREGATION = 14;
		private static final int WHOLESALER_CATEGORY = 15;
		private static final int WHOLESALER_REFERENCE_VALUE = 16;
		private static final int WHOLESALER_REFERENCE_ID = 17;
		
		private static final int ADDITIONAL_AGGREGATION = 18;
		private static final int ADDITIONAL_REFERENCE_VALUE = 19;
		private static final int ADDITIONAL_REFERENCE_ID = 20;
	}

	/**
	 * Shared by the client and wholesaler aggregation operands.
	 */
	private static final class PartyRoleAggregation
	{
		private static final int TOTAL = 1;
		private static final int PARTY_ROLE = 2;
		private static final int PARTY_ROLES = 3;
		private static final int CATEGORIZATION = 4;
	}

	/**
	 * These codes differ from the product ones: STATIC_VALUE is 3 here but 1 in
	 * ProductReferenceValue, so the two sets must not be mixed.
	 */
	private static final class PartyRoleReferenceValue
	{
		private static final int STATIC_VALUE = 3;
		private static final int SURVEY_CLIENT_PARTY_ROLE = 1;
		private static final int SURVEY_CONCERNS_PARTY_ROLE = 2;
		private static final int SURVEY_ELEMENT_VALUE = 4;
		private static final int SURVEY_CURRENT_SECTION_ELEMENT_VALUE = 5;
		private static final int SURVEY_MATRIX_VALUE = 6;
	}

	/**
	 * Codes of the PRODUCT_AGGREGATION operand; TOTAL skips all product filtering.
	 */
	private static final class ProductAggregation
	{
		private static final int TOTAL = 1;
		private static final int PRODUCT = 2;
		private static final int PRODUCTS = 3;
		private static final int CATEGORIZATION = 4;
	}

	/**
	 * PRODUCT uses sources 1 to 3, PRODUCTS only SURVEY_MATRIX_VALUE.
	 */
	private static final class ProductReferenceValue
	{
		private static final int STATIC_VALUE = 1;
		private static final int SURVEY_ELEMENT_VALUE = 2;
		private static final int SURVEY_CURRENT_SECTION_ELEMENT_VALUE = 3;
		private static final int SURVEY_MATRIX_VALUE = 4;
	}

	/**
	 * Selects which operand set, sa column, join alias and definition fields appendPartyRole uses.
	 */
	enum PartyRoleTypeType
	{
		CLIENT,
		WHOLESALER
	}

	/**
	 * Operand kinds that getPartyRoleOperandTypeValue turns into Operand ids for the given role.
	 */
	enum PartyRoleOperand
	{
		AGGREGATION,
		CATEGORY,
		REFERENCE_VALUE,
		REFERENCE_ID
	}
}
