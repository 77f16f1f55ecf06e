/*
 * Reads one attribute value of an additional fact instance from the local database, after first
 * narrowing the instances by the value of a second attribute. evaluate builds the SQL text in one
 * shared StringBuilder in a fixed order: the select list, a source that appendReferenceValue
 * chooses, the filter joins and condition from appendFilterAttributeValue, then the return joins
 * and the where clause. Each helper also adds its named parameters to the same query object.
 * setCurrentContext must run before evaluate, because it supplies the survey and the current
 * section's entity type and element id. A value is returned only when exactly one row matches.
 */
package mobile.touch.domain.entity.survey.operators;

import zallatia.common.Date;
import zallatia.common.SqlDateFormatter;
import zallatia.common.entity.EntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.IDbConnector;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.Survey;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;
import neon.core.expressions.IExpressionElement;
import neon.core.expressions.exception.OperandValueException;

public final class AdditionalFactValueOperator
	extends BaseExpressionOperator
{
	/** Konstruktor. */
	public AdditionalFactValueOperator()
	{
		// The operator type passed to the base class ties this class to the AdditionalFactValue
		// operator kind.
		super(ExpressionOperatorType.AdditionalFactValue);
		
		// The builder is created once with room for 4096 characters (4 * 1024), and every evaluate
		// call clears and reuses it. Because of this, two evaluate calls on one instance must not
		// overlap.
		_queryBuilder = new StringBuilder(4 * 1024);
	}
	
	/** Wykonywanie operacji. */
	@Override
	public final ExpressionOperand evaluate()
		throws Exception
	{
		// The operand starts without a value. It is returned like that when no survey is set or
		// when the query does not yield exactly one row.
		ExpressionOperand rs = new ExpressionOperand();
		
		//Pobranie ankiety bazowej
		if (_surveyRef != null)
		{
			//Inicjalizacja zapytania
			DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			// Clearing the builder drops the previous evaluation's SQL, so each call starts again
			// from the select list alone.
			_queryBuilder.setLength(0);
			// The select text ends with "from", so the next piece appended must be a source
			// aliased afi, which appendReferenceValue supplies.
			_queryBuilder.append(QUERY_SELECT_TEXT);
			
			//Wyliczenie wartości i dodanie do zapytania parametrów
			int additionalFactType = getOperandIntValue(Operand.ADDITIONAL_FACT_TYPE, OPERAND_ADDITIONAL_FACT_TYPE);
			
			// The definition id is kept and passed on, because the UNUSED reference mode uses it
			// as the concerns element id for independent facts.
			int definitionId = appendAdditionalFactDefinitionId(query);
			
			// This must come directly after the select text. It appends the from-source, and every
			// later join refers to that source's afi alias.
			appendReferenceValue(query, additionalFactType, definitionId);
			
			// Joins the filter attribute's value rows for each instance. The condition appended
			// next continues this join's on clause.
			_queryBuilder.append(QUERY_WHERE_TEXT_PART_1);
			
			// Adds the filter condition and the @FilterValue parameter. Which condition is used
			// depends on the filter attribute's value type.
			appendFilterAttributeValue(query);
			
			// Joins the return attribute's value for the same instance and appends the where
			// clause on definition, concerns entity and concerns element.
			_queryBuilder.append(QUERY_WHERE_TEXT_PART_2);
			
			// The return type is not a query parameter. It is kept only to convert the raw string
			// read below.
			AttributeValueType returnAttributeType = appendReturnAttribute(query);
			
			//Pobranie wartości
			query.setQueryTemplate(_queryBuilder.toString());
			
			// The connector is created on first use and reused by later evaluations.
			IDbConnector connector = getDbConnector();
			IDataReader reader = connector.executeReader(query);
			
			String resultValue = null;
			int rowsReturned = 0;
			
			// Reading stops after a second row, because only uniqueness matters. Zero rows leave
			// resultValue null, one row keeps its value, and two or more rows count as ambiguous
			// and yield no value.
			while (reader.nextResult() && rowsReturned < 2)
			{
				rowsReturned++;
				// Column 0 is the single value column of the select list, and it is read as a
				// string whatever the attribute type.
				resultValue = reader.getString(0);
			}
			
			reader.close();
			
			//Jeśli znaleziono tylko jeden wiersz - jest unikalny i zwracamy wartość
			if (rowsReturned == 1)
			{
				// For example, a single row holding "12" with a Decimal return type yields
				// BigDecimal 12. A null column yields null as the value.
				Object value = convertReturnValue(resultValue, returnAttributeType);
				rs.setValue(value);
			}
		}
		
		return rs;
	}
	
	/** Ustawienie kontekstu dla operatora. */
	@Override
	public final void setCurrentContext(Object currentContext, Integer entityId, Integer currentEntityElementId)
	{
		// A Survey context replaces the stored survey reference. A context that is neither a
		// Survey nor a Collection leaves the previous survey reference in place.
		if (currentContext instanceof Survey)
		{
			// The survey is held weakly, so this operator does not keep it alive. evaluate checks
			// only that the reference object itself is set.
			_surveyRef = new WeakReference<Survey>((Survey)currentContext);
		}
		else if (currentContext instanceof Collection)
		{
			// Each element is passed back into this method, so a Survey anywhere in the collection
			// is picked up, including one inside a nested collection.
			Iterator<EntityElement> iterator = ((Collection)currentContext).iterator();
			// The reference is reset first, so the loop stops at the first Survey found. A
			// collection with no Survey leaves the reference null, and evaluate then returns an
			// empty operand.
			_surveyRef = null;
			
			while (iterator.hasNext() && _surveyRef == null)
			{
				EntityElement context = iterator.next();
				setCurrentContext(context, entityId, currentEntityElementId);
			}
		}
		
		// The section entity type and element id are stored for every context, even when no survey
		// is found. The recursive calls store the same two values again.
		_surveySectionEntityId = entityId;
		_surveySectionEntityElementId = currentEntityElementId;
	}
	
	/** Pobranie identyfikatora encji, której dotyczy indywidualna cecha dodatkowa. */
	private int getConcernsEntityId(int additionalFactType)
		throws OperandValueException
	{
		int value;
		
		// Maps the additional fact type (1 to 5) to the entity type id that the fact instances are
		// attached to. For example, PRODUCT (3) maps to EntityType.Product's value. INDEPENDENT
		// maps to the definition entity, which fits the UNUSED mode that uses the definition id as
		// element id.
		switch (additionalFactType)
		{
			case AdditionalFactType.INDEPENDENT:
				value = EntityType.AdditionalFactDefinition.getValue();
				break;
			case AdditionalFactType.PARTY_ROLE:
				value = EntityType.PartyRole.getValue();
				break;
			case AdditionalFactType.PRODUCT:
				value = EntityType.Product.getValue();
				break;
			case AdditionalFactType.PRODUCT_CATALOG_ENTRY:
				value = EntityType.ProductCatalogEntry.getValue();
				break;
			case AdditionalFactType.ATTRIBUTE:
				value = EntityType.AttributeEntry.getValue();
				break;
			default:
				// Any other type, such as 0 or 6, fails the evaluation and puts the value in the
				// message.
				throw OperandValueException.create(ERROR_ADDITIONAL_FACT_TYPE_UNSUPPORTED_VALUE, additionalFactType, ERROR_PARENTHESIS_AND_COMA);
		}
		
		return value;
	}
	
	/** Dołączenie z query wartości operandu zwiazanego z ADDITIONAL_FACT_DEFINITION. */
	private int appendAdditionalFactDefinitionId(DbExecuteSingleQuery query)
		throws Exception
	{
		// The definition id fills @AdditionalFactDefinitionId in the final where clause.
		int definitionId = getOperandIntValue(Operand.ADDITIONAL_FACT_DEFINITION, OPERAND_ADDITIONAL_FACT_DEFINITION);
		query.addSingleParameter(PARAM_ADDITIONAL_FACT_DEFINITION_ID, DbType.Integer, definitionId);
		
		return definitionId;
	}
	
	/** Dołączenie z query wartości operandów związanych z cechami filtrowanymi. */
	private void appendFilterAttributeValue(DbExecuteSingleQuery query)
		throws Exception
	{
		//Pobranie i dodanie do query id filtrowego atrybutu
		int filterAttributeId = getOperandIntValue(Operand.FILTER_ATTRIBUTE, OPERAND_FILTER_ATTRIBUTE);
		// The filter attribute id fills @FilterAttributeId in the first attribute join.
		query.addSingleParameter(PARAM_FILTER_ATTRIBUTE_ID, DbType.Integer, filterAttributeId);
		
		//Pobranie typu filtrowanego atrybutu
		int filterAttributeValueTypeId = getOperandIntValue(Operand.FILTER_ATTRIBUTE_VALUE_TYPE_ID, OPERAND_FILTER_ATTRIBUTE_VALUE_TYPE_ID);
		// The value type chosen here decides, below, both the SQL condition text and the
		// parameter's DbType.
		AttributeValueType filterAttributeType = AttributeValueType.getType(filterAttributeValueTypeId);
		
		//Pobranie filtrowacej wartości
		IExpressionElement filterValueOperand = getOperand(Operand.FILTER_REFERENCE_VALUE);
		// The filter value is read as a general element value, not as an int, because it may be
		// text, a number, a date or a flag.
		Object filterValue = filterValueOperand.getElementValue().getValue();
		
		// A null filter value fails at once, since none of the conditions below can compare
		// against it.
		if (filterValue == null)
		{
			throw OperandValueException.create(ERROR_FILTER_REFERENCE_VALUE_UNSPECIFIED_VALUE);
		}
		
		//Odpowiednie dołączenie parametru
		DbType filterValueDbType;
		String joinClause;
		
		// Each branch sets the condition text and the DbType as a pair, or throws. So joinClause
		// is always set when the code reaches the append below.
		switch (filterAttributeType)
		{
			case Text:
				joinClause = CONDITION_FOR_TEXT_FILTER_VALUE;
				filterValueDbType = DbType.Text;
				
				// Text filters compare the stored value as text, so other values are turned into
				// their string form. For example, Integer 5 becomes "5".
				if (filterValue instanceof String == false)
				{
					filterValue = filterValue.toString();
				}
				break;
			case DateTime:
			case ShortDate:
			case Time:
				joinClause = CONDITION_FOR_DATETIME_FILTER_VALUE;
				filterValueDbType = DbType.DateTime;
				
				// Date-like filters accept a Date, or a string that SqlDateFormatter can parse.
				// The condition wraps both sides in datetime(), so they are compared in the same
				// form.
				if (filterValue instanceof Date == false)
				{
					if (filterValue instanceof String == true)
					{
						filterValue = SqlDateFormatter.parse((String)filterValue);
					}
					else
					{
						throw OperandValueException.create(ERROR_FILTER_REFERENCE_VALUE_WRONG_TYPE, filterAttributeType.name(), '.');
					}
				}
				break;
			case Boolean:
				// Boolean filters share the numeric condition, which casts the stored value to a
				// number. So a Boolean, BigDecimal, Integer or numeric string is accepted.
				joinClause = CONDITION_FOR_NUMBER_FILTER_VALUE;
				
				if (filterValue instanceof Boolean)
				{
					filterValueDbType = DbType.Boolean;
				}
				else if (filterValue instanceof java.math.BigDecimal)
				{
					filterValueDbType = DbType.Real;
				}
				else if (filterValue instanceof Integer)
				{
					filterValueDbType = DbType.Integer;
				}
				else if (filterValue instanceof String)
				{
					// A string such as "1" becomes BigDecimal 1 bound as Real. A non-numeric
					// string makes the BigDecimal constructor throw NumberFormatException.
					filterValue = new BigDecimal((String)filterValue);
					filterValueDbType = DbType.Real;
				}
				else 
				{
					throw OperandValueException.create(ERROR_FILTER_REFERENCE_VALUE_WRONG_TYPE, filterAttributeType.name(), '.');
				}
				break;
			// For example, an Integer attribute with the filter value "42" becomes BigDecimal 42,
			// bound as Real and compared with cast(Value as number).
			case Integer:
			case Decimal:
				joinClause = CONDITION_FOR_NUMBER_FILTER_VALUE;
				
				if (filterValue instanceof java.math.BigDecimal)
				{
					filterValueDbType = DbType.Real;
				}
				else if (filterValue instanceof Integer)
				{
					filterValueDbType = DbType.Integer;
				}
				else if (filterValue instanceof String)
				{
					filterValue = new BigDecimal((String)filterValue);
					filterValueDbType = DbType.Real;
				}
				else 
				{
					throw OperandValueException.create(ERROR_FILTER_REFERENCE_VALUE_WRONG_TYPE, filterAttributeType.name(), '.');
				}
				break;
			// OneOfMany picks its condition by the kind of value. A number is compared with the
			// stored entry id. A string adds a join on the entry table and matches the entry name,
			// ignoring case.
			case OneOfMany:
				if (filterValue instanceof java.math.BigDecimal)
				{
					joinClause = CONDITION_FOR_ONE_OF_MANY_ID_FILTER_VALUE;
					filterValueDbType = DbType.Real;
				}
				else if (filterValue instanceof Integer)
				{
					joinClause = CONDITION_FOR_ONE_OF_MANY_ID_FILTER_VALUE;
					filterValueDbType = DbType.Integer;
				}
				else if (filterValue instanceof String)
				{
					joinClause = CONDITION_FOR_ONE_OF_MANY_NAME_FILTER_VALUE;
					filterValueDbType = DbType.Text;
				}
				else 
				{
					throw OperandValueException.create(ERROR_FILTER_REFERENCE_VALUE_WRONG_TYPE, filterAttributeType.name(), '.');
				}
				break;
			case Unknown:
				// An Unknown type id gets its own message, which carries no value.
				throw OperandValueException.create(ERROR_FILTER_ATTRIBUTE_UNKNOWN_TYPE);
			default:
				throw OperandValueException.create(ERROR_FILTER_ATTRIBUTE_UNSUPPORTED_TYPE, filterAttributeType.name(), ERROR_PARENTHESIS_AND_COMA);
		}
		
		// Appended right after the first attribute join, so an "and ..." condition extends that
		// join's on clause.
		_queryBuilder.append(joinClause);
		query.addSingleParameter(PARAM_FILTER_VALUE, filterValueDbType, filterValue);
	}
	
	/** Dołączenie z query wartości operandów związanych z referencją. */
	private void appendReferenceValue(DbExecuteSingleQuery query, int additionalFactType, int definitionId)
		throws Exception 
	{
		// The third argument supplies UNUSED (-1), the value the switch below treats as meaning no
		// reference.
		int referenceValue = getOperandIntValue(Operand.REFERENCE_VALUE, OPERAND_REFERENCE_VALUE, Integer.valueOf(ReferenceValue.UNUSED));
		
		// Every mode except the current-section mode reads instances straight from the instance
		// table. The current-section mode appends its own source below, because it may need a
		// subquery instead.
		if (referenceValue != ReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE)
		{
			_queryBuilder.append(FROM_ADDITIONAL_FACT_INSTANCE);
		}
		
		// Computed before the switch because the current-section mode compares it with the
		// section's entity type and may replace it.
		int concernsEntityId = getConcernsEntityId(additionalFactType);
		Integer concernsEntityElementId = null;
		
		switch (referenceValue)
		{
			// Only independent facts may leave out a reference. Their instances are keyed by the
			// definition itself, so the definition id serves as the element id.
			case ReferenceValue.UNUSED:
				if (additionalFactType == AdditionalFactType.INDEPENDENT)
				{
					concernsEntityElementId = definitionId;
				}
				else
				{
					throw OperandValueException.create(ERROR_REFERENCE_VALUE_MISSING_FOR_ADDITIONAL_FACT_TYPE, additionalFactType, '.');
				}
				break;
			case ReferenceValue.SURVEY_CLIENT_PARTY_ROLE:
				// Both survey modes read the id from the survey held by the weak reference that
				// setCurrentContext stored.
				concernsEntityElementId = _surveyRef.get().getClientPartyRoleId();
				break;
			case ReferenceValue.SURVEY_CONCERNS_PARTY_ROLE:
				concernsEntityElementId = _surveyRef.get().getConcernsEntityElementId();
				break;
			case ReferenceValue.SURVEY_ELEMENT_VALUE:
			// SURVEY_ELEMENT_VALUE (4) and STATIC_VALUE (3) both take the element id from the
			// REFERENCE_ID operand.
			case ReferenceValue.STATIC_VALUE:
				int referenceId = getOperandIntValue(Operand.REFERENCE_ID, OPERAND_REFERENCE_ID);
				concernsEntityElementId = referenceId;
				break;
			case ReferenceValue.SURVEY_CURRENT_SECTION_ELEMENT_VALUE:
				// This check comes before the comparison below, which unboxes the Integer.
				if (_surveySectionEntityId == null)
				{
					throw LibraryException.create(ERROR_SURVEY_SECTION_ENTITY_ID_IS_NULL);
				}
				// When the section rows are of the fact's own entity type, the plain instance
				// table is used, keyed by the section's element id.
				if (concernsEntityId == _surveySectionEntityId)
				{
					concernsEntityElementId = _surveySectionEntityElementId;
					_queryBuilder.append(FROM_ADDITIONAL_FACT_INSTANCE);
				}
				else
				{
					// Otherwise the instances are reached through a related entity. Each branch
					// appends a subquery that exposes ConcernsEntityId and ConcernsEntityElementId
					// in terms of the section's entity. It also switches concernsEntityId to that
					// entity so the outer where clause matches.
					switch (additionalFactType)
					{
						case AdditionalFactType.PARTY_ROLE:
						{
							if (_surveySectionEntityId == EntityType.Party.getValue())
							{
								// For example, a PARTY_ROLE fact in a section whose rows are
								// parties returns the instances of that party's roles, keyed by
								// party id. @ConcernsEntityElementId filters both inside the
								// subquery and in the outer where clause.
								_queryBuilder.append(FROM_PARTY_FOR_PARTY_ROLE);
								concernsEntityId = EntityType.Party.getValue();
								concernsEntityElementId = _surveySectionEntityElementId;
							}
							else
							{
								throw OperandValueException.create(ERROR_REFERENCE_VALUE_UNSUPPORTED_VALUE, referenceValue, ERROR_PARENTHESIS_AND_COMA);
							}
							break;
						}
						
						case AdditionalFactType.PRODUCT:
						{
							if (_surveySectionEntityId == EntityType.ProductCatalogEntry.getValue())
							{
								_queryBuilder.append(FROM_PRODUCT_CATALOG_ENTRY_FOR_PRODUCT);
								concernsEntityId = EntityType.ProductCatalogEntry.getValue();
								concernsEntityElementId  = _surveySectionEntityElementId;
							}
							else if (_surveySectionEntityId == EntityType.ProductInstance.getValue())
							{
								// A PRODUCT fact in a section of product instances reaches the
								// product's instances through the instance's ProductId.
								_queryBuilder.append(FROM_PRODUCT_INSTANCE_FOR_PRODUCT);
								concernsEntityId = EntityType.ProductInstance.getValue();
								concernsEntityElementId  = _surveySectionEntityElementId;
							}
							else
							{
								throw OperandValueException.create(ERROR_REFERENCE_VALUE_UNSUPPORTED_VALUE, referenceValue, ERROR_PARENTHESIS_AND_COMA);
							}
							break;
						}
						
						case AdditionalFactType.PRODUCT_CATALOG_ENTRY:
						{
							if (_surveySectionEntityId == EntityType.Product.getValue())
							{
								_queryBuilder.append(FROM_PRODUCT_FOR_PRODUCT_CATALOG_ENTRY);
								concernsEntityId = EntityType.Product.getValue();
								concernsEntityElementId = _surveySectionEntityElementId;
							}
							else if (_surveySectionEntityId == EntityType.ProductInstance.getValue())
							{
								// A catalog-entry fact in a section of product instances joins
								// through the catalog entry's product to that product's instances.
								_queryBuilder.append(FROM_PRODUCT_INSTANCE_FOR_PRODUCT_CATALOG_ENTRY);
								concernsEntityId = EntityType.ProductInstance.getValue();
								concernsEntityElementId = _surveySectionEntityElementId;
							}
							else
							{
								throw OperandValueException.create(ERROR_REFERENCE_VALUE_UNSUPPORTED_VALUE, referenceValue, ERROR_PARENTHESIS_AND_COMA);
							}
							break;
						}
						
						// INDEPENDENT and ATTRIBUTE facts have no related-entity route for the
						// current-section mode.
						default:
							throw OperandValueException.create(ERROR_REFERENCE_VALUE_UNSUPPORTED_VALUE, referenceValue, ERROR_PARENTHESIS_AND_COMA);
					}
					
				}
				break;
			default:
				// An unknown reference value, such as 0 or 6, fails the evaluation. The from text
				// already appended is dropped, because the next call clears the builder.
				throw OperandValueException.create(ERROR_REFERENCE_VALUE_UNKNOWN_VALUE, referenceValue, ERROR_PARENTHESIS_AND_COMA);
		}
		
		// Both parameters are bound after the switch, so the entity id that the current-section
		// mode may have replaced is the one used.
		query.addSingleParameter(PARAM_CONCERNS_ENTITY_ID, DbType.Integer, concernsEntityId);
		query.addSingleParameter(PARAM_CONCERNS_ENTITY_ELEMENT_ID, DbType.Integer, concernsEntityElementId);
	}

	/** Dołączenie z query wartości operandów związanych ze zwracanymi atrybutami. */
	private AttributeValueType appendReturnAttribute(DbExecuteSingleQuery query)
		throws Exception 
	{
		// The return attribute id fills @ReturnAttributeId in the second attribute join.
		int returnAttributeId = getOperandIntValue(Operand.RETURN_ATTRIBUTE, OPERAND_RETURN_ATTRIBUTE);
		query.addSingleParameter(PARAM_RETURN_ATTRIBUTE_ID, DbType.Integer, returnAttributeId);
		
		int returnAttributeValueTypeId = getOperandIntValue(Operand.RETURN_ATTRIBUTE_VALUE_TYPE_ID, OPERAND_RETURN_ATTRIBUTE_VALUE_TYPE_ID);
		return AttributeValueType.getType(returnAttributeValueTypeId);
	}
	
	/** Konwersja pobranej wartości atrybutu na wymagany typ. */
	private Object convertReturnValue(String resultValue, AttributeValueType returnAttributeValueType) 
		throws Exception
	{
		Object value;
		
		// A null column value stays null whatever the return type.
		if (resultValue == null)
		{
			value = null;
		}
		else
		{
			switch (returnAttributeValueType)
			{
				case DateTime:
				case ShortDate:
				case Time:
					// Date-like types are parsed from the strftime text that the select list
					// produces for them.
					value = SqlDateFormatter.parse(resultValue);
					break;
				case Text:
					value = resultValue;
					break;
				case Integer:
				case Decimal:
				case Boolean:
				case OneOfMany:
					// Integer, Decimal, Boolean and OneOfMany all come back as BigDecimal. For
					// OneOfMany the select list returns the entry id when one is stored, so "3"
					// becomes BigDecimal 3.
					value = new BigDecimal(resultValue);
					break;
				case Unknown:
					throw OperandValueException.create(ERROR_RETURN_ATTRIBUTE_UNKNWON_TYPE);
				default:
					throw OperandValueException.create(ERROR_RETURN_ATTRIBUTE_UNSPORTED_TYPE, returnAttributeValueType.name(), ERROR_PARENTHESIS_AND_COMA);
			}
		}
		
		return value;
	}
	
	/** Pobranie konektora bazy danych (tworzonego przy pierwszym użyciu). */
	private IDbConnector getDbConnector()
		throws Exception 
	{
		// On first use the connector is fetched from the DataBaseManager singleton and cached in
		// this instance.
		if (_connector == null)
		{
			_connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
		}
		
		return _connector;
	}
	
	/** Kontener typów indywidualnych cech dodatkowych. */
	private static final class AdditionalFactType
	{
		/** Indywidualna cecha dodatkowa niezależna od konkretnej encji. */
		private static final int INDEPENDENT = 1;
		/** Indywidualna cecha dodatkowa związana z rolą partnera biznesowego. */
		private static final int PARTY_ROLE = 2;
		/** Indywidualna cecha dodatkowa związana z produktem. */
		private static final int PRODUCT = 3;
		/** Indywidualna cecha dodatkowa związana z pozycją katalogu. */
		private static final int PRODUCT_CATALOG_ENTRY = 4;
		/** Indywidualna cecha dodatkowa związana z wartością cechy. */
		private static final int ATTRIBUTE = 5;
	}
	
	/** Kontener typów wartości. */
	private static final class ReferenceValue
	{
		/** Nieużywane (tylko dla cech niezależnych - ID definicji). */
		private static final int UNUSED = -1;
		/** Identyfikator roli partnera handlowego, do którego policzono ankietę. */
		private static final int SURVEY_CLIENT_PARTY_ROLE = 1;
		/** Identyfikator roli partnera handlowego, do którego przypisano ankietę. */
		private static final int SURVEY_CONCERNS_PARTY_ROLE = 2;
		/** Wartość element_id ze ścieżki ankiety. */
		private static final int SURVEY_ELEMENT_VALUE = 4;
		/** Identyfikator dowolnej encji. */
		private static final int STATIC_VALUE = 3;
		/** Wartość bieżącego elementu bieżącego powjemnika. */
		private static final int SURVEY_CURRENT_SECTION_ELEMENT_VALUE = 5;
	}
	
	/** Lista indeksów operandów. */
	private static final class Operand
	{
		/**  Typ zmiennej ANKIETA, do której się odwołujemy. */
		private static final int ADDITIONAL_FACT_TYPE = 0;
		/**  Wskazanie na zmienną ANKIETA, do której się odwołujemy / określenie indywidualnej cechy dodatkowej. */
		private static final int ADDITIONAL_FACT_DEFINITION = 1;
		/**  Stałe albo zmienne wskazanie encji, do którego odwołuje się indywidualna cecha dodatkowa. */
		private static final int REFERENCE_VALUE = 2;
		/**  Identyfikator podstawowej encji, do którego odwołuje się indywidualna cecha dodatkowa. */
		private static final int REFERENCE_ID = 3;
		/**  Identyfikator filtrowanej Indywidualnej cechy dodatkowej. */
		private static final int FILTER_ATTRIBUTE = 4;
		/**  Identyfikator typu wartości filtrowanego atrybutu. */
		private static final int FILTER_ATTRIBUTE_VALUE_TYPE_ID = 5;
		/**  Wartość filtrowa (stała lub zmienna, zgodnie z zapisem REFERENCE_VALUE). */
		@SuppressWarnings("unused")
		private static final int FILTER_VALUE = 6;
		/**  Wartość filtrowa. */
		private static final int FILTER_REFERENCE_VALUE = 7;
		/**  Identyfikator zwracanego atrybutu. */
		private static final int RETURN_ATTRIBUTE = 8;
		/**  Typ identyfikatora typu wartości zwracanego atrybutu. */
		private static final int RETURN_ATTRIBUTE_VALUE_TYPE_ID = 9;
	}
	
	private static final String ERROR_FILTER_ATTRIBUTE_UNKNOWN_TYPE = "Nieznany typ filtrowanego atrybutu.";
	private static final String ERROR_RETURN_ATTRIBUTE_UNKNWON_TYPE = "Nieznany typ zwracanego atrybutu.";
	/**
	 * Messages ending in "(" are passed to OperandValueException.create along with the offending
	 * value and ERROR_PARENTHESIS_AND_COMA, which closes them.
	 */
	private static final String ERROR_REFERENCE_VALUE_UNKNOWN_VALUE = "Nieznana wartość REFERENCE_VALUE (";
	private static final String ERROR_REFERENCE_VALUE_UNSUPPORTED_VALUE = "Niepoprawna wartość REFERENCE_VALUE (";
	private static final String ERROR_ADDITIONAL_FACT_TYPE_UNSUPPORTED_VALUE = "Nieobsługiwana wartość ADDITIONAL_FACT_TYPE (";
	private static final String ERROR_REFERENCE_VALUE_MISSING_FOR_ADDITIONAL_FACT_TYPE = "Brak wartości REFERENCE_VALUE dla ADDITIONAL_FACT_TYPE=";
	private static final String ERROR_FILTER_ATTRIBUTE_UNSUPPORTED_TYPE = "Nieobsługiwany typ filtrowanego atrybutu (";
	private static final String ERROR_FILTER_REFERENCE_VALUE_WRONG_TYPE = "Niepoprawny typ FILTER_REFERENCE_VALUE dla typu ";
	private static final String ERROR_FILTER_REFERENCE_VALUE_UNSPECIFIED_VALUE = "Nieokreślona wartość FILTER_REFERENCE_VALUE.";
	private static final String ERROR_RETURN_ATTRIBUTE_UNSPORTED_TYPE = "Nieobsługiwany typ zwracanego atrybutu (";
	private static final String ERROR_SURVEY_SECTION_ENTITY_ID_IS_NULL = "Nieokreślony typ encji wiersza ankiety.";
	private static final String ERROR_PARENTHESIS_AND_COMA = ").";
	
	/**
	 * Each operand name is passed to getOperandIntValue together with the matching operand index.
	 */
	private static final String OPERAND_RETURN_ATTRIBUTE_VALUE_TYPE_ID = "RETURN_ATTRIBUTE_VALUE_TYPE_ID";
	private static final String OPERAND_RETURN_ATTRIBUTE = "RETURN_ATTRIBUTE";
	private static final String OPERAND_FILTER_ATTRIBUTE_VALUE_TYPE_ID = "FILTER_ATTRIBUTE_VALUE_TYPE_ID";
	private static final String OPERAND_FILTER_ATTRIBUTE = "FILTER_ATTRIBUTE";
	private static final String OPERAND_REFERENCE_ID = "REFERENCE_ID";
	private static final String OPERAND_REFERENCE_VALUE = "REFERENCE_VALUE";
	private static final String OPERAND_ADDITIONAL_FACT_DEFINITION = "ADDITIONAL_FACT_DEFINITION";
	private static final String OPERAND_ADDITIONAL_FACT_TYPE = "ADDITIONAL_FACT_TYPE";
	
	/**
	 * Unlike the other conditions, this one adds a join instead of extending the on clause. It
	 * matches the filter attribute's entry whose name equals the filter value, ignoring case.
	 */
	private static final String CONDITION_FOR_ONE_OF_MANY_NAME_FILTER_VALUE = 
			"    inner join dbo_AttributeEntry atreb1 on atreb1.AttributeId = atrvbiz1.AttributeId and atreb1.AttributeEntryId = atrvbiz1.AttributeEntryId and upper(atreb1.Name) = upper(@FilterValue)\n";
	/**
	 * Begins with "and" so it continues the on clause that QUERY_WHERE_TEXT_PART_1 leaves open.
	 */
	private static final String CONDITION_FOR_ONE_OF_MANY_ID_FILTER_VALUE =
			"        and atrvbiz1.AttributeEntryId = @FilterValue \n";
	private static final String CONDITION_FOR_TEXT_FILTER_VALUE = 
			"        and atrvbiz1.Value = @FilterValue \n";
	/**
	 * The cast makes stored text compare as a number rather than as a string.
	 */
	private static final String CONDITION_FOR_NUMBER_FILTER_VALUE =
			"        and cast(atrvbiz1.Value as number) = @FilterValue \n";
	/**
	 * datetime() on both sides puts the stored text and the bound value in one form before they
	 * are compared.
	 */
	private static final String CONDITION_FOR_DATETIME_FILTER_VALUE = 
			"        and datetime(atrvbiz1.Value) = datetime(@FilterValue) \n";
	/**
	 * This plain source already carries the afi alias and the columns that the later joins and the
	 * where clause use.
	 */
	private static final String FROM_ADDITIONAL_FACT_INSTANCE = 
			"    dbo_AdditionalFactInstance afi \n";
	private static final String FROM_PARTY_FOR_PARTY_ROLE =
			"    (select \n" + 
			"        afi1.AdditionalFactInstanceId as AdditionalFactInstanceId, afi1.AdditionalFactDefinitionId as AdditionalFactDefinitionId, 29 as ConcernsEntityId, pr.PartyId as ConcernsEntityElementId \n" + 
			"    from \n" + 
			"        dbo_AdditionalFactInstance afi1 \n" +
			"        inner join dbo_PartyRole pr on afi1.ConcernsEntityId = 33 and pr.PartyRoleId = afi1.ConcernsEntityElementId \n" +
			"    where \n" +
			"        pr.PartyId = @ConcernsEntityElementId) as afi \n";
	private static final String FROM_PRODUCT_CATALOG_ENTRY_FOR_PRODUCT =
			"    (select \n" +
			"        afi1.AdditionalFactInstanceId as AdditionalFactInstanceId, afi1.AdditionalFactDefinitionId as AdditionalFactDefinitionId, 84 as ConcernsEntityId, pce.ProductCatalogEntryId as ConcernsEntityElementId \n" +
			"    from \n" +
			"        dbo_AdditionalFactInstance afi1 \n" +
			"        inner join dbo_ProductCatalogEntry pce on afi1.ConcernsEntityId = 82 and pce.ProductId = afi1.ConcernsEntityElementId \n" +
			"    where \n" +
			"        pce.ProductCatalogEntryId = @ConcernsEntityElementId) as afi \n";
	private static final String FROM_PRODUCT_FOR_PRODUCT_CATALOG_ENTRY =
			"    (select \n" + 
			"        afi1.AdditionalFactInstanceId as AdditionalFactInstanceId, afi1.AdditionalFactDefinitionId as AdditionalFactDefinitionId, 82 as ConcernsEntityId, pce.ProductId as ConcernsEntityElementId \n" +
			"    from \n" + 
			"        dbo_AdditionalFactInstance afi1 \n" +
			"        inner join dbo_ProductCatalogEntry pce on afi1.ConcernsEntityId = 84 and pce.ProductCatalogEntryId = afi1.ConcernsEntityElementId \n" +
			"    where \n" +
			"        pce.ProductId = @ConcernsEntityElementId) as afi \n";
	private static final String FROM_PRODUCT_INSTANCE_FOR_PRODUCT =
			"    (select \n" +
			"        afi1.AdditionalFactInstanceId as AdditionalFactInstanceId, afi1.AdditionalFactDefinitionId as AdditionalFactDefinitionId, 794 as ConcernsEntityId, pi.ProductInstanceId as ConcernsEntityElementId \n" +
			"    from \n" +
			"        dbo_AdditionalFactInstance afi1 \n" +
			"        inner join dbo_ProductInstance pi on afi1.ConcernsEntityId = 82 and pi.ProductId = afi1.ConcernsEntityElementId \n" +
			"    where \n" + 
			"       pi.ProductInstanceId = @ConcernsEntityElementId) as afi \n";
	private static final String FROM_PRODUCT_INSTANCE_FOR_PRODUCT_CATALOG_ENTRY =
			"    (select \n" +
			"        afi1.AdditionalFactInstanceId as AdditionalFactInstanceId, afi1.AdditionalFactDefinitionId as AdditionalFactDefinitionId, 794 as ConcernsEntityId, pi.ProductInstanceId as ConcernsEntityElementId \n" +
			"    from \n" +
			"        dbo_AdditionalFactInstance afi1 \n" +
			"        inner join dbo_ProductCatalogEntry pce on afi1.ConcernsEntityId = 84 and pce.ProductCatalogEntryId = afi1.ConcernsEntityElementId \n" +
			"        inner join dbo_ProductInstance pi on pi.ProductId = pce.ProductId \n" +
			"    where \n" + 
			"       pi.ProductInstanceId = @ConcernsEntityElementId) as afi \n";
	
	/**
	 * Date-like values are formatted with SQLite strftime according to the attribute value type
	 * id. Other values return the entry id when one is set, and otherwise the raw Value.
	 */
	private static final String QUERY_SELECT_TEXT = 
		"select \n" + 
		"    case \n" +
		"        when attrb2.AttributeValueTypeId = 7 then strftime('%Y-%m-%d %H:%M:%f', atrvbiz2.Value) \n" +
		"        when attrb2.AttributeValueTypeId = 12 then strftime('%Y-%m-%d', atrvbiz2.Value) \n" + 
		"        when attrb2.AttributeValueTypeId = 13 then strftime('%H:%M:%f', atrvbiz2.Value) \n" +
		"        else ifnull(atrvbiz2.AttributeEntryId, atrvbiz2.Value) \n" + 
		"    end as value \n" +
		"from \n";
	/**
	 * Refers to afi, so the source must already have been appended before this text.
	 */
	private static final String QUERY_WHERE_TEXT_PART_1 = 
		"    inner join dbo_Attribute attrb1 on attrb1.AttributeId = @FilterAttributeId \n" + 
		"    inner join dbo_AttributeValue atrvbiz1 on atrvbiz1.AttributeId = attrb1.AttributeId \n" + 
		"        and atrvbiz1.EntityId = 248 \n" + 
		"        and atrvbiz1.entityElementId = afi.AdditionalFactInstanceId \n";
	/**
	 * Ties both attribute values to the same instance and limits the instances by definition,
	 * concerns entity and concerns element.
	 */
	private static final String QUERY_WHERE_TEXT_PART_2 = 
		"    inner join dbo_Attribute attrb2 on attrb2.AttributeId = @ReturnAttributeId \n" + 
		"    inner join dbo_AttributeValue atrvbiz2 on atrvbiz2.AttributeId = attrb2.AttributeId \n" + 
		"        and atrvbiz2.EntityId = 248 \n" + 
		"        and atrvbiz2.entityElementId = afi.AdditionalFactInstanceId \n" +
		"where  \n" + 
		"    afi.AdditionalFactDefinitionId = @AdditionalFactDefinitionId \n" + 
		"    and afi.ConcernsEntityId = @ConcernsEntityId \n" + 
		"    and afi.ConcernsEntityElementId = @ConcernsEntityElementId";
	
	/**
	 * These names must match the @ placeholders in the SQL texts above, so renaming one means
	 * changing both places.
	 */
	private static final String PARAM_FILTER_VALUE = "@FilterValue";
	private static final String PARAM_CONCERNS_ENTITY_ELEMENT_ID = "@ConcernsEntityElementId";
	private static final String PARAM_CONCERNS_ENTITY_ID = "@ConcernsEntityId";
	private static final String PARAM_RETURN_ATTRIBUTE_ID = "@ReturnAttributeId";
	private static final String PARAM_FILTER_ATTRIBUTE_ID = "@FilterAttributeId";
	private static final String PARAM_ADDITIONAL_FACT_DEFINITION_ID = "@AdditionalFactDefinitionId";
	
	/** Referencja do bieżącego kontekstu (ankiety). */
	private WeakReference<Survey> _surveyRef;
	/** Typ encji wiersza ankiety. */
	private Integer _surveySectionEntityId;
	/** Identyfikator bierzącego elementu wiersza bieżącej sekcji. */
	private Integer _surveySectionEntityElementId;
	
	/** Konektor bazy danych. */
	private IDbConnector _connector;
	
	/** Uchwyt na budowane query zapytania. */
	private final StringBuilder _queryBuilder;
}
