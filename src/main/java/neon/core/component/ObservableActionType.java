/*
 * Numeric codes of observable actions. Each constant carries a fixed int that getValue returns and
 * getType maps back to the constant. The codes are not consecutive and do not follow declaration
 * order; for example, Filtered is 14 and Sorted is 16.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ObservableActionType 
{
	OnEnabled(1), OnDisabled(2), Show(3), Hide(4), Click(6), Checked(7), Unchecked(8), Indeterminate(9), Refresh(10), ValueChanged(11),
	Selected(12), UnSelected(13), Sorted(16), Filtered(14),
	RefreshStaticData(40), RefreshGlobalData(43), NewEvent(44), NextStep(52), PreviousStep(53), Save(54), End(56), ActionButtonClick(61), 
	ApplyClick(63), RefreshSharedData(64), DidInitialize(66), BackClick(71), ClickActionButton(72), OnActionButtonEnabled(73), 
	OnActionButtonDisabled(74), ShowActionButton(75), HideActionButton(76), ShowHideActionButton(77), ClickCancelButton(78), OnCancelButtonEnabled(79),
	OnCancelButtonDisabled(80), ShowCancelButton(81), HideCancelButton(82), ShowHideCancelButton(83), LongClick(84), RefreshMap(85), ImageSelectClick(86),
	CopyMove(93), SwitchEmployee(112), TechnicalAction(115), PlanAudit(119),
	ActivitiesClickedOnMap(121), NearbyClientsClickedOnMap(122), ShowOnMap(124),
	CellClick(130), ColumnHeaderLongClick(131), SelectedRow(132), SelectedColumn(133)
	, SectionClick(134), SetEntitiesToPerist(57),
	ClickOnChartSeries(148), AddDataToStaticData(164),
	MapMultiActivityAddButtonClick(166), ClearFilters(168);
	
    private int _value;
    /**
     * Reverse lookup built once in the static block from every constant. Because every code is
     * distinct, no entry overwrites another.
     */
    private static final Map<Integer,ObservableActionType> _lookup = new HashMap<Integer,ObservableActionType>();

    static
    {
         for(ObservableActionType attr : EnumSet.allOf(ObservableActionType.class))
              _lookup.put(attr.getValue(), attr);
    }

    private ObservableActionType(int observableActionType) 
    { 
    	this._value = observableActionType; 
    }

    public int getValue() 
    { 
    	return _value; 
    }

    /**
     * Returns null for a code that no constant carries, such as 5 or 15, so callers must check the
     * result.
     */
    public static ObservableActionType getType(int Value)
    {
         ObservableActionType result = _lookup.get(Value);
         
         return result;
    }
}
