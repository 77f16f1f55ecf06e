/*
 * Background styles passed to BackgroundFactory, each with an int code; getType maps a code back
 * to its constant.
 */
package zallatia.controls;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum BackgroundStyle {

    Error(-1),
    Unknown(0),
    @Deprecated
    HeaderDark(1),
    HeaderBright(2),
    ButtonDefault(3),
    Button(4),
    Address(5),

    HeaderError(7),

    Dashboard(8),
    GradientBlueBackground(9),
    GradientBrightBackground(10),
    YellowBackground(11),
    AddressOld(12),
    Frame(13),
    GradientGreyBackground(14),

    GradientBlueBrightBackgroud(15),
    Black(16),

    MapPopup(17),
    PrintColumn(18),
    PrintLastColumn(19),
    PrintHeaderColumn(20),
    PrintLastHeaderColumn(21);

    /**
     * Filled in the static block from every constant, keyed by its code.
     */
    private static final Map<Integer, BackgroundStyle> _lookup = new LinkedHashMap<Integer, BackgroundStyle>();

    static {
        EnumSet<BackgroundStyle> enumSet = EnumSet.allOf(BackgroundStyle.class);
        for (BackgroundStyle attr : enumSet)
            _lookup.put(attr.getValue(), attr);
    }

    private int _value;

    private BackgroundStyle(int value) {
        _value = value;
    }

    /**
     * Any code without a constant, such as 6 or null, returns Unknown. Error is -1 and Unknown is
     * 0, so a missing code never yields Error.
     */
    public static BackgroundStyle getType(Integer value) {
        BackgroundStyle result = _lookup.get(value);
        if (result == null) {
            result = BackgroundStyle.Unknown;
        }

        return result;
    }

    public int getValue() {
        return _value;
    }

}
