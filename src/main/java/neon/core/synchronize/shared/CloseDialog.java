/*
 * Shows a non-cancelable dialog with two choices, replicate and log out, and reports the chosen
 * row on the default EventBus. The constructor registers the instance as a subscriber, so posting
 * a ShowCloseDialogEvent opens the dialog, and free must be called to unregister it. The dialog
 * and its list are built on the first show and reused after that. Tapping a row dismisses the
 * dialog and posts a CloseDialogItemClickEvent with the row position, which callers compare with
 * REPLICATE_ITEM and LOGOUT_ITEM.
 */
package neon.core.synchronize.shared;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.list.ListView;

import neon.core.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CloseDialog {

    /**
     * These values match the order in which createCloseOptionsList adds the rows, replicate first
     * and logout second. Reordering the addItem calls would break callers that compare against
     * them.
     */
    public static final int REPLICATE_ITEM = 0;
    public static final int LOGOUT_ITEM = 1;

    private static final String DATABASE_IS_EMPTY_TEXT;
    private static final String LOGOUT_TEXT;
    private static final String REPLICATE_TEXT;

    static {
        // The texts are resolved once, when the class loads, and are not looked up again on later
        // shows.
        Dictionary dict = Dictionary.getInstance();
        DATABASE_IS_EMPTY_TEXT = dict.translate("ce53e391-4f03-4902-a8bb-c98ca747fd05", "Baza danych jest pusta", ContextType.UserMessage);
        LOGOUT_TEXT = dict.translate("622313b6-cdc1-4094-9404-9ed2c2047d5b", "Wyloguj", ContextType.UserMessage);
        REPLICATE_TEXT = dict.translate("5fb0d8da-acaa-447a-91e2-44fedc9996b9", "Replikuj", ContextType.UserMessage);
    }

    private final Context _context;
    private Dialog _closeDialog;

    /**
     * The dialog is dismissed before the event is posted, so subscribers run with it already
     * closed. Subscribers using EventBus's default posting thread mode run inside this call.
     */
    AdapterView.OnItemClickListener _closeListListener = new OnSingleItemClickListener() {
        @Override
        public void onSingleItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            _closeDialog.dismiss();
            EventBus.getDefault().post(new CloseDialogItemClickEvent(position));
        }
    };

    public CloseDialog(Context context) {
        _context = context;
        EventBus.getDefault().register(this);
    }

    public void free() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Exceptions from building or showing the dialog go to ExceptionHandler instead of propagating
     * back into the EventBus post.
     */
    @Subscribe
    public void onEvent(ShowCloseDialogEvent showCloseDialogEvent) {
        try {
            show();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The dialog is created on the first call, and later calls show the same instance again.
     * Because it is set not cancelable, picking a row is the only path in this class that closes
     * it.
     */
    public void show() throws Exception {
        if (_closeDialog == null) {
            Dialog.Builder builder = new Dialog.Builder(_context);
            builder.setTitle(DATABASE_IS_EMPTY_TEXT);
            Drawable titleIcon = BitmapManager.getInstance().getResourceDrawable(R.drawable.warning);
            builder.setTitleIcon(titleIcon);
            final ListView list = createCloseOptionsList(_context);
            builder.setContentView(list);
            _closeDialog = builder.create();
            _closeDialog.setCancelable(false);
        }
        _closeDialog.show();
    }

    private ListView createCloseOptionsList(Context context) {
        ListView list = new ListView(context);
        list.setOnItemClickListener(_closeListListener);
        list.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        SynchronizationListAdapter adapter = new SynchronizationListAdapter(context);
        Drawable replicateDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.replikuj);
        Drawable logoutDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.wyloguj);
        SynchronizationListAdapter.Item replicateItem = new SynchronizationListAdapter.Item();
        replicateItem.icon = replicateDrawable;
        replicateItem.text = REPLICATE_TEXT;
        SynchronizationListAdapter.Item logoutItem = new SynchronizationListAdapter.Item();
        logoutItem.icon = logoutDrawable;
        logoutItem.text = LOGOUT_TEXT;
        adapter.addItem(replicateItem);
        adapter.addItem(logoutItem);
        list.setAdapter(adapter);
        return list;
    }
}
