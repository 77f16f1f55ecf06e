/*
 * Supplies the coloring range for an entity as the text value of app parameter 199, chosen by the
 * context's target kind id. One lazily built singleton serves all callers.
 */
package mobile.touch.service;

import zallatia.common.IColoringThresholdLoader;
import zallatia.common.entity.EntityData;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class ColoringThresholdLoader implements IColoringThresholdLoader {
    private static volatile ColoringThresholdLoader _instance;

    private ColoringThresholdLoader() {
    }

    public static ColoringThresholdLoader getInstance() {
        if (_instance == null) {
            synchronized (ColoringThresholdLoader.class) {
                if (_instance == null) {
                    _instance = new ColoringThresholdLoader();
                }
            }
        }

        return _instance;
    }

    @Override
    public String getColoringRange(EntityData contextData) throws Exception {
        String coloringRange = null;

        Object targetKindId = contextData.getValue(EntityType.TargetKind.getEntity(), "TargetKindId");
        // Only an Integer target kind id triggers the lookup. A missing or differently typed
        // value, or a parameter that has no value, yields null.
        if (targetKindId instanceof Integer) {
            IAppParameterValue parameterValue = AppParameterValueManager.getInstance()
                    .getAppParameterValue(Integer.valueOf(199),
                            (Integer) targetKindId);

            if (parameterValue.hasValue()) {
                coloringRange = parameterValue.getValue();
            }
        }

        return coloringRange;
    }
}
