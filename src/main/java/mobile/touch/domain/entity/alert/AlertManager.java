/*
 * Runs alert determination through a repository created on first use and records whether the last
 * run counted any alert. It also holds force-recalculate and show-filter flags that callers set.
 */
package mobile.touch.domain.entity.alert;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.repository.alert.AlertRepository;

/**
 * Wyznacza alerty użytkownika i przechowuje informację, czy jakiś alert wystąpił oraz czy lista
 * alertów ma pokazywać filtr.
 */
public class AlertManager extends TouchEntityElement
{
    private static final Entity _entity = EntityType.AlertManager.getEntity();

    private AlertRepository _alertRepository;
    private boolean _isAlert;
    private boolean _forceRecalculate;
    private boolean _showFilter;

    public AlertManager()
    {
        super(_entity);
    }

    /**
     * Przelicza alerty wskazanej definicji, a dla null wszystkich definicji.
     */
    public void deteremineAlerts(Integer alertDefinitionId) throws Exception
    {
        // The repository is created once and reused for later determinations.
        if (_alertRepository == null)
        {
            _alertRepository = new AlertRepository();
        }

        Integer alertCount = _alertRepository.deteremineAlerts(alertDefinitionId);

        // A null count means no alerts: null or 0 makes isAlert false, while 3 makes it true.
        _isAlert = alertCount != null && alertCount > 0;
    }

    public boolean isAlert()
    {
        return _isAlert;
    }

    public boolean isForceRecalculate()
    {
        return _forceRecalculate;
    }

    public void setForceRecalculate(boolean forceRecalculate)
    {
        _forceRecalculate = forceRecalculate;
    }

    public void setShowFilter(boolean showFilter)
    {
        _showFilter = showFilter;
    }

    public Integer getUIShowAlertFilter()
    {
        // The flag as a number: true gives 1, false gives 0.
        return _showFilter ? 1 : 0;
    }
}
