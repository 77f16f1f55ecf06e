package mobile.touch.domain.entity.survey;

import android.util.Pair;
import android.util.SparseIntArray;
import zallatia.common.Date;
import zallatia.common.OnErrorDetected;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;
import zallatia.common.print.IPrintSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.entity.AttributeSupportBaseEntityElement;
import mobile.touch.domain.entity.TouchEntityElementAspect;
import mobile.touch.domain.entity.addresscollection.AddressCollection;
import mobile.touch.domain.entity.addresscollection.AddressOrigin;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.signature.SignatureCollection;
import mobile.touch.domain.entity.signature.SignatureOrigin;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.service.SignatureService;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class Survey extends AttributeSupportBaseEntityElement
        implements IActivityExecution, ISignatureSupport, IAddressCollectionSupport, IPrintSupport
{

    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1 = null;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2 = null;
    private static final Entity Entity;
    private OnErrorDetected _loopDetected;
    private int _id;
    private int _definitionId;
    private int _statusId;
    private int _statusMarkerDefinitionId;
    private int _creatorPartyRoleId;
    private Integer _clientPartyRoleId;
    private String _remarks;
    private Date _createDate;
    private Integer _communicationId;
    private Integer _linkedEntityId;
    private Integer _linkedEntityElementId;
    private Date _systemCreateDate;
    private Integer _totalTimeSpent;
    private SurveyDefinition _surveyDefinition;
    private final EntryCollection _entryCollection = new EntryCollection();
    private final SparseIntArray _pagesAndScopesIds = new SparseIntArray();
    private final List<SurveyPage> _surveyPageCollection = new ArrayList<SurveyPage>();
    private final Map<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>> _synchronizationSources =
            new HashMap<Pair<Integer, Integer>, Map<SurveySynchronizationSource, Object>>();
    private Map<Integer, Boolean> _rulesResultCache = new HashMap<Integer, Boolean>();
    private List<SignatureCollection> _signatureCollections;
    private SignatureService _signatureService;
    private final StatusRepository _statusRepository = new StatusRepository();

    public Survey()
            throws Exception
    {
        super(Entity, null);

        this.initializeNewSurvey();
    }

    public Survey(final int id, final int surveyDefinitionId, final int statusId, final int creatorPartyRoleId,
                  final Integer clientPartyRoleId, final String remarks, final Date createDate, final Integer communicationId, final Integer linkedEntityId, final Integer linkedEntityElementId, final Date systemCreateDate, final Integer totalTimeSpent)
            throws Exception
    {
        super(Entity, null);

        _id = id;
        _definitionId = surveyDefinitionId;
        _statusId = statusId;
        // The marker definition is looked up from the status, not passed in.
        _statusMarkerDefinitionId = _statusRepository.getStatusMarkerDefinitionId(statusId);
        _creatorPartyRoleId = creatorPartyRoleId;
        _clientPartyRoleId = clientPartyRoleId;
        _remarks = remarks;
        _createDate = createDate;
        _communicationId = communicationId;
        _linkedEntityId = linkedEntityId;
        _linkedEntityElementId = linkedEntityElementId;
        _systemCreateDate = systemCreateDate;
        _totalTimeSpent = totalTimeSpent;

        // A creator role id of 0 means no creator, so no time log is started.
        if (_creatorPartyRoleId != 0)
            this.initializeUserSurveyTimeLog();
    }

    public static Survey find(int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("SurveyId", id);
        // A null result passes the cast; an element of another type throws ClassCastException.
        final Survey result = (Survey) EntityElementFinder.find(entityIdentity, Entity);
        return result;
    }

    @Override
    public void addAddressCollection(final AddressCollection addressCollection)
            throws Exception
    {
        this.getAddressCollections().add(addressCollection);
    }

    public void addProductScopeTypeIdForPage(final Integer surveyPageDefinitionId,
                                             final Integer productScopeTypeId)
    {
        // SparseIntArray.append expects keys in rising order; a smaller key falls back to a slower
        // insert, and a repeated page id overwrites the earlier scope. A null argument fails on
        // unboxing.
        _pagesAndScopesIds.append(surveyPageDefinitionId, productScopeTypeId);
    }

    public void addSections(final SurveyPage page, final List<SurveySection> sections)
            throws Exception
    {
        final List<SurveySectionEntry> newEntries = this.getEntryCollectionFromSection(sections);

        _entryCollection.put(newEntries);

        // The map is emptied first so only these sections feed the steps below, and emptied again
        // at the end so no source outlives this call.
        _synchronizationSources.clear();
        this.collectSynchrionizationSources(sections);

        // Must stay after the entries are stored and the sources collected; run earlier, it would
        // see neither for these sections.
        this.loadLastSurveyEntries();

        // Defaults are applied after last entries are loaded and before other formulas are
        // collected.
        this.setupDefaultAnswersForPage(page, sections);

        for (SurveySection section : sections)
            this.collectOtherFormulasFromSection(section);

        _synchronizationSources.clear();
    }

    // Body of afterCreation, executed through the aspect's advice.
    private static final void afterCreation_aroundBody0(final Survey survey, final JoinPoint point)
    {
        try
        {
            // Base creation runs before the create date, definition and attributes are set up
            // here.
            survey.super$afterCreation();

            final Date createDate = survey.findCreationDate();
            survey.setCreateDate(createDate);

            survey.setupDefinition();

            survey.reloadAttributes();
            survey.reloadBinaryAttributes();

            final boolean isNew = survey.getState().equals(EntityState.New);

            // Geolocalization runs only for surveys still in New state.
            if (isNew)
                survey.executeGeolocalization();

            survey.setupConcernsEntityElementId();
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    @Override
    public void afterCreation()
            throws Exception
    {
        // Before advice runs first, then the body through the around advice; after advice sits in
        // finally, so it runs even if the body throws.
        JoinPoint point = Factory.makeJP(ajc$tjp_0, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_0);
            afterCreation_aroundBody1$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point, ajc$tjp_0);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_0);
        }
    }

    @Override
    public boolean availableForAddressOrigin(final AddressOrigin addressOrigin)
    {
        boolean result = false;

        switch (addressOrigin)
        {
            case Customer:
                // A client-side origin needs a definition that is not a user survey; no definition
                // means false.
                result = _surveyDefinition == null || _surveyDefinition.isUserSurvey() ? false : true;
                break;
            case Executor:
            case PartyInRelationWithExecutor:
            case PartyInRelationWithCustomer:
            case Independent:
                result = true;
                break;
            case FeatureParty:
                // Needs a definition carrying an execution level element id; any origin not listed
                // stays false.
                result = _surveyDefinition == null || _surveyDefinition.getSurveyExecutionLevelElementId() == null ? false : true;
                break;
        }

        return result;
    }

    @Override
    public boolean availableForSignatureOrigin(final SignatureOrigin signatureOrigin)
    {
        boolean result = false;

        switch (signatureOrigin)
        {
            case SignatureOriginClient:
                // Same rule as the customer address origin: no definition or a user survey gives
                // false.
                result = _surveyDefinition == null || _surveyDefinition.isUserSurvey() ? false : true;
                break;
            case SignatureOriginExecutorRelated:
            case SignatureOriginExecutor:
            case SignatureOriginClientRelated:
                result = true;
                break;
            case SignatureOriginExecutionLevel:
                // Same rule as the feature party address origin.
                result = _surveyDefinition == null || _surveyDefinition.getSurveyExecutionLevelElementId() == null ? false : true;

                break;
        }

        return result;
    }

    private static final void checkIfDefinitionIsValid_aroundBody2(final Survey survey, final JoinPoint point)
    {
        try
        {
            // Every page is checked with the same loop callback, in collection order.
            for (SurveyPage item : survey._surveyPageCollection)
                item.checkIfDefinitionIsValid(survey._loopDetected);
        }
        catch (Throwable thrown)
        {
            throw rethrow$(thrown);
        }
    }

    public void checkIfDefinitionIsValid()
            throws Exception
    {
        // Same advice sequence as afterCreation, wrapped around the page check.
        JoinPoint point = Factory.makeJP(ajc$tjp_1, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_1);
            checkIfDefinitionIsValid_aroundBody3$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_1);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_1);
        }
    }

    private static final void clearRuleResultCache_aroundBody4(final Survey survey, final JoinPoint point)
    {
        // Cached rule results are dropped, so every rule is evaluated again on its next use.
        survey._rulesResultCache.clear();
    }

    public void clearRuleResultCache()
            throws Exception
    {
        // Same advice sequence as afterCreation, wrapped around clearing the cache.
        JoinPoint point = Factory.makeJP(ajc$tjp_2, this, this);
        try
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$before$mobile_touch_domain_entity_TouchEntityElementAspect$1$d628d6a5(point, ajc$tjp_2);
            clearRuleResultCache_aroundBody5$advice(this, point, TouchEntityElementAspect.aspectOf(), null, point,
                    ajc$tjp_2);
        }
        finally
        {
            TouchEntityElementAspect.aspectOf()
                    .ajc$after$mobile_touch_domain_entity_TouchEntityElementAspect$3$d628d6a5(point, ajc$tjp_2);
        }
    }

    private static final void clearSignatures_aroundBody6(final Survey survey, final JoinPoint point)
    {
        // Nothing to clear when signatures were never loaded; setting them to null afterwards
        // makes a second call do nothing.
        if (survey._signatureCollections != null)
        {
            // The service is created only when there are signatures to clear.
            if (survey._signatureService == null)
                survey._signatureService = new SignatureService(survey);

            survey._signatureService.clearSignatures(survey._signatureCollections);
            survey._signatureCollections = null;
        }
    }

}
