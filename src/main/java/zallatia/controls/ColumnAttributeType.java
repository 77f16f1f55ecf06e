/*
 * Maps the integer codes of column attributes to named constants and back. The codes are not
 * contiguous or in order (Description is -1, and 737 is declared before 726), so getType resolves
 * them through a map filled once when the class loads. Codes that are not listed resolve to
 * Unknown.
 */
package zallatia.controls;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ColumnAttributeType
{
    Unknown(0),
    Description(-1),
    BackgroundColor(1),
    TextColor(2),
    TextSize(11),
    LineCount(17),
    MaxValue(34),
    HorizontalGravity(183),
    VerticalGravity(192),
    TextStyle(103),
    TimeDateFormat(212),
    SeparatorText(220),
    ColumnIsInIndex(224),
    Weight(242),
    TextColorValueMapping(307),
    BackgroundColorValueMapping(308),
    LeftColumnPadding(320),
    RightColumnPadding(321),
    MinLineCount(331),
    HideIfEmpty(336),
    Axis(377),
    ColumnHeaderTextColor(396),
    ColumnHeaderTextSize(397),
    ColumnHeaderTextStyle(398),
    TopColumnPadding(407),
    BottomColumnPadding(408),
    ColumnFormatMapping(437),
    ColumnEmptyValueText(439),
    ColumnHeaderTextColorMapping(440),
    ShowSuffix(477),
    BarcodeFindType(483),
    IconIdentifier(487),
    MainLayoutColumn(490),
    GroupDefaultSort(492),
    ColumnMappingInQRCodePattern(498),
    IconThumbnailMapping(500),
    IconMapping(503),
    DigitPrecisionColumnMapping(506),
    ShowInQuickFilter(519),
    ColumnHeaderDisplayText(521),
    CustomFilterValueItems(522),
    TextSuperscript(530),
    ImageDrawableInDataRow(531),
    ColumnAction(532),
    ActionValueColumnMapping(533),
    Prefix(602),
    OverridedColumnType(626),
    BackgroundColorRound(645),
    BusinessElementType(687),
    BusinessElementId(688),
    BusinessElementObject(689),
    BusinessElementObjectMapping(690),
    AdditionalAction(691),
    SetParentPanelMatchParentHeight(694),
    ClearFilterKind(696),
    ColumnFormula(709),
    ChartPresentationForm(717),
    ChartPresentationColor(718),
    ChartColumnColorMapping(719),
    TextStyleColumnMapping(737),
    ProgressVisualizationType(726),
    BoolFilterHideLackOfData(730),
    ProgressValueToCalculateColorColumnMapping(749),
    MappingOfIncrementColumnsInChart(752),
    MappingColumnWithColorChartIncrement(753),
    ColorPresentationsIncrementOnChart(754),
    ColumnIsInOverIndex(766),
    MappingColumnWithThresholdInChart(769),
    ColorsListColumnMapping(776);

    /**
     * Filled in declaration order. If two constants ever shared a code, the one declared later
     * would replace the earlier one.
     */
    private static final Map<Integer, ColumnAttributeType> _lookup = new LinkedHashMap<Integer, ColumnAttributeType>();

    static
    {
        for (ColumnAttributeType attr : EnumSet.allOf(ColumnAttributeType.class))
            _lookup.put(attr.getValue(), attr);
    }

    private int _value;

    private ColumnAttributeType(int value)
    {
        _value = value;
    }

    /**
     * Every miss returns Unknown, which has the code 0. For example, getType(5) and getType(0)
     * both give Unknown, so callers cannot tell an unlisted code from an explicit 0.
     */
    public static ColumnAttributeType getType(int value)
    {
        ColumnAttributeType result = _lookup.get(value);

        if(result == null)
            result = Unknown;

        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
