/*
 * Maps each component attribute to a fixed integer code and back, with a stricter lookup than a
 * plain map get. The constructor stores the code, the static block fills _lookup from every
 * constant when the class loads, and getType turns a code into its constant or logs an error and
 * throws LibraryException when none matches. Codes are sparse and the declaration order does not
 * follow them, so neither ordinal() nor position in values() can stand in for getValue(). getName
 * returns the constant's declared name.
 */
package neon.core.component;

import zallatia.common.Logger;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each constant's argument is its code. getValue returns it and getType maps it back, so codes
 * must stay unique because the static block keys the lookup map by them.
 */
public enum Attribute {
    Background(1),
    TextColor(2),
    Enabled(4),
    IsReadOnly(5),
    Visibility(6),
    TextSize(11),
    TextValue(13),
    Icon(14),
    Lines(17),
    IsChecked(23),
    IsThreeState(24),
    SelectedValue(26),
    Date(27),
    MaxDate(28),
    MinDate(29),
    MaxValue(34),
    MinValue(35),
    IsDecimal(36),
    Value(37),
    Image(52),
    ImageSelected(53),
    SpacerColor(65),
    FrozenHeaderTextColor(113),
    DataHeaderTextColor(114),
    /**
     * HeaderHeight (112) and RowHeight (63) sit after the 113 and 114 entries. Position in this
     * list has no effect on lookup; only the number in parentheses does.
     */
    HeaderHeight(112),
    RowHeight(63),
    Selected(80),
    Hint(83),
    DisplayMember(87),
    ValueMember(88),
    TextStyle(103),
    ScaleType(104),
    Prompt(105),
    /**
     * Orientation keeps code 45 though it is declared among the 100s. Moving a constant is
     * harmless, but changing its number changes what getType returns for both the old and the new
     * code.
     */
    Orientation(45),
    HeaderTextSize(111),
    Title(118),
    HasHeader(119),
    AmountVisibility(125),
    DescriptionVisibility(126),
    AmountText(127),
    AmountTextSize(128),
    AmountTextColor(129),
    AmountGravity(130),
    AmountTextStyle(131),
    AmountTypeface(132),
    /**
     * PortletStyle (120) follows codes 125 to 132, another case where the listing order and the
     * codes differ.
     */
    PortletStyle(120),
    TabsStyle(133),
    ColumnCount(134),
    ColumnWidth(135),
    HorizontalSpacing(136),
    VerticalSpacing(137),
    HideBackground(138),
    AmountMapping(139),
    ElementWidth(140),
    ElementHeight(141),
    HideSortFilterMenu(161),
    FilterIcon(162),
    SortIcon(163),
    ShowTitle(165),
    ShowListHeader(167),
    ListHeaderStyle(168),
    AutoSize(176),
    Presentation(180),
    LabelText(181),
    ContainerBaseId(182),
    HorizontalGravity(183),
    AddedObjectName(184),
    StepState(185),
    IsValidate(186),
    StepType(187),
    UserInfo(188),
    CancelIcon(189),
    IsRequired(190),
    IsDialogMode(191),
    VerticalGravity(192),
    SelectFirstIfOnlyOne(194),
    BackgroundStyle(196),
    SelectedText(197),
    ExtraItems(199),
    MultirowListButtonEnabled(201),
    MultirowListButtonIcon(202),
    IntegerValue(203),
    DoubleValue(204),
    KeyboardType(208),
    EndDate(209),
    EndDateMax(210),
    EndDateMin(211),
    TimeDateFormat(212),
    AutoAdjustment(213),
    GroupByMapping(218),
	IconAdd(221),
    IconGoto(222),
    IconSearch(223),
    IsInIndex(224),
    IsClickable(225),
    KeyboardStyle(232),
    KeyboardComponentId(234),
    DisableScrolling(241),
    Weight(242),
    HideValidation(245),
    DigitPrecision(246),
    BigDecimalValue(247),
    LabelFormat(250),
    MultiplicatedControlType(251),
    ButtonStyle(252),
    TechnicalRowMapping(257),
    AddContextText(259),
    ContextText(260),
    EditBoxType(261),
    ContainerActionButtonText(263),
    ContainerCancelButtonText(264),
    HideButtons(265),
    DisableCancel(266),
    SaveButtonText(267),
    DisableAutosave(273),
    TabPageWidth(276),
    TabPageHeight(277),
    ActionButtonEnabled(278),
    ActionButtonVisible(279),
    ActionButtonText(280),
    ActionButtonStyle(281),
    CancelButtonEnabled(282),
    CancelButtonVisible(283),
    CancelButtonText(284),
    CancelButtonStyle(285),
    ElementCount(290),
    MultiChoiceMode(292),
    Preview(293),
    SelectedObject(294),
    SelectedObjectList(295),
    IsRowEditableMapping(300),
    MaxTextSize(302),
    ComboBoxBackgroundStyle(303),
    ImageCollectionRepositoryId(304),
    /**
     * GalleryImageHeight (310) is declared before ViewGone (305) and the codes 308 and 309.
     */
    GalleryImageHeight(310),
    ViewGone(305),
    BackgroundColorValueMapping(308),
    RowsAmount(309),
    DataSource(314),
    StartPointLatitude(315),
    StartPointLongitude(316),
    IsPartyStartingPoint(317),
    TextShadow(318),
    TopImage(319),
    LeftColumnPadding(320),
    RightColumnPadding(321),
    DisableSelector(323),
    DisableMenu(327),
    ImageBinaryData(329),
    ImageCollection(330),
    SelectIfOnly(332),
    DisableSweep(333),
    RangeVerification(335),
    HideIfEmpty(336),
    NameColumnWidthInColumnPresentation(337),
    BorderColor(338),
    EmptyDefaultValue(339),
    BinaryDataSourceTypeId(341),
    DisableQuickSearch(342),
    AutoHideLabel(344),
    ContainerBaseViewId(346),
    StepButtonStyle(347),
    SelectRowAfterRefresh(348),
    IconCopyMove(350),
    ExcludedMappings(351),
    Invisible(353),
    ShowChoiceInDialog(356),
    /**
     * ForceDisplay24Hour (362) comes before ShowListRecordsCount (357) and BacklightSelector
     * (358).
     */
    ForceDisplay24Hour(362),
    ShowListRecordsCount(357),
    BacklightSelector(358),
    SelectFirstAlways(363),
    DisableCancalConfirm(365),
    /**
     * These algorithm codes run 367 to 372 without gaps. The country and county counterparts come
     * much later, at 563 and 564.
     */
    StreetValidationAlgorithmId(367),
    HouseNumberValidationAlgorithmId(368),
    PostalCodeValidationAlgorithmId(369),
    CityValidationAlgorithmId(370),
    ProvinceValidationAlgorithmId(371),
    SubprovinceValidationAlgorithmId(372),
    SelectedItemsCount(373),
    WizardInReadOnlyMode(374),
    EmptyInfoText(375),
    Axis(377),
    PermissionIdColumnMapping(384),
    ColumnHeaderTextColor(396),
    ColumnHeaderTextSize(397),
    ColumnHeaderTextStyle(398),
    DashboardTile(402),
    WrappedText(403),
    EnableClear(404),
    ActionButtonInvisibilityMapping(405),
    TopColumnPadding(407),
    BottomColumnPadding(408),
    GoToSectionValueColumnMapping(409),
    TimeLength(410),
    AllDay(414),
    GroupingLevelMapping(415),
    GroupingParentMapping(416),
    SlaveLevelButtonIcon(417),
    DefaultSortEnabled(427),
    DisableControlExtensionPadding(430),
    ColumnLayoutColumnMapping(436),
    ColumnFormatMapping(437),
    ColumnEmptyValueText(439),
    ColumnHeaderTextColorMapping(440),
    DateCanBeEmpty(459),
    Expanded(461),
    ShowActionButtonSeparator(463),
    ListStyle(464),
    AttributeListNameMapping(465),
    AttributeListValueMapping(466),
    ShowTopShadow(475),
    FillViewport(476),
    ShowBarcodeScanner(481),
    BarcodeFindType(483),
    ContextMenuStyle(486),
    IconIdentifier(487),
    MainLayoutColumn(490),
    OnlyNaturalDigits(491),
    DistanceBetweenIconAndText(493),
    FilterSortIcon(494),
    BarCodeScannerPattern(495),
    ColumnMappingInQRCodePattern(498),
    GreyedOutColumnMapping(499),
    IconMapping(503),
    TrimTrailingZeros(505),
    DigitPrecisionColumnMapping(506),
    UpdateControlTextOnFocusLoss(507),
    SkipAheadWhenEmptyContent(508),
    SetMinimumFractionDigits(512),
    IgnoreDataSourceExtension(520),
    ColumnHeaderDisplayText(521),
    CustomFilterValueItems(522),
    ActionButtonActivitytyMapping(524),
    ShowMenuItemInActionBar(526),
    UpdateWindowTitle(527),
    TabPageComponentsUpdatesActionBarInfo(528),
    TextSuperscript(530),
    ImageDrawableInDataRow(531),
    /**
     * IconInActionBar (534) is declared ahead of ColumnAction (532) and ActionValueColumnMapping
     * (533).
     */
    IconInActionBar(534),
    ColumnAction(532),
    ActionValueColumnMapping(533),
    SaveButtonEnabled(539),
    AvailabilityBeginSate(547),
    AvailabilityEndSate(548),
    /**
     * The rule set codes run 550 to 555 here, and 565 and 566 for country and county. The required
     * and visibility rule codes then follow as two runs of eight, 567 to 574 and 575 to 582.
     */
    AttributeValidationStreetRuleSetId(550),
    AttributeValidationHouseNumberRuleSetId(551),
    AttributeValidationPostalCodeRuleSetId(552),
    AttributeValidationCityRuleSetId(553),
    AttributeValidationProvinceRuleSetId(554),
    AttributeValidationSubProvinceRuleSetId(555),
    AttributeFastScrollerInList(560),
    CountryValidationAlgorithmId(563),
    CountyValidationAlgorithmId(564),
    AttributeValidationCountryRuleSetId(565),
    AttributeValidationCountyRuleSetId(566),
    StreetRequiredRuleId(567),
    HouseRequiredRuleId(568),
    PostalRequiredRuleId(569),
    CityRequiredRuleId(570),
    CountryRequiredRuleId(571),
    ProvinceRequiredRuleId(572),
    SubProvinceRequiredRuleId(573),
    CountyRequiredRuleId(574),
    StreetVisibilityRuleId(575),
    HouseVisibilityRuleId(576),
    PostalVisibilityRuleId(577),
    CityVisibilityRuleId(578),
    CountryVisibilityRuleId(579),
    ProvinceVisibilityRuleId(580),
    SubProvinceVisibilityRuleId(581),
    CountyVisibilityRuleId(582),
    ActionButtonIconIdMapping(587),
    IsEditMode(589),
    ContextMenuAdditionalHeaderText(590),
    WindowBackgroundStyle(591),
    LabelTitle(592),
    /**
     * ActionButtonWidth (586) is placed after 592, out of numeric order.
     */
    ActionButtonWidth(586),
    PrintMode(593),
    IsEditFromRestrictionColumnMapping(599),
    Prefix(602),
    BeginRangeDate(603),
    EndRangeDate(604),
    AttributesIdentifiersList(605),
    AttributeAssignmentEntityId(606),
    AttributeAssignmentEntityElementId(607),
    PlannerEventsRepositoryId(608),
    EventIconIdColumnMapping(609),
    RowIdColumnMapping(610),
    ColumnIdColumnMapping(611),
    PlannerColumnStyleRepositoryId(614),
    ColumnStyleStartDateColumnMapping(615),
    ColumnStyleEndDateColumnMapping(616),
    ColumnStyleIdColumnMapping(617),
    HideBottomDivider(620),
    RightSideRowDrawableMapping(621),
    RowStyleMapping(622),
    OrdinalInControlMultiplicator(623),
    DropDownListIcon(625),
    OverridedColumnType(626),
    /**
     * PrintContainerEntityId has code 595, while the other print container codes are 628 to 630.
     */
    PrintContainerEntityId(595),
    PrintContainerPrintName(628),
    PrintContainerRealizationMethod(629),
    PrintContainerEntityElementId(630),
    BusinessCommandId(632),
    CommandType(633),
    WizardStepIndicatorStyle(636),
    ShowListButtonsOnTheSectionTop(639),
    SpacerStyle(643),
    ShowAlwaysLabelTextInComboBox(644),
    BackgroundColorRound(645),
    VisibilityIfValueGreaterThanZero(658),
    ShowReorderButton(679),
    Sections(680),
    StaticValue(682),
    ShowStaticValue(683),
    SaveButtonEnabledAfterSave(686),
    DisableLoadDataSourceInBackgound(692),
    VisibileWhenEmpty(698),
    HidePlannerConfigurationMenu(704),
    ShowMonths(705),
    ShowPlannerHeaderTextForNullDate(706),
    ShowPlannerSummaryRow(707),
    PlannerSummaryRowTitle(708),
    ChartValuePresentation(712),
    ChartType(713),
    HideChartLegend(714),
    DefaultSetList(715),
    ChartPresentationType(716),
    ChartPresentationForm(717),
    ChartPresentationColor(718),
    ChartColumnColorMapping(719),
    ChartTitle(720),
    ChartLegendDescription(721),
    ChartDataSegmentWidth(722),
    PresentDataInContrastToDataSource(723),
    HideYAxes(724),
    ColorXYAxes(725),
    /**
     * HideHeaderInPrintMode (739) is listed before 727 and 731 to 734.
     */
    HideHeaderInPrintMode(739),
    HideTabIndicatorIfOnlyOne(727),
    CalendarStartMode(731),
    AvailablePlannerPeriodViewTypes(732),
    DefaultPlannerPeriodViewType(733),
    WeeklyPlannerPeriodViewTypePresentation(734),
    HideHistoricalPicturesButton(742),
    TableFirstColumnHeader(748),
    ProgressValueToCalculateColorColumnMapping(749),
    MethodOfSelection(751),
    MappingOfIncrementColumnsInChart(752),
    MappingColumnWithColorChartIncrement(753),
    ColorPresentationsIncrementOnChart(754),
    MenuItemIcon(762),
    OverGroupByMapping(765),
    ShowActionButtonOnSection(767),
    MultirowListSectionButtonIcon(768),
    MappingColumnWithThresholdInChart(769),
    DefaultColumnWidth(770),
    DefaultColumnHeaderHeight(771),
    ExcludedControlsIdentifiers(773),
    ExcludedControlsIdentifiersColumnMapping(774),
    ImageBackgroundColor(780),
    QuickBusinessFilterPanelVisibility(783),
    ContextActionPresentationType(812),
    DefinitionOfMoveIDs(833),
    NameFieldFromPreviousValue(834),
    SaveMode(836),
    ErrorsListOnTop(838),
    MultichoiceGroupingMapping(854),
    PresentationBinaryBagType(865),
    ClassificationDefinitionIdentifier(871),
    AutomaticFocusOnWindowWithQuickSearch(873),
    ShowPhotoHistoryButton(883),
    /**
     * CheckboxStyle (882) is declared last though ShowPhotoHistoryButton above it has 883. Lookup
     * is unaffected.
     */
    CheckboxStyle(882)
    ;
    

    /**
     * Returns the code fixed at construction. getType(x.getValue()) gives x back for each constant
     * as long as no other constant shares its code.
     */
    public int getValue() {
        return _value;
    }

    private Attribute(int value) {
        _value = value;
    }

    /**
     * Filled only in the static block below and only read through get in getType. The
     * LinkedHashMap insertion order is never used here.
     */
    private static final Map<Integer, Attribute> _lookup = new LinkedHashMap<Integer, Attribute>();

    static {
        // EnumSet.allOf walks the constants in declaration order. With a duplicate code, put would
        // replace the earlier constant.
        for (Attribute attr : EnumSet.allOf(Attribute.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    /**
     * An unknown code is not returned as null: it is logged at error level and a LibraryException
     * is thrown. For example, getType(3) throws because no constant has 3, while getType(4)
     * returns Enabled.
     */
    public static Attribute getType(int value) throws LibraryException {
        Attribute result;
        result = _lookup.get(value);
        if (result == null) {
            Logger.logMessage(Logger.LogType.Error, "Brakujący identyfikator atrybutu: " + value);
            // The exception message comes from the Dictionary singleton, looked up by the key with
            // the given text and the Error context. The numeric code appears only in the log line
            // above.
            throw new LibraryException(
                    Dictionary.getInstance().translate("80ccbf5b-e3cc-4c3f-8b8e-31e8c7dc1049", "Nieznany typ atrybutu", ContextType.Error));
        }
        return result;
    }

    /**
     * Returns toString(), which this enum does not override, so the result is the declared
     * constant name, e.g. "TextValue" for code 13.
     */
    public String getName() {
        return this.toString();
    }

    /**
     * Set once per constant in the constructor. It is not final, but nothing here reassigns it.
     */
    private int _value;
}
