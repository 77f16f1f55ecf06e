/*
 * Maps each action kind to a fixed integer code and back. The constructor stores the code, the
 * static block fills a lookup map from every constant when the class loads, and getType resolves a
 * code to its constant. The codes are sparse (11, 13 and 15 have no constant) and are not in
 * ascending order (Sorted is 16 but comes before Filtered at 14), so ordinal() and position in
 * values() do not match getValue().
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ActionType
{
	OnEnabled(1),
	OnDisabled(2),
	Show(3),
	Hide(4),
	ShowHide(5),
	Click(6),
	Checked(7),
	Unchecked(8),
	Indeterminate(9),
	Refresh(10),
    Selected(12),
    Sorted(16),
    Filtered(14),
    RefreshStaticData(40),
    BindTo(41),
    AssignValueTo(42),
    RefreshGlobalData(43),
    NextStep(52),
    PreviousStep(53),
    Save(54),	 
    End(56),
    SetEntitiesToPerist(57),
    SetAttribute(59),
    ReloadStaticData(62),
    ApplyClick(63),
    RefreshSharedData(64),
    BindKeyboard(65),
    DidInitialize(66),
    AutoBinding(70),
    ClickBackButton(71),
    ClickActionButton(72),
    OnActionButtonEnabled(73),
    OnActionButtonDisabled(74),
    ShowActionButton(75),
    HideActionButton(76),
    ShowHideActionButton(77),
    ClickCancelButton(78),
    OnCancelButtonEnabled(79),
    OnCancelButtonDisabled(80),
    ShowCancelButton(81),
    HideCancelButton(82),
    ShowHideCancelButton(83),
    LongClick(84),
    RefreshMap(85),
    SetBindEntity(88),
    SetContextEntity(95),
    RefreshRuleValues(96),
	TechnicalAction(115),
    Initialize (117),
    RefreshManagerRefresh(118),
    ActivitiesClickedOnMap(121),
    NearbyClientsClickedOnMap(122),
    OptimalizeRoute(125),
	ShowDay(126),
    CellClick(130),
    ColumnHeaderLongClick(131),
    SelectedRow(132),
    SelectedColumn(133),
    SetDataSource(135),
    OpenOrderMode(136),
    SetFiltersMap(146),
    SetSortCriteria(147),
	ClickOnChartSeries(148),
	ShowPeriod(149),
	ActionTypeSetAlgorithmDefaultValue(150),
	AddDataToStaticData(164),
	ClearFilters(168),
	RequestFocus(169),
	Validate(170);	

	public int getValue()
	{
		return _value;
	}

	private ActionType(int value)
	{
		_value = value;
	}

	/**
	 * Keyed by code. If two constants shared a code, the later put would replace the earlier one
	 * and leave it unreachable through getType.
	 */
	private static final Map<Integer, ActionType> _lookup = new LinkedHashMap<Integer, ActionType>();

	static
	{
		for (ActionType attr : EnumSet.allOf(ActionType.class))
			_lookup.put(attr.getValue(), attr);
	}

	/**
	 * Gives null rather than throwing when no constant has the code. For example, getType(11)
	 * returns null, while getType(12) returns Selected.
	 */
	public static ActionType getType(int value)
	{
		ActionType result;
		result = _lookup.get(value);
		return result;
	}

	private int _value;
}
