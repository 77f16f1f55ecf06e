/*
 * Supplies control settings read from application parameters through AppParameterValueManager.
 * These are the quick-search item threshold, the RAO suggestions importance threshold and the
 * week-number display flag. The RAO-enabled flag is read once and cached per instance, and it
 * decides whether the importance threshold is read at all.
 */
package mobile.touch.core;

import zallatia.common.IControlProperties;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class ControlPropertiesProvider
        implements IControlProperties
{
    //region Fields

    private Boolean _raoEnabled;

    //endregion

    //region IControlProperties Implementation

    @Override
    public int getMinItemCountForQuickSearchDisplay()
        throws Exception
    {
        // App parameter 304: minimum item count for quick search, defaults to 20
        Integer parameterValue = AppParameterValueManager.getInstance()
                .getParameterValueAsInt(304);

        // A missing parameter gives 20; otherwise the parameter is read again and its value
        // returned.
        if (parameterValue == null)
        {
            parameterValue = 20;
        }
        else
        {
            parameterValue = AppParameterValueManager.getInstance()
                    .getParameterValueAsInt(304);
        }

        return parameterValue;
    }

    @Override
    public Integer getRAOSuggestionsImportanceTreshold()
            throws Exception
    {
        // -1 is returned whenever RAO is disabled; when it is enabled, the parameter value is
        // returned as is, which may be null.
        Integer result = -1;

        if (this.isRAOEnabled())
        {
            result = AppParameterValueManager.getInstance()
                    .getParameterValueAsInt(96);
        }

        return result;
    }

    @Override
    public boolean isDisplayWeeksNumbersEnabled() throws Exception {
        boolean result = false;

        IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().getAppParameterValue(
                307);

        // The flag is true only when parameter 307 has a value and that value equals -3453;
        // without a value it stays false.
        if (appParameterValue.hasValue()) {
            result = appParameterValue.getValueAsInt() == -3453;
        }

        return result;
    }

    //endregion

    //region Public Methods

    @Override
    public boolean isRAOEnabled()
            throws Exception
    {
        // Cached after the first call for the lifetime of this instance, so later parameter
        // changes are not seen. The flag is true only when parameter 95 is 1, and a null value
        // gives false.
        if (_raoEnabled == null)
        {
            _raoEnabled = Integer.valueOf(1).equals(AppParameterValueManager.getInstance()
                    .getParameterValueAsInt(95));
        }

        return _raoEnabled;
    }

    //endregion
}
