package mobile.touch.domain.entity.survey;
import android.util.Pair;

import zallatia.common.ApplicationContext;
import zallatia.common.Date;
import zallatia.common.Debug;
import zallatia.common.OnErrorDetected;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.additionalfact.AdditionalFactInstance;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.addresscollection.AddressCollectionService;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.partyrole.PartyRoleRepository;
import mobile.touch.repository.productInstance.ProductInstanceRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.service.SignatureService;
import neon.core.expressions.ExpressionOperand;
import neon.core.expressions.ExpressionType;
import neon.core.service.UserPreferences;

public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport {
    private static int[] $SWITCH_TABLE$mobile$touch$domain$entity$survey$SurveyExecutionLevel;

    private SurveyDefinition _surveyDefinition;
    private final List<SurveyPage> _surveyPageCollection = new ArrayList<>();
    /**
     * Keyed by (feature entity id, feature entity element id); each inner map gives the value held
     * by one synchronization source.
     */
    private final Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> _synchronizationSources = new HashMap<>();
    private List<SignatureCollection> _signatureCollections;
    /**
     * Keyed by page definition id, then section definition id, then section synchronization key,
     * then entry definition id, as read by the default-answer setup.
     */
    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> _lastSurveyEntries;
    private boolean _didLoadedLastSurveyEntries;
    private SignatureService _signatureService;
    private AddressCollectionService _addressService;
    private int _id;
    private int _creatorPartyRoleId;
    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> _penultimateEntries;
    private boolean _didLoadedPenultimateSurveyEntries;
    private Integer _concernsEntityId;
    private Integer _concernsEntityElementId;
    private String _concernsEntityElementName;
    private Integer _communicationId;
    private UserActivityTimeLog _userSurveyTimeLog;
    private Integer _auditedSurveyId;

    private static final Entity Entity;

    private OnErrorDetected _loopDetected;
    private boolean _invokeLoopDetected;

    private static final String LoopErrorMessage;
    private static final String LoopWhileCalculatingFormulaForMessage;

    private void handleLoopError(Pair<ExpressionType, ISurveyElement> elementPair, SurveyFormula formula) throws Exception {
        // The message is the loop text, a blank line, then e.g. "<formula text> <type name>
        // (ExpressionId=17)", followed by the element details.
        StringBuilder messageBuilder = new StringBuilder(LoopErrorMessage);

        messageBuilder.append('\n');
        messageBuilder.append('\n');

        ExpressionType expressionType = elementPair.first;

        ISurveyElement element = elementPair.second;

        messageBuilder.append(LoopWhileCalculatingFormulaForMessage);
        messageBuilder.append(' ');
        messageBuilder.append(expressionType.getDisplayName());
        messageBuilder.append(" (ExpressionId=");
        messageBuilder.append(formula.getExpressionId());
        messageBuilder.append(')');

        messageBuilder.append(this.buildLoopErrorDetailsForElement(element));

        String message = messageBuilder.toString();

        // An attached listener takes precedence. Without one, debug builds and synchronization
        // superusers get an exception, and everyone else only gets _invokeLoopDetected set, so the
        // loop passes silently.
        if (_loopDetected != null)
        {
            _loopDetected.error(message);
        }
        else if (Debug.isDebug() ||
                UserPreferences.getInstance().getSynchronizationServerSuperUser())
        {
            throw new LibraryException(message);
        }
        else
        {
            _invokeLoopDetected = true;
        }
    }

    /**
     * The address service is created on first use and reused afterwards.
     */
    private boolean hasAnyAddressesToShow() throws Exception {
        if (_addressService == null) {
            _addressService = new AddressCollectionService(this);
        }

        return _addressService.hasAnyAddressesToCollect();
    }

    /**
     * The service and the signature collections are created on first use and reused by later
     * calls.
     */
    private boolean hasAnySignaturesToShow() throws Exception {
        if (_signatureService == null) {
            _signatureService = new SignatureService(this);
        }

        if (_signatureCollections == null) {
            _signatureCollections = _signatureService.getSignaturesCollections();
        }

        return _signatureService.hasAnySignatures(_signatureCollections);
    }

    /**
     * The creator is the user id of the signed-in application user.
     */
    private void initializeCreatorIdentifier() throws Exception
    {
        int userId = ApplicationContext.getInstance().getApplicationInfo().getUserId();

        setCreatorPartyRoleId(userId);
    }

    /**
     * A new survey takes the next id handed out by the survey repository.
     */
    private void initializeNewSurvey() throws Exception
    {
        SurveyRepository surveyRepository = this.getSurveyRepository();

        int surveyId = surveyRepository.getNextSurveyId();

        this.setId(surveyId);
    }

    private void initializeOtherFormulas() throws Exception {
        List<SurveyPage> pages = this.getSurveyPageCollection();

        for (SurveyPage page : pages) {
            this.collectOtherFormulasFromPage(page);
        }
    }

    /**
     * Requires _surveyDefinition; the status is the first one in its workflow carrying the New and
     * Default markers.
     */
    private void initializeStatus() throws Exception
    {
        StatusWorkflowRepository repository = new StatusWorkflowRepository();

        int statusWorkflowDefinitionId = _surveyDefinition.getStatusWorkflowDefinitionId();

        int statusId =  repository.getFirstStatusId(this, statusWorkflowDefinitionId, StatusMarkerDefinition.New.getValue(), StatusMarkerDefinition.Default.getValue());

        this.setStatusId(statusId);
    }

    private void initializeSystemCreateDate() throws Exception
    {
        Date currentDate = new Date();

        this.setSystemCreateDate(currentDate);
    }

    /**
     * Done surveys get no time log. Id, creator and communication must already be set, as they are
     * copied into the log.
     */
    private void initializeUserSurveyTimeLog() throws Exception {
        if (!this.isDoneSurvey()) {
            _userSurveyTimeLog = new UserActivityTimeLog(Entity.getId(), _id, _creatorPartyRoleId, _communicationId);
        }
    }

    private boolean isEmailEnableParam() throws Exception
    {
        boolean result = false;

        // True only when the parameter holds exactly 1; a missing parameter, no value, null or any
        // other number gives false.
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(139); // sendAttachmentViaEmail

        if(parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if(value != null && value == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private boolean isPrintEnableParam() throws Exception
    {
        boolean result = false;

        // Same rule as the email parameter: only the value 1 enables printing.
        IAppParameterValue parameterValue = AppParameterValueManager.getInstance().getAppParameterValue(94); // printParam

        if(parameterValue != null && parameterValue.hasValue())
        {
            Integer value = parameterValue.getValueAsInt();

            if(value != null && value == 1)
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }

        return result;
    }

    private boolean isWorkflowCorrect(Map<Integer, Integer> partyRoleVsWorkflow, SurveySectionEntry item, Integer featureEntityId, Integer featureEntityElementId, SurveySynchronizationSource source) throws Exception {
        boolean result = true;

        // Only an entity field with element id 372 fed from a party role source is checked; every
        // other combination passes. A caller-supplied map caches each party role's workflow
        // definition id, and a party role that isn't found is not cached and leaves the check
        // passing.
        if (featureEntityId.equals(EntityType.EntityField.getValue()) &&
                (featureEntityElementId.equals(372)) &&
                source.getEntityId().equals(EntityType.PartyRole.getValue())) {
            if (partyRoleVsWorkflow == null) {
                partyRoleVsWorkflow = new HashMap<>();
            }

            Integer sourceWorkflowDefinitionId = null;
            Integer keyPartRole = source.getEntityElementId();

            if (!partyRoleVsWorkflow.containsKey(keyPartRole)) {
                PartyRole partyRole = PartyRole.find_2(keyPartRole);

                if (partyRole != null) {
                    sourceWorkflowDefinitionId = partyRole.getPartyRoleType().getStatusWorkflowDefinitionId();
                    partyRoleVsWorkflow.put(keyPartRole, sourceWorkflowDefinitionId);
                }
            } else {
                sourceWorkflowDefinitionId = partyRoleVsWorkflow.get(keyPartRole);
            }

            if (sourceWorkflowDefinitionId != null) {
                Integer entityId = item.getSurveySectionEntryDefinition().getEntityId();
                Integer valuesFromEntityElementId = item.getSurveySectionEntryDefinition().getValuesFromEntityElementId();

                // An attribute entry fails only when it names a values-from element that differs
                // from the party role type's workflow definition; a null values-from id passes.
                if (entityId.equals(EntityType.Attribute.getValue()) &&
                        (valuesFromEntityElementId != null) &&
                        !valuesFromEntityElementId.equals(sourceWorkflowDefinitionId)) {
                    result = false;
                }
            }
        }

        return result;
    }

    private void loadLastSurveyEntries() throws Exception {
        // Loads once per instance; the flag is set even when no previous survey exists, so the
        // null result is kept too.
        if (!_didLoadedLastSurveyEntries) {
            SurveyRepository surveyRepository = this.getSurveyRepository();

            Integer lastSurveyId = surveyRepository.getLastSurveyIdForDefaultValues(this);

            if (lastSurveyId != null) {
                _lastSurveyEntries = surveyRepository.loadLastSurveyEntries(lastSurveyId);
            } else {
                _lastSurveyEntries = null;
            }

            _didLoadedLastSurveyEntries = true;
        }
    }

    private void loadPenultimateSurveyEntries() throws Exception {
        // The flag is set even when the conditions fail, so entries are never loaded later in this
        // instance's life.
        if (!_didLoadedPenultimateSurveyEntries) {
            if ((_auditedSurveyId != null) && (isComparisonControlledSurveyWithPreviousSurvey())) {
                SurveyRepository surveyRepository = getSurveyRepository();
                EntityIdentity entityIdentity = new EntityIdentity("Id", _auditedSurveyId);
                entityIdentity.addValue("SkipAfterCreation", 1);

                Survey auditedSurvey = (Survey) EntityElementFinder.find(entityIdentity, Entity);

                Integer penultimateSurveyId = surveyRepository.getPenultimateSurveyIdForDefaultValues(auditedSurvey);

                if (penultimateSurveyId != null) {
                    _penultimateEntries = surveyRepository.loadLastSurveyEntries(penultimateSurveyId);
                } else {
                    _penultimateEntries = null;
                }
            }

            _didLoadedPenultimateSurveyEntries = true;
        }
    }

    private void recalculateFormulasForEntries(List<ISurveyElement> entries, boolean elementsAdded) throws Exception {
        // Each formula is collected once even when several entries share it, so updateValues
        // evaluates it only once.
        List<SurveyFormula> entriesFormulas = new ArrayList<>();

        for (ISurveyElement entry : entries) {
            List<SurveyFormula> formulas = entry.getFormulas();

            // Change tracking is cleared only when the entries are being recalculated rather than
            // newly added.
            if (!elementsAdded) {
                entry.cleanEntryValueChangedCollection();
            }

            for (SurveyFormula surveyFormula : formulas) {
                if (!entriesFormulas.contains(surveyFormula)) {
                    entriesFormulas.add(surveyFormula);
                }
            }
        }

        this.updateValues(entriesFormulas, null);
    }

    private void setDefaultValueFromSynchronizationSource(SurveySection section, SurveySectionEntry item) throws Exception {
        Object defaultValueFromSource = null;
        // Only entries synchronized toward the survey take a default from a source.
        if ((item.getSurveySectionEntrySynchronizationDirection() == SurveySectionEntrySynchronizationDirection.ToSurvey)
                || (item.getSurveySectionEntrySynchronizationDirection() == SurveySectionEntrySynchronizationDirection.InBothDirections)) {
            Integer featureEntityId;
            Integer featureEntityElementId;

            SurveySectionEntrySynchronizationSource synchronizationSource = item.getSurveySectionEntrySynchronizationSource();
            boolean isLastDistributionHistoryFact = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.LastDistributionHistoryFact));
            boolean isAvailability = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.Availability));
            boolean isKPIValue = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.KPIValue));
            boolean isStandardValue = (synchronizationSource != null) && (synchronizationSource.equals(SurveySectionEntrySynchronizationSource.StandardValue));

            // KPI and standard values are keyed by product scope type and distribution history
            // facts by their definition; other sources use the entry's own feature ids.
            if (isKPIValue || isStandardValue) {
                featureEntityId = EntityType.ProductScopeType.getValue();
                featureEntityElementId = item.getSynchronizationEntityElementId();
            } else if (isLastDistributionHistoryFact) {
                featureEntityId = EntityType.DistributionHistoryFactDefinition.getValue();
                featureEntityElementId = item.getSynchronizationEntityElementId();
            } else {
                featureEntityId = item.getSynchronizationFeatureEntityId();
                featureEntityElementId = item.getSynchronizationFeatureEntityElementId();
            }

            if ((featureEntityId != null) && (featureEntityElementId != null)) {
                SurveySynchronizationSource source = this.getSource(section, item, null);

                if ((source != null) && (source.getEntityId() != null) && (source.getEntityElementId() != null)) {
                    Pair<Integer, Integer> key = Pair.create(featureEntityId, featureEntityElementId);

                    Map<SurveySynchronizationSource, Object> map = _synchronizationSources.get(key);

                    if (map != null) {
                        defaultValueFromSource = map.get(source);
                    }
                }
            } else if (isAvailability) {
                SurveyRepository surveyRepository = getSurveyRepository();
                defaultValueFromSource = surveyRepository.loadAvailabilityForSynchronizationSources(this, section, item);
            }

            // A null result leaves the entry's existing default untouched.
            if (defaultValueFromSource != null) {
                item.setDefaultValueFromSynchronizationSource(defaultValueFromSource);
            }
        }
    }

    private boolean setEntryValue(SurveySectionEntry entry, ExpressionOperand operand) throws Exception
    {
        boolean result;

        // A null operand clears the entry; a null operand value falls back to the entry's own
        // default value and type.
        if (operand == null) {
            result = entry.setValue(null, false);
        } else {
            Object value = operand.getValue();

            if (value == null) {
                String value1 = entry.getDefaultValue();
                AttributeValueType type = entry.getValueType();

                result = entry.setValue(value1, type);
            } else {
                // Marked as calculated before the value is set; the result is whatever setValue
                // reports.
                entry.setCalculateFromFormula(true);
                result = entry.setValue(value, false);
            }
        }
        return result;
    }

    private void setupConcernsEntityElementId() throws Exception {
        // Levels other than the three handled leave _concernsEntityId unchanged.
        SurveyExecutionLevel executionLevel = _surveyDefinition.getSurveyExecutionLevel();

        if (executionLevel != null) {
            // 3: additional fact instance level, 4: party role level, 5: inventory entry level
            switch ($SWITCH_TABLE$mobile$touch$domain$entity$survey$SurveyExecutionLevel()[executionLevel.ordinal()]) {
                case 3:
                    _concernsEntityId = EntityType.AdditionalFactInstance.getValue();
                    break;
                case 4:
                    _concernsEntityId = EntityType.PartyRole.getValue();
                    break;
                case 5:
                    InventoryType inventoryType = InventoryType.find(_surveyDefinition.getSurveyExecutionLevelElementId());

                    // An inventory type that isn't found, or has another detail level, makes the
                    // survey concern inventory entries.
                    if ((inventoryType != null) && inventoryType.getDocumentDetailLevel().equals(DocumentDetailLevel.ProductInstance)) {
                        _concernsEntityId = EntityType.ProductInstance.getValue();
                    } else {
                        _concernsEntityId = EntityType.InventoryEntry.getValue();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setupConcernsEntityElementName() throws Exception {
        // Without a concerned element id no name is resolved.
        if (_concernsEntityElementId != null) {
            SurveyExecutionLevel executionLevel = _surveyDefinition.getSurveyExecutionLevel();

            if (executionLevel != null) {
                // 3: additional fact instance level, 4: party role level, 5: inventory entry level
                switch ($SWITCH_TABLE$mobile$touch$domain$entity$survey$SurveyExecutionLevel()[executionLevel.ordinal()]) {
                    case 3:
                        AdditionalFactInstance additionalFactInstance = AdditionalFactInstance.find(_concernsEntityElementId);

                        if (additionalFactInstance != null) {
                            _concernsEntityElementName = additionalFactInstance.getName();
                        }
                        break;
                    case 4:
                        PartyRoleRepository partyRoleRepository = (PartyRoleRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.PartyRole.getValue());

                        _concernsEntityElementName = partyRoleRepository.getPartyRoleName(_concernsEntityElementId);
                        break;
                    case 5:

                        // Relies on _concernsEntityId already being set by
                        // setupConcernsEntityElementId for this level, since it is unboxed here.
                        if (_concernsEntityId.intValue() == EntityType.ProductInstance.getValue()) {
                            ProductInstanceRepository productInstanceRepository = (ProductInstanceRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.ProductInstance.getValue());

                            _concernsEntityElementName = productInstanceRepository.getProductNameAndSerialNumberForEntry(_concernsEntityElementId);
                        } else {
                            InventoryEntryRepository inventoryEntryRepository = (InventoryEntryRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.InventoryEntry.getValue());

                            _concernsEntityElementName = inventoryEntryRepository.getProductNameAndSerialNumberForEntry(_concernsEntityElementId);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void setupDefaultAnswers() throws Exception {
        for (SurveyPage item : _surveyPageCollection) {
            this.setupDefaultAnswersForPage(item, null);
        }
    }

    private void setupDefaultAnswersForPage(SurveyPage item, List<SurveySection> sections) throws Exception {
        Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> entriesForSetionDefinition;
        // Without a previous survey no page has stored answers, and sections still get
        // synchronization and plain defaults.
        if (_lastSurveyEntries != null) {
            entriesForSetionDefinition = _lastSurveyEntries.get(item.getSurveyPageDefinitionId());
        } else {
            entriesForSetionDefinition = null;
        }

        this.setupDefaultAnswersForPage(item, sections, entriesForSetionDefinition);
    }

    private void setupDefaultAnswersForPage(SurveyPage page, List<SurveySection> sections, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> entriesForSetionDefinition) throws Exception {
        List<SurveySection> sectionsToProcess;
        // A null section list means every section of the page.
        if (sections == null) {
            sectionsToProcess = page.getSurveySection();
        } else {
            sectionsToProcess = sections;
        }

        for (SurveySection item : sectionsToProcess) {
            Map<Integer, Pair<Integer, String>> answers = null;

            if (entriesForSetionDefinition != null) {
                Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>> entriesForSectionCollection = entriesForSetionDefinition.get(item.getSurveySectionDefinitionId());

                if (entriesForSectionCollection != null) {
                    Integer entityId = item.getEntityId();
                    // A missing id becomes -1 in the lookup key, so a section with no line entity
                    // is looked up with lineEntityId -1 and lineEntityElementId -1.
                    if (entityId == null) {
                        entityId = -1;
                    }

                    Integer entityElementId = item.getEntityElementId();
                    if (entityElementId == null) {
                        entityElementId = -1;
                    }

                    Integer lineEntityId = item.getLineEntityId();
                    if (lineEntityId == null) {
                        lineEntityId = -1;
                    }

                    Integer lineEntityElementId = item.getLineEntityElementId();
                    if (lineEntityElementId == null) {
                        lineEntityElementId = -1;
                    }

                    SurveySectionSynchronizationKey key = new SurveySectionSynchronizationKey(entityId, entityElementId, lineEntityId, lineEntityElementId);

                    answers = entriesForSectionCollection.get(key);
                }
            }

            this.setupDefaultAnswersForSection(item, answers);
        }
    }

    private void setupDefaultAnswersForSection(SurveySection section, Map<Integer, Pair<Integer, String>> answers) throws Exception {
        // For each entry the synchronization source default is applied first, the previous
        // survey's answer only when the entry still has no value, and setDefaultValue() last.
        for (SurveySectionEntry item : section.getSurveySectionEntry()) {
            setDefaultValueFromSynchronizationSource(section, item);

            if ((item.getValue() == null) && (answers != null)) {
                Pair<Integer, String> lastValue = answers.get(item.getSurveySectionEntryDefinitionId());

                if (lastValue != null) {
                    item.setDefaultValue(lastValue);
                }
            }

            item.setDefaultValue();
        }
    }
}
