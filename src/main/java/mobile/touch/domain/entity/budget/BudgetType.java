/*
 * Holds one budget type's configuration: ids, mode enums, name, description, its dimension element
 * definitions and a trigger map, mostly set and read through plain accessors. Identity rests only
 * on the budget type id and the budget use definition id, which equals and a cached hashCode both
 * use, while compareTo orders instances by name. Query methods scan the element definition list
 * for dimension types, the product element and attributes to lock. Two settings are read from app
 * parameters through AppParameterValueManager on first request, keyed by the budget type id, and
 * kept in fields for later calls.
 */
package mobile.touch.domain.entity.budget;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import zallatia.common.entity.Entity;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class BudgetType extends TouchEntityElement implements Comparable<BudgetType>
{
    //region Constants

    private static final Entity _entity = EntityType.BudgetType.getEntity();

    //endregion

    //region Fields

    private BudgetNarrowingMode _budgetNarrowingMode;
    /**
     * Together with the budget use definition id, this is the whole identity compared by equals
     * and hashed by hashCode.
     */
    private Integer _budgetTypeId;
    private Integer _budgetUseDefinitionId;
    private Integer _budgetUseTypeId;
    private Integer _activityRuleSetId;
    private Integer _modifiesBudget;
    private Integer _budgetStructureDimensionAttributeId;
    private Integer _budgetTimeDimensionAttributeId;
    /**
     * Raw mode code. BudgetTimeDimensionMode.getType maps it to the enum, after a null check,
     * because that method takes an int.
     */
    private Integer _budgetTimeDimensionModeId;
    private BudgetMeasure _budgetMeasure;
    private BudgetOperationValueType _budgetOperationValueType;
    private String _description;
    private Integer _actionDefinitionAvailabilityId;
    /**
     * Scanned by the dimension queries. getAttributesToLock and getElementDefinition accept a null
     * list. The product, sales promotion and time checks and the lookups by dimension type iterate
     * it directly, so they need it to be set.
     */
    private List<BudgetDimensionElementDefinition> _elementsList;
    private BudgetVerificationMode _budgetVerificationMode;
    private String _name;
    private BudgetValueDefinitionType _budgetValueDefinitionType;
    private Boolean _moveUnusedPrevious;
    /**
     * The getter and setter pass this reference through as is; no copy is made here.
     */
    private SparseArray<Map<BudgetUseTriggerType, List<Integer>>> _triggersList;
    /**
     * Null until getMomentVerificationAvailableBudget first loads it from an app parameter.
     */
    private BudgetVerificationMoment _budgetVerificationMoment;
    private BudgetStructureDimensionMode _budgetStructureDimensionMode = BudgetStructureDimensionMode.Unknown;
    private String _noPermissionForStructureErrorText;
    /**
     * Starts as true, so a budget type counts as permitted for its structure unless a caller
     * clears the flag.
     */
    private boolean _hasPermissionForStructure = true;
    
    /**
     * Zero means the hash has not been computed yet; see hashCode.
     */
    private int _cachedHashCode;
    /**
     * Null until ifVerificationBlockingBudgetsAtContractHeader loads it; after that it holds TRUE
     * or FALSE.
     */
    private Boolean _verificationBlockingBudgets;

    //endregion

    //region Constructors

    public BudgetType()
    {
        super(_entity);
    }

    //endregion

    //region Comparable

    @Override
    public int compareTo(@NonNull BudgetType compareObject)
    {

        // Orders by name with String.compareTo. Null names sort after named ones, and two null
        // names give 0. Example: "Beta" against "Alpha" gives 1, and equal
        // names give 0.
        int result = -1;

        if (compareObject.getName() != null)
        {

            if (_name != null)
            {

                // The sign of String.compareTo is collapsed to -1, 0 or 1, so callers only ever
                // see these three values; a negative difference keeps the initial -1.
                if (_name.compareTo(compareObject.getName()) >= 0)
                {

                    result = 1;

                    if (_name.compareTo(compareObject.getName()) == 0)
                    {

                        result = 0;

                    }

                }

            }
            else
            {

                result = 1;

            }

        }
        else if (_name == null)
        {

            result = 0;

        }

        return result;

    }

    //endregion

    //region Public

    @Override
    public boolean equals(Object o)
    {

        if (this == o)
        {
            return true;
        }

        if (o instanceof BudgetType)
        {

            BudgetType b2 = (BudgetType) o;

            // Only the two ids are compared, with Binding.objectsEqual; name, modes and element
            // lists play no part. This matches the fields hashCode combines.
            if (Binding.objectsEqual(_budgetTypeId, b2._budgetTypeId) &&
                    Binding.objectsEqual(_budgetUseDefinitionId, b2._budgetUseDefinitionId))
            {

                return true;

            }

            return false;

        }

        return false;

    }

    public Integer getActionDefinitionAvailabilityId()
    {

        return _actionDefinitionAvailabilityId;

    }

    public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
    {

        _actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;

    }

    public Integer getActivityRuleSetId()
    {
        return _activityRuleSetId;
    }

    public void setActivityRuleSetId(Integer activityRuleSetId)
    {
        _activityRuleSetId = activityRuleSetId;
    }

    /**
     * Collects, in element order, every non-null attribute-to-lock id from the element
     * definitions. The result is a new list each call, and it is empty rather than null when no
     * list is set.
     */
    public List<Integer> getAttributesToLock()
    {
        List<Integer> result = new ArrayList<Integer>();
        Integer attributeId;

        if (_elementsList != null)
        {

            for (BudgetDimensionElementDefinition element : _elementsList)
            {

                attributeId = element.getAttributeToLock();

                if (attributeId != null)
                {

                    result.add(attributeId);

                }

            }

        }
        else
        {

            return result;

        }

        return result;

    }

    /// <summary>
    /// Miara budzetu.
    /// </summary>
    public BudgetMeasure getBudgetMeasure()
    {

        return _budgetMeasure;

    }

    public void setBudgetMeasure(BudgetMeasure budgetMeasure)
    {

        _budgetMeasure = budgetMeasure;

    }

    /// <summary>
    /// Tryb zawężania budżetów.
    /// </summary>
    public BudgetNarrowingMode getBudgetNarrowingMode()
    {

        return _budgetNarrowingMode;

    }

    public void setBudgetNarrowingMode(BudgetNarrowingMode budgetNarrowingMode)
    {

        _budgetNarrowingMode = budgetNarrowingMode;

    }

    public BudgetOperationValueType getBudgetOperationValueType()
    {

        return _budgetOperationValueType;

    }

    public void setBudgetOperationValueType(BudgetOperationValueType budgetOperationValueType)
    {

        _budgetOperationValueType = budgetOperationValueType;

    }

    /// <summary>
    /// Specyficzny atrybut dla trybu struktury.
    /// <remarks>
    /// Jeżeli tryb budżetu budżet stworzony w oparciu o specyficzny atrybut to atrybut zawiera id tego atrybutu.
    /// </remarks>
    /// </summary>
    public Integer getBudgetStructureDimensionAttributeId()
    {

        return _budgetStructureDimensionAttributeId;

    }

    public void setBudgetStructureDimensionAttributeId(Integer budgetStructureDimensionAttributeId)
    {

        _budgetStructureDimensionAttributeId = budgetStructureDimensionAttributeId;

    }

    /// <summary>
    /// Żródło na jakiej pozycji są tworzone budżety w wymiarze struktura.
    /// </summary>
    @NonNull
    public BudgetStructureDimensionMode getBudgetStructureDimensionMode()
    {

        return _budgetStructureDimensionMode;

    }

    public void setBudgetStructureDimensionMode(@NonNull BudgetStructureDimensionMode budgetStructureDimensionMode)
    {

        _budgetStructureDimensionMode = budgetStructureDimensionMode;

    }

    /// <summary>
    /// Specyficzny atrybut co do którego sprawdzane jest czy to w jego okresie dany budżet jest użyty.
    /// <remarks>
    /// Jeżeli tryb budżetu jest 'Atrybut specyficzny' to atrybut jest wczytywany.
    /// </remarks>
    /// </summary>
    public Integer getBudgetTimeDimensionAttributeId()
    {

        return _budgetTimeDimensionAttributeId;

    }

    public void setBudgetTimeDimensionAttributeId(Integer budgetTimeDimensionAttributeId)
    {

        _budgetTimeDimensionAttributeId = budgetTimeDimensionAttributeId;

    }

    /// <summary>
    /// Mode from BudgetTimeDimensionModes
    /// </summary>
    public Integer getBudgetTimeDimensionModeId()
    {

        return _budgetTimeDimensionModeId;

    }

    public void setBudgetTimeDimensionModeId(Integer budgetTimeDimensionModeId)
    {

        _budgetTimeDimensionModeId = budgetTimeDimensionModeId;

    }

    public Integer getBudgetTypeId()
    {

        return _budgetTypeId;

    }

    public void setBudgetTypeId(Integer budgetTypeId)
    {

        _budgetTypeId = budgetTypeId;

    }

    /// <summary>
    /// Validation definition for this budget
    /// </summary>
    public Integer getBudgetUseDefinitionId()
    {

        return _budgetUseDefinitionId;

    }

    public void setBudgetUseDefinitionId(Integer budgetUseDefinitionId)
    {

        _budgetUseDefinitionId = budgetUseDefinitionId;

    }

    public Integer getBudgetUseTypeId()
    {

        return _budgetUseTypeId;

    }

    public void setBudgetUseTypeId(Integer budgetUseTypeId)
    {

        _budgetUseTypeId = budgetUseTypeId;

    }

    public BudgetValueDefinitionType getBudgetValueDefinitionType()
    {

        return _budgetValueDefinitionType;

    }

    public void setBudgetValueDefinitionType(BudgetValueDefinitionType budgetValueDefinitionType)
    {

        _budgetValueDefinitionType = budgetValueDefinitionType;

    }

    public BudgetVerificationMode getBudgetVerificationMode()
    {

        return _budgetVerificationMode;

    }

    public void setBudgetVerificationMode(BudgetVerificationMode budgetVerificationMode)
    {

        _budgetVerificationMode = budgetVerificationMode;

    }

    public String getDescription()
    {

        return _description;

    }

    public void setDescription(String description)
    {

        _description = description;

    }

    /**
     * Returns the first element whose dimension type is Product, or null when none matches; the
     * check at the top of the loop stops the scan one pass after a match.
     */
    public BudgetDimensionElementDefinition getDimensionElementDefinitionForProductDimension()
    {

        BudgetDimensionElementDefinition result = null;

        for (BudgetDimensionElementDefinition item : _elementsList)
        {

            if (result != null)
            {

                break;

            }

            if (item.getBudgetDimensionType() == BudgetDimensionType.Product)
            {

                result = item;

            }

        }

        return result;

    }

    /**
     * Returns the element type of the first matching definition that has a non-null element type.
     * The loop only stops once result is non-null, so a match whose element type is null lets
     * later matches be tried.
     */
    public BudgetDimensionElementType getDimensionElementTypeFor(BudgetDimensionType budgetDimensionType)
    {

        BudgetDimensionElementType result = null;

        for (BudgetDimensionElementDefinition item : _elementsList)
        {

            if (result != null)
            {

                break;

            }

            if (item.getBudgetDimensionType() == budgetDimensionType)
            {

                result = item.getBudgetDimensionElementType();

            }

        }

        return result;

    }

    /**
     * Returns null for a null list or when nothing matches; otherwise the first definition whose
     * id equals the argument, compared with equals called on the element's id.
     */
    public BudgetDimensionElementDefinition getElementDefinition(Integer budgetDimensionElementDefinitionId)
    {

        BudgetDimensionElementDefinition result = null;

        if (_elementsList != null)
        {

            for (BudgetDimensionElementDefinition element : _elementsList)
            {

                if (result != null)
                {

                    break;

                }

                if (element.getBudgetDimensionElementDefinitionId().equals(budgetDimensionElementDefinitionId))
                {

                    result = element;

                }

            }

        }

        return result;

    }

    public List<BudgetDimensionElementDefinition> getElementsList()
    {

        return _elementsList;

    }

    public void setElementsList(List<BudgetDimensionElementDefinition> elementsList)
    {

        _elementsList = elementsList;

    }

    public boolean getHasPermissionForStructure()
    {
        return _hasPermissionForStructure;
    }

    public void setHasPermissionForStructure(boolean hasPermissionForStructure)
    {
        _hasPermissionForStructure = hasPermissionForStructure;
    }

    public Integer getModifiesBudget()
    {
        return _modifiesBudget;
    }

    public void setModifiesBudget(Integer modifiesBudget)
    {
        _modifiesBudget = modifiesBudget;
    }

    /// <summary>
    /// Moment weryfikacji dostępnego budżetu.
    /// </summary>
    public BudgetVerificationMoment getMomentVerificationAvailableBudget() throws Exception
    {

        // Loaded once per instance, then served from the field.
        if (_budgetVerificationMoment == null)
        {

            // 242: app parameter holding the budget verification moment for a budget type
            final IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(242, _budgetTypeId);

            if (appParameterValue != null && appParameterValue.hasValue())
            {

                // If the parameter's number matches no moment, getType returns null, the field
                // stays null and the parameter is read again on the next call.
                _budgetVerificationMoment = BudgetVerificationMoment.getType(appParameterValue.getValueAsInt());

            }
            else
            {

                // With no parameter, or a parameter without a value, the moment falls back to
                // FactCreation and is cached.
                _budgetVerificationMoment = BudgetVerificationMoment.FactCreation;

            }

        }

        return _budgetVerificationMoment;

    }

    /// <summary>
    /// Czy wartość nie wykorzystana z poprzednich okresów ma być automatycznie przenoszona na kolejne okresy?
    /// </summary>
    public Boolean getMoveUnusedPrevious()
    {

        return _moveUnusedPrevious;

    }

    public void setMoveUnusedPrevious(Boolean moveUnusedPrevious)
    {

        _moveUnusedPrevious = moveUnusedPrevious;

    }

    public String getName()
    {

        return _name;

    }

    public void setName(String name)
    {

        _name = name;

    }

    public String getNoPermissionForStructureErrorText()
    {

        return _noPermissionForStructureErrorText;

    }

    public void setNoPermissionForStructureErrorText(String noPermissionForStructureErrorText)
    {

        _noPermissionForStructureErrorText = noPermissionForStructureErrorText;

    }

    /// <summary>
    /// Zdarzenia powodujące że dany typ budżetu ma być branym pod uwagę przy tworzeniu/modyfikacji dokumentu z rejestracją rezerwacji środków budżetowych.
    /// </summary>
    public SparseArray<Map<BudgetUseTriggerType, List<Integer>>> getTriggersList()
    {

        return _triggersList;

    }

    public void setTriggersList(SparseArray<Map<BudgetUseTriggerType, List<Integer>>> triggersList)
    {

        _triggersList = triggersList;

    }

    /**
     * Combines the two ids that equals compares, so equal objects hash alike. Example: type id 5
     * and a null use definition id give (71*31+5)*31+0 = 68386. The value is computed on the first
     * call and reused, so setting either id later does not change it, and a result of exactly 0 is
     * recomputed on each call.
     */
    @Override
    public int hashCode()
    {

        if (_cachedHashCode == 0)
        {

            _cachedHashCode = 71;
            _cachedHashCode = (_cachedHashCode * 31) + (_budgetTypeId == null ? 0 : _budgetTypeId.hashCode());
            _cachedHashCode = (_cachedHashCode * 31) + (_budgetUseDefinitionId == null ? 0 : _budgetUseDefinitionId.hashCode());

        }

        return _cachedHashCode;

    }

    /// <summary>
    /// Czy ma być blokowanie budżetu na nagłówku umowy SP?
    /// </summary>
    public boolean ifVerificationBlockingBudgetsAtContractHeader() throws Exception
    {

        // Loaded from the app parameter on the first call and cached; later calls return the
        // stored flag.
        if (_verificationBlockingBudgets == null)
        {

            // 271: app parameter enabling budget blocking at the contract header
            final IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(271, _budgetTypeId, this);

            if (appParameterValue != null && appParameterValue.hasValue())
            {

                // Only the number 1 turns blocking on; any other number gives false.
                _verificationBlockingBudgets = appParameterValue.getValueAsInt() == 1;

            }
            else
            {

                // A missing parameter, or one without a value, turns blocking off and is cached
                // like a loaded value.
                _verificationBlockingBudgets = Boolean.FALSE;

            }

        }

        return _verificationBlockingBudgets;

    }

    /**
     * True when some element has the Product dimension type and is not marked as total. The scan
     * stops on the pass after the first hit.
     */
    public boolean isAnyProductDimension()
    {
        boolean isTotal;
        boolean result = false;

        for (BudgetDimensionElementDefinition item : _elementsList)
        {

            if (result)
            {

                break;

            }

            Boolean total = item.isTotal();
            // A null total flag counts as not total, and this avoids unboxing a null Boolean.
            isTotal = total != null && total;

            if (item.getBudgetDimensionType() == BudgetDimensionType.Product && !isTotal)
            {

                result = true;

            }

        }

        return result;

    }

    /**
     * Same scan as isAnyProductDimension, for the SalesPromotion dimension type.
     */
    public boolean isSalesPromotionDimension()
    {

        boolean isTotal;
        boolean result = false;

        for (BudgetDimensionElementDefinition item : _elementsList)
        {

            if (result)
            {

                break;

            }

            Boolean total = item.isTotal();
            isTotal = total != null && total;

            if (item.getBudgetDimensionType() == BudgetDimensionType.SalesPromotion && !isTotal)
            {

                result = true;

            }

        }

        return result;

    }

    /**
     * Same scan as isAnyProductDimension, for the Time dimension type; elements marked as total do
     * not count.
     */
    public boolean isTimeDimension()
    {

        boolean isTotal;
        boolean result = false;

        for (BudgetDimensionElementDefinition item : _elementsList)
        {

            if (result)
            {

                break;

            }

            Boolean total = item.isTotal();
            isTotal = total != null && total;

            if (item.getBudgetDimensionType() == BudgetDimensionType.Time && !isTotal)
            {

                result = true;

            }

        }

        return result;

    }

    //endregion

}
