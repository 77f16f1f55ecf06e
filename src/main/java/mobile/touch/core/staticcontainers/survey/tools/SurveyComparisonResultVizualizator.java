/*
 * Chooses an icon resource that shows how a survey answer compares with the previous answer to the
 * same question. Text and list answers are judged only as equal or different. Integer, decimal,
 * boolean and date answers are ordered as equal, greater or smaller. A separate method reads app
 * parameter 283 once per instance to decide whether this comparison is switched on, and then
 * caches the outcome.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import zallatia.common.Date;

import java.math.BigDecimal;

import mobile.touch.core.R;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveySectionEntry;

public class SurveyComparisonResultVizualizator
{
    /**
     * This holds the cached outcome of isComparisonControlledSurveyWithPreviousSurvey. It is null
     * until the first call, and after that it is reused for every survey passed in.
     */
    private Boolean _comparisonControlledSurveyWithPreviousSurvey;

    public Integer getCompareImageId(SurveySectionEntry auditedAnswer, SurveySectionEntry prevAuditedAnswer, AttributeValueType valueType)
    {
        // The result stays null when either answer is null or when valueType matches none of the
        // cases below, so callers must handle a missing icon.
        Integer result = null;

        if (prevAuditedAnswer != null && auditedAnswer != null)
        {
            // A switch on an enum throws NullPointerException when valueType is null, but only
            // once both answers are non-null.
            switch (valueType)
            {
                case Text:
                {
                    String sAuditedValue = auditedAnswer.getValueAsString();
                    String sPreviousValue = prevAuditedAnswer.getValueAsString();

                    // Two nulls count as equal. One null against one value counts as different.
                    if (sAuditedValue != null && sPreviousValue != null)
                    {
                        // Only equality matters here, so the icon is either equal or not equal and
                        // never greater or smaller.
                        result = sAuditedValue.compareTo(sPreviousValue) == 0 ?  R.drawable.ico_ankietarowne : R.drawable.ico_ankietanierowne;
                    }
                    else if (sAuditedValue == null && sPreviousValue == null)
                    {
                        result = R.drawable.ico_ankietarowne;
                    }
                    else
                    {
                        result = R.drawable.ico_ankietanierowne;
                    }

                    break;
                }

                case Integer:
                {
                    Integer iAuditedValue = auditedAnswer.getIntegerValue();
                    Integer iPreviousValue = prevAuditedAnswer.getIntegerValue();

                    // The nullable cases below use the same ordering in the Integer, Decimal,
                    // Boolean and date branches: both null means equal, an audited null means
                    // smaller, and a previous null means greater.
                    if (iAuditedValue != null && iPreviousValue != null)
                    {
                        int sign = iAuditedValue.compareTo(iPreviousValue);

                        if (sign == 0)
                        {
                            result = R.drawable.ico_ankietarowne;
                        }
                        else if (sign > 0)
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                    }
                    else if (iAuditedValue == null && iPreviousValue == null)
                    {
                        result = R.drawable.ico_ankietarowne;
                    }
                    else
                    {
                        // A missing current value ranks below any previous value. For example,
                        // audited null against previous 5 gives the smaller icon.
                        if (iAuditedValue == null)
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                    }

                    break;
                }

                case Decimal:
                {
                    BigDecimal fAuditedValue = auditedAnswer.getBigDecimalValue();
                    BigDecimal fPreviousValue = prevAuditedAnswer.getBigDecimalValue();

                    if (fAuditedValue != null && fPreviousValue != null)
                    {
                        // BigDecimal.compareTo ignores scale, so 1.0 against 1.00 gives sign 0 and
                        // the equal icon.
                        int sign = fAuditedValue.compareTo(fPreviousValue);

                        if (sign == 0)
                        {
                            result = R.drawable.ico_ankietarowne;
                        }
                        else if (sign > 0)
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                    }
                    else if (fAuditedValue == null && fPreviousValue == null)
                    {
                        result = R.drawable.ico_ankietarowne;
                    }
                    else
                    {
                        if (fAuditedValue == null)
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                    }

                    break;
                }

                case Boolean:
                {
                    Boolean bAuditedValue = auditedAnswer.getBooleanValue();
                    Boolean bPreviousValue = prevAuditedAnswer.getBooleanValue();

                    if (bAuditedValue != null && bPreviousValue != null)
                    {
                        // Boolean.compareTo ranks true above false, so a current true against a
                        // previous false gives the greater icon.
                        int sign = bAuditedValue.compareTo(bPreviousValue);

                        if (sign == 0)
                        {
                            result = R.drawable.ico_ankietarowne;
                        }
                        else if (sign > 0)
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                    }
                    else if (bAuditedValue == null && bPreviousValue == null)
                    {
                        result = R.drawable.ico_ankietarowne;
                    }
                    else
                    {
                        if (bAuditedValue == null)
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                    }

                    break;
                }

                // All three date-like types are read through getDateValue and ordered by the Date
                // type's compareTo.
                case DateTime:
                case ShortDate:
                case Time:
                {
                    Date dAuditedValue = auditedAnswer.getDateValue();
                    Date dPreviousValue = prevAuditedAnswer.getDateValue();

                    if (dAuditedValue != null && dPreviousValue != null)
                    {
                        int sign = dAuditedValue.compareTo(dPreviousValue);

                        if (sign == 0)
                        {
                            result = R.drawable.ico_ankietarowne;
                        }
                        else if (sign > 0)
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                    }
                    else if (dAuditedValue == null && dPreviousValue == null)
                    {
                        result = R.drawable.ico_ankietarowne;
                    }
                    else
                    {
                        if (dAuditedValue == null)
                        {
                            result = R.drawable.ico_ankietamniejsze;
                        }
                        else
                        {
                            result = R.drawable.ico_ankietawieksze;
                        }
                    }

                    break;
                }

                case OneOfMany:
                case ManyOfMany:
                {
                    // The display strings of the selected options are compared rather than their
                    // identities, so two selections with the same display text count as equal.
                    String mAuditedValue = auditedAnswer.getListDisplayValue();
                    String mPreviousValue = prevAuditedAnswer.getListDisplayValue();

                    if (mAuditedValue != null && mPreviousValue != null)
                    {
                        // As with Text, only equality is reported.
                        result = mAuditedValue.compareTo(mPreviousValue) == 0 ?  R.drawable.ico_ankietarowne : R.drawable.ico_ankietanierowne;
                    }
                    else if (mAuditedValue == null && mPreviousValue == null)
                    {
                        result = R.drawable.ico_ankietarowne;
                    }
                    else
                    {
                        result = R.drawable.ico_ankietanierowne;
                    }

                    break;
                }
            }
        }

        return result;
    }

    /**
     * The survey argument is used only on the first call. Later calls return the cached flag even
     * for a different survey.
     */
    public boolean isComparisonControlledSurveyWithPreviousSurvey(Survey survey) throws Exception
    {
        boolean result = true;

        if (_comparisonControlledSurveyWithPreviousSurvey == null)
        {
            // The parameter is looked up by the survey's type id together with the survey itself.
            Integer surveyTypeId = survey.getSurveyDefinition().getSurveyTypeId();
            // Parametr 283: porównanie ankiety kontrolowanej z poprzednią ankietą.
            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(283), surveyTypeId, survey);

            // A parameter with no value turns comparison off.
            if (appParameterValue.getValue() != null)
            {
                Integer valueAsInt = appParameterValue.getValueAsInt();

                // Only an integer value of exactly 1 turns comparison on. For example, 0, 2 or a
                // null integer each give false. The local result is always true at this point, so
                // it acts as the true branch.
                _comparisonControlledSurveyWithPreviousSurvey = valueAsInt != null && valueAsInt.compareTo(Integer.valueOf(1)) == 0 ? result : false;
            }
            else
            {
                _comparisonControlledSurveyWithPreviousSurvey = false;
            }
        }

        return _comparisonControlledSurveyWithPreviousSurvey;
    }
}
