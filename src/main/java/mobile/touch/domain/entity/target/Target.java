/*
 * Represents one target record: its planned value, the stored accomplished value plus an optional
 * daily increment, its date range, the owning and parent entity element, and the template it was
 * created from. Derived figures are computed on read: getAccomplishedValue combines the base and
 * daily values, and in estimated mode projects them by the time percentage.
 * getAccomplishedPercentage divides that by the target value and caps it at
 * TargetCalculationManager.TARGET_MAX, and the 100-variants rescale it to percent. The fact dates
 * and updateDailyThreshold read the template field directly, so it must be loaded through
 * getTargetTemplate or setTargetTemplate first, and getRefreshElement also queues an entity-level
 * refresh with RefreshManager.
 */
package mobile.touch.domain.entity.target;

import zallatia.common.Date;
import zallatia.common.RefreshElement;
import zallatia.common.RefreshManager;
import zallatia.common.RoundUtils;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;
import mobile.touch.domain.entity.attribute.Threshold;
import mobile.touch.domain.entity.document.DocumentMath;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.ThresholdRepository;
import mobile.touch.repository.target.TargetTemplateRepository;
import mobile.touch.service.ThresholdService;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class Target extends TouchPersistanceEntityElement
{
    /**
     * Entity descriptor shared by all instances; passed to the base constructor, used by find as
     * the lookup entity and read for its id by getRefreshElement.
     */
    private static final Entity _entity = EntityType.Target.getEntity();

    private BigDecimal _accomplishedPercentage;
    private BigDecimal _accomplishedPercentageInTime;
    private BigDecimal _accomplishedValue;
    /**
     * Threshold reached by the daily accomplished value, set by updateDailyThreshold; when
     * present, getAccomplishedThreshold reports it instead of _threshold.
     */
    private Threshold _dailyAccomplishedThreshold;
    /**
     * Increment added on top of _accomplishedValue by getAccomplishedValue; either part may be
     * null.
     */
    private BigDecimal _dailyAccomplishedValue;
    private Date _dateEnd;
    private Date _dateStart;
    private Integer _entityElementId;
    private Integer _entityId;
    private String _exlcudedColumnMappings;
    private Integer _parentEntityElementId;
    private Integer _parentEntityId;
    private String _targetTypeName;
    private String _targetGroupSetName;
    private Integer _targetId;
    private Integer _targetTemplateId;
    private String _targetTemplateName;
    private BigDecimal _targetValue;
    private Threshold _threshold;
    private ThresholdRepository _thresholdRepository;
    /**
     * Used as the divisor when estimated mode is on; a null or zero value disables that
     * projection.
     */
    private BigDecimal _timePercentage;
    private BigDecimal _totalObjectCount;
    private Boolean _isAvaliableOnPartyLevel;
    private boolean _isCommunicationRealized;
    /**
     * When true, getAccomplishedValue divides its result by _timePercentage.
     */
    private boolean _estimatedMode;
    /**
     * Baseline for didTargetValueChanged, set through setPreviousTargetValue.
     */
    private BigDecimal _previousTargetValue;
    private Date _factDateEnd;
    private Date _factDateStart;

    /**
     * Cached template, filled lazily by getTargetTemplate or directly by setTargetTemplate;
     * getFactDateEnd, getFactDateStart and updateDailyThreshold dereference it without loading it.
     */
    private TargetTemplate _targetTemplate;

    private Integer _targetTemplateStructureLevelId;


    public Target()
    {
        super(_entity, null);
    }

    /**
     * Looks the target up by its TargetId key through EntityElementFinder and casts the result to
     * Target.
     */
    public static Target find(int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("TargetId", id);
        return (Target) EntityElementFinder.find(entityIdentity, _entity );
    }

    /**
     * True when the current target value differs, per Binding.objectsEqual, from the one recorded
     * by setPreviousTargetValue.
     */
    public boolean didTargetValueChanged() {
        return !Binding.objectsEqual(_targetValue, _previousTargetValue);
    }

    /**
     * Two targets are equal when they share owner, parent, dates and template; the target ids only
     * decide the result when both are non-null, so a target with a null id can equal a stored one
     * with the same other fields.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o)
            result = true;
        else if( (o == null)||(getClass() != o.getClass()) )
            result = false;
        else
        {
            final Target target = (Target) o;

            // _entityElementId, _entityId and _targetTemplateId are compared by calling equals on
            // this object's values, so they must be non-null here, while the dates and parent ids
            // are compared null-aware.
            if( (_targetId != null)&&(target._targetId!=null)&&(!_targetId.equals(target._targetId)) )
                result = false;
            else if(_dateEnd != null ? !_dateEnd.equals(target._dateEnd) : target._dateEnd != null)
                result = false;
            else if(_dateStart != null ? !_dateStart.equals(target._dateStart) : target._dateStart != null)
                result = false;
            else if(!_entityElementId.equals(target._entityElementId) || !_entityId.equals(target._entityId) ||
                    (_parentEntityElementId != null ?
                            !_parentEntityElementId.equals(target._parentEntityElementId) : target._parentEntityElementId != null) ||
                    (_parentEntityId != null ? !_parentEntityId.equals(target._parentEntityId) : target._parentEntityId != null))
                result = false;
            else if(!_targetTemplateId.equals(target._targetTemplateId))
                result = false;
        }

        return result;
    }

    /**
     * Returns accomplishment as a fraction of the target, not a percent: null when no target value
     * is set, 0 when nothing is accomplished, otherwise accomplished / target to 4 decimals,
     * capped at TARGET_MAX. Example: 75 against a target of 300 gives 0.2500.
     */
    public BigDecimal getAccomplishedPercentage()
    {
        BigDecimal ret = null;
        BigDecimal percentage;

        if (_targetValue == null)  //targetValue null, brak targetu -> PUSTE WPROWADZENIA NIE SĄ BRANE POD UWAGĘ
        {
            ret = null;
        }
        else
        {
            // Uses the combined value, so the daily increment and the estimated-mode projection
            // both enter the ratio.
            final BigDecimal accomplishedValue = getAccomplishedValue();

            if (accomplishedValue != null) //wykonanie istnieje
            {
                // A zero accomplishment returns 0 without dividing, so 0 against a zero target
                // does not throw. A non-zero value against a zero target returns TARGET_MAX.
                if(accomplishedValue.compareTo(BigDecimal.ZERO) == 0)
                {
                    ret = BigDecimal.ZERO;
                }
                else if(_targetValue.compareTo(BigDecimal.ZERO) == 0)
                {
                    ret = TargetCalculationManager.TARGET_MAX;
                }
                else
                {
                    percentage = accomplishedValue.divide(_targetValue, RoundUtils.RoundMathContext);
                    // The quotient from RoundUtils.RoundMathContext is then fixed at 4 decimal
                    // places with half-up rounding, e.g. 2 / 3 becomes 0.6667.
                    ret = percentage.setScale(4, BigDecimal.ROUND_HALF_UP);
                }

                final BigDecimal TARGET_MAX = TargetCalculationManager.TARGET_MAX;
                // Caps only from above; a negative accomplished value yields a negative ratio
                // unchanged.
                if(ret.compareTo(TARGET_MAX) > 0)
                {
                    ret = TARGET_MAX; //cap result at TARGET_MAX
                }
            }
            else //brak wykonania -> 0
            {
                ret = BigDecimal.ZERO;
            }
        }

        return ret;
    }

    public void setAccomplishedPercentage(BigDecimal accomplishedPercentage)
            throws Exception
    {
        _accomplishedPercentage = accomplishedPercentage;
        modified();
    }

    /**
     * Same ratio as getAccomplishedPercentage expressed in percent, so 0.2500 becomes 25.0000 and
     * null stays null; the cap therefore acts as TARGET_MAX times 100.
     */
    public BigDecimal getAccomplishedPercentage100()
    {
        BigDecimal ret;

        final BigDecimal percentage = getAccomplishedPercentage();

        if(percentage == null)
        {
            ret = null;
        }
        else
        {
            ret = percentage.multiply(DocumentMath.Hundred, RoundUtils.RoundMathContext);
            ret = ret.setScale(4, BigDecimal.ROUND_HALF_UP);
        }
        return ret;
    }

    public BigDecimal getAccomplishedPercentageInTime()
    {
        return _accomplishedPercentageInTime;
    }

    public void setAccomplishedPercentageInTime(BigDecimal accomplishedPercentageInTime)
            throws Exception
    {
        _accomplishedPercentageInTime = accomplishedPercentageInTime;
        modified();
    }

    /**
     * Returns the id of the daily threshold when one is set, otherwise that of the regular
     * threshold, otherwise null.
     */
    public Integer getAccomplishedThreshold()
    {
        Integer result;
        if (_dailyAccomplishedThreshold != null)
            result = _dailyAccomplishedThreshold.getThresholdId();
        else if(_threshold != null)
            result = _threshold.getThresholdId();
        else
            result = null;

        return result;
    }

    /**
     * Sums the base value and the daily increment, using whichever is present when one is null and
     * returning null when both are. In estimated mode the sum is divided by the time percentage to
     * 4 decimals: base 100 plus daily 20 at time percentage 0.5 gives 240.0000.
     */
    public BigDecimal getAccomplishedValue()
    {
        BigDecimal result;

        if (_accomplishedValue != null)
        {
            if (_dailyAccomplishedValue != null)
            {
                result = _accomplishedValue.add( _dailyAccomplishedValue, RoundUtils.RoundMathContext );
            }
            else
            {
                result = _accomplishedValue;
            }
        }
        else
            result = _dailyAccomplishedValue;

        if (_estimatedMode)
        {
            final boolean timePercentageNot0 = (getTimePercentage() != null) && (getTimePercentage().compareTo(BigDecimal.ZERO) != 0);
            if (timePercentageNot0 && (result != null))
                result = result.divide(getTimePercentage(),4, RoundUtils.Round);
        }

        return result;
    }

    public void setAccomplishedValue(BigDecimal accomplishedValue)
            throws Exception
    {
        _accomplishedValue = accomplishedValue;
        modified();
    }

    /**
     * Zwraca wartość wykonania targetu procentowo, bez uwzględnienia dziennego targetu.
     */
    public BigDecimal getBaseAccomplishedPercentage() {
        return _accomplishedPercentage;
    }

    /**
     * Percent form of the stored _accomplishedPercentage, which only setAccomplishedPercentage
     * sets; unlike getAccomplishedPercentage100 it is neither recomputed nor capped, so 0.5 simply
     * becomes 50.0000.
     */
    public BigDecimal getBaseAccomplishedPercentage100()
    {
        BigDecimal result;

        final BigDecimal percentage = getBaseAccomplishedPercentage();
        if(percentage == null) {
            result = null;
        } else {
            result = percentage.multiply(DocumentMath.Hundred, RoundUtils.RoundMathContext);
            result = result.setScale(4, BigDecimal.ROUND_HALF_UP);
        }
        return result;
    }

    /**
     * Zwraca wartość wykonania targetu bez uwzględnienia dziennego targetu.
     */
    public BigDecimal getBaseAccomplishedValue() {
        return _accomplishedValue;
    }

    public Threshold getDailyAccomplishedThreshold() {
        return _dailyAccomplishedThreshold;
    }

    public void setDailyAccomplishedThreshold(Threshold dailyAccomplishedThreshold) {
        _dailyAccomplishedThreshold = dailyAccomplishedThreshold;
    }

    public BigDecimal getDailyAccomplishedValue() {
        return _dailyAccomplishedValue;
    }

    public void setDailyAccomplishedValue(BigDecimal dailyAccomplishedValue) throws Exception
    {
        this._dailyAccomplishedValue = dailyAccomplishedValue;
        modified();
    }

    public Date getDateEnd()
    {
        return _dateEnd;
    }

    public void setDateEnd(Date dateEnd)
            throws Exception
    {
        _dateEnd = dateEnd;
        modified();
    }

    public Date getDateStart()
    {
        return _dateStart;
    }

    public void setDateStart(Date dateStart)
            throws Exception
    {
        _dateStart = dateStart;
        modified();
    }

    public Integer getEntityElementId()
    {
        return _entityElementId;
    }

    public void setEntityElementId(Integer entityElementId)
            throws Exception
    {
        _entityElementId = entityElementId;
        modified();
    }

    public Integer getEntityId()
    {
        return _entityId;
    }

    public void setEntityId(Integer entityId)
            throws Exception
    {
        _entityId = entityId;
        modified();
    }

    public String getExlcudedColumnMappings() {
        return this._exlcudedColumnMappings;
    }

    public void setExlcudedColumnMappings(String exlcudedColumnMappings)
            throws Exception
    {
        this._exlcudedColumnMappings = exlcudedColumnMappings;
        this.modified();
    }

    /**
     * For calculation method ids 2 and 3, the two rolling methods of TargetCalculationMethod, the
     * end is today; otherwise it is the stored end date. Requires _targetTemplate to be loaded.
     */
    public Date getFactDateEnd() {
        Date result;

        switch (_targetTemplate.getTargetCalculationMethodId())
        {
            case 2:
            case 3:
                result = new Date(); //current date
                break;
            default:
                result = getDateEnd();
                break;
        }

        // Rebuilding from year, month and day drops the time of day, leaving midnight of that day.
        if( result != null )
            result = new Date( result.getYear(), result.getMonth(), result.getDate() );
        return result;
    }

    public void setFactDateEnd(Date factDateEnd) {
        this._factDateEnd = factDateEnd;
    }

    /**
     * Start of the counted period, chosen by the template's calculation method; the template must
     * already be loaded. Ids that getMethod does not know map to Unknown and fall through to the
     * stored start date.
     */
    public Date getFactDateStart() {
        Date result;

        final TargetTemplate tt = this._targetTemplate;
        final TargetCalculationMethod calculationMethod = TargetCalculationMethod.getMethod(tt.getTargetCalculationMethodId());
        switch (calculationMethod)
        {
            case RollingTimeConsistentWithDuration:
            {
                // The local named dateStart holds the stored end date and dateEnd the stored start
                // date, so daysBetween is non-positive: a target spanning 30 days gives -30, and
                // the window starts 30 days before today, keeping its length.
                final DateTime dateStart = new DateTime( getDateEnd() );
                final DateTime dateEnd = new DateTime( getDateStart() );
                final int daysToStart = Days.daysBetween( dateStart, dateEnd ).getDays();
                result = new Date();
                result.addDays( daysToStart );
                break;
            }
            case RollingTimeSpecifiedInDays:
                result = new Date(); //current date
                if(tt.getIncludeDaysBack()!= null) {
                    // Negated so the start moves back: includeDaysBack 7 gives today minus 7 days;
                    // a null value leaves today as the start.
                    final int daysToStart = tt.getIncludeDaysBack() * -1; //include days back number
                    result.addDays( daysToStart );
                }
                break;
            default:
                result = getDateStart();
                break;
        }

        // Truncated to midnight the same way as getFactDateEnd.
        if( result != null )
            result = new Date( result.getYear(), result.getMonth(), result.getDate() );
        return result;
    }

    public void setFactDateStart(Date factDateStart) {
        this._factDateStart = factDateStart;
    }

    public Boolean getIsAvaliableOnPartyLevel()
    {
        return _isAvaliableOnPartyLevel;
    }

    public void setIsAvaliableOnPartyLevel(Boolean isAvaliableOnPartyLevel)
            throws Exception
    {
        _isAvaliableOnPartyLevel = isAvaliableOnPartyLevel;
        modified();
    }

    /**
     * Same value as getAccomplishedValue, including the daily increment and the estimated-mode
     * projection.
     */
    public BigDecimal getKPIValue()
    {
        return getAccomplishedValue();
    }

    public Integer getParentEntityElementId()
    {
        return _parentEntityElementId;
    }

    public void setParentEntityElementId(Integer parentEntityElementId)
            throws Exception
    {
        _parentEntityElementId = parentEntityElementId;
        modified();
    }

    public Integer getParentEntityId()
    {
        return _parentEntityId;
    }

    public void setParentEntityId(Integer parentEntityId)
            throws Exception
    {
        _parentEntityId = parentEntityId;
        modified();
    }

    public String getTargetGroupSetName()
    {
        return _targetGroupSetName;
    }

    /**
     * Unlike the setters of persisted columns, this one does not call modified().
     */
    public void setTargetGroupSetName(String gorupSetName)
    {
        _targetGroupSetName = gorupSetName;
    }

    public Integer getTargetId()
    {
        return _targetId;
    }

    public void setTargetId(Integer targetId)
            throws Exception
    {
        _targetId = targetId;
        modified();
    }

    public TargetTemplate getTargetTemplate()
        throws Exception
    {
        // Passes no repository, so a new TargetTemplateRepository is created if loading is needed.
        return getTargetTemplate(null);
    }

    public void setTargetTemplate(TargetTemplate targetTemplate)
    {
        this._targetTemplate = targetTemplate;
    }

    /**
     * Loads the template with all its data on first use when a template id is set, using the given
     * repository or a new one. The result is then returned while the field is non-null, without
     * rechecking the current id; with no id and no assigned template it returns null.
     */
    public TargetTemplate getTargetTemplate(TargetTemplateRepository targetTemplateRepository)
            throws Exception
    {
        if(this._targetTemplateId != null && this._targetTemplate == null)
        {
            TargetTemplateRepository targetTemplateRepo = targetTemplateRepository;
            if(targetTemplateRepo == null)
            {
                targetTemplateRepo = new TargetTemplateRepository(null);
            }
            this._targetTemplate = targetTemplateRepo.findWithAllData(this._targetTemplateId);
        }
        return _targetTemplate;
    }

    public Integer getTargetTemplateId()
    {
        return _targetTemplateId;
    }

    public void setTargetTemplateId(Integer targetTemplateId)
            throws Exception
    {
        _targetTemplateId = targetTemplateId;
        modified();
    }

    public String getTargetTemplateName()
    {
        return _targetTemplateName;
    }

    public void setTargetTemplateName(String targetTemplateName)
            throws Exception
    {
        _targetTemplateName = targetTemplateName;
        modified();
    }

    public Integer getTargetTemplateStructureLevelId() {
        return _targetTemplateStructureLevelId;
    }

    public void setTargetTemplateStructureLevelId(Integer targetTemplateStructureLevelId) {
        this._targetTemplateStructureLevelId = targetTemplateStructureLevelId;
    }

    public String getTargetTypeName()
    {
        return _targetTypeName;
    }

    public void setTargetTypeName(String targetTypeName)
    {
        _targetTypeName = targetTypeName;
    }

    public BigDecimal getTargetValue()
    {
        return _targetValue;
    }

    public void setTargetValue(BigDecimal targetValue)
            throws Exception
    {
        _targetValue = targetValue;
        modified();
    }

    public Threshold getThreshold() {
        return _threshold;
    }

    public void setThreshold(Threshold threshold) {
        this._threshold = threshold;
    }

    public BigDecimal getTimePercentage()
    {
        return _timePercentage;
    }

    public void setTimePercentage(BigDecimal timePercentage)
            throws Exception
    {
        _timePercentage = timePercentage;
        modified();
    }

    public BigDecimal getTotalObjectCount() {
        return _totalObjectCount;
    }

    public void setTotalObjectCount(BigDecimal totalObjectCount) {
        this._totalObjectCount = totalObjectCount;
    }

    public Boolean getUICanDrillDown() {
        return null;
    }

    public void setUICanDrillDown(Boolean uiCanDrillDown) {
    }

    public Boolean getUICanDrillDownCommunicationLevel() {
        return null;
    }

    public void setUICanDrillDownCommunicationLevel(Boolean uiCanDrillDownCommunicationLevel) {
    }

    public Boolean getUICreateWhenNotFound() {
        return null;
    }

    public void setUICreateWhenNotFound(Boolean uiCreateWhenNotFound) {
    }

    /**
     * Returns 0 only when the owning entity is Communication; any other entity id, or a null one,
     * gives 1.
     */
    public int getUIShowHistory()
    {
        return _entityId != null && _entityId == EntityType.Communication.getValue() ? 0 : 1;
    }


    /**
     * Uses only the fields that equals always compares, so super.hashCode() and _targetId are not
     * mixed in. _entityElementId, _entityId and _targetTemplateId must be non-null.
     */
    @Override
    public int hashCode()
    {
        // Folds each field in with the multiplier 31; nullable fields contribute 0 when null.
        int result = 1;
        result = 31 * result + (_dateEnd != null ? _dateEnd.hashCode() : 0);
        result = 31 * result + (_dateStart != null ? _dateStart.hashCode() : 0);
        result = 31 * result + _entityElementId.hashCode();
        result = 31 * result + _entityId.hashCode();
        result = 31 * result + (_parentEntityElementId != null ? _parentEntityElementId.hashCode() : 0);
        result = 31 * result + (_parentEntityId != null ? _parentEntityId.hashCode() : 0);
        result = 31 * result + _targetTemplateId.hashCode();
        return result;
    }

    public boolean isCommunicationRealized() {
        return _isCommunicationRealized;
    }

    /**
     * Does not call modified(); switching it changes every value derived from
     * getAccomplishedValue, including both percentage getters and getKPIValue.
     */
    public void setEstimatedMode(boolean estimatedMode) {
        this._estimatedMode = estimatedMode;
    }

    public void setIsCommunicationRealized(boolean isCommunicationRealized) {
        this._isCommunicationRealized = isCommunicationRealized;
    }

    /**
     * Records the baseline that didTargetValueChanged compares against, then marks the entity
     * modified.
     */
    public void setPreviousTargetValue(BigDecimal previousTargetValue)
        throws Exception
    {
        this._previousTargetValue = previousTargetValue;
        this.modified();
    }

    @Override
    public String toString()
    {
        // Prints the id, then the loaded template's own text or, when it is not loaded, its id and
        // name, then the raw stored values rather than the derived ones.
        final StringBuilder sb = new StringBuilder(2048);
        //target
        sb.append("Target id=").append(_targetId).append( "\n" );

        //template
        if(_targetTemplate!=null) {
            sb.append(_targetTemplate.toString());
        } else {
            sb.append("TargetTemplate targetTemplateId=").append(_targetTemplateId).append(" name=[").append(_targetTemplateName).append("]");
        }
        //values
        sb.append( "targetValue =" ).append( _targetValue ).append( "\n" )
          .append( "accomplishedValue=" ).append( _accomplishedValue ).append( "\n" )
          .append( "dailyAccomplishedValue=" ).append( _dailyAccomplishedValue ).append( "\n" );
        return sb.toString();
    }

    /**
     * Aktualizuje progi dla wartości dziennej wykonania targetu.
     * @param accomplished Wartość wykonania targetu
     */
    public void updateDailyThreshold(final BigDecimal accomplished)
    {
        // Reads the threshold set from the cached template, so _targetTemplate must be loaded;
        // this read sits outside the try and is not caught by it.
        final Integer thresholdSetId = _targetTemplate.getThresholdSetId();
        try
        {

            // Wyznaczenie progu
            final Integer reachedThreshold = ThresholdService.getInstance().getReachedThresholdId(thresholdSetId,
                                                                                                 EntityType.TargetTemplate.getValue(),
                                                                                                 _targetTemplateId,
                                                                                                 accomplished);

            // Jesli zmienil sie to nalezy go ustawic
            if (!Binding.objectsEqual(reachedThreshold, _threshold))
            {
                // The threshold repository is fetched from RepositoryFactory once and kept in the
                // field for later calls.
                if (_thresholdRepository == null)
                    _thresholdRepository = (ThresholdRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Threshold.getValue());

                final EntityIdentity entityIdentity = new EntityIdentity("ThresholdId", reachedThreshold);
                final Threshold t = (Threshold) _thresholdRepository.find(entityIdentity);
                // Stored as the daily threshold, which getAccomplishedThreshold prefers; this
                // setter does not call modified().
                setDailyAccomplishedThreshold(t);
            }
        }
        catch (Exception e)
        {
            // Failures from the service or repository go to ExceptionHandler and are not rethrown;
            // since the setter runs last, the daily threshold keeps its previous value on failure.
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Builds the refresh element for this target keyed by TargetId and, as a side effect, queues a
     * second entity-level element with RefreshManager; only the first is returned.
     */
    @Override
    protected RefreshElement getRefreshElement()
    {
        final RefreshElement element = new RefreshElement();

        element.setEntityId(_entity.getId());
        element.setEntityKey(_targetId);
        element.setEntityKeyMapping("TargetId");

        appendEntityRefreshElement();

        return element;
    }

    /**
     * Queues a refresh of the generic entity record under the EntityId mapping, with the target id
     * as key and as the single EntityId change, and the change type derived from the current
     * entity state.
     */
    private void appendEntityRefreshElement()
    {
        final RefreshElement element = new RefreshElement();
        final Map<String, Integer> changes = new HashMap<>();

        // Takes the entity type from neon.core.entity.EntityType, not from the mobile.touch
        // EntityType imported above.
        element.setEntityId(neon.core.entity.EntityType.Entity.getValue());
        element.setEntityKey(_targetId);
        element.setEntityKeyMapping("EntityId");

        changes.put("EntityId", _targetId);
        element.setChanges(changes);

        final RefreshElement.ChangeType changeType = entityStateToChangeType();
        element.setChangeType(changeType);

        RefreshManager.getInstance().addRefreshElement(element);
    }

}
