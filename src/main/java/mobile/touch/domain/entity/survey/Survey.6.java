package mobile.touch.domain.entity.survey;
import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.Date;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.core.staticcontainers.survey.tools.SurveyComparisonResultVizualizator;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.message.UserActivityTimeLog;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.domain.service.survey.SurveyFormulaService;
import mobile.touch.repository.communication.CommunicationRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.survey.SurveyRepository;
import mobile.touch.service.SignatureService;
import mobile.touch.service.printing.PrintManager;

/**
 * A survey instance with its pages, entries, formulas, status and link to a communication step. It
 * also serves signatures, addresses and printing for the survey definition it belongs to.
 */
public class Survey extends AttributeSupportBaseEntityElement implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport
{

    private static final String SignaturesText;
    private static final String AddressesText;
    private static final String AddressesAndSignaturesText;

    private static final Integer SurveyDefinitionEntityId;

    private int _id;

    private int _definitionId;

    private int _statusId;

    private int _statusMarkerDefinitionId;

    private Integer _clientPartyRoleId;

    private String _remarks;

    private String _statusName;

    private List<SignatureCollection> _signatureCollections;

    private Integer _communicationId;

    private Integer _linkedEntityId;

    private Integer _linkedEntityElementId;

    private Integer _concernsEntityId;

    private Integer _concernsEntityElementId;

    private boolean _shouldSetStatusDone;

    private boolean _calculateTragets;

    private boolean _didLoadedPenultimateSurveyEntries;

    private Map<Integer, Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>>> _penultimateEntries;

    private Map<Pair<Integer, Integer>, SurveySectionEntryRules> _surveySectionEntryProperties;

    @Nullable
    private Boolean _controlEmployerVisibilityAnswerInControlVisit;

    private UserActivityTimeLog _userSurveyTimeLog;

    private Date _systemCreateDate;

    private Integer _totalTimeSpent;

    private SurveyDefinition _surveyDefinition;

    private SurveyInfoCache _surveyInfoCache;

    private Communication _communication;

    private CommunicationStep _currentStep;

    private Integer _communicationTaskId;

    private final EntryCollection _entryCollection = new EntryCollection();

    private final List<SurveyFormula> _formulaCollection = new ArrayList<>();

    private SurveyRepository _surveyRepository;

    private SignatureService _signatureService;

    private OnSurveyContentChanged _surveyContentChanged;

    private boolean _isInitialized;

    private String _partyRoleShortName;

    private final List<SurveySectionEntry> _surveyEntries = new ArrayList<SurveySectionEntry>();

    private final List<SurveyPage> _surveyPageCollection = new ArrayList<>();

    private Integer _UIBlockSurveyDefinitionCard = 0;

    private Map<Integer, Boolean> _rulesResultCache = new HashMap<>();

    private SurveyComparisonResultVizualizator _surveyComparisonResultVizualizator = new SurveyComparisonResultVizualizator();

    private final StatusRepository _statusRepository = new StatusRepository();

    public String getPartyRoleShortName()
    {
        // The short name is cached once found. If there is no client party role, it stays null and
        // the lookup is repeated on every call.
        if(_partyRoleShortName == null)
        {
            PartyRole partyRole = this.getClientPartyRole();
            _partyRoleShortName = partyRole != null ? partyRole.getShortName() : null;
        }

        return _partyRoleShortName;
    }

    public Map<Integer, Pair<Integer, String>> getPenultimateEntries(Integer surveyPageDefinitionId, SurveySection item) throws Exception
    {
        Map<Integer, Pair<Integer, String>> result = null;

        // Loading is attempted while the flag is unset; the loader alone decides whether it is
        // set.
        if (!_didLoadedPenultimateSurveyEntries)
        {
            this.loadPenultimateSurveyEntries();
        }

        // The lookup runs page definition id, then section definition id, then synchronization
        // key. If any level is missing, the result is null.
        if (_penultimateEntries != null)
        {
            Map<Integer, Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>>> entriesForSetionDefinition = _penultimateEntries.get(surveyPageDefinitionId);

            if (entriesForSetionDefinition != null)
            {
                Map<SurveySectionSynchronizationKey, Map<Integer, Pair<Integer, String>>> entriesForSectionCollection
                        = entriesForSetionDefinition.get(item.getSurveySectionDefinitionId());

                if (entriesForSectionCollection != null)
                {
                    // Each missing id becomes -1, so the key is always built from four non-null
                    // values. An item with no entity id matches only entries keyed with -1 in that
                    // place.
                    Integer entityId = item.getEntityId();

                    if (entityId == null)
                    {
                        entityId = -1;
                    }

                    Integer entityElementId = item.getEntityElementId();

                    if (entityElementId == null)
                    {
                        entityElementId = -1;
                    }

                    Integer lineEntityId = item.getLineEntityId();

                    if (lineEntityId == null)
                    {
                        lineEntityId = -1;
                    }

                    Integer lineEntityElementId = item.getLineEntityElementId();

                    if (lineEntityElementId == null)
                    {
                        lineEntityElementId = -1;
                    }

                    SurveySectionSynchronizationKey key = new SurveySectionSynchronizationKey(entityId, entityElementId, lineEntityId, lineEntityElementId);
                    result = entriesForSectionCollection.get(key);
                }
            }
        }

        return result;
    }

    public boolean ifShowComparisonControlledSurveyWithPreviousSurvey() throws Exception
    {
        boolean result = false;
        SurveyDefinition surveyDefinition = this.getSurveyDefinition();
        // Without a survey definition the result is false. Only a parameter value of 1 enables the
        // comparison.
        if (surveyDefinition != null)
        {
            // 0 is the default value when the parameter is not configured for the survey type
            int value = AppParameterValueManager.getAppParameterSimpleValue(283, surveyDefinition.getSurveyTypeId(), 0);
            if(value == 1)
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

    public String getRemarks()
    {
        return _remarks;
    }

    public void setRemarks(String remarks) throws Exception
    {
        _remarks = remarks;

        this.onPropertyChange("Remarks", _remarks);

        this.modified();
    }

    public Boolean getRulesResultFromCache(Integer ruleSetId)
    {
        return _rulesResultCache.get(ruleSetId);
    }

    public boolean getShouldSetStatusDone()
    {
        return _shouldSetStatusDone;
    }

    public void setShouldSetStatusDone(boolean set)
    {
        _shouldSetStatusDone = set;
    }

    @Override
    public Integer getSignatureClientPartyRoleId()
    {
        return _clientPartyRoleId;
    }

    /**
     * The service and the list are created on first use and reused afterwards. The same list
     * instance is returned on every later call.
     */
    @Override
    public List<SignatureCollection> getSignatureCollections()
    {
        if (_signatureService == null)
        {
            _signatureService = new SignatureService(this);
        }

        if (_signatureCollections == null)
        {
            _signatureCollections = _signatureService.getSignaturesCollections();
        }

        return _signatureCollections;
    }

    @Override
    public List<SignatureCollection> getSignatureCollections(boolean isIncludeRelatedObject)
    {
        return getSignatureCollections();
    }

    @Override
    public Integer getSignatureEntityElementId()
    {
        return _definitionId;
    }

    @Override
    public Integer getSignatureEntityId()
    {
        return EntityType.SurveyDefinition.getValue();
    }

    public int getStatusId()
    {
        return _statusId;
    }


    /**
     * statusId must not be null; it is unboxed into the int field. Clearing _statusName makes
     * getStatusName read the name for the new status again. The marker definition id drives
     * isDoneSurvey and isNewSurvey.
     */
    public void setStatusId(Integer statusId) throws Exception
    {
        _statusId = statusId;
        _statusName = null;
        _statusMarkerDefinitionId = _statusRepository.getStatusMarkerDefinitionId(statusId);

        this.onPropertyChange("StatusId", _statusId);

        this.modified();
    }

    public String getStatusName() throws Exception
    {
        // A status id of 0 is never looked up, so the name stays null. A null name from the
        // repository is looked up again on the next call.
        if (_statusName == null && _statusId != 0)
        {
            StatusRepository statusRepository = new StatusRepository();
            _statusName = statusRepository.getStatusName(_statusId);
        }

        return _statusName;
    }

    /**
     * Reads the field directly and does not load the definition.
     */
    public Integer getStatusWorkflowDefinitionId()
    {
        Integer result = _surveyDefinition.getStatusWorkflowDefinitionId();

        return result;
    }

    public SurveyDefinition getSurveyDefinition()
    {
        // A definition id of 0 gives null without a lookup. If find throws, the error is handled
        // and null is returned. The lookup is then retried on the next call.
        if (_surveyDefinition == null && _definitionId != 0)
        {
            try
            {
                _surveyDefinition = SurveyDefinition.find(_definitionId);
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }

        return _surveyDefinition;
    }

    public List<SurveySectionEntry> getSurveyEntries()
    {
        return _surveyEntries;
    }

    public SurveyInfoCache getSurveyInfoCache()
    {
        if (_surveyInfoCache == null)
        {
            _surveyInfoCache = new SurveyInfoCache();
        }

        return _surveyInfoCache;
    }

    @Nullable
    public SurveyPage getSurveyPageByDefinitionId(int surveyPageDefinitionId)
    {
        SurveyPage surveyPage = null;

        int count = _surveyPageCollection.size();
        // Returns the first page with a matching definition id, or null if there is none.
        for (int i = 0; surveyPage == null && i < count; i++)
        {
            SurveyPage sp = _surveyPageCollection.get(i);

            if (sp.getSurveyPageDefinitionId() == surveyPageDefinitionId)
            {
                surveyPage = sp;
            }
        }

        return surveyPage;
    }

    public List<SurveyPage> getSurveyPageCollection()
    {
        return _surveyPageCollection;
    }

    /**
     * Replaces the page list and the entry collection with the given pages. All page entries are
     * gathered in page order, so _entryCollection receives them in one put, followed by the pages.
     */
    public void setSurveyPageCollection(List<SurveyPage> surveyPageCollection)
    {
        _surveyPageCollection.clear();
        _entryCollection.clear();

        List<SurveySectionEntry> entryCollection = new ArrayList<SurveySectionEntry>();

        for (SurveyPage item : surveyPageCollection)
        {
            _surveyPageCollection.add(item);

            List<SurveySectionEntry> pageEntryCollection = item.getEntryCollection();
            entryCollection.addAll(pageEntryCollection);
            _surveyEntries.addAll(pageEntryCollection);
        }

        _entryCollection.put(entryCollection);
        _entryCollection.putPages(surveyPageCollection);
    }

    public SurveyRepository getSurveyRepository() throws Exception
    {
        // Created lazily on first use and reused for this survey.
        if (_surveyRepository == null)
        {
            _surveyRepository = new SurveyRepository(null);
        }

        return _surveyRepository;
    }

    public Map<Pair<Integer, Integer>, SurveySectionEntryRules> getSurveySectionEntryProperties()
    {
        return _surveySectionEntryProperties;
    }

    public Date getSystemCreateDate()
    {
        return _systemCreateDate;
    }

    public void setSystemCreateDate(Date systemCreateDate) throws Exception
    {
        _systemCreateDate = systemCreateDate;

        this.onPropertyChange("SystemCreateDate", _systemCreateDate);

        this.modified();
    }

    public Integer getTotalTimeSpent()
    {
        return _totalTimeSpent;
    }

    public Integer getUIBlockSurveyDefinitionCard()
    {
        return _UIBlockSurveyDefinitionCard;
    }

    public void setUIBlockSurveyDefinitionCard(Integer UIBlockSurveyDefinitionCard)
    {
        _UIBlockSurveyDefinitionCard = UIBlockSurveyDefinitionCard;
    }

    @Override
    public Integer getUIShowAddressCollectionControl()
    {
        // Any error in the check is handled and reported as 0, hiding the control.
        boolean show = false;

        try
        {
            show = this.hasAnyAddressesToShow();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return show ? 1 : 0;
    }

    @Override
    public Integer getUIShowSignatureControl()
    {
        boolean show = false;

        try
        {
            show = this.hasAnySignaturesToShow();
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return show ? 1 : 0;
    }

    @Override
    public String getUISignatureControlTitle()
    {
        // If neither check is true, the signatures title is used. If a check throws, the result is
        // null.
        String title = null;

        try
        {
            boolean showAddresses = this.hasAnyAddressesToShow();
            boolean showSignatures = this.hasAnySignaturesToShow();

            if (showAddresses && showSignatures)
            {
                title = Survey.AddressesAndSignaturesText;
            }
            else if (showAddresses)
            {
                title = Survey.AddressesText;
            }
            else
            {
                title = Survey.SignaturesText;
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return title;
    }

    public UserActivityTimeLog getUserActivityTimeLog()
    {
        return _userSurveyTimeLog;
    }
    
    public boolean hasCalculateTargets()
    {
        return _calculateTragets;
    }

    /**
     * Adds _id to the base hash, for example 31 * 7 + 12 = 229 for a base hash of 7 and id 12.
     */
    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + _id;

        return result;
    }

    public void initialize() throws Exception
    {
        this.initializeCreatorIdentifier();
        this.initializeSystemCreateDate();
    }

    public void initializeFormulasForSections(List<SurveySection> sections) throws Exception
    {
        // Only the entries of the given sections are collected. The formulas are then processed
        // against them together with the whole survey entry collection, and the affected elements
        // are recalculated.
        EntryCollection addedEntryCollection = new EntryCollection();

        for (SurveySection section : sections)
        {
            List<SurveySectionEntry> sectionEntry = section.getSurveySectionEntry();

            addedEntryCollection.put(sectionEntry);
        }

        List<ISurveyElement> entries = SurveyFormulaService.processFormulaCollection(
                this, addedEntryCollection, _formulaCollection, _entryCollection,
                false, true);

        this.recalculateFormulasForEntries(entries, true);
    }

    public boolean isAnyAddress() throws Exception
    {
        SurveyRepository surveyRepository = this.getSurveyRepository();

        return surveyRepository.isAnyAddress(_id);
    }

    public boolean isAnySignature() throws Exception
    {
        SurveyRepository surveyRepository = this.getSurveyRepository();
        return surveyRepository.isAnySignature(_id);
    }
    public boolean isComparisonControlledSurveyWithPreviousSurvey() throws Exception
    {
        return _surveyComparisonResultVizualizator.isComparisonControlledSurveyWithPreviousSurvey(this);
    }

    public boolean isControlEmployerVisibilityAnswerInAuditVisit() throws Exception
    {
        if(_controlEmployerVisibilityAnswerInControlVisit == null)
        {
            Integer communicationDefinitionId = null;

            // Without a communication id, the parameter is looked up with a null communication
            // definition id.
            if(_communicationId != null)
            {
                CommunicationRepository communicationRepository = this.getCommunicationRepository();

                EntityIdentity entityIdentity = new EntityIdentity("CommunicationId", _communicationId);
                _communication = (Communication)communicationRepository.find(entityIdentity);

                if(_communication != null)
                {
                    communicationDefinitionId = _communication.getCommunicationDefinitionId();
                }
            }

            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(217,
                    communicationDefinitionId, this);

            // The value is read once and cached in the field; later calls return the cached value.
            // A value containing "1" counts as true even if it also contains "0" (for example
            // "10"). A value with neither digit falls back to Boolean.parseBoolean, so anything
            // but "true" (any case) gives false. A missing value gives true.
            if (appParameterValue.getValue() != null)
            {
                String parameterValue = appParameterValue.getValue();

                if(parameterValue.contains("1"))
                {
                    _controlEmployerVisibilityAnswerInControlVisit = true;
                }
                else if(parameterValue.contains("0"))
                {
                    _controlEmployerVisibilityAnswerInControlVisit = false;
                }
                else
                {
                    _controlEmployerVisibilityAnswerInControlVisit = Boolean.parseBoolean(parameterValue);
                }
            }
            else
            {
                _controlEmployerVisibilityAnswerInControlVisit = true;
            }
        }

        return _controlEmployerVisibilityAnswerInControlVisit;
    }

    public boolean isDoneSurvey()
    {
        return _statusMarkerDefinitionId == StatusMarkerDefinition.Realized.getValue();
    }

    public boolean isInitialized()
    {
        return _isInitialized;
    }

    public boolean isNewSurvey()
    {
        return _statusMarkerDefinitionId == StatusMarkerDefinition.New.getValue();
    }

    @Override
    public boolean isPrintEnabled() throws Exception
    {
        boolean result;
        // Printing needs three things: the enable parameter, the done status and a print action
        // defined for this survey definition. The print action is checked only when the parameter
        // allows it.
        boolean isPrintEnableParam = isPrintEnableParam();

        if (isPrintEnableParam)
        {
            boolean hasPrint = PrintManager.getInstance().hasActionForEntity(this, 1,
                    SurveyDefinitionEntityId, _definitionId);
            result = isDoneSurvey() && hasPrint;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean isSendPrintEmailEnabled() throws Exception
    {
        boolean result;
        // Same rule as isPrintEnabled, using the email parameter and the email action.
        boolean isEmailEnableParam = isEmailEnableParam();

        if (isEmailEnableParam)
        {
            boolean hasPrint = PrintManager.getInstance().hasActionForEntity(this, 2,
                    SurveyDefinitionEntityId, _definitionId);
            result = isDoneSurvey() && hasPrint;
        }
        else
        {
            result = false;
        }

        return result;
    }

    public boolean isSurveyLogicalAnswersTwoStateModeOnly() throws Exception
    {
        boolean result = false;
        SurveyDefinition surveyDefinition = this.getSurveyDefinition();
        // Without a survey definition the result is false. Only a parameter value of 1 turns the
        // mode on, and the default is 0.
        if (surveyDefinition != null)
        {
            int value = AppParameterValueManager.getAppParameterSimpleValue(281, surveyDefinition.getSurveyTypeId(), 0);
            if(value == 1)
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

    public void notifySurveyContentChanged(ISurveyElement element) throws Exception
    {
        if (_surveyContentChanged != null)
        {
            _surveyContentChanged.onContentChanged(element);
        }
    }

    @Override
    public void persist() throws Exception
    {
        // The time log and the done status are set before super.persist(), so both changes are
        // saved in the same persist.
        if(_shouldSetStatusDone)
        {
            this.updateUserSurveyTimeLog();
            this.setStatusDone();
        }

        //ustawienie id zadania komunikacji
        if (_communicationId != null && _communicationTaskId == null &&  _currentStep != null &&  _linkedEntityId != null && _linkedEntityElementId != null)
        {
            _communicationTaskId = _currentStep.getCommunicationTaskIdForTaskDefinitionLinkedWithConsumerPromotion(
                    EntityType.SurveyDefinition.getValue(), _definitionId,
                    _linkedEntityId, _linkedEntityElementId,
                    _concernsEntityElementId == null ? null : _concernsEntityId,
                    _concernsEntityElementId);
        }
        super.persist();

        // Update the communication task of the current step for the settled aspect
        if (_currentStep != null && _concernsEntityId !=null && _communicationTaskId != null)
            _currentStep.modifyCommunicationTaskForAspectWithExecutionLevel(_communicationTaskId, _concernsEntityId, _concernsEntityElementId);
    }
    
}
