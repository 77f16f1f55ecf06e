/*
 * Lets the user pick one synchronization server from the ISynchronizationManager list, driven by
 * the event bus. The constructor reads the stored selection and registers for events, and free()
 * must be called to unregister. A ShowDatabaseChoiceDialogEvent does one of three things: it picks
 * the single server automatically when nothing is selected, it shows the choice list on first
 * replication, or it at once posts a DatabaseChosenEvent with the current selection. Picking a row
 * in the list looks the server up by id, saves it through the manager and posts the same
 * DatabaseChosenEvent.
 */
package neon.core.synchronize.database;

import android.content.Context;

import zallatia.common.SortDirection;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.choicelist.ChoiceListRowComparator;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import neon.core.synchronize.ISynchronizationManager;
import neon.core.synchronize.SynchronizationServerInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DatabaseChoiceDialog {
    private static final String TOUCH_DEV_DB_NAME = "TouchDev";

    private static final String DATABASE_CHOICE_TITLE = Dictionary.getInstance()
            .translate("1f6d6507-15c2-43bb-8135-6f8982ccf217", "Wybierz system", ContextType.UserMessage);

    private static final String TITLE_TEXT = Dictionary.getInstance()
            .translate("5dd2e66b-036a-437e-af9e-79435d093f2b", "Wybierz system.", ContextType.UserMessage);

    private ChoiceListCustomDataSourceDialog _choiceDialog;

    private Context _context;

    private final ISynchronizationManager _synchronizationServerList;

    /**
     * Cached copy of the manager's selected server; it may be null until a server is chosen and is
     * reset to null by clearConfig.
     */
    private SynchronizationServerInfo _selectedServer;

    public DatabaseChoiceDialog(Context context, ISynchronizationManager synchronizationServerList)
            throws Exception {
        _synchronizationServerList = synchronizationServerList;
        _selectedServer = _synchronizationServerList.getSelectedServer();
        _context = context;
        EventBus.getDefault().register(this);
    }

    public void clearConfig(){
        _synchronizationServerList.setSelectedServer(null);
        _selectedServer = null;
    }


    public void free(){
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ShowDatabaseChoiceDialogEvent showDatabaseChoiceDialogEvent){
        try {
            boolean showList = showDatabaseChoiceDialogEvent.isFirstReplication();
            // Auto-selection needs both conditions, and it also suppresses the list on first
            // replication. For example, with no saved selection and exactly one server, server 0
            // is saved and posted and no dialog appears. With two servers and nothing saved,
            // nothing is chosen here.
            if (_selectedServer == null && _synchronizationServerList.serverCount() == 1) {
                _selectedServer = _synchronizationServerList.getServer(0);
                savePreferences();
                showList = false;
            }
            if(showList) {
                show();
            } else {
                // When the list is not shown, the event carries whatever is selected, which stays
                // null if nothing was saved and the manager holds other than one server.
                DatabaseChosenEvent databaseChosenEvent = new DatabaseChosenEvent(_selectedServer);
                EventBus.getDefault().post(databaseChosenEvent);
            }
        }catch (Exception ex){
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Usable only after show() has created _choiceDialog, because the field is null before then;
     * this holds for the two setters below as well.
     */
    public void setActionButtonText(String text){
        _choiceDialog.setChoiceActionText(text);
    }

    public void setCancelButtonText(String text){
        _choiceDialog.setChoiceCancelText(text);
    }

    public void setTitle(String title) throws Exception {
        _choiceDialog.setChoiceDialogTitle(title);
    }

    public void show() throws Exception {
        // The dialog and its rows are built only on the first call, so later calls show the same
        // rows even if the server list or the selection has changed since.
        if(_choiceDialog == null) {
            _choiceDialog = new ChoiceListCustomDataSourceDialog(_context);
            _choiceDialog.setChoiceDialogTitle(DATABASE_CHOICE_TITLE);
            _choiceDialog.setChoiceMode(1);
            _choiceDialog.setOnSelectedValues(_selectedChanged);
            _choiceDialog.setEnableSearch(true);
            _choiceDialog.setChoiceDialogTitle(TITLE_TEXT);
            _choiceDialog.setEnableSingleSelector(true);

            List<ChoiceListRow> databaseList = initializeDatabaseList();
            _choiceDialog.setDataSource(databaseList);
        }

        _choiceDialog.showList();
    }


    protected void loadPreferences(){
        _selectedServer = _synchronizationServerList.getSelectedServer();
    }

    protected void savePreferences() throws Exception {
        // The selection is set before save() so the persisted state contains the new server.
        _synchronizationServerList.setSelectedServer(_selectedServer);
        _synchronizationServerList.save();
    }

    private final OnSelectedChanged _selectedChanged = new OnSelectedChanged() {
        @Override public void selectedChanged() throws Exception {
            ChoiceListRow selectedRow = _choiceDialog.getSelectedItem();
            // Row ids were filled with server ids in initializeDatabaseList, so the id maps
            // straight back to a server.
            int systemId = selectedRow.getId();
            _selectedServer = getServerById(systemId);
            savePreferences();

            DatabaseChosenEvent databaseChosenEvent = new DatabaseChosenEvent(_selectedServer);
            EventBus.getDefault().post(databaseChosenEvent);
        }
    };

    /**
     * Scans the manager's servers in order and stops at the first id match, so the first of any
     * duplicates wins; it returns null when no server has the id.
     */
    private SynchronizationServerInfo getServerById(int id){
        SynchronizationServerInfo server = null;
        Iterator<SynchronizationServerInfo> iterator = _synchronizationServerList.iterator();
        while (iterator.hasNext() && server == null){
            SynchronizationServerInfo serverInfo = iterator.next();
            int systemId = serverInfo.getId();
            if(systemId == id){
                server = serverInfo;
            }
        }
        return server;
    }
    private List<ChoiceListRow> initializeDatabaseList(){
        ChoiceListRow firstRow = null;
        // The current selection is matched by name, not id, so every row with an equal name is
        // marked selected.
        String name = _selectedServer == null ? null : _selectedServer.getName();

        List<ChoiceListRow> result = new ArrayList<ChoiceListRow>();
        int index = 0;
        int touchDevIndex = -1;
        Iterator<SynchronizationServerInfo> iterator = _synchronizationServerList.iterator();
        while (iterator.hasNext()){
            SynchronizationServerInfo server = iterator.next();
            String itemName = server.getName();
            int itemId = server.getId();
            ChoiceListRow choiceListRow = new ChoiceListRow(itemId, itemName);
            if(name != null && name.equals(itemName)) {
                choiceListRow.setSelected(true);
            }

            // An exact, case-sensitive name match. If several servers share that name, only the
            // last one's index is kept.
            if(itemName.equals(TOUCH_DEV_DB_NAME)){
                touchDevIndex = index;
            }
            result.add(choiceListRow);
            index++;
        }

        if(touchDevIndex != -1){
            firstRow = result.get(touchDevIndex);
            // Removal by int index must come before sorting, because the index refers to the order
            // in which the rows were added.
            result.remove(touchDevIndex);
        }

        // For example, with three servers and TouchDev at index 1, TouchDev is taken out, the
        // other two are sorted by the comparator, and TouchDev is then inserted back at position
        // 0.
        Collections.sort(result, new ChoiceListRowComparator(SortDirection.Ascending));

        if(firstRow != null){
            result.add(0, firstRow);
        }

        return result;
    }
}
