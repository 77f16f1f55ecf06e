/*
 * Loads the service user list from the network when a ShowServiceUserChoiceDialogEvent arrives and
 * shows it in a searchable single-choice list. Selecting a row posts a ServiceUserChosenEvent with
 * that row's login. show() starts a UsersList NetworkTask, and its response listener hides the
 * progress indicator, then fills and opens the list. On error it posts a ShowErrorDialogEvent
 * whose retry button calls show() again. The Context must implement IActivity, because progress is
 * shown through it.
 */
package neon.core.synchronize.serviceuser;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import zallatia.common.Connectivity;
import zallatia.common.IActivity;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.choicelist.ChoiceListCustomDataSourceDialog;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSelectedChanged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import neon.core.synchronize.NetworkTask;
import neon.core.synchronize.OnWebServiceResponse;
import neon.core.synchronize.UserIdentity;
import neon.core.synchronize.UserIdentityComparator;
import neon.core.synchronize.shared.ShowErrorDialogEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ServiceUserChoiceDialog
{
    private static final String TITLE_TEXT = Dictionary.getInstance().translate("05e01063-b0ca-4da7-aa2b-7aa16c3485ba", "Wybierz użytkownika", ContextType.UserMessage);
    private static final String PLEASE_WAIT_TEXT = Dictionary.getInstance().translate("a3d53273-c583-4e00-850e-096306b058e5", "Proszę czekać", ContextType.UserMessage);

    /**
     * Created lazily by getChoiceDialog() and reused for every later list.
     */
    private ChoiceListCustomDataSourceDialog _choiceDialog;
    /**
     * The list from the last successful UsersList request; fillListWithData sorts it in place
     * before building rows.
     */
    private List<UserIdentity> _users;
    /**
     * The request most recently started by show(); onOk reads the users from this field.
     */
    private NetworkTask _userListTask;
    /**
     * Each row's value is the user's login, so the selected row's value is cast to String and
     * posted.
     */
    private final OnSelectedChanged _selectedChanged = new OnSelectedChanged()
    {
        @Override
        public void selectedChanged() throws Exception
        {
            ChoiceListRow selectedRow = _choiceDialog.getSelectedItem();
            String selectedUserLogin = (String) selectedRow.getValue();
            EventBus.getDefault().post(new ServiceUserChosenEvent(selectedUserLogin));
        }
    };

    private final Context _context;
    /**
     * The error dialog's retry repeats the whole load, progress indicator included.
     */
    private OnClickListener _tryAgainListener = new OnClickListener()
    {
        @Override
        public boolean onClick(View v)
        {
            show();
            return true;
        }
    };
    private OnWebServiceResponse _onUserListWebServiceResponse = new OnWebServiceResponse()
    {
        @Override
        public void onError(String resultMsg, Integer errorCode) throws Exception
        {
            // Progress is hidden first on both outcomes of the request.
            setProgressVisible(false);
            EventBus.getDefault().post(new ShowErrorDialogEvent(resultMsg, _tryAgainListener));
        }

        @Override
        public void onOk() throws Exception
        {
            setProgressVisible(false);
            List<UserIdentity> networkTaskList = _userListTask.getUsersList();

            setUserList(networkTaskList);
            fillListWithData();
            showList();
        }
    };

    /**
     * Registers with the default EventBus; free() must be called to stop receiving
     * ShowServiceUserChoiceDialogEvent.
     */
    public ServiceUserChoiceDialog(Context context) throws Exception
    {
        _context = context;
        EventBus.getDefault().register(this);
    }

    public void free()
    {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ShowServiceUserChoiceDialogEvent showServiceUserChoiceDialogEvent)
    {
        show();
    }

    /**
     * These three setters use _choiceDialog directly, so calling them before the first list has
     * loaded throws a NullPointerException.
     */
    public void setActionButtonText(String text)
    {
        _choiceDialog.setChoiceActionText(text);
    }

    public void setCancelButtonText(String text)
    {
        _choiceDialog.setChoiceCancelText(text);
    }

    public void setTitle(String title) throws Exception
    {
        _choiceDialog.setChoiceDialogTitle(title);
    }

    public void show()
    {
        // Progress is shown before the connectivity check. Without a connection it is hidden at
        // once; otherwise the response listener hides it again.
        setProgressVisible(true);
        boolean isConnected = Connectivity.isConnected(_context, true);

        if (isConnected)
        {
            // A task still held from an earlier show() is cancelled and dropped before the new one
            // starts, so only one task is kept at a time.
            if (_userListTask != null)
            {
                _userListTask.cancel(true);
                _userListTask = null;
            }

            _userListTask = new NetworkTask(_onUserListWebServiceResponse, Boolean.TRUE);
            _userListTask.execute(NetworkTask.TaskType.UsersList);
        }
        else
        {
            setProgressVisible(false);
        }
    }

    /**
     * Row text is the last name, a space, the first name, a line break and the full login; for
     * example, last name Doe and first name Ann give "Doe Ann" with the full login on the next
     * line.
     */
    private ChoiceListRow createRow(int currentId, UserIdentity user)
    {
        String login = user.getLogin();
        String text = user.getLastName() + " " + user.getFirstName() + "\n" + user.getFullLogin();
        ChoiceListRow row = new ChoiceListRow(currentId, text, login);

        return row;
    }

    /**
     * Sorts _users with UserIdentityComparator and numbers the rows from 0 in that order, so three
     * users get ids 0, 1 and 2; a null list yields an empty data source rather than an error.
     */
    private void fillListWithData() throws Exception
    {
        List<ChoiceListRow> dataSource = new ArrayList<ChoiceListRow>();

        if (_users != null)
        {
            Collections.sort(_users, new UserIdentityComparator());
            int currentId = 0;
            ChoiceListRow row = null;
            for (UserIdentity user : _users)
            {
                row = createRow(currentId++, user);
                dataSource.add(row);
            }
        }

        ChoiceListCustomDataSourceDialog choiceDialog = getChoiceDialog();
        choiceDialog.setDataSource(dataSource);
    }

    /**
     * Single choice, search, the single selector and the title are set only once, when the dialog
     * is first built.
     */
    private ChoiceListCustomDataSourceDialog getChoiceDialog() throws Exception
    {
        if (_choiceDialog == null)
        {
            _choiceDialog = new ChoiceListCustomDataSourceDialog(_context);
            _choiceDialog.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            _choiceDialog.setOnSelectedValues(_selectedChanged);
            _choiceDialog.setEnableSearch(true);
            _choiceDialog.setEnableSingleSelector(true);
            _choiceDialog.setChoiceDialogTitle(TITLE_TEXT);
        }
        return _choiceDialog;
    }

    /**
     * Casts the context to IActivity, so a context that does not implement it throws
     * ClassCastException here.
     */
    private void setProgressVisible(boolean isVisible)
    {
        IActivity activity = ((IActivity) _context);

        if (isVisible)
            activity.showProgress(null, PLEASE_WAIT_TEXT);
        else
            activity.dismissProgress();
    }

    private void setUserList(List<UserIdentity> users)
    {
        _users = users;
    }

    private void showList() throws Exception
    {
        ChoiceListCustomDataSourceDialog choiceDialog = getChoiceDialog();
        choiceDialog.showList();
    }
}
