/*
 * Opens an alert list window on top of the dashboard when the alert manager reports alerts.
 * afterInitializeChildren takes the AlertManager from the component's global data once.
 * afterInitialization hooks two events on the container activity: the content view being set, and
 * a resume while the manager's force-recalculate flag is set. Both events lead to
 * checkAndShowAlerts. While no manager has been found, that method does nothing, so a callback
 * that fires before the manager is fetched is skipped silently.
 */
package mobile.touch.component.extension;

import android.os.Bundle;

import zallatia.common.IActivity;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.tab.Tab;

import java.util.List;

import mobile.touch.core.activity.ContainerActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.alert.AlertManager;

import neon.core.OnActivityCreated;
import neon.core.component.ContainerWindowManager;

public class DashboardExtension extends BaseComponentCustomExtension
{
    /**
     * Container id that checkAndShowAlerts passes to loadContainerWindow to open the alert list.
     */
    private static final int AlertListContainerId = 1241;
    private static final Entity AlertManagerEntity = EntityType.AlertManager.getEntity();

    /**
     * Filled lazily in afterInitializeChildren and read by both activity callbacks; null means
     * alert checks are skipped.
     */
    private AlertManager _alertManager;

    /**
     * Registered on the container activity in afterInitialization; only onResume does any work.
     */
    private OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
    {
        @Override
        public void onResume()
        {
            // The flag is cleared before the check, so each request for recalculation triggers at
            // most one check on the next resume.
            if (_alertManager != null && _alertManager.isForceRecalculate())
            {
                _alertManager.setForceRecalculate(false);
                checkAndShowAlerts();
            }
        }

        @Override
        public void onStart()
        {

        }

        @Override
        public void onStop()
        {

        }

        @Override
        public void onLowMemory()
        {

        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {

        }

        @Override
        public void onDestroy()
        {

        }

        @Override
        public void onPause()
        {

        }
    };

    public DashboardExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization() throws Exception
    {
        // The cast assumes the container window is a ContainerActivity; any other window type
        // throws ClassCastException here.
        ContainerActivity containerWindow = (ContainerActivity) _component.getContainer().getContainerWindow();

        containerWindow.setOnActivityCreated(new OnActivityCreated()
        {
            @Override
            public void contentViewSet(IActivity activity)
            {
                // Runs the first alert check once the activity's content view exists, since the
                // alert window needs the tab's activity context.
                checkAndShowAlerts();
            }
        });
        containerWindow.addOnActivityStateChanged(_activityStateChanged);
        containerWindow.setWindowTitle("");
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {

    }

    @Override
    public void afterAction(EntityData entityData, int actionId) throws Exception
    {

    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {

    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionIds) throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData) throws Exception
    {
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        // The manager is looked up only once; later calls keep the same instance even if global
        // data changes.
        if (_alertManager == null)
        {
            EntityData globalComponentData = _component.getGlobalComponentData();
            _alertManager = (AlertManager) globalComponentData.getFirstElement(AlertManagerEntity);
        }
    }

    private void checkAndShowAlerts()
    {
        if (_alertManager != null)
        {
            try
            {
                // Recomputes alerts before isAlert is read; the argument passed is null.
                _alertManager.deteremineAlerts(null);

                if (_alertManager.isAlert())
                {
                    // A fresh EntityData carrying only the manager becomes the input data of the
                    // alert list window.
                    EntityData alertManagerData = new EntityData();
                    alertManagerData.addEntityElement(AlertManagerEntity, _alertManager);

                    // The tab's context is used as the opening activity; its container id and
                    // unique container id tie the new window to this dashboard.
                    Tab tab = (Tab)_component.getComponentObjectMediator().getObject();
                    IActivity activity = (IActivity)tab.getContext();

                    int commandContainerId = activity.getContainerId();
                    int uniqueContainerId = activity.getUniqueContainerId();
                    ContainerWindowManager.getInstance().loadContainerWindow(AlertListContainerId,
                                                                             commandContainerId,
                                                                             alertManagerData,
                                                                             null,
                                                                             uniqueContainerId,
                                                                             -1,
                                                                             null);
                }
            }
            catch (Exception e)
            {
                // Failures in determining or opening alerts are reported here and not thrown back
                // into the activity callbacks.
                ExceptionHandler.handleException(e);
            }
        }
    }
}
