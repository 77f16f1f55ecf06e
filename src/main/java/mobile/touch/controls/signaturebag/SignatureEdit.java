/*
 * A form control, drawn as a text view, that lets the user capture a handwritten signature or
 * record why none was given. Tapping it opens a full-screen paint dialog, built once and then
 * reused, which holds an optional signatory statement, an optional signer combo and the drawing
 * surface. Saving writes the full drawing as a PNG file in a temporary directory, and the control
 * then shows a small copy with a delete icon. Choosing a reason from a second combo stores that
 * reason instead and clears any drawing. Changes go out through onPropertyChange under property
 * names that bindings use, and validation checks that a signature, a reason or a required signer
 * is present.
 */
package mobile.touch.controls.signaturebag;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnControlValidation;
import zallatia.common.OnOrientationChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.bitmap.BitmapResizer;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.ExternalFileManager;
import zallatia.common.layout.Unit;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationState;
import zallatia.common.validation.ValidationType;
import zallatia.controls.Application;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.Button;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.dialog.Dialog;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.drawable.DividerDrawable;
import zallatia.controls.drawable.DividerStyle;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnValueChangedWithValue;
import zallatia.controls.freepaint.FreePaint;
import zallatia.controls.signature.ISignatureEdit;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import mobile.touch.core.ControlPropertiesProvider;
import mobile.touch.domain.EntityType;

import neon.core.R;
import neon.core.component.DataSourceProvider;
import neon.core.repository.Repository;

/**
 * Extends TextView, so the collapsed control is plain text with compound drawables. The text is
 * the signer name or lack reason, the signature copy sits on the left and the delete icon on the
 * right.
 */
public class SignatureEdit
        extends TextView
        implements ISignatureEdit, IControl, IControlExtensionSupport, IBindingSupport, IValidationInfoSupport {

    /**
     * Target size passed to BitmapResizer for the thumbnail stored in SignatureFile. The picture
     * shown on the control is scaled separately in saveSignaturePicture.
     */
    private static final int DefaultThumbSize = 120;
    /**
     * Quality argument given to Bitmap.compress when saveFile writes the signature image.
     */
    private static final int DefaultCompressionRatio = 70;
    private static final String ADD_SIGNATURE_TEXT =
            Dictionary.getInstance().translate("a7e2a22c-cb3e-4a66-aca9-ea3e5f94c96d", "Dodaj podpis", ContextType.UserMessage);
    /**
     * Appended to the generated name both when saveFile writes the file and when clearSignature
     * rebuilds the path to delete it. Both places must use the same value, or the delete misses
     * the file.
     */
    private static final String SIGNATURE_FILE_TYPE = ".png";
    /**
     * Key handed to ExternalFileManager.getTempDirectory to choose the directory where signature
     * files are written.
     */
    private static final String TABLE_NAME = "dbo.Signature";
    /**
     * Display column and value column for the signer combo rows. The value ends up in
     * SignedByPartyRoleId.
     */
    private static final String SIGNED_BY_NAME_MAPPING = "Name";
    private static final String SIGNED_BY_VALUE_MAPPING = "PartyRoleId";
    /**
     * Display column and value column for the lack reason combo rows. The value ends up in
     * SignatureLackReasonId.
     */
    private static final String SIGNATURE_LACK_REASON_NAME_MAPPING = "Name";
    private static final String SIGNATURE_LACK_REASON_VALUE_MAPPING = "SignatureLackReasonId";
    /**
     * These pixel sizes are scaled for the display density once, when the class is loaded.
     */
    private static final int COMBO_LAYOUT_HORIZONTAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int COMBO_LAYOUT_VERTICAL_PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int PADDING = DisplayMeasure.getInstance().scalePixelLength(10);
    private final static String DECLARATION_TITLE =
            Dictionary.getInstance().translate("520437fe-a279-442d-a4ed-4473870501a7", "Deklaracja", ContextType.UserMessage);
    private final static String OK_TEXT =
            Dictionary.getInstance().translate("bdf60e01-f11e-4c44-b223-6011f4203c8a", "OK", ContextType.UserMessage);
    /**
     * Value the lack reason combo reports for its free-text entry. handleLackReasonSelected
     * compares against it to store the typed text instead of a reason id.
     */
    private final static Integer CONTEXT_TEXT_ID = -1;
    private static final String CONTROL_REQUIREMENT_ERROR_MESSAGE =
            Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String CONTROL_VALIDATION_NAME =
            Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);
    private static final String LACK_REASON_COMBO_LABEL_TEXT =
            Dictionary.getInstance().translate("5abc2f7f-b2df-43a1-b0b6-aa487d9853cf", "Brak podpisu - wybierz powód", ContextType.UserMessage);
    private static final String READY_TEXT =
            Dictionary.getInstance().translate("d2a67f04-3059-45db-847f-0f525b6580a5", "Gotowe", ContextType.UserMessage);
    private static final String REMOVE_PICTURE_DIALOG_MESSAGE =
            Dictionary.getInstance().translate("6ee0c75b-fd09-4649-8711-3200e22b7c03", "Wybranie powodu braku podpisu usunie wprowadzony podpis.\nCzy na pewno chcesz kontynuować?", ContextType.UserMessage);
    private static final String REMOVE_PICTURE_DIALOG_TITLE =
            Dictionary.getInstance().translate("d974edeb-4961-4f4d-9736-87a07b013ea4", "Ostrzeżenie", ContextType.UserMessage);
    private static final String SIGNE_BY_TEXT =
            Dictionary.getInstance().translate("d919f8c4-7424-4a67-95d6-2756a1062eed", "Osoba podpisująca", ContextType.UserMessage);
    /**
     * Custom drawable states that onCreateDrawableState merges in, so the StateListDrawable
     * backgrounds can tell valid from invalid.
     */
    private final static int[] STATE_INVALID = {R.attr.state_invalid};
    private final static int[] STATE_VALID = {R.attr.state_valid};
    private final String SignatureLackText =
            Dictionary.getInstance().translate("4f814111-07b7-46da-ad41-32fdb98046a8", "Brak", ContextType.UserMessage);
    /**
     * Filled by addBinding. clearBindings releases each binding before emptying the list.
     */
    protected final List<Binding> _bindings = new ArrayList<>();
    /**
     * Statement shown above the drawing area. When it is null, the statement label and image are
     * never created.
     */
    private final String _signatoryStatement;
    /**
     * Tolerance in pixels added around the delete icon in the touch hit test, so touches just
     * outside the icon still count.
     */
    private final int fuzz = 10;
    /**
     * Random id created per instance and returned by getObjectId.
     */
    private final UUID _objectId = UUID.randomUUID();
    /**
     * Fires changes under the names the setters pass, such as "SignatureFile" or
     * "SignedByPartyRoleId", so bindings on those names are notified.
     */
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
    /**
     * Shows the whole statement in a full-screen message dialog. It is attached to both the
     * statement label and the info image, so a tap on either reveals text the label may have cut
     * off.
     */
    private final View.OnClickListener _showStatementDetails = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            try {
                MessageDialog messageDialog = new MessageDialog();
                messageDialog.createDialog(_context,
                        DECLARATION_TITLE,
                        _signatoryStatement);
                messageDialog.setCancelButtonText(OK_TEXT);
                messageDialog.setCancelButtonStyle(ButtonStyle.Blue);
                messageDialog.setFullScreen();
                messageDialog.showDialog();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
    private final Context _context;
    private final IControlExtension _controlExtension;
    private final OnOrientationChanged _orientationChanged;
    /**
     * Resolved lazily by saveFile. clearSignature uses it to locate the file to delete, and it
     * stays null until the first save.
     */
    private File _directory;
    private ImageView _signatoryStatementImage;
    private Label _signatoryStatementLabel;
    /**
     * Raw PNG bytes taken from the drawing surface. saveSignaturePicture checks them for null to
     * decide whether anything was drawn.
     */
    private byte[] _signaturePicture;
    /**
     * Metadata of the saved file. A non-null value counts as a value in hasValue.
     */
    private SignatureFile _signatureFile;
    /**
     * Id of a predefined lack reason. It is null when the user typed a reason, which is then kept
     * in _lackReason instead.
     */
    private Integer _signatureLackReasonId;
    private Integer _signedByPartyRoleId;
    private String _lackReason;
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    /**
     * Both combos are created on first use and kept for the lifetime of the control.
     */
    private ComboBox _partyRoleCombo;
    private ComboBox _reasonComboBox;
    private boolean _showSignedByCombo;
    private Dialog _paintDialog;
    /**
     * First non-null signer id seen while the signer combo is hidden. saveSignaturePicture
     * restores it after a lack reason has reset the signer to null.
     */
    private Integer _oldSignedByPartyRoleId = null;
    private String _signedByPartyRoleQuery;
    private FreePaint _freePaint;
    /**
     * True from showing the paint dialog until it is dismissed. The back button handler reads it
     * to decide whether to act.
     */
    private boolean _isPaintDialogOpen;
    private boolean _hideLackButton;
    /**
     * Combo-style background for the empty control and button-style background once a picture is
     * shown. setSignaturePicture swaps between them.
     */
    private Drawable _emptyControlDrawable;
    private Drawable _filledControlDrawable;
    /**
     * Filter values set by setSignedByParameters and passed to the signer combo refresh. They are
     * read only when the dialog content is built, which happens once.
     */
    private Integer _partyRoleId;
    private Integer _partyRoleTypeId;
    private Integer _activityContextFilterDefinitionId;
    /**
     * Resets the open flag on every dismissal, whether it comes from saving, cancelling, choosing
     * a reason or the system.
     */
    private DialogInterface.OnDismissListener _paintDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            _isPaintDialogOpen = false;
        }
    };
    /**
     * Action bar back arrow. It clears the signer selection and the drawing, then closes the
     * dialog without saving anything.
     */
    private zallatia.controls.dialog.OnClickListener _cancelClick = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            handleCancelClick();
            return true;
        }
    };
    /**
     * Registered on the activity in the constructor, so it sees every back press. It cancels the
     * dialog only when the flag says it is open, and returns the flag as read after cancelling.
     */
    private OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            if (_isPaintDialogOpen)
                handleCancelClick();

            return _isPaintDialogOpen;
        }
    };
    /**
     * True while a signature picture is shown on the control. It stops the dialog from reopening
     * and gates the delete icon hit test.
     */
    private boolean _hasPicture;
    /**
     * The drawing surface calls this with a Boolean telling whether a drawing exists. The save
     * button is enabled only when there is a drawing and, if the signer combo is shown, a signer
     * is selected. For example, a drawing with no signer chosen leaves the button disabled. Before
     * the dialog is built the save button is null, so the call is ignored.
     */
    private OnValueChangedWithValue _pictureChanged = new OnValueChangedWithValue() {
        @Override
        public void onValueChanged(Object newValue) {
            Boolean hasSignPicken = (Boolean) newValue;
            if (hasSignPicken == null || _dialogSaveButton == null)
                return;

            boolean isValid = true;

            if (_showSignedByCombo && _partyRoleCombo.getSelectedValue() == null) {
                isValid = false;
            }
            _dialogSaveButton.setEnabled(isValid && hasSignPicken);
        }
    };
    /**
     * Applies the same enable rule as _pictureChanged whenever the signer selection changes,
     * asking the drawing surface directly whether it has a picture.
     */
    private OnSelectedChanged _partyRoleComboSelectedChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            if (_dialogSaveButton == null)
                return;

            boolean isValid = true;

            if (_showSignedByCombo && _partyRoleCombo.getSelectedValue() == null) {
                isValid = false;
            }
            _dialogSaveButton.setEnabled(isValid && _freePaint.hasPicture());
        }
    };
    private Button _dialogSaveButton;
    /**
     * Shows the info image only when the label text was cut off, so the full statement stays
     * reachable.
     */
    private Runnable _onLayoutChangeRunnable = new Runnable() {
        @Override
        public void run() {
            if (_signatoryStatementImage == null || _signatoryStatementLabel == null)
                return;

            _signatoryStatementImage.setVisible(_signatoryStatementLabel.isEllipsised());
        }
    };
    /**
     * Layout changes can arrive several times in a row. Removing the pending runnable before
     * posting it again leaves a single run after the layout pass, when the label's ellipsis state
     * is known.
     */
    private View.OnLayoutChangeListener _onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            removeCallbacks(_onLayoutChangeRunnable);
            post(_onLayoutChangeRunnable);
        }
    };
    /**
     * Opens the lack reason combo over the paint dialog. The paint dialog is closed later by
     * handleLackReasonSelected once a reason is picked, not by this click.
     */
    private zallatia.controls.dialog.OnClickListener _signatureLackClick = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            showLackReasonDialog();
            return false;
        }
    };

    /**
     * Saves the drawing through saveSignaturePicture and returns true, the same as the cancel
     * handler.
     */
    private zallatia.controls.dialog.OnClickListener _signatureSaveClick = new zallatia.controls.dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            saveSignaturePicture();
            return true;
        }
    };

    /**
     * Any tap on the control opens the paint dialog. showFreePaintDialog does nothing while a
     * picture is shown, so a signed control must first be cleared with the delete icon.
     */
    private View.OnClickListener _onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                showFreePaintDialog();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    /**
     * The context must implement IActivity, because it is cast to register the back handler here
     * and the orientation handler later. _hasPicture is still false at this point, so the empty
     * background is applied.
     */
    public SignatureEdit(Context context, String signatoryStatement) {
        super(context);

        _context = context;
        _signatoryStatement = signatoryStatement;

        _controlExtension = new ControlExtension(context, this);
        _controlExtension.setDialogMode(true);

        setMinimumHeight(ControlsConstant.MinimumNormalControlHeight);
        setCompoundDrawablePadding(DisplayMeasure.getInstance().scalePixelLength(5));
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        setPadding(0, 0, 0, 0);
        setTextColor(Color.BLACK);

        // Created once and reused on every opening of the dialog. Its picture is cleared on
        // cancel, when a lack reason is chosen and in clearSignature.
        _freePaint = new FreePaint(context);
        _freePaint.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _freePaint.setDrawSignatureHelperLine(true);
        _freePaint.setCropToUserDraw(true);
        _freePaint.setBrushSize(5f);
        _freePaint.setOnPictureChanged(_pictureChanged);

        setOnClickListener(_onClickListener);
        _emptyControlDrawable = loadComboStyle(getResources());
        _filledControlDrawable = loadButtonStyle(getResources());
        setBackground(_hasPicture ? _filledControlDrawable : _emptyControlDrawable);
        IActivity activity = (IActivity) getContext();
        activity.setOnBackButtonPressed(_backButtonPressed);
        addOnLayoutChangeListener(_onLayoutChangeListener);
        // On rotation the label gets 2 lines in landscape and 4 in portrait, the same rule as
        // createSignatoryStatementLabel. The image is hidden until the next layout change checks
        // the ellipsis again.
        _orientationChanged = new OnOrientationChanged() {
            @Override
            public void orientationChanged(int orientation) {
                // The label exists only after the dialog was built with a non-null statement, so
                // earlier rotations are ignored.
                if (_signatoryStatementLabel == null)
                    return;

                _signatoryStatementImage.setVisibility(View.GONE);
                _signatoryStatementLabel.setMaxLines(orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 4);
            }
        };

    }

    @Override
    public void addBinding(Binding binding) {
        _bindings.add(binding);
    }

    @Override
    public void afterLostFocus() {
        return;
    }

    @Override
    public void clearBindings() {
        for (Binding binding : _bindings)
            binding.clearBinding();

        _bindings.clear();
    }

    /**
     * Returns the control to empty. The file is deleted before setSignatureFile(null) because its
     * name comes from _signatureFile. Each setter fires its own property change, so bound values
     * also become null. The signer remembered in _oldSignedByPartyRoleId is kept.
     */
    public void clearSignature() {
        setSignaturePicture(null);
        _signaturePicture = null;
        if (_signatureFile != null) {
            File file = new File(_directory, _signatureFile.getFileName() + SIGNATURE_FILE_TYPE);
            file.delete();
        }
        setText(null);
        setSignatureFile(null);
        setSignedByPartyRoleId(null);
        setSignatureLackReasonId(null);
        setLackReason(null);

        // Selection is cleared only after the combo has a data source, which it gets when the
        // dialog content is built.
        if (_partyRoleCombo != null && _partyRoleCombo.getManager().getDataSource() != null) {
            try {
                _partyRoleCombo.clearSelection();
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
        _freePaint.clearPicture();
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    @Override
    public IControlExtension getControlExtension() {
        return _controlExtension;
    }

    @Override
    public Unit getControlHeight() {
        // Converts the measured pixel size into display-independent units. The result is 0 before
        // the first measure pass.
        int height = getMeasuredHeight();
        height = DisplayMeasure.getInstance().scaleDipLength(height);

        return new Unit(height);
    }

    @Override
    public String getControlIdentifier() {
        return (String) getTag(Application.ControlIdentifierTag);
    }

    @Override
    public void setControlIdentifier(String newValue) {
        setTag(Application.ControlIdentifierTag, newValue);
    }

    /**
     * Returns the parent view only when it is itself an IControl, otherwise null.
     */
    @Override
    public IControl getControlParent() {
        IControl controlParent = null;
        ViewParent parent = getParent();
        if (parent instanceof IControl)
            controlParent = (IControl) parent;

        return controlParent;
    }

    @Override
    public Unit getControlWidth() {
        int width = getMeasuredWidth();
        width = DisplayMeasure.getInstance().scaleDipLength(width);

        return new Unit(width);
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public void setLabelText(String newValue) {
        _controlExtension.setLabelText(newValue);
    }

    public String getLackReason() {
        return _lackReason;
    }

    public void setLackReason(String lackReason) {
        _lackReason = lackReason;
        onPropertyChange("LackReason", _lackReason);
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public void setMinHeight(Unit cMinHeight) {
        return;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public void setMinWidth(Unit value) {
        return;
    }

    @Override
    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public void setNotificationInfo(String newValue) {
        return;
    }

    @Override
    public UUID getObjectId() {
        return _objectId;
    }

    @Override
    public void onPropertyChange(String property, Object newValue) {
        if (_propertyChangeHandler != null)
            _propertyChangeHandler.firePropertyChange(property, newValue);
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propertyChangeHandler;
    }

    public boolean getShowSignedByCombo() {
        return _showSignedByCombo;
    }

    public void setShowSignedByCombo(boolean value) {
        _showSignedByCombo = value;
    }

    public SignatureFile getSignatureFile() {
        return _signatureFile;
    }

    public void setSignatureFile(SignatureFile signatureFile) {
        _signatureFile = signatureFile;
        onPropertyChange("SignatureFile", _signatureFile);
    }

    public Integer getSignatureLackReasonId() {
        return _signatureLackReasonId;
    }

    public void setSignatureLackReasonId(Integer signatureLackReasonId) {
        _signatureLackReasonId = signatureLackReasonId;
        onPropertyChange("SignatureLackReasonId", _signatureLackReasonId);
    }

    public Integer getSignedByPartyRoleId() {
        return _signedByPartyRoleId;
    }

    /**
     * Example: with the combo hidden, a binding sets 42, so _oldSignedByPartyRoleId becomes 42.
     * Choosing a lack reason then sets null, and a later save restores 42. Only the first non-null
     * value is remembered.
     */
    public void setSignedByPartyRoleId(Integer signedByPartyRoleId) {
        _signedByPartyRoleId = signedByPartyRoleId;
        if (!_showSignedByCombo && _oldSignedByPartyRoleId == null && _signedByPartyRoleId != null)
            _oldSignedByPartyRoleId = _signedByPartyRoleId;

        onPropertyChange("SignedByPartyRoleId", _signedByPartyRoleId);
    }

    public String getSignedByPartyRoleQuery() {
        return _signedByPartyRoleQuery;
    }

    public void setSignedByPartyRoleQuery(String signedByPartyRoleQuery) {
        _signedByPartyRoleQuery = signedByPartyRoleQuery;
    }

    /**
     * Marks the control focused and simulates a tap, which opens the paint dialog when no picture
     * is shown.
     */
    @Override
    public void onError(Object additionalInfo)
            throws Exception {
        _controlExtension.setStateFocused(this, true);
        performClick();
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {
        return;
    }

    @Override
    public void setHardVisible(Boolean isVisible) {
        return;
    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        return;
    }

    @Override
    public void setHardEnabled(Boolean isEnabled) {
        return;
    }

    @Override
    public void setHardRequired(Boolean isRequired) {

    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged) {
        return;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck) {
        return;
    }

    /**
     * Builds the list only while validation is enabled and the control is required. In that case
     * the list is also stored on the control extension, and the drawable state is refreshed so the
     * background shows valid or invalid. Otherwise an empty list is returned and stored state is
     * left as it was.
     */
    @NonNull
    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        List<PropertyValidation> propertyValidationList = new ArrayList<PropertyValidation>();

        if (_controlExtension.isValidationEnabled()) {
            boolean updateValidation = false;

            if (_controlExtension.isRequired()) {
                PropertyValidation propertyValidation = getControlValidationInfo();

                if (propertyValidation != null)
                    propertyValidationList.add(propertyValidation);

                updateValidation = true;
            }

            if (updateValidation) {
                _controlExtension.setValidationInfoCollection(propertyValidationList);

                refreshDrawableState();
            }
        }

        return propertyValidationList;
    }

    @Override
    public IControl getValidationView() {
        return _controlExtension.getValidationView();
    }

    @Override
    public void setValidationView(IControl view) {
        _controlExtension.setValidationView(view);
    }

    @Override
    public Object getValue() throws LibraryException {
        return null;
    }

    @Override
    public void setValue(Object value) {
        return;
    }

    /**
     * Counts a saved file, a lack reason id or a typed lack reason. When the signer combo is shown
     * and no reason exists, a selected signer is also needed. For example, a saved file with the
     * combo selection cleared gives false.
     */
    public boolean hasValue() {
        boolean hasSignature = _signatureFile != null || _signatureLackReasonId != null || _lackReason != null;
        //jesli pobierany podpis to nie wystepuje _lackReason i _signatureLackReasonId
        if (_showSignedByCombo && _signatureLackReasonId == null && _lackReason == null) {
            hasSignature = hasSignature && _partyRoleCombo != null && _partyRoleCombo.getSelectedValue() != null;
        }

        return hasSignature;
    }

    public void hideLackButton(boolean hideLackButton) {
        _hideLackButton = hideLackButton;
    }

    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    @Override
    public void setDialogMode(boolean mode) {
        _controlExtension.setDialogMode(mode);
    }

    @Override
    public boolean isHideValidation() {
        return false;
    }

    @Override
    public void setHideValidation(boolean value) {
        return;
    }

    @Override
    public void setEnableValidation(boolean enable) {
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
        return;
    }

    @Override
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    @Override
    public void setRequired(boolean newValue) {
        _controlExtension.setRequired(newValue);
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setVisible(boolean newValue) {
        setVisibility(newValue ? VISIBLE : GONE);
    }

    /**
     * Must be called before the paint dialog is first opened. The values are read only when the
     * dialog content is built, and that happens once.
     */
    public void setSignedByParameters(Integer partyRoleId, Integer partyRoleTypeId, Integer activityContextFilterDefinitionId) {
        _partyRoleId = partyRoleId;
        _partyRoleTypeId = partyRoleTypeId;
        _activityContextFilterDefinitionId = activityContextFilterDefinitionId;
    }

    /**
     * mergeDrawableStates needs a free slot in the array, so super is called again with one extra
     * slot before the valid or invalid attribute is merged in. The null check covers calls made
     * while the TextView constructor runs, before _controlExtension is assigned.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] drawableState = super.onCreateDrawableState(extraSpace);

        if (_controlExtension != null) {
            ValidationState validationState = _controlExtension.getValidationState();
            switch (validationState) {
                case Valid:
                    drawableState = super.onCreateDrawableState(extraSpace + 1);
                    drawableState = mergeDrawableStates(drawableState, STATE_VALID);
                    break;
                case Invalid:
                    drawableState = super.onCreateDrawableState(extraSpace + 1);
                    drawableState = mergeDrawableStates(drawableState, STATE_INVALID);
                    break;
                default:
                    drawableState = super.onCreateDrawableState(extraSpace);
                    break;
            }
        }
        return drawableState;
    }

    /**
     * StateListDrawable uses the first entry whose states all match, so the order decides
     * precedence. Pressed wins over validation, and validation wins over focus. For example, an
     * enabled, focused, valid control that is not pressed gets item[6]. The final null entry
     * catches any other state. Slots used: 0 normal, 1 pressed, 2 disabled, 3 disabled and
     * focused, 4 invalid, 6 valid, 8 focused.
     */
    private Drawable createBackgroundDrawable(Drawable[] item) {
        StateListDrawable background = new StateListDrawable();

        background.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed, R.attr.state_valid}, item[1]);
        background.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed, R.attr.state_invalid}, item[1]);
        // Validation (Valid or Invalid)
        background.addState(new int[]{android.R.attr.state_enabled, R.attr.state_valid}, item[6]);
        background.addState(new int[]{android.R.attr.state_enabled, R.attr.state_invalid}, item[4]);
        // Enabled, with focus, not pressed
        background.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, -android.R.attr.state_pressed},
                item[8]);
        // Enabled, with focus, pressed
        background.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused, android.R.attr.state_pressed}, item[1]);
        // Enabled, pressed
        background.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed}, item[1]);
        // Enabled, not focused
        background.addState(new int[]{android.R.attr.state_enabled, -android.R.attr.state_focused}, item[0]);
        // Disabled, not focused
        background.addState(new int[]{-android.R.attr.state_enabled, -android.R.attr.state_focused}, item[2]);
        // Disabled, focused
        background.addState(new int[]{-android.R.attr.state_enabled, android.R.attr.state_focused}, item[3]);
        // Pressed
        background.addState(new int[]{android.R.attr.state_pressed}, item[1]);
        background.addState(new int[]{android.R.attr.state_enabled}, item[0]);
        background.addState(new int[]{android.R.attr.state_focused}, item[3]);
        background.addState(null, item[2]);

        return background;
    }

    /**
     * Builds the dialog body from top to bottom: statement panel, divider, signer panel, drawing
     * surface. The statement and signer panels are always added but stay empty when there is no
     * statement or the combo is hidden. It is called only from showFreePaintDialog, when the
     * dialog is first built.
     */
    private View createPaintDialogContentView()
            throws Exception {
        Panel dialogPanel = new Panel(getContext());
        dialogPanel.setOrientation(LinearLayout.VERTICAL);
        dialogPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialogPanel.setPadding(0, 0, 0, 0);

        // Repeats the tile on both axes so it fills the whole dialog.
        BitmapDrawable tileBackground = (BitmapDrawable) BitmapManager.getInstance().getResourceDrawable(R.drawable.signature_background);
        tileBackground.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        dialogPanel.setBackground(tileBackground);

        Panel signatoryStatementPanel = new Panel(_context);
        VerticalSpacer verticalSpacer = new VerticalSpacer(_context);
        verticalSpacer.setStyle(DividerStyle.Standard);
        Panel comboPanel = new Panel(getContext());

        if (_signatoryStatement != null) {
            IActivity activity = (IActivity) _context;

            activity.setOnOrientationChanged(_orientationChanged);
            signatoryStatementPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            signatoryStatementPanel.setBackgroundColor(CustomColor.DefaultDialogBackground);
            signatoryStatementPanel.setOrientation(LinearLayout.HORIZONTAL);

            createSignatoryStatementLabel();
            createSignatoryStatementImage();

            signatoryStatementPanel.addView(_signatoryStatementLabel);
            signatoryStatementPanel.addView(_signatoryStatementImage);
        }

        if (_showSignedByCombo) {
            comboPanel.setOrientation(LinearLayout.VERTICAL);
            comboPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            comboPanel.setPadding(COMBO_LAYOUT_HORIZONTAL_PADDING, 0, COMBO_LAYOUT_HORIZONTAL_PADDING, 0);
            DividerDrawable bottomLineDrawable = new DividerDrawable(getContext(), DividerStyle.ErrorBottomBar, Gravity.BOTTOM);
            bottomLineDrawable.setFirstLineHeight(2);
            bottomLineDrawable.setSecondLineHeight(0);
            bottomLineDrawable.showSecondLine(false);
            bottomLineDrawable.setTopLineColor(CustomColor.SignedByBottomDividerLine);

            LinearLayout spacer = new LinearLayout(getContext());
            spacer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, COMBO_LAYOUT_VERTICAL_PADDING));
            spacer.setBackground(bottomLineDrawable);

            if (_partyRoleCombo == null) {
                _partyRoleCombo = new ComboBox(getContext());
            }

            _partyRoleCombo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            _partyRoleCombo.setLabelText(SIGNE_BY_TEXT);
            _partyRoleCombo.addOnSelectedChanged(_partyRoleComboSelectedChanged);

            ComboBoxManager manager = _partyRoleCombo.getManager();
            // Signer rows come from the task party list repository. The refresh below passes the
            // party role, party role type and filter definition values from setSignedByParameters.
            RepositoryIdentity identity = new RepositoryIdentity(Repository.TaskPartyList.getValue());
            IDataSource dataSource = new DataSource(identity, 0, DataSourceProvider.getInstance());
            manager.setDataSource(dataSource);
            manager.setValueMapping(SIGNED_BY_VALUE_MAPPING);
            manager.setColumnMapping(SIGNED_BY_NAME_MAPPING);
            manager.setMinItemsCount(new ControlPropertiesProvider().getMinItemCountForQuickSearchDisplay());
            // Links this control's SignedByPartyRoleId property to the combo's SelectedValue by
            // name. This matches the name that setSignedByPartyRoleId fires.
            Binding binding = new Binding(this, _partyRoleCombo, "SignedByPartyRoleId", "SelectedValue");
            manager.addBinding(binding);
            EntityData entityData = new EntityData();
            Entity partyRoleEntity = EntityType.PartyRole.getEntity();
            entityData.setValue(partyRoleEntity, "Id", _partyRoleId);
            Entity partyRoleTypeEntity = EntityType.PartyRoleType.getEntity();
            entityData.setValue(partyRoleTypeEntity, "Id", _partyRoleTypeId);
            Entity communicationDefinitionEntity = EntityType.CommunicationDefinition.getEntity();
            entityData.setValue(communicationDefinitionEntity, "ActivityContextFilterDefinitionId", _activityContextFilterDefinitionId);
            entityData.setValue(communicationDefinitionEntity, "ActionDefinitionAvailabilityId", 1);
            manager.refresh(entityData);

            comboPanel.addControl(_partyRoleCombo, new ControlLayoutInfo(0, null));
            comboPanel.addView(spacer);
        }

        dialogPanel.addView(signatoryStatementPanel);
        dialogPanel.addView(verticalSpacer);
        dialogPanel.addControl(comboPanel, new ControlLayoutInfo(0, null));
        dialogPanel.addControl(_freePaint, new ControlLayoutInfo(2, null));

        return dialogPanel;
    }

    /**
     * Hidden until the layout runnable finds the label text cut off.
     */
    private void createSignatoryStatementImage() {
        _signatoryStatementImage = new ImageView(_context);
        _signatoryStatementImage.setPadding(PADDING, PADDING, PADDING * 2, PADDING);
        _signatoryStatementImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _signatoryStatementImage.setImageDrawable(BitmapManager.getInstance().getResourceDrawable(R.drawable.pelny_tekst_oswiadczenia));
        _signatoryStatementImage.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        _signatoryStatementImage.setOnClickListener(_showStatementDetails);
        _signatoryStatementImage.setVisibility(View.GONE);
    }

    /**
     * Text is cut at the end after 2 lines in landscape or 4 in portrait, the same rule as the
     * orientation handler.
     */
    private void createSignatoryStatementLabel() {
        IActivity activity = (IActivity) _context;

        _signatoryStatementLabel = new Label(_context);
        _signatoryStatementLabel.setPadding(PADDING, PADDING, PADDING, PADDING);
        _signatoryStatementLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        _signatoryStatementLabel.setText(_signatoryStatement);
        _signatoryStatementLabel.setEllipsize(TextUtils.TruncateAt.END);
        _signatoryStatementLabel.setMaxLines(activity.getOrientation() == Configuration.ORIENTATION_LANDSCAPE ? 2 : 4);
        _signatoryStatementLabel.setTextSize(14);
        _signatoryStatementLabel.setTextColor(Color.BLACK);
        _signatoryStatementLabel.setOnClickListener(_showStatementDetails);
    }

    /**
     * Always returns one entry: an error with the required-field message when hasValue is false,
     * otherwise a blank ValidationInfo.
     */
    private PropertyValidation getControlValidationInfo() {
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(CONTROL_VALIDATION_NAME);

        List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

        if (!hasValue()) {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(CONTROL_REQUIREMENT_ERROR_MESSAGE);

            validationInfoList.add(info);
        }

        if (result.getValidationInfoCollection().isEmpty()) {
            ValidationInfo info = new ValidationInfo();

            validationInfoList.add(info);
        }

        return result;
    }

    /**
     * Clears the signer selection and the drawing before dismissing, so the next opening starts
     * empty. A signature already saved on the control is not touched.
     */
    private void handleCancelClick() throws Exception {
        if (_partyRoleCombo != null && _partyRoleCombo.getManager().getDataSource() != null) {
            _partyRoleCombo.clearSelection();
        }

        _freePaint.clearPicture();
        _paintDialog.dismiss();
    }

    /**
     * For a predefined reason, its id is stored, LackReason is null and its name becomes the
     * control text. For the free-text entry, the id is null and the typed text is stored as
     * LackReason and also shown. In both cases the signer and the drawing are cleared and the
     * dialog closes.
     */
    private void handleLackReasonSelected()
            throws Exception {
        Integer selectedId = null;
        String contextText = null;
        String signatureLackReason = null;

        if (_reasonComboBox != null) {
            selectedId = (Integer) _reasonComboBox.getSelectedValue();
            signatureLackReason = _reasonComboBox.getSelectedText();

            // Compares int values because both sides are Integer objects, and == on them would
            // compare identity.
            if (selectedId != null && selectedId.intValue() == CONTEXT_TEXT_ID.intValue()) {

                selectedId = null;
                contextText = _reasonComboBox.getContextText();
                signatureLackReason = contextText;
            }
        }

        if (_partyRoleCombo != null && _partyRoleCombo.getManager().getDataSource() != null) {
            _partyRoleCombo.clearSelection();
        }

        // The signer is reset even when the combo is hidden. saveSignaturePicture brings back the
        // remembered value on the next save.
        setSignedByPartyRoleId(null);
        setSignatureLackReasonId(selectedId);
        setLackReason(contextText);
        setText(signatureLackReason);
        _freePaint.clearPicture();
        _paintDialog.dismiss();
    }

    /**
     * Ten button-style drawables in the slot order createBackgroundDrawable reads, used once a
     * signature is shown.
     */
    private Drawable loadButtonStyle(Resources res) {
        Drawable[] item = new Drawable[10];

        item[0] = res.getDrawable(R.drawable.btn_silver_normal);
        item[1] = res.getDrawable(R.drawable.btn_silver_pressed);
        item[2] = res.getDrawable(R.drawable.btn_silver_disable);
        item[3] = res.getDrawable(R.drawable.btn_silver_disable_focus);
        item[4] = res.getDrawable(R.drawable.btn_silver_red);
        item[5] = res.getDrawable(R.drawable.btn_silver_pressed);
        item[6] = res.getDrawable(R.drawable.btn_silver_green);
        item[7] = res.getDrawable(R.drawable.btn_silver_pressed);
        item[8] = res.getDrawable(R.drawable.btn_silver_focus);
        item[9] = res.getDrawable(R.drawable.btn_silver_pressed);

        return createBackgroundDrawable(item);
    }

    /**
     * Ten combo-style drawables in the same slot order, used while the control is empty.
     */
    private Drawable loadComboStyle(Resources res) {
        Drawable[] item = new Drawable[10];

        item[0] = res.getDrawable(R.drawable.combo_normal);
        item[1] = res.getDrawable(R.drawable.combo_pressed);
        item[2] = res.getDrawable(R.drawable.combo_disable);
        item[3] = res.getDrawable(R.drawable.combo_disable_focus);
        item[4] = res.getDrawable(R.drawable.combo_red);
        item[5] = res.getDrawable(R.drawable.combo_pressed);
        item[6] = res.getDrawable(R.drawable.combo_green);
        item[7] = res.getDrawable(R.drawable.combo_pressed);
        item[8] = res.getDrawable(R.drawable.combo_focus);
        item[9] = res.getDrawable(R.drawable.combo_pressed);

        return createBackgroundDrawable(item);
    }

    /**
     * Writes the bitmap as PNG into the temp directory, resolving the directory on first use, and
     * returns the file. FileOutputStream overwrites any existing file with the same name.
     */
    private File saveFile(String filename, String extension, Bitmap image)
            throws Exception {
        ExternalFileManager externalFileManager = ExternalFileManager.getInstance();
        File signatureFile = null;

        if (_directory == null) {
            _directory = externalFileManager.getTempDirectory(TABLE_NAME);
        }

        signatureFile = new File(_directory, filename + extension);

        FileOutputStream out = new FileOutputStream(signatureFile);
        image.compress(Bitmap.CompressFormat.PNG, DefaultCompressionRatio, out);
        out.flush();
        out.close();

        return signatureFile;
    }

    /**
     * Does nothing when the drawing surface returns no PNG bytes. Otherwise it clears any lack
     * reason and takes the signer from the combo when shown. It then writes the full bitmap to a
     * file, makes a thumbnail and recycles the full bitmap. Finally it publishes the SignatureFile
     * and shows the small copy.
     */
    private void saveSignaturePicture()
            throws Exception {
        _signaturePicture = _freePaint.getPNGImage();

        if (_signaturePicture != null) {
            String text = null;
            setSignatureLackReasonId(null);
            setLackReason(null);
            if (_showSignedByCombo) {
                setSignedByPartyRoleId((Integer) _partyRoleCombo.getSelectedValue());
                text = _partyRoleCombo.getSelectedText();
            }
            setText(text);
            Bitmap fullSizeImage = _freePaint.getBitmap();

            float originalWidth = (float) fullSizeImage.getWidth();
            float originalHeight = (float) fullSizeImage.getHeight();
            // img1 caps the width and img2 caps the height, the control's minimum height less a
            // margin. The larger of the two ratios is used, so the copy fits both limits and keeps
            // its aspect. For example, with img1 at 128 and img2 at 60, an 800×300 drawing gives
            // ratios 6.25 and 5, so 6.25 is used and the copy is 128×48.
            float img1 = DisplayMeasure.getInstance().scalePixelLength(64);
            float img2 = ControlsConstant.MinimumNormalControlHeight - DisplayMeasure.getInstance().scalePixelLength(10);
            float originalRatio = originalWidth / img1;
            originalRatio = Math.max(originalRatio, originalHeight / img2);

            int smallWidth = (int) (originalWidth / originalRatio);
            int smallHeight = (int) (originalHeight / originalRatio);
            Bitmap smallImage = Bitmap.createScaledBitmap(fullSizeImage, smallWidth, smallHeight, true);

            String filename = tempFilename();
            File signatureFile = saveFile(filename, SIGNATURE_FILE_TYPE, fullSizeImage);

            // recycle must come after the file is written and both smaller copies exist, because a
            // recycled bitmap can no longer be read.
            Bitmap thumbnail = BitmapResizer.resize(fullSizeImage, DefaultThumbSize);
            fullSizeImage.recycle();

            // Records the path, thumbnail, name without extension, size in bytes, extension and
            // creation time.
            SignatureFile signatureFileInfo = new SignatureFile(signatureFile.getPath(), thumbnail, filename, signatureFile.length(), SIGNATURE_FILE_TYPE, new Date());
            setSignatureFile(signatureFileInfo);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), smallImage);
            setSignaturePicture(bitmapDrawable);

            // With the combo hidden, the signer is restored from the remembered id, since an
            // earlier lack reason may have reset it to null.
            if (!_showSignedByCombo) {
                setSignedByPartyRoleId(_oldSignedByPartyRoleId);
            }
        }
    }

    /**
     * A non-null drawable goes on the left with the delete icon on the right, and the touch
     * listener that hit-tests the icon is attached. Null removes the drawables and the listener.
     */
    private void setSignaturePicture(Drawable drawable) {
        if (drawable != null) {
            _hasPicture = true;
            Drawable deleteDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.del_act);
            setCompoundDrawablesWithIntrinsicBounds(drawable, null, deleteDrawable, null);
            setOnTouchListener(_onTouchListener);
        } else {
            _hasPicture = false;
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            setOnTouchListener(null);
        }

        setBackground(_hasPicture ? _filledControlDrawable : _emptyControlDrawable);
    }

    /**
     * Opens only when no picture is shown. The dialog and its content are built on the first call
     * and reused after that, so later calls to setShowSignedByCombo or hideLackButton do not
     * change a dialog that already exists.
     */
    private void showFreePaintDialog()
            throws Exception {
        if (!_hasPicture) {
            if (_paintDialog == null) {
                Dialog.Builder builder = new Dialog.Builder(getContext());
                builder.setActionButtonText(READY_TEXT);
                builder.setActionButtonListener(_signatureSaveClick);
                builder.setCancelButtonText(SignatureLackText);
                builder.setCancelButtonListener(_signatureLackClick);
                builder.setActionBarBackButtonListener(_cancelClick);
                builder.setDialogFullscreen(true);
                builder.setButtonsOnActionBar(true);
                builder.setActionBarIconVisible(false);
                builder.setTitle(ADD_SIGNATURE_TEXT);

                View dialogContent = createPaintDialogContentView();
                builder.setContentView(dialogContent);
                _paintDialog = builder.create();
                // Clearing the cancel text hides the lack reason button.
                if (_hideLackButton) {
                    _paintDialog.setCancelButtonText(null);
                }
                _paintDialog.enableHardwareButtonsEventsForwarding(true);
                // Kept for the enable rules in _pictureChanged and _partyRoleComboSelectedChanged.
                _dialogSaveButton = _paintDialog.getBottomButtons().getActionButton();
                _paintDialog.setOnDismissListener(_paintDialogDismissListener);
                this.requestLayout();

            }

            _paintDialog.show();
            _isPaintDialogOpen = true;
        }
    }

    /**
     * The first call builds the reason combo from the lack reason repository, with a free-text
     * entry of up to 100 characters, and opens it. Each call sets the confirmation warning to show
     * only when a drawing exists, since choosing a reason clears the drawing.
     */
    private void showLackReasonDialog()
            throws Exception {
        if (_reasonComboBox == null) {
            _reasonComboBox = new ComboBox(getContext());

            RepositoryIdentity identity = new RepositoryIdentity(Repository.SignatureLackReasonRepository.getValue());
            IDataSource dataSource = new DataSource(identity, 0, DataSourceProvider.getInstance());
            ComboBoxManager manager = _reasonComboBox.getManager();
            manager.setColumnMapping(SIGNATURE_LACK_REASON_NAME_MAPPING);
            manager.setValueMapping(SIGNATURE_LACK_REASON_VALUE_MAPPING);
            _reasonComboBox.setLabelText(LACK_REASON_COMBO_LABEL_TEXT);
            manager.setAddContextText(true);
            manager.setDataSource(dataSource);
            manager.setSelectFirstItemIfOnlyOne(true);
            manager.setContextTextMaxLenght(100);
            manager.setConfirmationDialogTitle(REMOVE_PICTURE_DIALOG_TITLE);
            manager.setConfirmationDialogMessage(REMOVE_PICTURE_DIALOG_MESSAGE);
            manager.setShowConfirmationDialog(_freePaint.hasPicture());
            manager.refresh(null);
            _reasonComboBox.click();
            _reasonComboBox.addOnSelectedChanged(_lackReasonsComboSelectedChanged);
        } else {
            ComboBoxManager manager = _reasonComboBox.getManager();
            manager.setShowConfirmationDialog(_freePaint.hasPicture());
            _reasonComboBox.click();
        }
    }

    private OnSelectedChanged _lackReasonsComboSelectedChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            handleLackReasonSelected();
        }
    };

    /**
     * Builds a name of sig_ followed by the current local date and time. It is used without
     * extension as the SignatureFile name and with the extension for the file on disk.
     */
    private String tempFilename() {
        Calendar c = new GregorianCalendar();
        String ret = DateFormat.format("'sig_'yyyyMMddkkmmss'_'sss", c).toString();

        return ret;
    }

    // Touching the delete icon on the right clears the signature
    private final OnTouchListener _onTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isTouch = false;
            TextView textView = (TextView) v;
            Drawable rightDrawable = textView.getCompoundDrawables()[2];
            // Acts only on finger-down, only while the control is enabled, a right drawable exists
            // and a picture is shown.
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && isEnabled() && rightDrawable != null) {
                if (_hasPicture) {
                    boolean xAxis;
                    boolean yAxis;
                    int touchX = (int) event.getX();
                    int touchY = (int) event.getY();
                    Rect bounds = rightDrawable.getBounds();
                    int width_tot = v.getWidth();
                    int height_tot = v.getHeight();
                    int image_width = bounds.width();
                    int paddB = v.getPaddingBottom();
                    int paddT = v.getPaddingTop();

                    // The hit box is the icon's width at the right edge plus fuzz on each side,
                    // and the padded height plus fuzz. For example, with a width of 400, an icon
                    // of 48 and fuzz of 10, x from 342 to 410 counts.
                    xAxis = (touchX >= (width_tot - image_width - fuzz) && touchX <= (width_tot + fuzz));
                    yAxis = (touchY >= (paddT - fuzz) && touchY <= (height_tot - paddB + fuzz));

                    if (xAxis && yAxis) {
                        try {
                            clearSignature();
                            isTouch = true;
                        } catch (Exception e) {
                            ExceptionHandler.handleException(e);
                        }
                    }
                }
            }
            // Returns true only when the signature was cleared, which consumes the touch. Any
            // other touch goes on to normal click handling.
            return isTouch;
        }
    };
}
