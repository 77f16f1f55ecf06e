/*
 * Expression operator that looks up stored survey answers and reduces them to one value. A caller
 * first passes a context (a survey, a product scope line element, a document, or a collection
 * holding one) to setCurrentContext. That call copies the context's dates, party roles, linked and
 * concerned entities and its survey info cache into fields. evaluate then reads three operands
 * (survey definition id, field address, reduction code), asks the cache for matching entries, and
 * folds them into the first, last, sum, average, minimum or maximum. Without a recognized context
 * the result is null.
 */
package mobile.touch.domain.service.survey;

import zallatia.common.Date;
import zallatia.common.RoundUtils;
import zallatia.common.entity.EntityElement;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyInfoCache;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.TouchRuleOperatorSurveyValueHistoricalDataUsage;

import neon.core.expressions.BaseExpressionOperator;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

/**
 * The protected fields are the filters for the cache query; each recognized context overwrites all
 * of them together, and they keep the last context's values until then.
 */
@Deprecated
public class SurveyValueOperator
	extends BaseExpressionOperator
{
	/**
	 * Null until a context supplies it; getResult returns null while it is null.
	 */
	protected SurveyInfoCache _surveyInfoCache;
	
	protected Date _createDate;
	protected Integer _clientPartyRoleId;
	protected Integer _creatorPartyRoleId;
	protected Integer _linkedEntityId;
	protected Integer _linkedEntityElementId;
	protected Integer _concernsEntityId;
	protected Integer _concernsEntityElementId;
	protected Integer _surveyId;
	protected Integer _contextEntityId;
	protected Integer _contextEntityElementId;
	
	/**
	 * True only when the last setCurrentContext call recognized its context; getResult requires
	 * it.
	 */
	protected boolean _hasContext;
	
	public SurveyValueOperator()
	{
		super(ExpressionOperatorType.SurveyValue);
	}
	
	/**
	 * Lets subclasses reuse the lookup under another operator type.
	 */
	public SurveyValueOperator(ExpressionOperatorType expressionOperatorType)
	{
		super(expressionOperatorType);
	}

	/**
	 * Wraps getResult in a new operand, so a null result still gives an operand, just with a null
	 * value.
	 */
	@Override
	public ExpressionOperand evaluate()
		throws Exception 
	{
		ExpressionOperand result;
		Object operationResult;
		
		result = new ExpressionOperand();
		operationResult = getResult();
		result.setValue(operationResult);
		
		return result;
	}

	/**
	 * Operand 0 must hold a BigDecimal survey definition id, operand 1 a String field address and
	 * operand 2 a BigDecimal reduction code; a value of any other type throws ClassCastException.
	 * A null in any of the three, no context or no cache makes the result null.
	 */
	public Object getResult()
		throws Exception
	{
		Object result = null;
		Object[] fieldAddressIds;
		ExpressionOperand operand1;
		ExpressionOperand operand2;
		ExpressionOperand operand3;
		BigDecimal surveyDefinitionId;
		String fieldAddress;
		FunctionParameterMultipleDataUsage multipleDataUsage;
		BigDecimal multipleDataUsageId;
		
		operand1 = this.getOperandValue(0);
		operand2 = this.getOperandValue(1);
		operand3 = this.getOperandValue(2);
		
		surveyDefinitionId = (BigDecimal)operand1.getValue();
		fieldAddress = (String) operand2.getValue();
		
		// Only one leading "@" is removed before the address is split into ids.
		if (fieldAddress != null && fieldAddress.startsWith("@"))
		{
			fieldAddress = fieldAddress.substring("@".length());
		}
		
		multipleDataUsageId = (BigDecimal)operand3.getValue();
		
		if (surveyDefinitionId != null
				&& fieldAddress != null
				&& multipleDataUsageId != null
				&& _hasContext 
				&& _surveyInfoCache != null)
		{
			fieldAddressIds = ExpressionOperand.findIds(fieldAddress);
			// A code outside the table maps to Unknown, which getValueFromEntries does not handle,
			// so the result is null.
			multipleDataUsage = FunctionParameterMultipleDataUsage.getType(multipleDataUsageId.intValue());
			
			result = this.findValue(surveyDefinitionId.intValue(),
					fieldAddressIds, multipleDataUsage);
		}
		
		return result;
	}
	
	/**
	 * For a collection, items are tried in order until one is recognized, and later items are
	 * ignored. An empty collection, or one with no survey, product scope line element or document,
	 * leaves _hasContext false. The fields keep their earlier values in that case.
	 */
	@Override
	public void setCurrentContext(Object context, Integer entityId, Integer entityElementId)
	{
		if (context instanceof Collection) 
		{
			_hasContext = false;
			
			// Each item is taken as an EntityElement, so an item of another type throws
			// ClassCastException.
			for (Iterator<EntityElement> iterator = ((Collection)context).iterator();
					iterator.hasNext() && !_hasContext; ) 
			{
				EntityElement item = iterator.next();
				_hasContext = setCurrentContextInternal(item,entityId,entityElementId);
			}
		}
		else
		{
			_hasContext = setCurrentContextInternal(context,entityId,entityElementId);
		}
	}
	
	/**
	 * Unknown matches no case and yields null. First and last return the entry's typed value,
	 * while the others work on BigDecimal values.
	 */
	protected Object getValueFromEntries(List<SurveySectionEntry> entries, FunctionParameterMultipleDataUsage multipleDataUsage)
	{
		Object result;
		
		result = null;
		
		switch (multipleDataUsage)
		{
			case LastAnswer:
				result = getLastAnswer(entries);
				break;
			case FirstAnswer:
				result = getFirstAnswer(entries);
				break;
			case AverageAnswers:
				result = getAverageAnswers(entries);
				break;
			case SumAnswers:
				result = getSumAnswers(entries);
				break;
			case MinAnswers:
				result = getMinAnswers(entries);
				break;
			case MaxAnswers:
				result = getMaxAnswers(entries);
				break;
		}
		
		return result;
	}
	
	/**
	 * Reads slots 1 (entry definition) and 2 (line element) of the address, so it needs at least
	 * three slots; slot 0 is not used. The historical data usage is always passed as Unknown, and
	 * a null address gives null.
	 */
	private Object findValue(Integer surveyDefinitionId, Object[] fieldAddress, FunctionParameterMultipleDataUsage multipleDataUsage)
		throws Exception
	{
		Object result;
		Integer surveySectionEntryDefinitionId;
		Integer lineEntityElementId;
		List<SurveySectionEntry> entries;
		
		result = null;

		if (fieldAddress != null)
		{
			surveySectionEntryDefinitionId = (Integer)fieldAddress[1];
			lineEntityElementId = (Integer)fieldAddress[2];

			entries = _surveyInfoCache.getSurveyValue(surveyDefinitionId, surveySectionEntryDefinitionId,
					_createDate,
					_clientPartyRoleId,
					_linkedEntityId,
					_linkedEntityElementId,
					_concernsEntityId, 
					_concernsEntityElementId,
					_surveyId,
					_contextEntityId,
					_contextEntityElementId,
					TouchRuleOperatorSurveyValueHistoricalDataUsage.Unknown,
					lineEntityElementId,
					_creatorPartyRoleId);

			result = getValueFromEntries(entries,multipleDataUsage);
		}
		
		return result;
	}

	/**
	 * Nulls are left out of the sum but still counted in the divisor: values 4, null and 8 give
	 * 12/3 = 4. Dividing with RoundUtils.RoundMathContext rounds quotients such as 10/3 instead of
	 * throwing.
	 */
	private Object getAverageAnswers(List<SurveySectionEntry> entries)
	{
		Object result;
		BigDecimal sumBigDecimal;
		BigDecimal value;

		result = null;
		
		if (entries != null && entries.isEmpty() == false)
		{
			sumBigDecimal = BigDecimal.ZERO;
			
			for (SurveySectionEntry entry : entries)
			{
				value = entry.getBigDecimalValue();
				
				if (value != null)
				{
					sumBigDecimal = sumBigDecimal.add(value);
				}
			}
			
			int size = entries.size();
			
			if (size > 0)
			{
				BigDecimal divider = new BigDecimal(size);
				result = sumBigDecimal.divide(divider, RoundUtils.RoundMathContext);		
			}
			else
			{
				result = sumBigDecimal;
			}
		}
		
		return result;
	}

	/**
	 * Uses only the entry at index 0; if its value is null, null is returned and no later entry is
	 * tried.
	 */
	private Object getFirstAnswer(List<SurveySectionEntry> entries)
	{
		Object result;
		SurveySectionEntry entry;
		
		result = null;
		
		if (entries != null && entries.isEmpty() == false)
		{
			entry = entries.get(0);
			result = getValueFromEntry(entry);
		}
		
		return result;
	}

	/**
	 * Uses only the final entry in the list order returned by the cache.
	 */
	private Object getLastAnswer(List<SurveySectionEntry> entries)
	{
		Object result;
		SurveySectionEntry entry;
		
		result = null;
		
		if (entries != null && entries.isEmpty() == false)
		{
			entry = entries.get(entries.size()-1);
			result = getValueFromEntry(entry);
		}
		
		return result;
	}

	/**
	 * Starts from the first entry's value, which may be null. Any null maximum is replaced by the
	 * next non-null value, and later nulls are skipped: null, 3, 7, 5 gives 7, and all nulls give
	 * null.
	 */
	private Object getMaxAnswers(List<SurveySectionEntry> entries)
	{
		Object result;
		BigDecimal max;
		SurveySectionEntry entry;
		SurveySectionEntry firstEntry;
		BigDecimal entryValue;
		
		result = null;

		if (entries != null && entries.isEmpty() == false)
		{
			firstEntry = entries.get(0);
			max = firstEntry.getBigDecimalValue();

			for (int i = 1; i < entries.size(); i++)
			{
				entry = entries.get(i);
				entryValue = entry.getBigDecimalValue();
				
				if (entryValue != null && (max == null || entryValue.compareTo(max) == 1))
				{
					max = entryValue;
				}
			}

			result = max;
		}
		
		return result;
	}

	/**
	 * Same scan as the maximum with the comparison reversed: 4, null, 2 gives 2, and all nulls
	 * give null.
	 */
	private Object getMinAnswers(List<SurveySectionEntry> entries)
	{
		Object result;
		SurveySectionEntry firstEntry;
		BigDecimal min;
		SurveySectionEntry entry;
		BigDecimal entryValue;
		
		result = null;

		if (entries != null && entries.isEmpty() == false)
		{
			firstEntry = entries.get(0);
			min = firstEntry.getBigDecimalValue();
			
			for (int i = 1; i < entries.size(); i++)
			{
				entry = entries.get(i);
				entryValue = entry.getBigDecimalValue();
				
				if (entryValue != null && (min == null || entryValue.compareTo(min) == -1))
				{
					min = entryValue;
				}
			}

			result = min;
		}
		
		return result;
	}

	/**
	 * Nulls are skipped, so a non-empty list holding only nulls gives ZERO, while a null or empty
	 * list gives null.
	 */
	private Object getSumAnswers(List<SurveySectionEntry> entries)
	{
		Object result;
		BigDecimal sumBigDecimal;
		BigDecimal value;
		
		result = null;
		
		if (entries != null && entries.isEmpty() == false)
		{
			sumBigDecimal = BigDecimal.ZERO;
			
			for (SurveySectionEntry entry : entries)
			{
				value = entry.getBigDecimalValue();
				
				if (value != null)
				{
					sumBigDecimal = sumBigDecimal.add(value);
				}
			}
			
			result = sumBigDecimal;
		}
		
		return result;
	}
	
	/**
	 * Choice entries return their selected element id or list of ids, binary and photo types
	 * return null, and every other type returns the raw value.
	 */
	private Object getValueFromEntry(SurveySectionEntry entry)
	{
		Object result;
		AttributeValueType valueType;
		
		result = null;
		valueType = entry.getValueType();
		
		switch (valueType)
		{
			case OneOfMany:
				result = entry.getEntityElementId();
				break;
			case ManyOfMany:
				result = entry.getEntityElementList();
				break;
			case Binary:
			case BinaryCollection:
			case Photo:
			case PhotoCollection:
				break;
			default:
				result = entry.getValue();
		}
		
		return result;
	}

	/**
	 * For a survey, product scope line element or document, overwrites all ten filter fields plus
	 * the cache and returns true. Any other object returns false and changes nothing.
	 */
	private boolean setCurrentContextInternal(Object context, Integer entityId, Integer entityElementId)
	{
		boolean result;
		Survey currentSurvey;
		ProductScopeLineElement currentProductScopeLineElement;
		ProductScope currentProductScope;
		Document currentDocument;
		
		result = false;
		
		if (context instanceof Survey)
		{
			currentSurvey = (Survey)context;
			
			_createDate = currentSurvey.getCreateDate();
			_clientPartyRoleId = currentSurvey.getClientPartyRoleId();
			_creatorPartyRoleId = currentSurvey.getCreatorPartyRoleId();
			_linkedEntityId = currentSurvey.getLinkedEntityId();
			_linkedEntityElementId = currentSurvey.getLinkedEntityElementId();
			_concernsEntityId = currentSurvey.getConcernsEntityId();
			_concernsEntityElementId = currentSurvey.getConcernsEntityElementId();
			_surveyId = currentSurvey.getId();
			
			_contextEntityId = entityId;
			_contextEntityElementId = entityElementId;
			
			_surveyInfoCache = currentSurvey.getSurveyInfoCache();
			
			result = true;
		}
		else if (context instanceof ProductScopeLineElement)
		{
			currentProductScopeLineElement = (ProductScopeLineElement) context;
			// The owner must be a ProductScope, or a ClassCastException is thrown. The context
			// becomes the product entity and its product id, ignoring entityId and
			// entityElementId. The linked, concerned and survey filters are cleared.
			currentProductScope = (ProductScope) currentProductScopeLineElement.getOwnerEntity();
			
			_createDate = currentProductScope.getCreateDate();
			_clientPartyRoleId = currentProductScope.getClientPartyRoleId();
			_creatorPartyRoleId = currentProductScope.getCreatorPartyRoleId();
			_linkedEntityId = null;
			_linkedEntityElementId = null;
			_concernsEntityId = null;
			_concernsEntityElementId = null;
			_surveyId = null;
			
			_contextEntityId = EntityType.Product.getValue();
			_contextEntityElementId = currentProductScopeLineElement.getProductId();
			
			_surveyInfoCache = currentProductScope.getSurveyInfoCache();
			
			result = true;
		}
		else if (context instanceof Document)
		{
			currentDocument = (Document)context;
			
			_createDate = currentDocument.getCreateDate();
			_clientPartyRoleId = currentDocument.getClientPartyRoleId();
			// The document's creator party summary id fills the creator party role filter, and
			// _surveyId is cleared because a document carries no survey id here.
			_creatorPartyRoleId = currentDocument.getCreatorPartySummaryId();
			_linkedEntityId = currentDocument.getLinkedEntityId();
			_linkedEntityElementId = currentDocument.getLinkedEntityElementId();
			_concernsEntityId = currentDocument.getConcernsEntityId();
			_concernsEntityElementId = currentDocument.getConcernsEntityElementId();
			_surveyId = null;
			
			_contextEntityId = entityId;
			_contextEntityElementId = entityElementId;
			
			_surveyInfoCache = currentDocument.getSurveyInfoCache();
			
			result = true;
		}
		
		return result;
	}
}
