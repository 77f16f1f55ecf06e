/*
 * Immutable bundle of what is needed to render one survey question: text from the entry's
 * definition, enabled, required and value type from the entry itself, the parent section's name
 * and presentation mode, plus flags and a width supplied by the caller. createFromEntry reads
 * these once from a SurveySectionEntry, so later changes to the entry do not show in an existing
 * instance, except through getValueFormat, which asks the stored entry on every call. The
 * constructor can also be called directly, and it accepts a null entity.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;

public class QuestionParams
{
    private final String _name;
    private final String _description;
    private final boolean _isRequired;
    private final boolean _isEnabled;
    private final AttributeValueType _valueType;
    private final SurveySectionEntry _entity;
    private final boolean _isDone;
    private final int _width;
    private final String _sectionName;
    private final Integer _sectionPresentationModeId;
    private final boolean _auditedElement;
    private final boolean _controlEmployerVisibilityAnswerInControlVisit;
    private boolean _comparisonControlledSurveyWithPreviousSurvey;

    /**
     * Factory that takes a snapshot of an entry. The entry, its definition and its survey section
     * are all dereferenced, so none may be null; nothing is caught, so any exception raised by
     * these reads reaches the caller.
     */
    public static QuestionParams createFromEntry
            (
                    SurveySectionEntry entry,
                    boolean isDone,
                    int width,
                    final boolean isAuditedElement,
                    boolean controlEmployerVisibilityAnswerInControlVisit,
                    boolean comparisonControlledSurveyWithPreviousSurvey
            ) throws Exception
    {
        SurveySectionEntryDefinition entryDefinition = entry.getSurveySectionEntryDefinition();

        String name = entryDefinition.getName();
        String description = entryDefinition.getDescription();
        // Captured as of this call; a later change to the entry's enabled or required state does
        // not update this object.
        boolean isEnabled = entry.isEnabled();
        boolean isRequired = entry.isRequired();
        AttributeValueType valueType = entry.getValueType();
        SurveySection surveySection = entry.getSurveySection();
        String sectionName = surveySection.getName();
        // Kept boxed, so a null from the section is passed on unchanged instead of being unboxed,
        // which would throw.
        Integer sectionPresentationModeId = surveySection.getSurveySectionPresentationModeId();

        // Arguments follow the constructor's order (name, sectionName, description), not the field
        // order; all three are Strings, so swapping them would still compile and mislabel the
        // question.
        return new QuestionParams
                (
                        name,
                        sectionName,
                        description,
                        isRequired,
                        isEnabled,
                        valueType,
                        entry,
                        isDone,
                        width,
                        sectionPresentationModeId,
                        isAuditedElement,
                        controlEmployerVisibilityAnswerInControlVisit,
                        comparisonControlledSurveyWithPreviousSurvey
                );
    }

    /**
     * Stores the values exactly as given, with no checks; entity may be null, in which case
     * getValueFormat returns null.
     */
    public QuestionParams
            (
                    String name,
                    String sectionName,
                    String description,
                    boolean isRequired,
                    boolean isEnabled,
                    AttributeValueType valueType,
                    SurveySectionEntry entity,
                    boolean isDone,
                    int width,
                    Integer sectionPresentationModeId,
                    boolean isAuditedElement,
                    boolean controlEmployerVisibilityAnswerInControlVisit,
                    boolean comparisonControlledSurveyWithPreviousSurvey
            )
    {
        _name = name;
        _description = description;
        _isRequired = isRequired;
        _isEnabled = isEnabled;
        _valueType = valueType;
        _entity = entity;
        _isDone = isDone;
        _width = width;
        _sectionName = sectionName;
        _sectionPresentationModeId = sectionPresentationModeId;
        _auditedElement = isAuditedElement;
        _controlEmployerVisibilityAnswerInControlVisit = controlEmployerVisibilityAnswerInControlVisit;
        _comparisonControlledSurveyWithPreviousSurvey = comparisonControlledSurveyWithPreviousSurvey;
    }

    public String getDescription()
    {
        return _description;
    }

    public SurveySectionEntry getEntity()
    {
        return _entity;
    }

    public String getName()
    {
        return _name;
    }

    public String getSectionName()
    {
        return _sectionName;
    }

    public Integer getSectionPresentationModeId()
    {
        return _sectionPresentationModeId;
    }

    /**
     * The only getter that reads live data: it queries the stored entry each time and falls back
     * to null when there is no entry.
     */
    public String getValueFormat()
    {
        return _entity != null ? _entity.getValueFormat() : null;
    }

    public AttributeValueType getValueType()
    {
        return _valueType;
    }

    public int getWidth()
    {
        return _width;
    }

    public boolean isAuditedElement()
    {
        return _auditedElement;
    }

    public boolean isComparisonControlledSurveyWithPreviousSurvey()
    {
        return _comparisonControlledSurveyWithPreviousSurvey;
    }

    public boolean isControlEmployerVisibilityAnswerInControlVisit()
    {
        return _controlEmployerVisibilityAnswerInControlVisit;
    }

    public boolean isDone()
    {
        return _isDone;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public boolean isRequired()
    {
        return _isRequired;
    }
}
