package mobile.touch.domain.entity.survey.operators;

import android.util.Pair;

import zallatia.common.entity.EntityElement;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyInfoCache;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeEntryRepository;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionOperatorType;

/**
 * Klasa zwraca kolejne elementy zwrócone przez ComboBoxSource. Zwraca nazwę zdefiniowanego atrybutu lub Id
 * wybrany z atrybutu.
 */
public class ComboAttributeValue2Operator extends ComboAttributeValueOperator
{
    /**
     * One Matcher is shared by every instance and reset before each use, so calls must not overlap
     * across threads. find() matches "NAME" anywhere, so "ATTR_NAME" also matches.
     */
    private static final Matcher NameMatcher = Pattern.compile("NAME", Pattern.LITERAL).matcher("");

    /**
     * Cache przechowujący informację o ankiecie.
     */
    protected SurveyInfoCache _surveyInfoCache;

    /**
     * Konstruktor.
     */
    public ComboAttributeValue2Operator()
    {
        super(ExpressionOperatorType.ComboAttributeValue2);
    }

    @Override
    public ExpressionOperand evaluate() throws Exception
    {
        ExpressionOperand result = new ExpressionOperand();
        Object operationResult = getResult();
        result.setValue(operationResult);
        return result;
    }

    @Override
    public void setCurrentContext(Object surveyInfoCacheObject, Integer contextEntityId, Integer contextEntityElementId)
    {
        // A value object is added too many collections (Lines, Customers) inside of Reference Entity object.
        // So there is a lot of collections (Customers) from which we should get information about survey 
        // and only one of them stores a survey. Therefore this method should take a Survey object from 
        // each collection until it finds one that is not null.
        //Thanks to this we are sure that we seek for proper survey object.

        if (surveyInfoCacheObject instanceof Survey)
        {
            Survey currentSurvey = (Survey) surveyInfoCacheObject;
            _surveyInfoCache = currentSurvey.getSurveyInfoCache();
        }
        else if (surveyInfoCacheObject instanceof Collection<?>)
        {
            Iterator<EntityElement> iterator = ((Collection) surveyInfoCacheObject).iterator();
            // Reset first, so the loop stops at the first item that yields a cache. If no item
            // does, the cache stays null.
            _surveyInfoCache = null;
            for (; iterator.hasNext() && _surveyInfoCache == null; )
            {
                EntityElement item = iterator.next();
                // An item that is neither a Survey nor a Collection leaves the cache unchanged.
                this.setCurrentContext(item, contextEntityId, contextEntityElementId);
            }
        }
    }

    private Object getResult() throws Exception
    {
        Object result = null;

        // Operand 0 holds the attribute entry id as a BigDecimal. Operand 1 holds an attribute id,
        // a NAME marker, or null.
        ExpressionOperand comboBoxSourceOperator = getOperandValue(0);
        ExpressionOperand attributeIdOperator = getOperandValue(1);

        BigDecimal attributeEntryId = (BigDecimal) comboBoxSourceOperator.getElementValue().getValue();
        Object attributeValueId = attributeIdOperator.getElementValue().getValue();

        if (attributeEntryId != null)
        {
            // A null or NAME operand 1 takes the name branch; any other value is read as an
            // attribute id.
            if (attributeValueId == null || NameMatcher.reset(attributeValueId.toString()).find())          // Jeśli nie konieczne jest wczytanie wartości atrybutu pobierz nazwę zdefiniowanego atrybutu.
            {
                Integer entryId = attributeEntryId.intValue();
                Map<Integer, Pair<String, Object>> associatedValues = (Map) comboBoxSourceOperator.getElementValue()
                    .getAssociatedValues();
                if (associatedValues != null && !associatedValues.isEmpty())
                {
                    Pair<String, Object> tmp = associatedValues.get(entryId);
                    if (tmp != null)
                    {
                        // With null operand 1 the pair's second element is returned; with NAME,
                        // its first.
                        if (attributeValueId == null)
                        {
                            result = tmp.second;
                        }
                        else
                        {
                            result = tmp.first;
                        }
                    }
                }

                if (result == null)
                {
                    // Falls back to the combo's display value when the associated values gave
                    // nothing.
                    result = comboBoxSourceOperator.getDisplayValue();
                }

                // The repository is queried only for NAME requests. A null operand 1 can end with
                // a null result.
                if (result == null && attributeValueId != null)
                {
                    AttributeEntryRepository repository = (AttributeEntryRepository) RepositoryFactory
                        .getInstance().getEntityRepository(EntityType.AttributeEntry.getValue());
                    result = repository.getAttributeEntryName(entryId);
                }
            }
            else
            {
                Integer entryId = attributeEntryId.intValue();
                // Parsed through its string form, so a non-numeric value throws
                // NumberFormatException.
                Integer attributeId = Integer.valueOf(String.valueOf(attributeValueId));

                if (_surveyInfoCache != null)
                {
                    result = _surveyInfoCache.getAttributeAttributeValue(entryId, attributeId);
                }
                else                                // Wyjątkowa sytuacja, kiedy _surveyInfoCache nie jest zainicjalizowany. Nie powinna występować.
                {
                    AttributeValueRepository repository = (AttributeValueRepository) RepositoryFactory
                        .getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
                    result = repository.getAttributeEntryAttributeValue(entryId, attributeId);
                }
            }
        }

        return result;
    }
}
