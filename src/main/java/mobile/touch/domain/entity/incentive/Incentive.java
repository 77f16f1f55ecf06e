/*
 * Represents one incentive record whose related data is loaded lazily: its definition, party role,
 * status and time period names, status markers and a component tree. That data is then cached in
 * fields. A definition-supplied rule recomputes the incentive's result through recalculateValue,
 * evaluated with this object as context. The _isEstimatedMode flag is shared state: it decides
 * whether recalculation writes the estimated or the daily accomplished value and which of them
 * getDailyAccomplishedValue returns. It is also copied onto components handed out through
 * getDynamicEntity, so setEstimatedMode must be called before either. Setters for ids clear the
 * matching cached name or object so the next getter reloads it.
 */
package mobile.touch.domain.entity.incentive;

import android.support.annotation.NonNull;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.statusworkflow.StatusMarkerDefinition;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.TimePeriodRepository;
import mobile.touch.repository.incentive.IncentiveComponentRepository;
import mobile.touch.repository.status.StatusRepository;
import mobile.touch.repository.status.StatusWorkflowRepository;
import mobile.touch.repository.task.StatusMarkerRepository;

import neon.core.entity.IDynamicEntitySupport;
import neon.core.rules.Rule;
import neon.core.rules.RulesManager;

public class Incentive extends TouchPersistanceEntityElement implements IDynamicEntitySupport
{
    /**
     * Entity descriptor shared by every instance; passed to the base constructor and used by find
     * to locate stored records.
     */
    private static final Entity _entity = EntityType.Incentive.getEntity();

    /**
     * Sentinel parent definition ids read in loadIncentiveComponents: parent 0 puts a component in
     * the main list and parent -1 in the support list. Any other parent value is looked up as a
     * key in the component map.
     */
    private static final Integer MainComponent = 0;
    private static final Integer SupportComponent = -1;

    private Integer _incentiveId;
    private Integer _partyRoleId;
    private Integer _incentiveDefinitionId;
    private Integer _previousStatusId;
    private Integer _statusId;
    private Integer _timePeriodId;

    private String _statusName;
    private String _timePeriodName;
    private String _comments;

    private BigDecimal _value; //Wartości wypracowane z poprzednim statusem
    private BigDecimal _adjustedValue;
    private BigDecimal _estimatedValue;
    private BigDecimal _dailyAccomplishedValue;

    /**
     * Null until the first component access; it is loaded together with _mainComponents and
     * _supportComponents, so those lists are only valid once this is non-null.
     */
    private Map<Integer, IncentiveComponent> _incentiveComponentMap;

    private List<IncentiveComponent> _mainComponents = new ArrayList<>();
    private List<IncentiveComponent> _supportComponents = new ArrayList<>();

    private IncentiveDefinition _incentiveDefinition;

    private PartyRole _partyRole;

    /**
     * Selects which value recalculateValue writes and getDailyAccomplishedValue returns; also
     * pushed onto components returned from getDynamicEntity.
     */
    private boolean _isEstimatedMode;


    /**
     * Cache keyed by status id; it is filled on the first getStatusMarker call and refilled on any
     * later call that finds it still empty.
     */
    private final Map<Integer, List<StatusMarkerDefinition>> _statusMarkerMap = new HashMap<>();

    public Incentive()
    {
        super(_entity, null);
    }

    public BigDecimal getAdjustedValue()
    {
        return _adjustedValue;
    }

    public void setAdjustedValue(BigDecimal adjustedValue)
    {
        _adjustedValue = adjustedValue;
    }

    public String getComments()
    {
        return _comments;
    }

    public void setComments(String comments)
    {
        _comments = comments;
    }

    public BigDecimal getDailyAccomplishedValue()
    {
        // In estimated mode callers, including rules evaluated against this object, see the
        // estimate instead of the accomplished value.
        return _isEstimatedMode
            ? _estimatedValue
            : _dailyAccomplishedValue;
    }

    public void setDailyAccomplishedValue(BigDecimal dailyAccomplishedValue) throws Exception
    {
        // Skipping an unchanged value avoids a spurious property-change event and keeps the entity
        // from being marked modified.
        if (Binding.objectsEqual(dailyAccomplishedValue, _dailyAccomplishedValue))
        {
            return;
        }

        _dailyAccomplishedValue = dailyAccomplishedValue;

        onPropertyChange("DailyAccomplishedValue", _dailyAccomplishedValue);

        modified();
    }

    @Override
    public EntityElement getDynamicEntity(
        Integer connectedEntityId,
        Integer connectedEntityElementId,
        Object ruleOwner) throws Exception
    {
        return null;
    }

    @Override
    public EntityElement getDynamicEntity(
        Integer dynamicEntityId,
        Integer dynamicEntityFieldValue) throws Exception
    {
        EntityElement result = null;

        // Only requests for the incentive component definition entity type are answered; anything
        // else, or a null field value, yields null.
        if (dynamicEntityId != null
            && dynamicEntityId.equals(EntityType.IncentiveComponentDefinition.getValue())
            && dynamicEntityFieldValue != null)
        {
            // The field value is used as the map key, the same key loadIncentiveComponents uses
            // for parent lookups; this access loads the components on first use.
            IncentiveComponent incentiveComponent = getIncentiveComponentMap().get(dynamicEntityFieldValue);

            if (incentiveComponent != null)
            {
                // The component receives this incentive's current mode so its own values match the
                // mode the caller is working in.
                incentiveComponent.setEstimatedMode(_isEstimatedMode);
            }

            result = incentiveComponent;
        }

        return result;
    }

    @Override
    public Object getDynamicEntityValue(
        Integer connectedEntityId,
        Integer connectedEntityElementId,
        Object ruleOwner) throws Exception
    {
        return null;
    }

    @Override
    public Object getDynamicEntityValue(
        Integer dynamicEntityId,
        Integer dynamicEntityFieldValue,
        Integer dynamicFeatureEntityId,
        Integer dynamicFeatureEntityElementId) throws Exception
    {
        return null;
    }

    public static Incentive find(int incentiveId) throws Exception
    {
        // Builds an identity on the IncentiveId key; the finder's result is cast, so it must be an
        // Incentive instance.
        EntityIdentity entityIdentity = new EntityIdentity("IncentiveId", incentiveId);

        return (Incentive) EntityElementFinder.find(entityIdentity, _entity);
    }

    public BigDecimal getEstimatedValue()
    {
        return _estimatedValue;
    }

    public void setEstimatedValue(BigDecimal estimatedValue) throws Exception
    {
        if (Binding.objectsEqual(estimatedValue, _estimatedValue))
        {
            return;
        }

        _estimatedValue = estimatedValue;

        onPropertyChange("EstimatedValue", _estimatedValue);

        modified();
    }

    public AttributeHTMLValue getHTMLPresentation() throws Exception
    {
        AttributeHTMLValue htmlPresentation = null;

        IncentiveDefinition incentiveDefinition = getIncentiveDefinition();

        if (incentiveDefinition != null)
        {
            // findIncentiveDefinition has already filled _incentiveDefinition here, so the field
            // and the local variable hold the same object.
            htmlPresentation = _incentiveDefinition.getHTMLPresentation();
        }

        return htmlPresentation;
    }

    @NonNull
    public Map<Integer, IncentiveComponent> getIncentiveComponentMap() throws Exception
    {
        // The first call loads the map and also fills the main and support lists.
        if (_incentiveComponentMap == null)
        {
            loadIncentiveComponents();
        }

        return _incentiveComponentMap;
    }

    public IncentiveDefinition getIncentiveDefinition() throws Exception
    {
        // Resolves and caches the definition on first call; returns null while
        // _incentiveDefinitionId is null.
        findIncentiveDefinition();

        return _incentiveDefinition;
    }

    public Integer getIncentiveDefinitionId()
    {
        return _incentiveDefinitionId;
    }

    public void setIncentiveDefinitionId(Integer incentiveDefinitionId)
    {
        _incentiveDefinitionId = incentiveDefinitionId;
    }

    public Integer getIncentiveId()
    {
        return _incentiveId;
    }

    public void setIncentiveId(Integer incentiveId)
    {
        _incentiveId = incentiveId;
    }

    public List<IncentiveComponent> getMainComponents() throws Exception
    {
        // Checks the map rather than the list because the lists are filled only as a side effect
        // of loading the map.
        if (_incentiveComponentMap == null)
        {
            loadIncentiveComponents();
        }

        return _mainComponents;
    }

    public PartyRole getPartyRole() throws Exception
    {
        // Looks the party role up only once per id; setPartyRoleId clears the cache.
        if (_partyRole == null
            && _partyRoleId != null)
        {
            _partyRole = PartyRole.find(_partyRoleId);
        }

        return _partyRole;
    }

    public Integer getPartyRoleId()
    {
        return _partyRoleId;
    }

    public void setPartyRoleId(Integer partyRoleId)
    {
        _partyRoleId = partyRoleId;

        // Dropping the cached role forces getPartyRole to look up the new id.
        _partyRole = null;
    }

    public Integer getPreviousStatusId()
    {
        return _previousStatusId;
    }

    public void setPreviousStatusId(Integer previousStatusId)
    {
        _previousStatusId = previousStatusId;
    }

    public Integer getStatusId()
    {
        return _statusId;
    }

    public void setStatusId(Integer statusId) throws Exception
    {
        // A null status is ignored, so once set the status can only be changed, never cleared,
        // through this setter.
        if (Binding.objectsEqual(_statusId, statusId) || statusId == null)
        {
            return;
        }

        _statusId = statusId;

        // Clears the cached name so getStatusName fetches the name for the new id.
        _statusName = null;

        onPropertyChange("StatusId", _statusId);

        modified();
    }

    public List<StatusMarkerDefinition> getStatusMarker() throws Exception
    {
        return getStatusMarker(_statusId);
    }

    public List<StatusMarkerDefinition> getStatusMarker(Integer statusId) throws Exception
    {
        // Loading needs the incentive definition; without one the map stays empty and every lookup
        // returns null.
        if (_statusMarkerMap.isEmpty())
        {
            loadStatusMarkerMap();
        }

        List<StatusMarkerDefinition> statusMarkerDefinition = null;

        if (statusId != null)
        {
            statusMarkerDefinition = _statusMarkerMap.get(statusId);
        }

        return statusMarkerDefinition;
    }

    public String getStatusName() throws Exception
    {
        // The name is fetched from the status repository once per status id and cached until
        // setStatusId changes the id.
        if (_statusName == null
            && _statusId != null)
        {
            StatusRepository statusRepository = (StatusRepository) RepositoryFactory.getInstance().getEntityRepository(
                EntityType.Status.getValue());

            _statusName = statusRepository.getStatusName(_statusId);
        }

        return _statusName;
    }

    public List<IncentiveComponent> getSupportComponents() throws Exception
    {
        if (_incentiveComponentMap == null)
        {
            loadIncentiveComponents();
        }

        return _supportComponents;
    }

    public Integer getTimePeriodId()
    {
        return _timePeriodId;
    }

    public void setTimePeriodId(Integer timePeriodId)
    {
        _timePeriodId = timePeriodId;

        // Clears the cached name so getTimePeriodName reloads it for the new period.
        _timePeriodName = null;
    }

    public String getTimePeriodName() throws Exception
    {
        if (_timePeriodName == null
            && _timePeriodId != null)
        {
            TimePeriodRepository timePeriodRepository = (TimePeriodRepository) RepositoryFactory.getInstance().getEntityRepository(
                EntityType.TimePeriod.getValue());

            _timePeriodName = timePeriodRepository.getTimePeriodName(_timePeriodId);
        }

        return _timePeriodName;
    }

    public Integer getUIHTMLPresentationAutomatic() throws Exception
    {
        Integer result = 0;

        // A result of 1 implies an HTML presentation exists, and that in turn requires a resolved
        // definition, so the definition used next is non-null.
        if (getUIHasAnyHTMLPresentation().equals(1))
        {
            IncentiveDefinition incentiveDefinition = getIncentiveDefinition();

            Integer incentiveSystemTypeId = incentiveDefinition.getIncentiveSystemTypeId();

            IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                262, incentiveSystemTypeId);

            // The app parameter for the definition's incentive system type overrides this default.
            // When it is missing or empty the default holds and the method returns 1, for example
            // with no parameter set: mode -3406, result 1.
            Integer invocationMode = -3406;

            if (appParameterValue != null
                && appParameterValue.hasValue())
            {
                invocationMode = appParameterValue.getValueAsInt();
            }

            result = invocationMode.equals(-3406) ? 1 : 0;
        }

        return result;
    }

    public String getUIHTMLPresentationButtonText() throws Exception
    {
        // Yields null when there is no presentation or it has no valid values, so callers get no
        // button caption.
        String result = null;

        AttributeHTMLValue htmlPresentation = getHTMLPresentation();

        if (htmlPresentation != null)
        {
            List<AttributeBinaryValue> allValidValues = htmlPresentation.getAllValidValues();

            int count = allValidValues.size();

            // With exactly one valid value the caption comes from an app parameter for the
            // incentive system type, falling back to the single-presentation default. With two or
            // more the multiple-presentation default is used.
            if (count == 1)
            {
                IncentiveDefinition incentiveDefinition = getIncentiveDefinition();

                if (incentiveDefinition != null)
                {
                    Integer incentiveSystemTypeId = incentiveDefinition.getIncentiveSystemTypeId();

                    IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                        263, incentiveSystemTypeId);

                    if (appParameterValue != null
                        && appParameterValue.hasValue())
                    {
                        result = appParameterValue.getValue();
                    }
                }

                if (result == null)
                {
                    result = SinglePresentationDefaultName;
                }
            }
            else if (count > 1)
            {
                result = MultiplePresentationDefaultName;
            }
        }

        return result;
    }

    @NonNull
    public Integer getUIHasAnyHTMLPresentation() throws Exception
    {
        Integer hasAnyHtmlPresentation;

        AttributeHTMLValue htmlPresentation = getHTMLPresentation();

        // Missing presentation is reported as 0 rather than null, matching the @NonNull contract.
        if (htmlPresentation == null)
        {
            hasAnyHtmlPresentation = 0;
        }
        else
        {
            hasAnyHtmlPresentation = htmlPresentation.getUIHasAnyValidValue();
        }

        return hasAnyHtmlPresentation;
    }

    public Integer getUIMaxResultNumber()
    {
        return null;
    }

    public void setUIMaxResultNumber(Integer maxResultNumber)
    {

    }

    public BigDecimal getValue()
    {
        return _value;
    }

    public void setValue(BigDecimal value)
    {
        _value = value;
    }

    /**
     * Equality and hashing depend only on _incentiveId, so changing that id while the object sits
     * in a hash-based collection leaves it under the old hash.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result;

        if (this == object)
        {
            result = true;
        }
        else if (object == null || getClass() != object.getClass())
        {
            result = false;
        }
        else
        {
            Incentive that = (Incentive) object;

            result = Binding.objectsEqual(_incentiveId, that._incentiveId);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return _incentiveId == null ? 0 : _incentiveId.hashCode();
    }

    /**
     * Evaluates the definition's transformed formula with this object as context and stores the
     * result in the field chosen by _isEstimatedMode. Returns true only when that stored value
     * changed. The definition lookup runs before the try, so its exceptions reach the caller,
     * while exceptions during evaluation or storing are logged and the flag is returned as it
     * stood.
     */
    public boolean recalculateValue() throws Exception
    {
        boolean didValueChanged = false;

        Rule transformedFormula = getIncentiveDefinition().getTransformedFormula();

        try
        {
            if (transformedFormula != null)
            {
                BigDecimal calculatedValue =
                    (BigDecimal) RulesManager.getInstance().calculateRuleWithResult(transformedFormula, this, this, BigDecimal.class, true);

                if (calculatedValue != null)
                {
                    // Currency results are rounded to 2 decimals and all other measure types to 4,
                    // both half-up; for example 12.34567 becomes 12.35 for currency or 12.3457
                    // otherwise.
                    if (_incentiveDefinition.getIncentiveMeasureType().equals(IncentiveMeasure.IncentiveMeasureCurrency))
                    {
                        calculatedValue = calculatedValue.setScale(2, RoundingMode.HALF_UP);
                    }
                    else
                    {
                        calculatedValue = calculatedValue.setScale(4, RoundingMode.HALF_UP);
                    }
                }

                if (_isEstimatedMode)
                {
                    BigDecimal resultValue;

                    // In estimated mode the full calculated value is the estimate; a null result
                    // and a null stored estimate both count as zero for the comparison.
                    if (calculatedValue == null)
                    {
                        resultValue = BigDecimal.ZERO;
                    }
                    else
                    {
                        resultValue = calculatedValue;
                    }

                    BigDecimal estimatedValue;

                    if (_estimatedValue == null)
                    {
                        estimatedValue = BigDecimal.ZERO;
                    }
                    else
                    {
                        estimatedValue = _estimatedValue;
                    }

                    if (Binding.objectsEqual(resultValue, estimatedValue))
                    {
                        didValueChanged = false;
                    }
                    else
                    {
                        didValueChanged = true;
                    }

                    if (didValueChanged)
                    {
                        setEstimatedValue(resultValue);
                    }
                }
                else
                {
                    BigDecimal resultValue;

                    // Outside estimated mode the daily value is the calculated total minus _value,
                    // with null treated as zero on either side. For example, calculated 123.46
                    // with _value 100.00 gives 23.46; if the stored daily value is 20.00, that
                    // differs and 23.46 is set.
                    if (calculatedValue == null && _value == null)
                    {
                        resultValue = BigDecimal.ZERO;
                    }
                    else if (calculatedValue == null)
                    {
                        resultValue = _value.negate();
                    }
                    else if (_value == null)
                    {
                        resultValue = calculatedValue;
                    }
                    else
                    {
                        resultValue = calculatedValue.subtract(_value);
                    }

                    BigDecimal dailyAccomplishedValue;

                    if (_dailyAccomplishedValue == null)
                    {
                        dailyAccomplishedValue = BigDecimal.ZERO;
                    }
                    else
                    {
                        dailyAccomplishedValue = _dailyAccomplishedValue;
                    }

                    if (Binding.objectsEqual(resultValue, dailyAccomplishedValue))
                    {
                        didValueChanged = false;
                    }
                    else
                    {
                        didValueChanged = true;
                    }

                    if (didValueChanged)
                    {
                        // Going through the setter raises the property-change event and marks the
                        // entity modified.
                        setDailyAccomplishedValue(resultValue);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionHandler.logException(ex);
        }

        return didValueChanged;
    }

    public void setEstimatedMode(boolean isEstimatedMode)
    {
        _isEstimatedMode = isEstimatedMode;
    }

    public void setStatusWithMarker(StatusMarkerDefinition statusMarkerDefinition)
        throws Exception
    {
        // Without a definition no workflow is known, so the status stays unchanged.
        if (getIncentiveDefinition() != null)
        {
            StatusWorkflowRepository statusWorkflowRepository = new StatusWorkflowRepository();

            // Asks the workflow repository for the first status in the results workflow that
            // carries the marker's value; setStatusId then ignores a null answer.
            Integer statusId = statusWorkflowRepository.getFirstStatusId(this,
                getIncentiveDefinition().getResultsStatusWorkflowDefinitonId(),
                statusMarkerDefinition.getValue());

            setStatusId(statusId);
        }
    }

    private void findIncentiveDefinition()
        throws Exception
    {
        // The definition is fetched once; the id setter does not clear it, so changing the id
        // after the first lookup keeps the earlier definition.
        if (_incentiveDefinition == null
            && _incentiveDefinitionId != null)
        {
            _incentiveDefinition = IncentiveDefinition.find(_incentiveDefinitionId);
        }
    }

    private void loadIncentiveComponents()
        throws Exception
    {
        IncentiveComponentRepository incentiveComponentRepository = (IncentiveComponentRepository) RepositoryFactory.getInstance()
            .getEntityRepository(EntityType.IncentiveComponent.getValue());

        // The repository is given this incentive and its id; the map it returns replaces the cache
        // and must be non-null for the checks below.
        _incentiveComponentMap = incentiveComponentRepository.findList(this, _incentiveId);

        if (!_incentiveComponentMap.isEmpty())
        {
            // Owners are set on all components in a separate pass before any is attached to a
            // parent, so every child already points at this incentive when linked.
            for (IncentiveComponent component : _incentiveComponentMap.values())
            {
                component.setOwnerEntity(this);
            }

            for (IncentiveComponent component : _incentiveComponentMap.values())
            {
                IncentiveComponentDefinition incentiveComponentDefinition = component.getIncentiveComponentDefinition();
                Integer parentIncentiveComponentDefinitionId = incentiveComponentDefinition.getParentIncentiveComponentDefinitionId();

                if (MainComponent.equals(parentIncentiveComponentDefinitionId))
                {
                    _mainComponents.add(component);
                }
                else if (SupportComponent.equals(parentIncentiveComponentDefinitionId))
                {
                    _supportComponents.add(component);
                }
                else
                {
                    // The parent is found by its definition id among this incentive's components;
                    // a component whose parent is not in the map ends up in neither list nor any
                    // child list.
                    IncentiveComponent parentComponent = _incentiveComponentMap.get(parentIncentiveComponentDefinitionId);

                    if (parentComponent != null)
                    {
                        parentComponent.addChildComponent(component);
                    }
                }
            }
        }
    }

    private void loadStatusMarkerMap() throws Exception
    {
        // Markers depend on the results workflow of the definition; with no definition nothing is
        // loaded.
        if (getIncentiveDefinition() != null)
        {
            StatusMarkerRepository repository = new StatusMarkerRepository();

            Integer statusWorkflowDefinitionId = getIncentiveDefinition().getResultsStatusWorkflowDefinitonId();

            Map<Integer, List<StatusMarkerDefinition>> map = repository.load(statusWorkflowDefinitionId);

            // Copied into the existing final map, which is why getStatusMarker can test emptiness
            // to decide whether to load.
            _statusMarkerMap.putAll(map);
        }
    }

    /**
     * Captions translated once at class initialization through the dictionary key with fallback
     * text; the plural one is used when a presentation has several valid values.
     */
    private static final String MultiplePresentationDefaultName = Dictionary.getInstance().translate("eead7b29-b1ce-4fb8-858f-430d60a7bb9b",
        "Wizualizacje", ContextType.UserMessage);

    /**
     * Used when a presentation has exactly one valid value and no app parameter supplies a
     * caption.
     */
    private static final String SinglePresentationDefaultName = Dictionary.getInstance().translate("ea7c07ef-ca5f-4fb6-ba79-23697838974b",
        "Wizualizacja", ContextType.UserMessage);
}
