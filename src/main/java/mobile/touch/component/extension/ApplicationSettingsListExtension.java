/*
 * Filters and handles items of an application settings MultiRowList. afterInitialization caches
 * the list control and resolves the TouchApplication from its context; later handlers depend on
 * both. After a Refresh, rows whose EntityId is -2 are removed unless app parameter 94 equals 1,
 * and rows with -3 are removed unless the application shows the scanner pair menu. When a click
 * lands on a -2 or -3 row, the extension opens the printer or scanner screen itself and removes
 * Click from the pending actions. The EntityId column index is looked up once and then cached.
 */
package mobile.touch.component.extension;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.List;
import java.util.ListIterator;

import mobile.touch.core.TouchApplication;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

import neon.core.component.ActionType;

/**
 * Extension for ListControl that contains application settings.
 */
public class ApplicationSettingsListExtension
        extends BaseComponentCustomExtension
{

    /**
     * MultiRowList control.
     */
    private MultiRowList _control;

    /**
     * Touch application.
     */
    private TouchApplication _touchApplication;

    /**
     * Index column in data table.
     */
    private int _columnIndex;

    /**
     * Entity id column mapping.
     */
    public static final String EntityIdColumnMapping = "EntityId";
    /**
     * Id for print settings item.
     */
    public static final int PrintSettingsItemId = -2;
    /**
     * Id for scanner settings item.
     */
    public static final int ScannerSettingsItemId =-3 ;

    /**
     * Constructor.
     *
     * @param component Component.
     */
    public ApplicationSettingsListExtension(IComponent component)
    {
        super(component);

        // -1 marks the column index as not yet looked up; findColumnIndex relies on this marker.
        this._columnIndex = -1;
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            // The full list iterator is used so that rows can be removed from the data source
            // while walking it.
            DataRowCollection dataRowCollection = this._control.getDataSource().getDataRowCollection();
            ListIterator<DataRow> dataRowListIterator = dataRowCollection.fullListIterator();

            while (dataRowListIterator.hasNext())
            {
                DataRow dataRow = dataRowListIterator.next();
                // The first row resolves the column index, and every later row reuses the cached
                // value.
                this.findColumnIndex(dataRow);

                Integer itemId = dataRow.getValueAsInt(this._columnIndex);
                if (itemId != null && itemId.equals(PrintSettingsItemId))
                {
                    // App parameter that enables printing.
                    IAppParameterValue enablePrint = AppParameterValueManager.getInstance().
                            getAppParameterValue(Integer.valueOf(94));

                    boolean printEnable = false;

                    // A missing parameter or one without a value leaves printing off, so the row
                    // is removed; for example, 1 keeps the row, while 0 or 2 removes it.
                    if (enablePrint != null && enablePrint.hasValue())
                    {
                        Integer intVal = enablePrint.getValueAsInt();

                        if (intVal != null && intVal.intValue() == 1 )
                        {
                            printEnable = true;
                        }
                        else
                        {
                            printEnable = false;
                        }
                    }
                    
                    if (!printEnable)
                    {
                        // Removes the current row through the iterator so the walk continues over
                        // the remaining rows.
                        dataRowListIterator.remove();
                    }
                } 
                else if (itemId != null && itemId.equals(ScannerSettingsItemId))
                {
                    // Get flag indicating that show scanner pair menu.
                    boolean isScannerPairMenuVisible = this._touchApplication.isShowScannerPairMenu();

                    // If scanner pair menu should be invisible.
                    if (!isScannerPairMenuVisible)
                    {
                        // The scanner row is kept only while the application reports that the
                        // scanner pair menu should be shown.
                        dataRowListIterator.remove();
                    }
                }
            }

            // The list already shows the loaded rows; it shows them again without the removed ones.
            this._control.refreshRowsCount();
        }
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // _control must be set here before any Refresh or Click handling, because both read it.
        this._control = (MultiRowList)this._component.getComponentObjectMediator().getObject();

        // Get application context.
        Context context = this._control.getContext();
        if (context != null)
        {
            // Try get touch application.
            this._touchApplication = null;
            // An Activity context yields its application and an Application context is cast
            // directly; any other context, or a null one, leaves _touchApplication unset.
            if (context instanceof Activity)
            {
                Activity activity = (Activity)context;
                this._touchApplication = (TouchApplication) activity.getApplication();
            }
            else if (context instanceof Application)
            {
                this._touchApplication = (TouchApplication)context;
            }
        }
    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actions)
            throws Exception
    {
        if (actions.contains(ActionType.Click.getValue()))
        {
            // Get selected items.
            List<DataRow> selectedItems = this._control.getSelectedItems();
            // An empty selection leaves the actions untouched, so normal click handling proceeds.
            if (!selectedItems.isEmpty())
            {
                // Get first data row, because multiple selection disabled.
                DataRow dataRow = selectedItems.get(0);

                this.findColumnIndex(dataRow);
                Integer itemId = dataRow.getValueAsInt(this._columnIndex);

                // Only the print and scanner rows are handled here; clicks on other rows keep
                // their Click action.
                if (itemId != null && (itemId.equals(PrintSettingsItemId) || itemId.equals(ScannerSettingsItemId)))
                {
                    if (itemId.equals(PrintSettingsItemId))
                    {
                        this.handlePrintSettingsClicked();
                    }
                    else if (itemId.equals(ScannerSettingsItemId))
                    {
                        this.handleScannerSettingsClicked();
                    }

                    // Remove click action handling, because it's replaced by this instance.
                    int removeIndex = actions.indexOf(ActionType.Click.getValue());
                    // Removing by index avoids List.remove treating the action id as a position;
                    // the index is -1 only if Click is absent.
                    if (removeIndex >= 0)
                    {
                        actions.remove(removeIndex);
                    }
                }
            }
        }
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionTypeId)
    {

    }

    /**
     * Finds and sets column index to cache.
     *
     * @param dataRow Data row.
     */
    private void findColumnIndex(DataRow dataRow)
    {
        // The lookup uses the row's own table columns and happens only while the cached value is
        // still -1.
        if (this._columnIndex == -1)
        {
            this._columnIndex = dataRow.getTable().getColumns().getColumnIndex(ApplicationSettingsListExtension.EntityIdColumnMapping);
        }
    }

    /**
     * Handles print settings clicked.
     */
    private void handlePrintSettingsClicked()
    {
        // Delegates to the TouchApplication resolved in afterInitialization.
        this._touchApplication.showPrinterSettingsActivity();
    }

    /**
     * Handles scanner settings clicked.
     */
    private void handleScannerSettingsClicked()
    {
        // Delegates to the TouchApplication resolved in afterInitialization.
        this._touchApplication.showChooseBarcodeScannerActivity();
    }
}
