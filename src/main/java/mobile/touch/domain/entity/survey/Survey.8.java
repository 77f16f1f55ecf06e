package mobile.touch.domain.entity.survey;
import android.support.annotation.NonNull;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionType;
import mobile.touch.domain.entity.gps.GeolocationExecutionPoint;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportManager;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.service.survey.SurveyFormulaService;
import mobile.touch.repository.AttributeSupportBaseRepository;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionActivityCategoryRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionObjectRepository;
import mobile.touch.repository.consumerpromotion.ConsumerPromotionTypeObjectCategoryRepository;
import mobile.touch.repository.party.PartyAddressRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.repository.survey.SurveySectionDefinitionRepository;
import neon.core.expressions.ExpressionType;

public class Survey extends AttributeSupportBaseEntityElement
        implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport
{
    //region Fields

    private static int[] $SWITCH_TABLE$mobile$touch$domain$EntityType;
    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$survey$SurveySectionEntrySynchronizationDirection;

    private static final Integer SurveyEntityId;

    private Integer _clientPartyRoleId;
    private Integer _communicationId;
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;
    private int _id;

    private Date _systemCreateDate;

    private SurveyDefinition _surveyDefinition;
    private GpsSupport _gpsSupport;
    private ConsumerPromotion _linkedConsumerPromotion;


    private final List<SurveyPage> _surveyPageCollection = new ArrayList<>();

    /**
     * Maps a (feature entity id, feature element id) pair to the sources whose values are loaded
     * for it.
     */
    private final Map<Pair<Integer, Integer>, java.util.Map<SurveySynchronizationSource, Object>> _synchronizationSources
            = new HashMap<>();

    /**
     * Maps a visibility formula to the elements it depends on; only non-empty lists are kept.
     */
    Map<SurveyFormula, List<ISurveyElement>> _visibilityFormulas = new HashMap<>();
    private SurveyFormulaCollection _otherFormulasCollection = new SurveyFormulaCollection();

    //endregion

    //region Directionout synchronization elements

    private final Map<Integer, Map<Integer, SurveySynchronizationObjectCollection>> _outSynchronizationObjects
            = new HashMap<>();


    /**
     * Cleared together with _outSynchronizationObjects.
     */
    private Map<Integer, Map<Integer, Integer>> _synchronizationObjectSourceMap = new HashMap<>();



    //endregion

    @NonNull
    public List<Pair<ExpressionType, ISurveyElement>> updateValuesForSurveyElement(@NonNull ISurveyElement changedSurveyElement) throws Exception
    {
        List<SurveyFormula> formulaCollection = changedSurveyElement.getFormulas();
        return updateValues(formulaCollection, changedSurveyElement);
    }

    /**
     * Builds newline-prefixed lines from the page down to the element. For an entry this gives
     * three lines: page name, section name, entry definition name. Any other element type yields
     * an empty string.
     */
    @NonNull
    private String buildLoopErrorDetailsForElement(@NonNull ISurveyElement element)
    {
        StringBuilder resultBuilder = new StringBuilder();
        if (element instanceof SurveySectionEntry)
        {
            SurveySectionEntry entry = (SurveySectionEntry) element;

            SurveySection surveySection = entry.getSurveySection();
            SurveyPage surveyPage = surveySection.getSurveyPage();

            String message = buildLoopErrorDetailsForSurveyPage(surveyPage);
            resultBuilder.append('\n');
            resultBuilder.append("Strona: ");
            resultBuilder.append(message);

            message = buildLoopErrorDetailsForSurveySection(surveySection);
            resultBuilder.append('\n');
            // The doubled backslash prints as a single backslash in the label.
            resultBuilder.append("Sekcja\\Wiersz: ");
            resultBuilder.append(message);

            message = buildLoopErrorDetailsForSurveyEntry(entry);
            resultBuilder.append('\n');
            resultBuilder.append("Pytanie: ");
            resultBuilder.append(message);
        }
        else if (element instanceof SurveySection)
        {
            SurveySection surveySection = (SurveySection) element;

            SurveyPage surveyPage = surveySection.getSurveyPage();

            String message = buildLoopErrorDetailsForSurveyPage(surveyPage);
            resultBuilder.append('\n');
            resultBuilder.append("Strona: ");
            resultBuilder.append(message);

            message = buildLoopErrorDetailsForSurveySection(surveySection);
            resultBuilder.append('\n');
            resultBuilder.append("Sekcja: ");
            resultBuilder.append(message);
        }
        else if (element instanceof SurveyPage)
        {
            SurveyPage page = (SurveyPage) element;

            String message = buildLoopErrorDetailsForSurveyPage(page);
            resultBuilder.append('\n');
            resultBuilder.append("Strona: ");
            resultBuilder.append(message);
        }

        return resultBuilder.toString();
    }

    @NonNull
    private String buildLoopErrorDetailsForSurveyEntry(@NonNull SurveySectionEntry entry)
    {
        SurveySectionEntryDefinition entryDefinition = entry.getSurveySectionEntryDefinition();

        String name = entryDefinition.getName();
        return name;
    }

    @NonNull
    private String buildLoopErrorDetailsForSurveyPage(@NonNull SurveyPage page)
    {
        SurveyPageDefinition surveyPageDefinition = page.getSurveyPageDefinition();

        String name = surveyPageDefinition.getName();
        return name;
    }

    @NonNull
    private String buildLoopErrorDetailsForSurveySection(@NonNull SurveySection section)
    {
        String name = section.getName();
        return name;
    }

    /**
     * Attribute handling for surveys goes through the survey repository.
     */
    @Override
    protected AttributeSupportBaseRepository getAttributeSupportBaseRepository() throws Exception
    {
        return getSurveyRepository();
    }

    /**
     * The product type and category entity are both looked up from the line definition's
     * synchronization feature element id, then passed to the definition repository.
     */
    private boolean canSynchronize(SurveySection section)
            throws Exception
    {
        SurveySectionDefinitionRepository surveySectionDefinitionRepository = getSurveySectionDefinitionRepository();
        ConsumerPromotionObjectRepository consumerPromotionObjectRepository = getConsumerPromotionObjectRepository();
        Integer synchronizationFeatureEntityElementId = section.getLineDefinition().getObjectSynchronizationFeatureEntityElementId();
        Integer consumerPromotionObjectCategoryProductTypeId = consumerPromotionObjectRepository.getProductTypeId(synchronizationFeatureEntityElementId);
        Integer consumerPromotionObjectCategoryEntityId = consumerPromotionObjectRepository.getCategoryEntityId(synchronizationFeatureEntityElementId);
        return surveySectionDefinitionRepository.canSynchronizeObjects(section.getLineDefinition(), consumerPromotionObjectCategoryProductTypeId, consumerPromotionObjectCategoryEntityId);
    }

    /**
     * Besides returning the survey element, this queues two more refresh elements on
     * RefreshManager. Each gets a change type derived from the entity state. The returned element
     * gets no change type here.
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<>();

        element.setEntityId(SurveyEntityId);
        element.setEntityKey(_id);
        element.setEntityKeyMapping("Id");
        changes.put("Id", _id);
        element.setChanges(changes);

        appendSecondRefreshElement();

        appendEntityRefreshElement();

        return element;
    }

    private void appendEntityRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<>();

        // Uses the neon EntityType.Entity value, not the mobile.touch EntityType.
        element.setEntityId(neon.core.entity.EntityType.Entity.getValue());
        element.setEntityKey(_id);
        element.setEntityKeyMapping("EntityId");
        changes.put("EntityId", _id);
        element.setChanges(changes);

        RefreshElement.ChangeType changeType = entityStateToChangeType();

        element.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(element);
    }

    private void appendSecondRefreshElement()
    {
        RefreshElement element = new RefreshElement();
        Map<String, Integer> changes = new HashMap<>();

        // Keyed by this survey's _id under the mapping name CommunicationId.
        element.setEntityId(EntityType.TaskActivity.getValue());
        element.setEntityKey(_id);
        element.setEntityKeyMapping("CommunicationId");
        changes.put("CommunicationId", _id);
        element.setChanges(changes);

        RefreshElement.ChangeType changeType = entityStateToChangeType();

        element.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(element);
    }

    /**
     * Returns whether the promotion type is linked to the given element id, as a category, an
     * activity category or a role type. Which one depends on the entity type. Any other entity
     * type yields false.
     */
    private boolean checkTypeForObjectSynchronizationFeatureEntityId(Integer objectSynchronizationFeatureEntityId, Integer objectSynchronizationFeatureEntityElementId, ConsumerPromotionType consumerPromotionType) throws Exception
    {
        boolean existsConsumerPromotionObjectCategory;
        EntityType entityType = EntityType.getType(objectSynchronizationFeatureEntityId);
        // An entity id unknown to EntityType.getType would fail here before any case is reached.
        switch ($SWITCH_TABLE$mobile$touch$domain$EntityType()[entityType.ordinal()])
        {
            case 150:
            {
                ConsumerPromotionTypeObjectCategoryRepository consumerPromotionTypeObjectCategoryRepository = getConsumerPromotionTypeObjectCategoryRepository();
                existsConsumerPromotionObjectCategory = consumerPromotionTypeObjectCategoryRepository
                        .existsConsumerPromotionObjectCategory(consumerPromotionType.getConsumerPromotionTypeId(),
                                objectSynchronizationFeatureEntityElementId);
            }
            break;
            case 293:
            {
                ConsumerPromotionActivityCategoryRepository consumerPromotionActivityCategoryRepository = getConsumerPromotionActivityCategoryRepository();
                existsConsumerPromotionObjectCategory = consumerPromotionActivityCategoryRepository.existsConsumerPromotionActivityCategory(consumerPromotionType.getConsumerPromotionTypeId(), objectSynchronizationFeatureEntityElementId);
            }
            break;
            case 305:
            {
                existsConsumerPromotionObjectCategory = consumerPromotionType.existsConsumerPromotionRoleType(objectSynchronizationFeatureEntityElementId);
            }
            break;
            default:
                existsConsumerPromotionObjectCategory = false;
        }

        return existsConsumerPromotionObjectCategory;
    }

    /**
     * Resets both outgoing synchronization structures at once, so neither keeps entries the other
     * has dropped.
     */
    private void clearSynchronizedObjectsStructures()
    {
        _outSynchronizationObjects.clear();
        _synchronizationObjectSourceMap.clear();
    }

    private void collectOtherFormula(SurveyFormula formula, ISurveyElement element, ExpressionType formulaType) throws Exception
    {
        if (formula != null)
        {
            // The formula is initialized and bound to this survey before it is registered, and
            // before the caller recalculates the element.
            formula.initialize();
            SurveyFormulaService.bindFormula(this, formula);
            _otherFormulasCollection.addDependant(formula, element, formulaType);

            // Visibility dependencies are computed once per formula. An empty result is not
            // stored, so the same formula is recomputed on its next visit.
            if (formulaType.equals(ExpressionType.Visibility))
            {
                List<ISurveyElement> elements = _visibilityFormulas.get(formula);

                if (elements == null)
                {
                    elements = SurveyFormulaService.getDependenciesForFormula(formula, this);
                    if (!elements.isEmpty())
                    {
                        _visibilityFormulas.put(formula, elements);
                    }

                }
            }
        }
    }

    private void collectOtherFormulas(ISurveyElement element) throws Exception
    {
        // Null elements are ignored, so callers may pass definitions that are absent.
        if (element != null)
        {
            SurveyFormula formula;
            Integer ruleSetId;
            formula = element.getEnabledTransformedFormula();
            ruleSetId = element.getEnabledRuleSetId();

            collectOtherFormula(formula, element, ExpressionType.Enabled);
            // Enabled, required and visibility are recalculated when either a formula or a rule
            // set id exists.
            if (formula != null || ruleSetId != null)
            {
                element.recalculateEnabled();
            }

            formula = element.getRequiredTransformedFormula();
            ruleSetId = element.getRequiredRuleSetId();

            collectOtherFormula(formula, element, ExpressionType.Required);
            if (formula != null || ruleSetId != null)
            {
                element.recalculateRequired();
            }

            formula = element.getVisibleTransformedFormula();
            ruleSetId = element.getVisibleRuleSetId();

            collectOtherFormula(formula, element, ExpressionType.Visibility);
            if (formula != null || ruleSetId != null)
            {
                element.recalculateVisibility();
            }

            formula = element.getTextColorTransformedFormula();
            collectOtherFormula(formula, element, ExpressionType.TextColor);
            // Colour formulas have no rule set. They are recalculated only while the survey is not
            // done, though they are still registered.
            if (formula != null && !isDoneSurvey())
            {
                element.recalculateTextColor();
            }

            formula = element.getBackgroundColorTransformedFormula();
            collectOtherFormula(formula, element, ExpressionType.BackgroundColor);
            if (formula != null && !isDoneSurvey())
            {
                element.recalculateBackgroundColor();
            }
        }
    }

    /**
     * Walks the page, then each section, so every element's formulas are registered in page order.
     */
    private void collectOtherFormulasFromPage(SurveyPage page) throws Exception
    {
        collectOtherFormulas(page);

        List<SurveySection> sections = page.getSurveySection();

        for (SurveySection section : sections)
        {
            collectOtherFormulasFromSection(section);
        }
    }

    private void collectOtherFormulasFromSection(SurveySection section) throws Exception
    {
        // A section contributes its own formulas, its line definition's, and each entry's plus
        // that entry's definition's.
        collectOtherFormulas(section);
        SurveySectionLineDefinition lineDefinition = section.getLineDefinition();
        collectOtherFormulas(lineDefinition);
        List<SurveySectionEntry> entriesCollection = section.getSurveySectionEntry();

        for (SurveySectionEntry entry : entriesCollection)
        {
            collectOtherFormulas(entry);
            SurveySectionEntryDefinition surveySectionEntryDefinition = entry.getSurveySectionEntryDefinition();

            collectOtherFormulas(surveySectionEntryDefinition);
        }
    }

    private void collectSynchrionizationSources() throws Exception
    {
        // Cleared first, so the map holds only what this pass collects, and the repository load
        // sees no stale keys.
        _synchronizationSources.clear();

        if (_linkedEntityId != null)
        {
            if (_linkedEntityId == EntityType.ConsumerPromotion.getValue())
            {
                // The linked promotion is looked up once and then reused. The client party role is
                // copied from it only here, not in the sections-only overload.
                if (_linkedConsumerPromotion == null)
                {
                    _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
                }

                if (_linkedConsumerPromotion != null)
                {
                    setClientPartyRoleId(_linkedConsumerPromotion.getClientPartyRoleId());
                }
            }
        }


        for (SurveyPage item : _surveyPageCollection)
        {
            collectSynchrionizationSourcesForPage(item);
        }

        if (!_synchronizationSources.isEmpty())
        {
            SurveyRepository surveyRepository = getSurveyRepository();
            // The linked element id is passed only when the survey is linked to a consumer
            // promotion; otherwise null.
            Integer integer = _linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() ? _linkedEntityElementId : null;
            surveyRepository.loadValuesFromSynchronizationSources(_synchronizationSources, integer, this);
        }
    }

    private void collectSynchrionizationSources(List<SurveySection> sections) throws Exception
    {
        // This overload rebuilds sources for the given sections only, replacing anything collected
        // earlier.
        _synchronizationSources.clear();

        if (_linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() && _linkedConsumerPromotion == null)
        {
            _linkedConsumerPromotion = ConsumerPromotion.find(_linkedEntityElementId);
        }

        collectSynchrionizationSourcesForSections(sections);

        // The repository is called only when at least one key was collected.
        if (!_synchronizationSources.isEmpty())
        {
            SurveyRepository surveyRepository = getSurveyRepository();
            Integer integer = _linkedEntityId != null && _linkedEntityId == EntityType.ConsumerPromotion.getValue() ? _linkedEntityElementId : null;
            surveyRepository.loadValuesFromSynchronizationSources(_synchronizationSources, integer, this);
        }
    }

    private void collectSynchrionizationSourcesForPage(SurveyPage page) throws Exception
    {
        List<SurveySection> sections = page.getSurveySection();
        collectSynchrionizationSourcesForSections(sections);
    }

    private void collectSynchrionizationSourcesForSection(SurveySection section) throws Exception
    {
        for (SurveySectionEntry surveySectionEntry : section.getSurveySectionEntry())
        {
            SurveySectionEntrySynchronizationDirection synchDirection =
                    surveySectionEntry.getSurveySectionEntrySynchronizationDirection();

            if (synchDirection != null)
            {
                SurveySectionEntrySynchronizationSource synchronizationSource
                        = surveySectionEntry.getSurveySectionEntrySynchronizationSource();
                boolean isKPIValue = synchronizationSource != null
                        && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.KPIValue);

                boolean isLastDistributionHistoryFactValue = synchronizationSource != null
                        && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.LastDistributionHistoryFact);

                boolean isStandardValue = synchronizationSource != null
                        && synchronizationSource.equals(SurveySectionEntrySynchronizationSource.StandardValue);



                Integer featureEntityId;
                Integer featureEntityElementId;
                // KPI and standard-value entries are keyed by ProductScopeType.
                // Last-distribution-history entries are keyed by
                // DistributionHistoryFactDefinition. Both use the entry's synchronization element
                // id. All other entries use the entry's own feature entity and element ids.
                if(isKPIValue || isStandardValue)
                {
                    featureEntityId = EntityType.ProductScopeType.getValue();
                    featureEntityElementId = surveySectionEntry.getSynchronizationEntityElementId();
                } else if(isLastDistributionHistoryFactValue)
                {
                    featureEntityId = EntityType.DistributionHistoryFactDefinition.getValue();
                    featureEntityElementId = surveySectionEntry.getSynchronizationEntityElementId();
                } else {
                    featureEntityId = surveySectionEntry.getSynchronizationFeatureEntityId();
                    featureEntityElementId = surveySectionEntry.getSynchronizationFeatureEntityElementId();
                }
                // An entry missing either id is skipped. It registers no key and no source.
                if (featureEntityId == null || featureEntityElementId == null)
                {
                    continue;
                }

                SurveySynchronizationSource source
                        = getSource(section, surveySectionEntry, null);

                if (source != null)
                {
                    java.util.Map<SurveySynchronizationSource, Object> list;
                    // Entries that share both the feature entity id and the element id share one
                    // inner source map.
                    Pair<Integer, Integer> key = Pair.create(featureEntityId, featureEntityElementId);
                    // Only directions that fall into case 1 or 3 of the table register a source.
                    // Every other direction leaves _synchronizationSources unchanged for this
                    // entry.
                    switch ($SWITCH_TABLE$mobile$touch$domain$entity$survey$SurveySectionEntrySynchronizationDirection()[synchDirection.ordinal()])
                    {
                        case 1:
                        case 3:

                            list = _synchronizationSources.get(key);
                            if (list == null)
                            {
                                list = new HashMap<SurveySynchronizationSource, Object>();
                                _synchronizationSources.put(key, list);
                            }

                            // A source is stored only when it has both an entity id and an element
                            // id. containsKey keeps each source once per key, with null as its
                            // initial value.
                            if (source.getEntityId() != null && source.getEntityElementId() != null)
                            {
                                if (!list.containsKey(source))
                                {
                                    list.put(source, null);

                                }

                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private void collectSynchrionizationSourcesForSections(List<SurveySection> sections) throws Exception
    {
        if (sections != null)
        {
            for (SurveySection item : sections)
            {
                collectSynchrionizationSourcesForSection(item);
            }

        }
    }

    /**
     * GPS support is created only when the communication exists, has a destination address with a
     * geo id, and allows content definition. Otherwise _gpsSupport keeps its previous value.
     */
    private void executeGeolocalization() throws Exception
    {
        if (_communicationId != null)
        {
            Communication communication = Communication.find(_communicationId);
            if (communication != null && communication.getToAddressId() != null)
            {

                PartyAddressRepository partyAddressRepository = new PartyAddressRepository();
                Integer addressGeoId = partyAddressRepository.findAddressGeoId(communication.getToAddressId());
                if (addressGeoId != null && communication.isPossibleContentDefinition())
                {
                    PartyRole clientContext = getClientPartyRole();
                    GpsSupportManager gpsSupportManager = GpsSupportManager.getInstance(clientContext);

                    Date currentDate = new Date();
                    // The entity element id is null when there is no survey definition.
                    Integer entityElementId = _surveyDefinition != null ? Integer.valueOf(_surveyDefinition.getId()) : null;
                    _gpsSupport = gpsSupportManager.getGpsSupport(currentDate, _clientPartyRoleId, addressGeoId, EntityType.SurveyDefinition.getValue(), entityElementId, this, GeolocationExecutionPoint.CreateSurvey);

                    /** Powiązanie GpsSupport z ankietą */
                    _gpsSupport.setEntityId(SurveyEntityId);
                    _gpsSupport.setEntityElementId(_id);
                }
            }
        }
    }

    private Date findCreateDate() throws Exception
    {
        IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(21), null, _clientPartyRoleId);
        String value = paramValue.getValue();
        Date result;
        // The create date comes from the communication only when app parameter 21 parses to -2910
        // and a communication id is set. Otherwise _systemCreateDate is returned. A non-numeric
        // parameter value makes Integer.parseInt throw NumberFormatException.
        boolean isCommunicationDate = value != null && Integer.parseInt(value) == -2910;
        if (isCommunicationDate && _communicationId != null)
        {
            CommunicationRepository communicationRepository = getCommunicationRepository();
            result = communicationRepository.getCommunicationInitiateDate(_communicationId);
        }
        else
        {
            result = _systemCreateDate;
        }
        return result;
    }






}
