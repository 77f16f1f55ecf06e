/*
 * Shows a grabber image that opens a fullscreen dialog on a single click, where the user reorders
 * the items given to setDataSource. The dialog and its ContentView are built once, on the first
 * click. The title, header text and background id they use, and the list the ContentView shows,
 * are the ones set before that click. Before every show, each item's current ordinal is recorded
 * by id in _origMap. Cancel writes those ordinals back and then calls the cancel callback, while
 * Save only calls the save callback. getDataSource reads through the ContentView, so the dialog
 * must have been opened at least once.
 */
package zallatia.controls.ordercontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.R;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderControlView extends zallatia.controls.ImageView {

    private final static String CancelText = Dictionary.getInstance().translate("704c0e04-4626-444c-9cd5-63a46bf0beaa", "Anuluj", ContextType.UserMessage);
    private final static String SaveText = Dictionary.getInstance().translate("26cfdfda-7401-4e79-bc49-2fa486033a82", "Zapisz", ContextType.UserMessage);

    private final zallatia.controls.dialog.OnClickListener _cancelListener = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            handleCancelClicked();
            return true;
        }
    };
    private final zallatia.controls.dialog.OnClickListener _saveListener = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) {
            handleSaveClicked();
            return true;
        }
    };
    /**
     * Exceptions raised while building or showing the dialog are passed to ExceptionHandler.
     */
    private final android.view.View.OnClickListener _onClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                handleShowDialog();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }

        }
    };
    private ContentView _contentView;
    private ArrayList<IOrderItem> _dataSource;
    private String _dialogTitle;
    private String _headerTitle;
    private android.view.View.OnClickListener _cancelClicked;
    private int _backgroundId;
    private Dialog _dialog;
    /**
     * Maps each item id to its ordinal as it was when the dialog last opened. storeOrigOrdinal
     * fills it and handleCancelClicked reads it.
     */
    private Map<Integer, Integer> _origMap;
    private android.view.View.OnClickListener _saveClicked;

    public OrderControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default dialog title. setDialogTitle can replace it until the dialog is first built.
        _dialogTitle = Dictionary.getInstance().translate("51927afa-2f00-42fe-a762-52a322109f93", "Kolejność elementów", ContextType.UserMessage);
        _origMap = new HashMap<Integer, Integer>();

        initialize(context);
    }

    public OrderControlView(Context context) {
        this(context, null);
    }

    public ArrayList<IOrderItem> getDataSource() throws Exception {
        return _contentView.getDataSource();
    }

    /**
     * Stores only the reference. When the dialog is first created the list is handed to
     * ContentView, which sorts it in place.
     */
    public void setDataSource(ArrayList<IOrderItem> dataSource) {
        _dataSource = dataSource;
    }

    public void setBackgroundId(int backgroundId) {
        _backgroundId = backgroundId;
    }

    public void setCancelClicked(android.view.View.OnClickListener cancelClicked) {
        _cancelClicked = cancelClicked;
    }

    public void setDialogTitle(String dialogTitle) {
        if (dialogTitle != null) {
            _dialogTitle = dialogTitle;
        }
    }

    public void setHeaderText(String headerText) {
        if (headerText != null) {
            _headerTitle = headerText;
        }
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck listener) {

    }

    public void setSaveClicked(android.view.View.OnClickListener saveClicked) {
        _saveClicked = saveClicked;
    }

    /**
     * Restores only ordinal values, not list positions. An item whose id was not recorded gets a
     * null ordinal. With duplicate ids, every such item gets the ordinal recorded last for that
     * id.
     */
    protected void handleCancelClicked() throws Exception {
        //przywracam poprzednie kolejności elementów
        for (IOrderItem fi : _dataSource) {
            Integer id = fi.getId();
            Integer ordinal = _origMap.get(id);
            fi.setOrdinal(ordinal);
        }

        if (_cancelClicked != null) {
            _cancelClicked.onClick(this);
        }
    }

    protected void handleSaveClicked() {
        if (_saveClicked != null) {
            _saveClicked.onClick(this);
        }
    }

    /**
     * The snapshot is taken on every show, after the dialog is built if needed, so Cancel goes
     * back to the state at the latest opening.
     */
    protected void handleShowDialog() throws Exception {
        if (_dialog == null) {
            createDialog();
        }

        storeOrigOrdinal();
        _dialog.show();
    }

    /**
     * The content view is built before create() is called, but it is attached only after create()
     * returns the dialog.
     */
    private void createDialog() throws Exception {
        Context context = getContext();

        Dialog.Builder dialogBuilder = new Dialog.Builder(context);
        dialogBuilder.setActionButtonText(SaveText);
        dialogBuilder.setActionButtonListener(_saveListener);
        dialogBuilder.setCancelButtonText(CancelText);
        dialogBuilder.setCancelButtonListener(_cancelListener);
        dialogBuilder.setDialogFullscreen(true);
        dialogBuilder.setButtonsOnActionBar(true);
        dialogBuilder.setBackgroundColor(Color.TRANSPARENT);
        dialogBuilder.setTitle(_dialogTitle);
        View view = createDialogContent(context);

        _dialog = dialogBuilder.create();
        _dialog.setBackgroundId(_backgroundId);
        _dialog.addDialogContent(view);
    }

    private View createDialogContent(Context context) {
        _contentView = new ContentView(context);
        _contentView.setDataSource(_dataSource);
        _contentView.setHeaderText(_headerTitle);
        return _contentView;
    }

    private void initialize(Context context) {
        setClickable(true);
        setOnClickListener(_onClickListener);
        // The control responds to taps and shows the pressed grabber image as its icon.
        setImageResource(R.drawable.grabber_pressed);
    }

    private void storeOrigOrdinal() {
        _origMap.clear();

        for (IOrderItem fi : _dataSource) {
            Integer id = fi.getId();
            Integer ordinal = fi.getOrdinal();

            _origMap.put(id, ordinal);
        }
    }
}
