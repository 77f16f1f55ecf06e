/*
 * Lists the styles DividerDrawable understands, each tagged with a fixed integer code, and maps
 * codes back to constants.
 */
package zallatia.controls.drawable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DividerStyle {
    Standard(0x0),
    TurquoiseBlue(0x1),
    ErrorBottomBar(0x2),
    WhiteWizardProgress(0x3),
    ActionBarBackground(0x4),
    ErrorList(0x5),
    WarningBottomBar(0x6),
    YellowWizardActiveStepIndicator(0x7),
    YellowWizardInactiveStepIndicator(0x8),
    DarkReplicationSeparatorLine(0x9),
    LightGreyAboutProgramSeparatorLine(0xa);

    private int _value;

    DividerStyle(int value) {
        this._value = value;
    }

    public int getValue() {
        return this._value;
    }

    /**
     * Filled once by the static block below, which runs after all constants exist.
     */
    private static final Map<Integer, DividerStyle> _lookup = new HashMap<Integer, DividerStyle>();

    static {
        for (DividerStyle attr : EnumSet.allOf(DividerStyle.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * Unknown codes return Standard rather than null; for example, getType(0xb) yields Standard.
     */
    public static DividerStyle getType(int key) {
        DividerStyle attrType = _lookup.get(key);

        if (attrType == null) {
            attrType = Standard;
        }

        return attrType;
    }
}
