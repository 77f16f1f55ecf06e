/*
 * Represents a target kind: its name, id and stereotype, plus three display flags read from
 * application parameters 200, 213 and 215 for this kind. Each flag getter reads its parameter on
 * the first call, parses it as an integer, uses 0 when the parameter has no value, and caches the
 * result in a field so later calls skip the lookup. The KPI stereotype forces the daily-targets
 * flag to 0 without reading the parameter.
 */
package mobile.touch.domain.entity.target;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

public class TargetKind extends TouchEntityElement
{
    private static final Entity _entity = EntityType.TargetKind.getEntity();

    private String _name;
    /**
     * Caches for the UI flag getters below; null means not yet loaded.
     */
    private Integer _showDialyTargets;
    private Integer _showTargetsForPartyRoles;
    private Integer _showTargetsForVisits;
    private Integer _targetKindId;
    private Integer _targetStereotypeId;

    public TargetKind()
    {
        super(_entity);
    }

    /**
     * Looks a kind up by its TargetKindId key through EntityElementFinder and casts the result.
     */
    public static TargetKind find(int id)
            throws Exception
    {
        final EntityIdentity entityIdentity = new EntityIdentity("TargetKindId", id);
        return (TargetKind) EntityElementFinder.find(entityIdentity, _entity);
    }

    public String getName()
   	{
   		return this._name;
   	}

   	public void setName(String name)
   	{
   		this._name = name;
   	}

    public Integer getTargetKindId()
    {
        return _targetKindId;
    }

    public void setTargetKindId(Integer targetKindId)
    {
        _targetKindId = targetKindId;
    }

    public TargetStereotype getTargetStereotype() {
        return TargetStereotype.getType(_targetStereotypeId);
    }

    public Integer getTargetStereotypeId()
    {
        return _targetStereotypeId;
    }

    public void setTargetStereotypeId(Integer targetStereotypeId)
    {
        this._targetStereotypeId = targetStereotypeId;
    }

    /**
     * Inverse of getUIShowTargetsForPartyRoles for 0/1 values, so a shown value of 1 gives 0 and 0
     * gives 1; calling it also loads and caches that flag.
     */
    public int getUIHideTargetsForPartyRoles()
            throws Exception
    {
        return 1 - getUIShowTargetsForPartyRoles();
    }

    // "Wyświetlaj w Listach targety dzienne razem z pozostałymi?" (parametr aplikacji 215)
    public int getUIShowDailyTargets()
            throws Exception
    {
        if (_showDialyTargets == null)
        {
            // KPI kinds never show daily targets, and the parameter is not read for them.
            if(_targetStereotypeId == TargetStereotype.KPI.getValue())
            {
                _showDialyTargets = 0;
            }
            else
            {
                // The parameter is read for this kind's id; a non-numeric value makes
                // Integer.parseInt throw, leaving the cache null so the next call reads it again.
                final IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(215), _targetKindId);
                if ((appParamValue != null) && appParamValue.hasValue())
                {
                    final String strValue = appParamValue.getValue();
                    _showDialyTargets = Integer.parseInt(strValue);
                }
                else
                {
                    _showDialyTargets = 0;
                }
            }
        }

        return _showDialyTargets;
    }

    // "Wyświetlaj listę targetów dla PartyRole?" (parametr aplikacji 200)
    public int getUIShowTargetsForPartyRoles()
            throws Exception
    {
        if (_showTargetsForPartyRoles == null)
        {
            // Read once per instance; a missing parameter or one without a value counts as 0.
            final IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(200), _targetKindId);
            if ((appParamValue != null) && appParamValue.hasValue())
            {
                final String strValue = appParamValue.getValue();
                _showTargetsForPartyRoles = Integer.parseInt(strValue);
            }
            else
            {
                _showTargetsForPartyRoles = 0;
            }
        }

        return _showTargetsForPartyRoles;
    }

    // "Wyświetlaj w Liście działań targety widoczne także na Visicie - bez wejścia do szczegółów?" (parametr aplikacji 213)
    public int getUIShowTargetsForVisits()
            throws Exception
    {
        if (_showTargetsForVisits == null)
        {
            // Read once per instance; a missing parameter or one without a value counts as 0.
            final IAppParameterValue appParamValue = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(213), _targetKindId);
            if ((appParamValue != null) && appParamValue.hasValue())
            {
                final String strValue = appParamValue.getValue();
                _showTargetsForVisits = Integer.parseInt(strValue);
            }
            else
            {
                _showTargetsForVisits = 0;
            }
        }

        return _showTargetsForVisits;
    }
}
