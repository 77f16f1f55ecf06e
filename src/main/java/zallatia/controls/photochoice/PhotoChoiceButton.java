package zallatia.controls.photochoice;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.Toast;

import zallatia.common.OnControlValidation;
import zallatia.common.OnErrorDetected;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.table.cell.ImageCollectionCell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * PhotoChoiceButton is an imageButton which provides a dialog with photo selection.
 */
public class PhotoChoiceButton extends ImageButton implements IValidationInfoSupport {

    /**
     * Used by handleClick when a single-photo button already holds a photo and the file option is
     * enabled; CantAddPhotoMessage is used otherwise.
     */
    protected static final String CantAddFileMessage = Dictionary.getInstance().translate("7a7dffe5-f29b-42e7-a17a-ca704e8e0e4c", "Nie można dodać więcej plików do tego pytania.", ContextType.UserMessage);
    protected static final String CantAddPhotoMessage = Dictionary.getInstance().translate("e6533008-303e-48a0-9374-786b97cd92e5", "Nie można dodać więcej zdjęć do tego pytania.", ContextType.UserMessage);
    private static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    protected boolean _canAddFile;
    protected PhotoSourceChoiceDialog _dialog;
    /**
     * Every click passes a null cell to handleClick. Listener methods cannot throw checked
     * exceptions, so failures go to ExceptionHandler instead.
     */
    protected View.OnClickListener _clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            try {
                handleClick(null);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    protected final boolean _dialogWithPhotoReview;
    protected File _directory;
    protected boolean _onlyTakePhotoActionAvailable;
    protected int _photoCollectionSize;
    protected boolean _singlePhoto;
    private OnErrorDetected _onErrorDetected;

    /**
     * Constructs a new PhotoChoiceButton with a given context and attribute set.
     *
     * @param context the Context in which this view is to be created
     * @param attrs   the attributes associated with this view
     * @param defStyle the default style
     * @param directory directory in which a photos will be stored by a camera application
     * @param dialogWithPhotoReview whether the dialog with photo review will be used
     * @param singlePhoto single photo check
     * @param createPhotoChoiceDialog photo choice dialog creating
     * @param showHistoryPhotoButton photo choice dialog option
     */
    public PhotoChoiceButton(Context context,
                             AttributeSet attrs,
                             int defStyle,
                             File directory,
                             boolean dialogWithPhotoReview,
                             boolean singlePhoto,
                             boolean createPhotoChoiceDialog,
                             boolean showHistoryPhotoButton) {
        super(context, attrs, defStyle);
        _directory = directory;
        _singlePhoto = singlePhoto;
        _dialogWithPhotoReview = dialogWithPhotoReview;
        // Must run after the fields above are set, because the dialog is built from _directory,
        // _singlePhoto and _dialogWithPhotoReview. _onlyTakePhotoActionAvailable is still false
        // here, so only setOnlyTakePhotoActionAvailable can pass true to the dialog.
        initialize(context, createPhotoChoiceDialog, showHistoryPhotoButton);
    }

    /**
     * Constructs PhotoChoiceButton with given context and directory.
     *
     * @param context   the Context in which this view is to be created
     * @param directory directory in which a photos will be stored by a camera application
     */
    public PhotoChoiceButton(Context context, File directory) {
        // No attributes, no photo review and multi-photo mode. Through the chained constructors
        // this also creates the dialog and shows the history button.
        this(context, null, directory, false, false);
    }

    /**
     * Constructs a new PhotoChoiceButton with a given context, attribute set and directory.
     *
     * @param context   the Context in which this view is to be created
     * @param attrs     the attributes associated with this view
     * @param directory directory in which a photos will be stored by a camera application
     * @param dialogWithPhotoReview whether the dialog with photo review will be used
     * @param singlePhoto single photo check
     */
    public PhotoChoiceButton(Context context, AttributeSet attrs, File directory, boolean dialogWithPhotoReview, boolean singlePhoto) {
        this(context, attrs, 0, directory, dialogWithPhotoReview, singlePhoto);
    }

    /**
     * Constructs a new PhotoChoiceButton with a given context, attribute set and directory.
     *
     * @param context   the Context in which this view is to be created
     * @param attrs     the attributes associated with this view
     * @param defStyle the default style
     * @param directory directory in which a photos will be stored by a camera application
     * @param dialogWithPhotoReview whether the dialog with photo review will be used
     * @param singlePhoto single photo check
     */
    public PhotoChoiceButton(Context context,
                             AttributeSet attrs,
                             int defStyle,
                             File directory, boolean dialogWithPhotoReview, boolean singlePhoto) {
        // Always creates the dialog and asks for the history button. The plain dialog ignores that
        // flag.
        this(context, attrs, defStyle, directory, dialogWithPhotoReview, singlePhoto, true, true);
    }

    @Override
    public void afterLostFocus() {
    }

    /**
     * Allows selection files.
     *
     * @param canAddFile true if selection of files is allowed; otherwise false.
     */
    public void canAddFile(boolean canAddFile) {
        // Kept here as well so handleClick can pick the error text when there is no dialog. The
        // dialog applies the flag only when it builds its rows on the first showList, so later
        // calls do not change the rows.
        _canAddFile = canAddFile;
        if (_dialog != null) _dialog.canAddFile(canAddFile);
    }

    /**
     * Returns dialog for photo choice.
     *
     * @return PhotoSourceChoiceDialog's instance.
     */
    public PhotoSourceChoiceDialog getDialog() {
        return _dialog;
    }

    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        // This control contributes no validation rules, so a new empty list is returned on every
        // call.
        List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();
        return propertyValidationList;
    }

    /**
     * Handles click event and presents dialog with photo choice.
     *
     * @throws Exception if showing the dialog or reporting the error fails.
     */
    public void handleClick(ImageCollectionCell imageCollectionCell) throws Exception {
        // Clicks are blocked only in single-photo mode, when the collection is not empty and there
        // is no review dialog. For example, singlePhoto=true, size=1 and review=false gives the
        // error message. With review on, the list still opens.
        boolean canGetPhoto = true;
        if (_singlePhoto && _photoCollectionSize != 0 && !_dialogWithPhotoReview)
            canGetPhoto = false;

        if (canGetPhoto) {
            // Without a dialog (createPhotoChoiceDialog false), an allowed click does nothing.
            if (_dialog != null) {
                // The camera starts directly and the list is skipped, but only without review. The
                // review dialog always shows its list.
                if (_onlyTakePhotoActionAvailable && !_dialogWithPhotoReview) {
                    _dialog.takePhoto();
                } else {
                    _dialog.showList(imageCollectionCell);
                    // Null while the view is not attached. Otherwise the parent is asked to move
                    // focus to this button.
                    ViewParent viewParent = this.getParent();
                    if (viewParent != null)
                        viewParent.requestChildFocus(this, this);
                }
            }
        } else {
            showErrorMessage(_canAddFile ? CantAddFileMessage : CantAddPhotoMessage, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onError(Object errorMessage) throws Exception {
        // Focus is taken first so the error location is on screen, then the dialog reopens with no
        // cell.
        this.requestFocus();
        handleClick(null);
    }

    /**
     * Sets the directory for photos.
     *
     * @param directory the directory
     */
    public void setDirectory(File directory) {
        _directory = directory;
        // Forwarded right away because the dialog passes its directory to a new controller on
        // every action.
        if (_dialog != null)
            _dialog.setDirectory(_directory);
    }

    @Override
    public void setEnableValidation(boolean enableValidation) {
    }

    /**
     * Sets information on error that occurred during validation.
     *
     * @param errorTextList error message list
     */
    public void setErrorTextList(List<String> errorTextList) {
        // With no dialog the errors are dropped; this button does not keep them.
        if (_dialog != null)
            _dialog.setErrorTextList(errorTextList);
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {

    }

    public void setOnErrorDetected(OnErrorDetected onErrorDetected) {
        _onErrorDetected = onErrorDetected;
    }

    public void setOnSelectedPhoto(OnSelectedPhoto onSelectedPhoto) {
        // Not stored here. It must be set after the dialog exists, and it is lost if there is no
        // dialog.
        if (_dialog != null)
            _dialog.onSelectedPhoto(onSelectedPhoto);
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {

    }

    /**
     * Sets dialog "mode".
     *
     * @param onlyTakePhotoActionAvailable true if only the take photo action is available; otherwise false.
     */
    public void setOnlyTakePhotoActionAvailable(boolean onlyTakePhotoActionAvailable) {
        _onlyTakePhotoActionAvailable = onlyTakePhotoActionAvailable;
        if (_dialog != null)
            _dialog.setOnlyTakePhotoActionAvailable(_onlyTakePhotoActionAvailable);
    }

    /**
     * Sets the photo collection size.
     *
     * @param photoCollectionSize the photo collection size.
     */
    public void setPhotoCollectionSize(int photoCollectionSize) {
        // Read only by handleClick, so callers must update it after every change to the
        // collection.
        _photoCollectionSize = photoCollectionSize;
    }

    /**
     * Sets single photo.
     *
     * @param singlePhoto true if exists only single photo; otherwise false.
     */
    public void setSinglePhoto(boolean singlePhoto) {
        _singlePhoto = singlePhoto;
    }

    private void initialize(Context context, boolean createPhotoDialog, boolean showHistoryPhotoButton) {

        if (createPhotoDialog) {
            // Only the review variant takes singlePhoto and the history-button flag.
            _dialog = _dialogWithPhotoReview ?
                    new PhotoSourceChoiceDialogWithPhotoReview(context, _directory, _onlyTakePhotoActionAvailable, _singlePhoto, showHistoryPhotoButton) :
                    new PhotoSourceChoiceDialog(context, _directory, _onlyTakePhotoActionAvailable);
        }
        setClickable(true);
        setOnClickListener(_clickListener);
        setPadding(PADDING, PADDING, PADDING, PADDING);

    }

    private void showErrorMessage(String message, int lengthShort) throws Exception {

        // A registered callback replaces the toast. The toast uses the application context so it
        // does not depend on this view's context.
        if (_onErrorDetected != null)
            _onErrorDetected.error(message);
        else
            Toast.makeText(getContext().getApplicationContext(), message, lengthShort).show();
    }
}
