/*
 * Builds the key that identifies a survey element (page, section or section entry) by its entity
 * ids and formula-entity ids, together with the section and entry it came from. getKey returns the
 * key already stored on the element, or builds one with the create overload matching the element's
 * runtime type and stores it back on the element, so later calls reuse it. The constructor
 * rewrites a formula reference to a product catalog entry into a reference to the matching
 * product, looked up in the survey's info cache. All fields are final, so a key never changes once
 * stored.
 */
package mobile.touch.domain.entity.survey;

import mobile.touch.domain.EntityType;

public class SurveyElementKey
{
    private final SurveySection _surveySection;
    private final SurveySectionEntry _surveySectionEntry;
    private final Integer _surveySectionEntityId;
    private final Integer _surveySectionEntityElementId;
    private final Integer _surveySectionFormulaEntityId;
    private final Integer _surveySectionFormulaEntityElementId;

    /**
     * The survey is used only to reach its info cache for the catalog-entry remapping and is not
     * kept in the key.
     */
    public SurveyElementKey(Survey survey, Integer surveySectionEntityId, Integer surveySectionEntityElementId,
            Integer surveySectionFormulaEntityId, Integer surveySectionFormulaEntityElementId,
            SurveySectionEntry surveySectionEntry, SurveySection surveySection) throws Exception
    {
        _surveySectionEntityId = surveySectionEntityId;
        _surveySectionEntityElementId = surveySectionEntityElementId;
        _surveySectionEntry = surveySectionEntry;
        _surveySection = surveySection;

        //Wpis katalogu produktów zamieniany jest na odpowiadający mu produkt.
        if (survey != null && surveySectionFormulaEntityId != null && surveySectionFormulaEntityElementId != null)
        {
            // Example: a formula pointing at a ProductCatalogEntry element becomes a reference
            // with EntityType.Product's value and the id returned by getProductId for that entry,
            // so catalog entries and their products produce the same formula ids.
            if (surveySectionFormulaEntityId.equals(EntityType.ProductCatalogEntry.getValue()))
            {
                SurveyInfoCache surveyInfoCache = survey.getSurveyInfoCache();

                _surveySectionFormulaEntityId = EntityType.Product.getValue();
                _surveySectionFormulaEntityElementId = surveyInfoCache.getProductId(surveySectionFormulaEntityElementId);
            }
            else
            {
                _surveySectionFormulaEntityElementId = surveySectionFormulaEntityElementId;
                _surveySectionFormulaEntityId = surveySectionFormulaEntityId;
            }
        }
        else
        {
            // Without a survey there is no cache to look up, so the ids are kept as given; they
            // are also kept when either formula id is null.
            _surveySectionFormulaEntityElementId = surveySectionFormulaEntityElementId;
            _surveySectionFormulaEntityId = surveySectionFormulaEntityId;
        }
    }

    /**
     * A section key carries the section itself and a null entry.
     */
    private static SurveyElementKey create(SurveySection section) throws Exception
    {
        Integer surveySectionEntityId = section.getEntityId();
        Integer surveySectionEntityElementId = section.getEntityElementId();
        Integer surveySectionFormulaEntityId = section.getFormulaEntityId();
        Integer surveySectionFormulaEntityElementId = section.getFormulaEntityElementId();

        return new SurveyElementKey(section.getSurvey(), surveySectionEntityId, surveySectionEntityElementId, surveySectionFormulaEntityId,
                surveySectionFormulaEntityElementId, null, section);
    }

    private static SurveyElementKey create(SurveySectionEntry sectionEntry) throws Exception
    {
        Integer surveySectionEntityId = sectionEntry.getSurveySectionEntityId();
        Integer surveySectionEntityElementId = sectionEntry.getSurveySectionEntityElementId();
        Integer surveySectionFormulaEntityId = sectionEntry.getSurveySectionFormulaEntityId();
        Integer surveySectionFormulaEntityElementId = sectionEntry.getSurveySectionFormulaEntityElementId();

        SurveySection section = sectionEntry.getSurveySection();
        // An entry may have no section; the survey is then null and no catalog-entry remapping
        // happens.
        Survey survey = section == null ? null : section.getSurvey();

        return new SurveyElementKey(survey, surveySectionEntityId, surveySectionEntityElementId, surveySectionFormulaEntityId,
                surveySectionFormulaEntityElementId, sectionEntry, section);
    }

    private static SurveyElementKey create(SurveyPage page) throws Exception
    {
        // A page key has every id, section and entry null; the survey is passed, but with null
        // formula ids it triggers no lookup.
        return new SurveyElementKey(page.getSurvey(), null, null, null, null, null, null);
    }

    /**
     * For an element that is none of the three handled types, result stays null, null is stored on
     * the element and returned, and the build is tried again on the next call.
     */
    public static SurveyElementKey getKey(ISurveyElement surveyElement) throws Exception
    {
        SurveyElementKey result = surveyElement.getSurveyElementKey();

        if (result == null)
        {
            if (surveyElement instanceof SurveySection)
            {
                result = create((SurveySection)surveyElement);
            }
            else if (surveyElement instanceof SurveySectionEntry)
            {
                result = create((SurveySectionEntry)surveyElement);
            }
            else if (surveyElement instanceof SurveyPage)
            {
                result = create((SurveyPage)surveyElement);
            }

            surveyElement.setSurveyElementKey(result);
        }

        return result;
    }

    public SurveySection getSurveySection()
    {
        return _surveySection;
    }

    public Integer getSurveySectionEntityElementId()
    {
        return _surveySectionEntityElementId;
    }

    public Integer getSurveySectionEntityId()
    {
        return _surveySectionEntityId;
    }

    public SurveySectionEntry getSurveySectionEntry()
    {
        return _surveySectionEntry;
    }

    public Integer getSurveySectionFormulaEntityElementId()
    {
        return _surveySectionFormulaEntityElementId;
    }

    public Integer getSurveySectionFormulaEntityId()
    {
        return _surveySectionFormulaEntityId;
    }
}
