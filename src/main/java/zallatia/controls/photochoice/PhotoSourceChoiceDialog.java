package zallatia.controls.photochoice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.CustomColor;
import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.controller.photo.SelectFileController;
import zallatia.common.controller.photo.SelectPhotoController;
import zallatia.common.controller.photo.TakePhotoController;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.choicelist.ChoiceList;
import zallatia.controls.choicelist.ChoiceListCollectionAdapter;
import zallatia.controls.choicelist.ChoiceListRow;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSingleItemClickListener;
import zallatia.controls.table.cell.ImageCollectionCell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * PhotoSourceChoiceDialog is a dialog which displays list of items to choose and action is taken associated with selected item.
 */

public class PhotoSourceChoiceDialog {

    /**
     * Indicate selected item associated with selection of file.
     */
    public static final int SelectFileId = 0;
    /**
     * Indicate selected item associated with photo shoot.
     */
    public static final int TakePhotoId = 1;

    /**
     * Indicate selected item associated with selection of photo.
     */
    protected static final int SelectPhotoId = 2;

	/**
	 * Shown when the camera controller throws IOException.
	 */
	private static final String ErrorMessage =
		Dictionary.getInstance().translate("5858940d-1191-40a8-8f0e-ee8bf9c5f929", "Karta pamięci jest wymagana do zrobienia zdjęcia.", ContextType.UserMessage);
	
    /**
     * Rows start in the order file, take photo, gallery, so positions 0, 1 and 2 match the ids.
     * appendAdapter removes rows by position and relies on this order. After removal,
     * handleSingleChoice reads ids from the rows, not from positions.
     */
    protected final List<ChoiceListRow>
                          DataSource              = new ArrayList<ChoiceListRow>();
    /**
     * Holds the joined validation errors. It is read only when showList runs.
     */
    final StringBuilder _stringBuilder    = new StringBuilder();
    private static final int ErrorLabelHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int ErrorLabelVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(15);
    private final DividerDrawable         _dividerDrawable = new DividerDrawable();
    /**
     * Returns true only when a showing dialog was dismissed, so back presses are consumed only
     * then.
     */
    private OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            boolean result = handleBackButtonPressed();
            return result;
        }
    };
    private Label              _errorLabel;
    private LinearLayout       _errorLayout;
    /**
     * Runs the external listener only when showList got a non-null cell, so it never runs for
     * PhotoChoiceButton clicks. If refreshThumbnail throws, the external listener is skipped too.
     */
    private DialogInterface.OnDismissListener _onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (_imageCollectionCell != null) {
                try {
                    _imageCollectionCell.refreshThumbnail();
                    if (_onDismissListenerExternal != null)
                        _onDismissListenerExternal.onDismiss(dialogInterface);
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
    };
    private DialogInterface.OnDismissListener _onDismissListenerExternal;
    private final AdapterView.OnItemClickListener _singleChoiceListener = new OnSingleItemClickListener () {

        @Override
        public void onSingleItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleSingleChoice(position);
        }
    };
    private static final String PhotoChoiceTitleText = Dictionary.getInstance().translate("783cc2df-2f76-4200-b382-e9218d5734fa", "Wybierz", ContextType.UserMessage);
    protected       ChoiceList _listView;
	private static final String SelectFileText = Dictionary.getInstance().translate("8eab319c-177e-4c81-a790-6f6d894eced6", "Wybierz plik", ContextType.UserMessage);
    protected final Context              _context;
	private static final String TakePhotoText = Dictionary.getInstance().translate("0cad8243-3453-435d-b9fc-a6a206840497", "Zrób zdjęcie", ContextType.UserMessage);
    protected ChoiceListRow _selectedItem;
    private static final String SelectPhotoText = Dictionary.getInstance().translate("8eab319c-177e-4c81-a790-6f6d894eced6", "Dodaj z galerii", ContextType.UserMessage);
    protected  Dialog _dialog;
    private File                _directory;
    private boolean                          _onlyTakePhotoActionAvailable;
    private boolean _canAddFile;
    private ImageCollectionCell _imageCollectionCell;
    private OnSelectedPhoto _selectedPhoto;

    /**
     * Constructs PhotoSourceChoiceDialog.
     *
     * @param context an Application's context
     * @param directory photos directory
     * @param onlyTakePhotoActionAvailable only take photo action has been included
     */
    public PhotoSourceChoiceDialog(Context context, File directory, boolean onlyTakePhotoActionAvailable) {
        _context = context;
        _directory = directory;
        _onlyTakePhotoActionAvailable = onlyTakePhotoActionAvailable;
        // The rows are built here, but they are filtered only later, in appendAdapter on the first
        // showList.
        initialize(context);
    }

    /**
     * Allows selecting files.
     *
     * @param canAddFile the parameter is set to TRUE if the selecting files action is
     *                      available; otherwise set to FALSE.
     */
    public void canAddFile(boolean canAddFile) {
        this._canAddFile = canAddFile;
    }

    /**
     *
     * @return selected item in dialog.
     */
    public ChoiceListRow getSelectedItem () {
        return _selectedItem;
    }

    /**
     * Sets a listener to interested in client selection of ChoiceListRow.
     *
     * @param onSelectedPhoto the listener.
     */
    public void onSelectedPhoto(OnSelectedPhoto onSelectedPhoto) {
        this._selectedPhoto = onSelectedPhoto;
    }

    /**
     * Sets the directory for photos.
     *
     * @param directory the directory
     */
    public void setDirectory(File directory) {
        this._directory = directory;
    }

    /**
     * Sets information on error that occurred during validation.
     *
     * @param errorTextList error message list
     */
    public void setErrorTextList(List<String> errorTextList) {
        // Cleared first so an empty list removes the old message. For example, ["A", "B"] becomes
        // "A\nB". A null list throws NullPointerException.
        _stringBuilder.setLength(0);

         int lineNo = 0;
         for (String errorText : errorTextList) {
             if (lineNo > 0) {
                 _stringBuilder.append("\n");
             }

             _stringBuilder.append(errorText);
             lineNo++;
         }
    }

    /**
     * Allows set a listener to be invoked when the dialog is dismissed.
     *
     * @param onDismissListener the DialogInterface.OnDismissListener.onDismiss() method will be invoked
     */
    public void setOnDismissListenerExternal(DialogInterface.OnDismissListener onDismissListener) {
        this._onDismissListenerExternal = onDismissListener;
    }

    /**
     * Sets dialog "mode".
     *
     * @param onlyTakePhotoAction the parameter is set to TRUE if the only take photo action is
     *                            available; otherwise set to FALSE.
     */
    public void setOnlyTakePhotoActionAvailable(boolean onlyTakePhotoAction) {
        this._onlyTakePhotoActionAvailable = onlyTakePhotoAction;
    }

    /**
     * Display dialog with photo choice.
     *
     * @param imageCollectionCell collection cell on which this dialog was opened.
     * @throws Exception if dialog creating throws exception.
     */
    public void showList(ImageCollectionCell imageCollectionCell) throws Exception {
        // The adapter and dialog are built once. canAddFile and setOnlyTakePhotoActionAvailable
        // calls made after the first show do not change the rows. _context must implement
        // IActivity, or the cast below fails.
        if (_dialog == null) {
            appendAdapter();
            createDialog();
        }

        // Refreshed on every show so the latest errors set with setErrorTextList appear.
        updateErrorListLabel();
        ((IActivity)_context).setOnBackButtonPressed(_onBackButtonPressed, 0);

        // Stored per show; the dismiss listener refreshes whichever cell was passed last.
        this._imageCollectionCell = imageCollectionCell;
        _dialog.setOnDismissListener(_onDismissListener);
        _dialog.show();
    }

    /**
     * Launch opens camera application.
     */
    public void takePhoto () {
        // The context must implement IActivity. Only IOException is caught here and turned into a
        // toast.
        try {
            TakePhotoController takePhotoController = new TakePhotoController((IActivity)_context, _directory);
            takePhotoController.setOnSelectedPhoto(_selectedPhoto);
            takePhotoController.setDialogChoice(TakePhotoId);
            takePhotoController.takePhoto();
        } catch (IOException ioex) {
			Toast.makeText(_context.getApplicationContext(), ErrorMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates contentView for dialog.
     *
     * @param context an application's context
     * @return contentView for dialog
     */
    protected View createContentView(Context context) {
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added before the list so the error panel sits above the choices.
        initializeErrorPanel(context, dialogLayout);
        dialogLayout.addView(_listView);

        return dialogLayout;
    }

    /**
     * Creates dialog for photo choice action.
     *
     * @throws Exception when dialog creating throws exception
     */
    protected void createDialog() throws Exception {
        Context context = _context;
        Dialog.Builder builder = new Dialog.Builder(context);
        View dialogLayout = createContentView(context);
        builder.setContentView(dialogLayout);
        builder.setTitle(PhotoChoiceTitleText);

        // Expects the adapter set by appendAdapter, which showList runs before createDialog.
        initializeSingleChoiceList(builder);

        _dialog = builder.create();
    }

    /**
     * Handles selection of an item in the choice list.
     *
     * @param itemId choice photo option
     */
    protected void handleSingleChoice(int itemId) {
        // The position indexes the filtered rows and the action comes from the row id. For
        // example, with file selection off the rows are [take photo, gallery], so position 0 gives
        // id 1 and starts the camera.
        ChoiceListRow row = DataSource.get(itemId);
        _selectedItem = row;
        // Dismissed before the action starts, so the dialog is closed when the camera or picker
        // opens.
        _dialog.dismiss();
        int selectedId = row.getId();
        // Ids other than the three options are ignored.
        switch (selectedId) {
            case TakePhotoId: {
                takePhoto ();
                break;
            }
            case SelectFileId: {
                selectFile();
                break;
            }
            case SelectPhotoId: {
                selectPhoto();
                break;
            }
        }
    }

    /**
     * Invoked by createContentView() method to construct error panel view.
     *
     * @param context an application's context
     * @param dialogLayout contentView for dialog
     */
    protected void initializeErrorPanel(Context context, LinearLayout dialogLayout) {
        _errorLayout = new LinearLayout(context);
        _errorLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _errorLayout.setOrientation(LinearLayout.VERTICAL);
        // Hidden until updateErrorListLabel finds text.
        _errorLayout.setVisibility(View.GONE);
        _errorLayout.setBackgroundColor(CustomColor.ErrorListBackground);

        _errorLabel = new Label(context);
        _errorLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _errorLabel.setSingleLine(false);
        _errorLabel.setGravity(Gravity.CENTER_VERTICAL);
        _errorLabel.setPadding(ErrorLabelHorizontalPadding, ErrorLabelVerticalPadding, ErrorLabelHorizontalPadding,
                ErrorLabelVerticalPadding);

        VerticalSpacer verticalSpacer = new VerticalSpacer(context, DividerStyle.ErrorList);
        // The divider height is a fixed 2 pixels and is not scaled like the paddings.
        verticalSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));

        _errorLayout.addView(_errorLabel);
        _errorLayout.addView(verticalSpacer);

        dialogLayout.addView(_errorLayout);
    }

    /**
     * Invoked by createDialog() method.
     *
     * @param builder a DialogBuilder
     */
    protected void initializeSingleChoiceList(Dialog.Builder builder) {
        // Assumes the list holds a ChoiceListCollectionAdapter, as set in appendAdapter.
        ChoiceListCollectionAdapter adapter = (ChoiceListCollectionAdapter)_listView.getCustomAdapter();
        adapter.setOnItemClickListener(_singleChoiceListener);
    }

    /**
     * Creates selectFileController for selecting file.
     */
    protected void selectFile() {
        SelectFileController selectFileController = new SelectFileController((IActivity) _context, _directory);
        selectFileController.setOnSelectedPhoto(_selectedPhoto);
        selectFileController.setDialogChoice(SelectFileId);
        selectFileController.takePhoto();
    }

    /**
     * Creates selectPhotoController for selecting the photo from a gallery.
     */
    protected void selectPhoto() {
        SelectPhotoController selectPhotoController = new SelectPhotoController((IActivity) _context, _directory);
        selectPhotoController.setOnSelectedPhoto(_selectedPhoto);
        selectPhotoController.setDialogChoice(SelectPhotoId);
        selectPhotoController.takePhoto();
    }

    private void appendAdapter() {
        // Removes by list position: the gallery row first, then the file row at the head
        if (_onlyTakePhotoActionAvailable && DataSource.size() > 1)
            DataSource.remove(SelectPhotoId);
        // Position 0 is still the file row, because only later positions were removed before this.
        // For example, with both filters on, [file, take, gallery] becomes [file, take] and then
        // [take].
        if (!_canAddFile)
            DataSource.remove(SelectFileId);

        ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(_context, DataSource,
                1);
        _listView.setAdapter(adapter);
        // The selector has only a transparent default state, so pressed rows show no highlight.
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
        _listView.setSelector(sld);
    }

    private void createList(Context context) {
        _listView = new ChoiceList(context);
        // A transparent cache hint stops the list from painting a solid background while it
        // scrolls.
        _listView.setCacheColorHint(Color.TRANSPARENT);
        _listView.setDivider(_dividerDrawable);
        _listView.setDividerHeight(_dividerDrawable.getHeight());
    }

    private boolean handleBackButtonPressed() {
        // True when the dialog was showing, and so is about to be dismissed.
        boolean dialogIsDissmissed = _dialog != null && _dialog.isShowing();

        if (dialogIsDissmissed) {
            _dialog.dismiss ();
        }

        return dialogIsDissmissed;
    }

    private void initialize(Context context) {
        createList(context);
        initializeDataSourceWithOptions();
    }

    private void initializeDataSourceWithOptions() {
        ChoiceListRow takePhoto = new ChoiceListRow(TakePhotoId, TakePhotoText);
        ChoiceListRow addPhoto = new ChoiceListRow(SelectPhotoId, SelectPhotoText);
        ChoiceListRow addFile = new ChoiceListRow(SelectFileId, SelectFileText);

        // Insertion order sets the positions that appendAdapter removes by. Changing it breaks
        // that removal.
        DataSource.add(addFile);
        DataSource.add(takePhoto);
        DataSource.add(addPhoto);
    }

    private void updateErrorListLabel() {
        // An empty builder hides the whole panel and clears the label.
        if(_stringBuilder.length() > 0) {
            _errorLabel.setText(_stringBuilder.toString());
            _errorLayout.setVisibility(View.VISIBLE);
        } else {
            _errorLabel.setText(null);
            _errorLayout.setVisibility(View.GONE);
        }
    }
}
