/*
 * Maps integer presentation codes to named constants and back, where the codes are neither
 * contiguous nor all positive. Each constant stores its code, and a static block fills a lookup
 * map from every constant once the class loads. getType resolves a code through that map and falls
 * back to Unknown for any code not listed.
 */
package zallatia.common.component;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ComponentPresentationType
{
	ComboBoxSequenceWithChoiceKeyboardStyle(-24002),
	ComboBoxSequenceWithChoice(-24001),
	ComboBoxLikeFilterItem(-24),
	ImageAndTextButton(-3),
	Unknown(0),
	Panel(1),
	Label(2),
	Button(3),
	ListView(4),
	Gallery(6),
	ImageView(7),
	ScrollView(8),
	TableView(9),
	TextBox(10),
	CheckBox(12),
	RadioButton(20),
	ProgressBar(21),
	ComboBox(24),
	Calendar(26),
	NumericTextBox(27),
	Tab(35),
	TabPage(36),
	MenuItem(42),		
	DatePicker(46),
	TimePicker(47),
	Portlet(55),
	Tile(56),
	MultiRowList(60),
	GridView(61),	
	TileScrollView(62),
	TileDedicated(66),
	ContainerBox(74),
	GeoAddressDedicated(75),
	WebAddressDedicated(76),
	EmailAddressDedicated(77),
	TelecommAddressDedicated(78),
	Wizard(79),
	Step(80),		
	RegisteredIdentifierDedicated(82),
	ManyOfManyDedicated(83),
	Section(85),
	DateTimeRange(93),
	BinaryFileView(96),
	Keyboard(97),
	ControlMultiplicator(98),
	ListButtonRow(103),
	TriStateButton(106),
	SegmentedControl(107),	
	TodayDedicated(113),
	LastReplicationDateDedicated(114),	
	VerticalSpacer(119),
	BottomButtons(120),
	MultiChoice(122),
	Map(124),
	ImageReview(125),
	AttributeBagListView(131),
	CommunicationGoalView(133),
	PanelButton(134),
	HorizontalSpacer(135),
	TaskTypeSelectView(137),
	Chart(140),
	ActionSchemaFilterView(141),
	TimeLengthPicker(142),
	DateTimePicker(143),		
	ValidationPanel(144),
	ContextMenu(145),
	ContextMenuItem(146),		
	PhotoEditView(148),
	BinaryAttributeBagListView(149),
	DocumentPartySummaryListView(151),
	ComboBoxMulti(153),
	ExpandablePanel(160),
	MultiRowSimpleList(161),
	AttributeList(162),
	ImageButton(163),
	BarcodeTextBox(166),
	InventoryDocumentChoiceView(169),
	CheckableTextBox(170),
	SignatureBagListView(177),
	AddressCollectionBagListView(178),
	ActionTextBox(189),
	PrintView(191),
	PlannerView(194),
	PartyRoleOwnerBagListViewForAttendant(196),
	AttributeFilterListBag(197),
	RAOFilterView(199),	
	LackActivityFilterView(200),
	WizardStepsIndicator(201),
	ProductUnitListView(203),
	InformationBar(204),
	TargetBagListView(225),
	ContractRoleBagListView(228),
	PartyRoleOwnerBagListViewForPayer(264),
	PresentationBinaryBag(275),
	AutoCompleteTextView(288);
	
	/**
	 * LinkedHashMap keeps entries in declaration order, because EnumSet.allOf iterates in ordinal
	 * order. Codes must stay unique, since a repeated code would make put overwrite the earlier
	 * constant and getType would return only the later one.
	 */
	private static final Map<Integer, ComponentPresentationType> _lookup = new LinkedHashMap<Integer, ComponentPresentationType>();

	/**
	 * All enum constants are constructed before this static block runs, so allOf sees every one of
	 * them.
	 */
	static 
	{
		 
		for (ComponentPresentationType attr : EnumSet.allOf(ComponentPresentationType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
			
	}

	private int _value;
	
	private ComponentPresentationType(int value)
	{
		_value = value;		
	}

	  
	/**
	 * For example, getType(124) returns Map, while getType(5), which no constant uses, returns
	 * Unknown; code 0 also maps to Unknown.
	 */
	public static ComponentPresentationType getType(int value) 
	{
		ComponentPresentationType result = _lookup.get(value);
		if (result == null)
		{
			result = Unknown;
		}
		return result;
	}
	
	public int getValue()
	{
		return _value;
	}
	
}
