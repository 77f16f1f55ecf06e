/*
 * Composite Android control that lets the user attach photos or, in file mode, arbitrary files to
 * a bound IBinaryFileCollection, lists them, lets them be deleted and joins the form validation
 * framework through a ControlExtension. The constructor builds a title label over a main panel
 * holding a clickable header, a divider, an empty-list view and a ContentView. setDataSource must
 * bind the collection before any add or delete, since those paths dereference it. A selection from
 * the PhotoChoiceButton flows through handlePhotoSelectedValue or handleFileSelectedValue,
 * optionally through the age check in checkExpirationDate, into addPhoto and createNewBinaryFile,
 * and every change ends in refreshContentPanel, which rebuilds the list and recomputes which
 * sections are visible.
 */
package zallatia.controls.binaryedit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.IPhotoHistoryContext;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.controller.photo.OnSelectedPhoto;
import zallatia.common.controller.photo.PhotoFile;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.files.IBinaryFile;
import zallatia.common.files.IContentItem;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.IApplication;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.buttons.ImageButton;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.photochoice.PhotoChoiceButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BinaryEditView extends Panel implements IValidationInfoSupport,  IControlExtensionSupport {
    /**
     * Text size shared by the header caption; the title label uses its own fixed size of 14.
     */
    public static final float TitleTextSize = 14.7f;


    /**
     * Header padding in device-scaled pixels, computed once when the class loads and applied on
     * all four sides of the header.
     */
    private static final int HeaderHPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    private static final int HeaderVPadding = DisplayMeasure.getInstance().scalePixelLength(15);
    /**
     * Property name under which the built-in "at least one item" validation is reported by
     * getControlValidationInfo.
     */
    private static final String ControlValidationName =  Dictionary.getInstance().translate("17b8da57-71db-4568-a1c8-050a8d219eac", "Zdjęcie", ContextType.UserMessage);
    /**
     * Prefix for generated file names; getFileName appends a space, the next photo number and the
     * extension to it.
     */
    private static final String FilenamePattern = Dictionary.getInstance().translate("d51b52a6-770a-4b65-b85a-a254b2e871f4", "Zdjęcie", ContextType.Bussiness);
    /**
     * Header captions: HeaderText is shown in photo mode and HeaderText2 when _canAddFile is true.
     */
    private static final String HeaderText = Dictionary.getInstance().translate("5e0cfb28-ade5-407d-8d54-e9e5060589fb", "Dodaj zdjęcia", ContextType.UserMessage);
    private static final String HeaderText2 = Dictionary.getInstance().translate("ab91b6b8-ef6c-4acc-b7e0-01d48610d1cc", "Dodaj pliki", ContextType.UserMessage);
    private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("cf363132-1b6e-4481-a0d6-eccbabf7ea4a", "Wymagane jest dodanie przynajmniej jednego zdjęcia.", ContextType.UserMessage);
    private static final String _cannotOpenFileError = Dictionary.getInstance().translate("c88c9322-1e20-4c3e-8708-267386ed5337", "Nie udało się otworzyć zdjęcia.", ContextType.UserMessage);
    private static final String _photoIsTooOld = Dictionary.getInstance().translate("70532b1a-dec8-4b20-a2b1-f62aff8b1614", "Nie możesz dodać wybranego zdjęcia, gdyż straciło ono swoją ważność! Operacja anulowana.", ContextType.UserMessage);
    private static final String _cannotOpenFileError2 = Dictionary.getInstance().translate("c842fe2a-882e-401f-a50c-e92054bbd9e9", "Nie udało się otworzyć pliku.", ContextType.UserMessage);

    /**
     * Bound data source; null until setDataSource is called, and refreshContentPanel does nothing
     * while it is null.
     */
    private IBinaryFileCollection _collection;
    private PhotoChoiceButton _photoChoiceView;
    private EmptyView _emptyList;
    private LinearLayout _mainPanel;
    private LinearLayout _header;
    private ContentView _contentPanel;
    private VerticalSpacer _headerDivider;
    private Label _title;
    private OnControlValidation _onControlValidation;
    private Context _context;
    /**
     * Tri-state lock: null means not locked, so setRequired and the collection's own isRequired
     * flag may change the required state; a non-null value freezes it, and true switches
     * getValidationInfo to the built-in count check.
     */
    private Boolean _hardRequired;
    /**
     * Tri-state lock like _hardRequired: while non-null, setEnabled is ignored and enable only
     * toggles header visibility.
     */
    private Boolean _hardEnabled;
    private File _directory;
    /**
     * Maximum allowed photo age in hours, used by getLimitPhotoDate only when no
     * _validateDateParam model is set.
     */
    private Integer _limitHour;
    /**
     * Optional model that supplies the limit date directly and takes precedence over _limitHour.
     */
    private OnValidateDateParam _validateDateParam;



    /**
     * Uruchamia kontroler historii zdjęć, kiedy użytkownik zechce przejrzeć
     * historię zdjęć.
     */
    private View.OnClickListener _historyPhotoClickListener = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(View v) {
            IApplication app = (IApplication)_context.getApplicationContext();
            // Builds the entity data from the collection's photo history context (empty data when
            // there is no collection or context), registers it as container data and then starts
            // the activity with the same id, so the data must be stored before the start call.
            EntityData data = prepareData();
            app.addContainerData(1354, data);
            app.startActivity(1354, null, false);
        }
    };

    private View.OnClickListener _headerClicked = new OnSingleClickListener()
    {
        @Override
        public void onSingleClick(View v)
        {
            try
            {
                // Exceptions are routed to the shared handler because a click listener cannot
                // propagate them.
                handleHeaderClicked();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private OnEntityDeleted _photoDeleted = new OnEntityDeleted()
    {

        @Override
        public void deleteAll()
                throws Exception
        {
        }

        @Override
        public void deleted(IContentItem contentItem)
                throws Exception
        {
            // The content panel reports deletions as IContentItem; items are cast back because the
            // panel is filled from the collection's IBinaryFile list.
            IBinaryFile photo = (IBinaryFile)contentItem;
            handlePhotoDeleted(photo);
        }

    };

    public BinaryEditView(Context context)
    {
        // Delegates with a null AttributeSet, so this path keeps _canAddFile false and builds the
        // photo-mode header.
        this(context, (AttributeSet)null);
    }
    public BinaryEditView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The extension must exist before initialize, because initialize registers the title label
        // with it.
        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }
    /**
     * Field initializers run after the superclass constructor but before the constructor bodies,
     * so the translated default title is already set when initialize creates the title and content
     * panel.
     */
    private String _titleName = Dictionary.getInstance().translate("b1e8c275-4541-458b-acd9-a3101f054c82","Plik", ContextType.UserMessage);
    private boolean _canAddFile;

    public BinaryEditView(Context context, boolean canAddFile){
        super(context, (AttributeSet)null);
        // _canAddFile must be assigned before initialize, since createHeader and createPhotoChoice
        // read it to pick the caption, icons, selection handler and whether a history button is
        // added.
        _canAddFile = canAddFile;
        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }


    /**
     * Callback used in photo mode; every selection goes through the age check.
     */
    private OnSelectedPhoto _photoSelectedValue = new OnSelectedPhoto() {
        @Override
        public void selectedPhoto(PhotoFile photoFile, int dialogChoice) throws Exception {
            handlePhotoSelectedValue(photoFile, dialogChoice);
        }
    };

    /**
     * Callback used in file mode; dialog choice 0 skips the age check.
     */
    private OnSelectedPhoto _fileSelectedValue = new OnSelectedPhoto() {

        @Override
        public void selectedPhoto(PhotoFile photoFile, int dialogChoice) throws Exception {
            handleFileSelectedValue(photoFile, dialogChoice);
        }
    };



    @Override
    public void afterLostFocus(){
        //Brak implementacji
    }


    /**
     * Holds label, required, enabled and validation state; most IValidationInfoSupport members
     * here just delegate to it.
     */
    protected final ControlExtension _controlExtension;

    /**
     * Pobiera rozszerzenie walidacji dla tej kontrolki.
     *
     */
    @Override
    public IControlExtension getControlExtension() {
        return _controlExtension;
    }

    /**
     * Pobiera tekst wyświetlany obok kontrolki.This inserted text is used
     * as a name of this edit view in a validation error/warning/other
     * messages.
     */
    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    /**
     * Określa tekst wyświetlany obok kontrolki.This inserted text is
     * used as a name of this edit view in a validation error/warning/other
     * messages.
     */
    @Override
    public void setLabelText(String value) {
        // Sets the label text through the extension with the fixed arguments 0 and
        // ControlType.TextBox.
        _controlExtension.setLabelText(value, 0, ControlType.TextBox);
    }

    /**
     * Pobiera wartość określającą informację wyświetlaną obok kontrolki.
     */
    @Override
    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    /**
     * Określa wartość informację wyświetlanej obok kontrolki.
     */
    @Override
    public void setNotificationInfo(String value) {
        _controlExtension.setNotificationInfo(value);
    }

    /**
     * Pobiera wartości definiujące informacje walidacyjne dla tej kontrolki.
     *
     * @return
     * @throws Exception
     */
    @Override
    @NonNull
    public List<PropertyValidation> getValidationInfo() throws Exception {
        // Always returns a list; it stays empty when validation is disabled on the extension.
        List<PropertyValidation> resultList = new ArrayList<PropertyValidation>();
        if (_controlExtension.isValidationEnabled())
        {
            boolean priorityOnRead = false;
            // A hard required flag of true replaces binding-based validation with the built-in
            // non-empty check; a hard value of false falls through to the bindings.
            if (_hardRequired != null && _hardRequired == true)
            {
                PropertyValidation validation = getControlValidationInfo();
                if (validation != null)
                {
                    resultList.add(validation);
                }
                priorityOnRead = true;
            }
            else if (_bindings != null && !_bindings.isEmpty())
            {
                // Only bindings with a validated object contribute, and null validations are
                // skipped.
                for (Binding binding : _bindings)
                {
                    if (binding.getValidatedObject() != null)
                    {
                        PropertyValidation validation = binding.getValidation();
                        if (validation != null)
                        {
                            resultList.add(validation);
                        }
                    }
                }
                // Set even when no binding produced a result, so the extension receives the list
                // (possibly empty) and is cleared of stale results.
                priorityOnRead = true;
            }

            // The external OnControlValidation result is added on top of either source above.
            PropertyValidation validation = getControlPropertyValidation();
            if (validation != null)
            {
                resultList.add(validation);
                priorityOnRead = true;
            }

            // Publishes the list to the extension and refreshes the drawable state only when some
            // source ran; otherwise the extension keeps its previous validation collection.
            if (priorityOnRead)
            {
                _controlExtension.setValidationInfoCollection(resultList);
                refreshDrawableState();
            }
        }
        return resultList;
    }

    /**
     * Pobiera kontrolkę, która będzie używana w panelu walidacyjnym.
     */
    @Override
    public IControl getValidationView() {
        return _controlExtension.getValidationView();
    }

    /**
     * Określa kontrolkę, która będzie używana w panelu walidacyjnym.
     */
    @Override
    public void setValidationView(IControl value) {
        _controlExtension.setValidationView(value);
    }

    public List<IBinaryFileCollection> getValueCollection() {
        return null;
    }

    public void setValueCollection(ArrayList<IBinaryFileCollection> value) {
        return;
    }
    /**
     * Pobiera tryb kontrolki dialogu.
     */
    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    /**
     * Określa tryb kontrolki dialogu.
     */
    @Override
    public void setDialogMode(boolean value) {
        _controlExtension.setDialogMode(value);
    }

    /**
     * Pobiera informację czy ma być ukrywana informacja walidacyjna.
     */
    @Override
    public boolean isHideValidation() {
        return _controlExtension.isHideValidation();
    }

    /**
     * Określa informację czy ma być ukrywana informacja walidacyjna.
     */
    @Override
    public void setHideValidation(boolean value) {
        _controlExtension.setHideValidation(value);
    }

    /**
     * Pobiera informacje czy kontrolka jest wymagna przed walidacją.
     */
    @Override
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    /**
     * Określa informacje czy kontrolka jest wymagna przed walidacją.
     */
    @Override
    public void setRequired(boolean value)
    {
        // Ignored while a hard required value is set, which keeps setHardRequired authoritative.
        if (_hardRequired == null)
        {
            _controlExtension.setRequired(value);
        }
    }

    @Override
    public void onError(Object Sender) throws Exception {
        // Copies the extension's current error texts to the choice button before forwarding the
        // error, so the button shows the latest messages.
        List<String> error = _controlExtension.getErrorTextList();
        _photoChoiceView.setErrorTextList(error);
        _photoChoiceView.onError(Sender);
    }

    @Override
    public void setCanBeEnabled(boolean value){
        // Re-applies the last requested enabled state when allowed; disallowing forces the
        // disabled look without changing _enabled.
        _canBeEnabled = value;
        if (_canBeEnabled){
            enable(_enabled);
        }
        else{
            enable(false);
        }
        super.setCanBeEnabled(value);
    }

    /**
     * Określa źródło danych dla kontrolki.
     *
     * @param getter
     * @throws Exception
     */
    public void setDataSource(IBinaryFileCollection getter) throws Exception {
        _collection = getter;
        // The collection's list is sorted in place, so the order the user sees and the order
        // handlePhotoDeleted renumbers in both follow PhotoFileComparator.
        List<? extends IBinaryFile> photos = _collection.getCollection();
        Collections.sort(photos, new PhotoFileComparator());
        // The collection decides the required flag unless setHardRequired has fixed it.
        if (_hardRequired == null)
        {
            boolean requred = _collection.isRequired();
            _controlExtension.setRequired(requred);
        }
        // The choice button is told the inverse: a multi collection means single-photo mode is
        // off.
        setMultiChoiceMode(_collection.isMulti());
        // Draws the bound items immediately; before this call the content panel shows nothing.
        refreshContentPanel();
    }

    /**
     * Określa katalog, w którym znajdują się wszystkie zdjęcia. Ten katalog
     * będzie przekazywany do kontrolki PhotoChoiceButton wyświetlającej
     * dialog z wyborem zdjęcia z galerii.
     *
     * @param directory
     */
    public void setDirectory(File directory) {
        _directory = directory;
        // Guards the case where the button is not built yet; createPhotoChoice and
        // createHistoryPhotoView read _directory when they are created.
        if (_photoChoiceView != null) {
            _photoChoiceView.setDirectory(directory);
        }
    }

    /**
     * Włącza/wyłącza walidację kontrolki.
     *
     * @param enable
     */
    @Override
    public void setEnableValidation(boolean enable){
        _controlExtension.setValidationEnabled(enable);
    }

    @Override
    public void setEnabled(boolean enable) {
        // Requests are dropped entirely when the control cannot be enabled, or when a hard enabled
        // value locks it.
        if (_canBeEnabled){
            if (_hardEnabled == null){
                _enabled = enable;
                enable(_enabled);
            }
        }
    }

    /**
     * Blokuje/odblokowuje definitywnie kontrolkę.
     *
     * @param enabled
     */
    @Override
    public void setHardEnabled(Boolean enabled) {
        // Clears the lock so setEnabled is not blocked, applies the value, then locks it; with
        // _canBeEnabled false the value is stored as the lock but the state itself is not changed.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    /**
     * Ustawia obowiązkowość wprowadzania danych na kontrolce.
     *
     * @param required
     */
    @Override
    public void setHardRequired(Boolean required)
    {
        // Same unlock, apply, lock sequence as setHardEnabled, needed because setRequired ignores
        // calls while _hardRequired is non-null.
        _hardRequired = null;
        setRequired(required);
        _hardRequired = required;
    }

    /**
     * Ustawia ograniczenie wieku dodawanego zdjęcia w godzinach.
     *
     * @param value
     */
    public void setLimitHour(Integer value)
    {
        _limitHour = value;
    }

    /**
     * Ustawia drawable używany do tła głównego panelu.
     *
     * @param drawable
     */
    public void setMainPanelBackgroundDrawable(Drawable drawable)
    {
        _mainPanel.setBackground(drawable);
    }

    /**
     * Ustawia sposób wyboru zdjęć, czy zdjęć ma być wiele czy tylko jedno.
     *
     * @param multiChoice
     */
    public void setMultiChoiceMode(boolean multiChoice) {
        // Requires the header to exist, which initialize guarantees.
        _photoChoiceView.setSinglePhoto(!multiChoice);
    }

    /**
     * Dodaje metody obsługi zdarzenia kontrolki związanego walidacją.
     *
     * @param value
     */
    @Override
    public void setOnControlValidation(OnControlValidation value) {
        this._onControlValidation = value;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck value) {
        //Brak implementacji
    }

    /**
     * Ustawia model który podaje wartość daty dla walidacji zdjęć.
     *
     * @param model
     */
    public void setOnValidateDateParam(OnValidateDateParam model)
    {
        this._validateDateParam = model;
    }

    /**
     * Ustawia/czyści tytułu dla kontrolki.
     *
     * @param value
     */
    public void setShowTitle(boolean value) {
        // Hiding the title also detaches it from the extension, so it no longer acts as the
        // extension's label.
        _title.setVisible(value);
        if (value){
            _controlExtension.setLabel(_title);
        }
        else{
            _controlExtension.setLabel(null);
        }
    }

    /**
     * Ustawia tytuł dla kontrolki.
     * @param titleName
     */
    public void setTitleName(String titleName)
    {
        _titleName = titleName;
        _title.setText(_titleName);
    }

    /**
     * Określa kolor czcionki tytułu kontrolki.
     *
     * @param value
     */
    public void setTitleTextColor(int value)
    {
        _title.setTextColor(value);
    }

    /**
     * Przekazuje informację o widoczności kontrolki.
     *
     * @param visible
     */
    @Override
    public void setVisible(boolean visible)
    {
        super.setVisible(visible);
        _controlExtension.setVisible(visible);
    }

    /**
     * Obsługuje informację o wybranym pliku.
     *
     * @param photoFile
     * @param dialogChoice
     * @throws Exception
     */
    protected void handleFileSelectedValue(PhotoFile photoFile, int dialogChoice) throws Exception {
        Context context = this.getContext();
        // A null file means the picker could not open it; the user gets a short toast and nothing
        // is added.
        if (photoFile == null) {
            Toast.makeText(context, _cannotOpenFileError2, Toast.LENGTH_SHORT).show();
        }
        else {
            // Choice 0 adds the file without any age check; any other choice goes through
            // checkExpirationDate, which also adds and refreshes on success.
            if(dialogChoice == 0){
                addPhoto(photoFile);
                refreshContentPanel();
            }
            else {
                checkExpirationDate(photoFile, dialogChoice);
            }
        }
    }

    /**
     * Obsługuje kliknięcie w nagłówek kontrolki.
     *
     */
    protected void handleHeaderClicked() {
        // Tapping the header behaves like tapping the choice button, after first passing the
        // current error texts to it.
        List<String> error = _controlExtension.getErrorTextList();
        _photoChoiceView.setErrorTextList(error);
        _photoChoiceView.performClick();
    }

    /**
     * obsługuje powiadomienie o usunięciu zdjęcia.
     *
     * @throws Exception
     */
    protected void handlePhotoDeleted(IBinaryFile photo)
            throws Exception
    {
        // Deletion is a soft flag: the item stays in the list but is skipped by counting,
        // numbering and sequencing.
        photo.setIsDeleted(true);

        List<? extends IBinaryFile> collection = _collection.getCollection();
        // Renumbers the remaining items 1..n in list order, e.g. sequences 1,2,3 with the second
        // deleted become 1,2.
        int index = 1;
        for (IBinaryFile mapping: collection)
        {
            boolean isDeleted = mapping.isDeleted();
            if (!isDeleted)
            {
                mapping.setSequence(index);
                index++;
            }
        }

        // The view is refreshed before the collection updates its deleted marker.
        refreshContentPanel();
        _collection.updateDeletedMarker();
    }

    /**
     * Obsługuje informację o wybranym zdjęciu z galerii.
     *
     * @param photoFile
     * @param dialogChoice
     * @throws Exception
     */
    protected void handlePhotoSelectedValue(PhotoFile photoFile, int dialogChoice) throws Exception {
        // Shows a short toast for an unreadable photo and stops.
        if (photoFile == null){
            Context context = this.getContext();
            Toast.makeText(context, _cannotOpenFileError, Toast.LENGTH_SHORT).show();
            return;
        }
        checkExpirationDate(photoFile, dialogChoice);
    }

    /**
     * Dodaje nowe zdjęcie do listy.
     *
     * @param photoFile
     * @throws Exception
     */
    private void addPhoto(PhotoFile photoFile) throws Exception {
        // Null input adds nothing.
        if (photoFile != null) {
            String ext = photoFile.getFileType();
            // Sequence is one past the count of non-deleted items, e.g. 3 live and 2 deleted items
            // give 4.
            Integer sequence = findNextSequence();
            String existingFilePath = photoFile.getFileName();
            String filename;

            // Items with a thumbnail get a generated name; others keep their existing path as the
            // name.
            if(photoFile.getThumbnail() != null) {
                Integer photoNumber = findNextPhotoNumber();
                 filename = getFileName(photoNumber, ext);
            }
            else {
                filename = existingFilePath;
            }

            // The collection creates and stores the new entry; callers must refresh the view
            // afterwards.
            _collection.createNewBinaryFile(photoFile, filename, existingFilePath, sequence);
        }
    }

    /**
     * Sprawdza wybrane zdjęcie z limitem na datę wykonania zdjęcia. W
     * przypadku braku limitu lub zdjęcia nie starszego niż limit, zdjęcie
     * dodawane jest do listy.
     *
     * @param photoFile
     * @param dialogChoice
     * @throws Exception
     */
    private void checkExpirationDate(PhotoFile photoFile, int dialogChoice) throws Exception {
        Date compareDate = photoFile.getLastModificationDate();
        Date limitDate = getLimitPhotoDate(dialogChoice);
        // Equivalent to "no limit, or modified at or after the limit", e.g. with a 24-hour limit a
        // photo modified 30 hours ago is rejected and one modified 2 hours ago is added.
        if ((limitDate != null && compareDate.compareTo(limitDate) >= 0) || limitDate == null) {
            addPhoto(photoFile);
            refreshContentPanel();
        }
        else {
            Context context = this.getContext();
            // A rejected photo is not added, and a long toast tells the user why.
            Toast.makeText(context, _photoIsTooOld, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tworzy panel zawartości z zawartością czyli zdjęciami.
     * @param context
     * @param mainPanel
     */
    private void createContent(Context context, LinearLayout mainPanel) {
        _contentPanel = new ContentView(context);
        // The panel reports deletions back through _photoDeleted and receives this control and the
        // title name.
        _contentPanel.initParams(_photoDeleted, this, _titleName);
        mainPanel.addView(_contentPanel);
    }

    /**
     * Tworzy widok wyświetlany przy pustej liście.
     *
     * @param context
     * @return
     */
    private EmptyView createEmptyListView(Context context) {
        EmptyView emptyView = new EmptyView(context);
        // Starts hidden; refreshContentPanel decides when it appears.
        emptyView.setVisibility(View.GONE);
        emptyView.setBackgroundColor(Color.TRANSPARENT);
        return emptyView;
    }

    /**
     * Tworzy nagłówek kontrolki.
     *
     * @param context
     * @return
     */
    private LinearLayout createHeader(Context context) {
        LinearLayout header = new LinearLayout(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        header.setLayoutParams(params);
        // Vertical padding gives the header a larger tap target, since the whole row is clickable.
        header.setPadding(HeaderHPadding, HeaderVPadding, HeaderHPadding, HeaderVPadding);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setClickable(true);
        header.setOnClickListener(_headerClicked);

        Label headerText = new Label(context);
        params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headerText.setLayoutParams(params);
        headerText.setText(_canAddFile ? HeaderText2 : HeaderText);
        headerText.setTextSize(TitleTextSize);
        headerText.setTextColor(CustomColor.DEFAULT_TEXT_COLOR);
        header.addView(headerText);

        // The history button exists only in photo mode.
        if(!_canAddFile) {
            ImageButton historyView = createHistoryPhotoView(context);
            header.addView(historyView);
        }
        // _photoChoiceView is created here, during initialize, so later setters that use it run
        // after construction.
        _photoChoiceView = createPhotoChoice(context);
        header.addView(_photoChoiceView);

        return header;
    }

    /**
     * Opcjonalne: Tworzy przycisk historii zdjęć.
     *
     * @param context
     * @return
     */
    private ImageButton createHistoryPhotoView(Context context) {
        // A PhotoChoiceButton is reused only for its icon; its click listener is replaced to open
        // the history screen.
        ImageButton historyView = new PhotoChoiceButton(context, _directory);
        historyView.setImageResource(R.drawable.historia_zdjec_blue);
        historyView.setOnClickListener(_historyPhotoClickListener);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        historyView.setLayoutParams(params);
        return historyView;
    }

    /**
     * Tworzy panel
     *
     * @param context
     * @return
     */
    private LinearLayout createMainPanel(Context context) {
        LinearLayout mainPanel = new LinearLayout(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        mainPanel.setLayoutParams(params);
        mainPanel.setOrientation(LinearLayout.VERTICAL);
        // Default background; it can be replaced later through setMainPanelBackgroundDrawable.
        Drawable background = BackgroundFactory.createBackgroundDrawable(context, BackgroundStyle.Address, 0);
        mainPanel.setBackground(background);
        mainPanel.setGravity(Gravity.CENTER_VERTICAL);

        // Child order is header, divider, empty view, then content; refreshContentPanel toggles
        // the last three.
        _header = createHeader(context);
        mainPanel.addView(_header);

        _headerDivider = new VerticalSpacer(context);
        mainPanel.addView(_headerDivider);

        _emptyList = createEmptyListView(context);
        mainPanel.addView(_emptyList);

        createContent(context, mainPanel);

        return mainPanel;
    }

    /**
     * Opcjonalne: Tworzy kontrolkę służącą do umożliwienia wybrania zdjęć.
     *
     * @param context
     * @return
     */
    private PhotoChoiceButton createPhotoChoice(Context context) {
        // Icon and selection callback both depend on _canAddFile, so the file and photo flows
        // never mix.
        PhotoChoiceButton imageView = new PhotoChoiceButton(context, _directory);
        imageView.canAddFile(_canAddFile);
        if(_canAddFile) {
            imageView.setImageResource(R.drawable.dodawanie_pliku);
        }else{
            imageView.setImageResource(R.drawable.dodawanie_zdjec);
        }
        imageView.setOnSelectedPhoto(_canAddFile ? _fileSelectedValue : _photoSelectedValue);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(params);

        return imageView;
    }

    /**
     * Tworzy etykietę tytułu kontrolki.
     *
     * @param context
     * @return
     */
    private Label createTitle(Context context) {
        // White bold title at fixed size 14; initialize also registers it as the extension's
        // label.
        Label title = new Label(context);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(params);
        title.setTextColor(Color.WHITE);
        title.setText(_titleName);
        title.setTypeface(Typeface.BOLD);
        title.setTextSize(14);
        title.setPadding(ViewSettings.TitleHorizontalPadding, 0, ViewSettings.TitleHorizontalPadding, 0);

        return title;
    }

    /**
     * Odblokowuje/blokuje kontrolkę.
     *
     * @param enabled
     */
    private void enable(boolean enabled) {
        // Header visibility always follows the requested state, even while a hard lock is in
        // place, so a disabled control offers no add or history buttons.
        _header.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // The extension, _enabled and the content panel's read-only flag change only when no hard
        // lock is set.
        if (_hardEnabled == null) {
            _controlExtension.setEnabled(enabled);
            _enabled = enabled;

            // Set here as well as in refreshContentPanel, because the refresh does nothing before
            // a collection is bound.
            _contentPanel.setReadOnly(!enabled);

            try {
                refreshContentPanel();
            }
            catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }

    /**
     * Zwraca kolejny numer dla nowego zdjęcia. Wyszukuje największy numer na
     * liście i inkrementowana go.
     *
     * @return
     */
    private Integer findNextPhotoNumber() {
        // Starts at 0 so an empty or all-deleted list gives number 1.
        Integer maxNumber = 0;
        // The loop keeps the last run of digits in each name, e.g. "Photo 12 v3.jpg" yields 3, and
        // names without digits are skipped.
        Pattern pattern = Pattern.compile("[0-9]{1,}");
        List<? extends IBinaryFile> photos = _collection.getCollection();
        for (IBinaryFile photo : photos) {
            boolean isDeleted = photo.isDeleted();
            if (!isDeleted) {
                String filename = photo.getName();
                String found = null;
                Matcher matcher = pattern.matcher(filename);
                while (matcher.find()) {
                    found = matcher.group();
                }
                if (found != null) {
                    // A digit run beyond the int range makes Integer.valueOf throw
                    // NumberFormatException.
                    Integer value = Integer.valueOf(found);
                    maxNumber = Math.max(maxNumber, value);
                }
            }
        }
        // One above the highest live number, e.g. live names with numbers 3 and 7 give 8; numbers
        // of deleted items can be reused.
        return maxNumber + 1;
    }

    /**
     * Zwraca kolejny numer dla nowej pozycji na podstawie liczby
     * nieusuniętych pozycji.
     *
     * @return
     */
    private Integer findNextSequence() {
        // Counts live items starting from 1, so the result is always the live count plus one.
        Integer sequence = 1;
        List<? extends IBinaryFile> photos = _collection.getCollection();
        for (IBinaryFile photo : photos) {
            boolean isDeleted = photo.isDeleted();
            if (!isDeleted) {
                sequence = sequence + 1;
            }
        }
        return sequence;
    }

    /**
     * Pobiera ilość nieusuniętych elementów w kolekcji.
     *
     * @return
     */
    private int getCollectionSize()
    {
        // Live item count used for the required check and by the choice button.
        int size = 0;
        List<? extends IBinaryFile> photos = _collection.getCollection();
        for (IBinaryFile photo : photos)
        {
            if (!photo.isDeleted()) {
                size++;
            }
        }
        return size;
    }

    /**
     * Pobiera wynik walidacji kontrolki przekazanej z zewnątrz.
     *
     * @return
     * @throws Exception
     */
    private PropertyValidation getControlPropertyValidation() throws Exception {
        PropertyValidation result = null;
        if (_onControlValidation != null)
        {
            // Asks the external callback about property "TextValue" with an empty value; returns
            // null when no callback is set.
            result = _onControlValidation.validateControlProperty(this, "TextValue", "");
        }
        return result;
    }

    /**
     * Tworzy obiekt walidujący obecność pliku w kontrolce.
     *
     * @return
     */
    private PropertyValidation getControlValidationInfo() {
        // Built fresh on every validation pass from the current live count.
        PropertyValidation result = new PropertyValidation();
        result.setPropertyName(ControlValidationName);

        List<ValidationInfo> list = result.getValidationInfoCollection();
        int photosCount = getCollectionSize();
        // Zero live items produces a single error entry.
        if (photosCount == 0) {
            ValidationInfo info = new ValidationInfo();
            info.setValidationType(ValidationType.Error);
            info.setMessage(ControlRequirementErrorMessage);
            list.add(info);
        }

        // When there is no error an empty ValidationInfo is added, so the returned collection is
        // never empty.
        if (result.getValidationInfoCollection().isEmpty()) {
            ValidationInfo info = new ValidationInfo();
            list.add(info);
        }

        return result;
    }

    /**
     * Zwraca nazwę pliku na podastawie wzorca.
     *
     * @param photoNumber
     * @param extension
     * @return
     */
    private String getFileName(Integer photoNumber, String extension)
    {
        // Example: number 8 and extension ".jpg" give the pattern text, a space, then "8.jpg"; the
        // extension is appended without any separator.
        StringBuilder fileName = new StringBuilder(FilenamePattern);
        fileName.append(' ');
        fileName.append(photoNumber);
        fileName.append(extension);
        String result = fileName.toString();
        return result;
    }

    /**
     * Zwraca wynik modelu przekazanego do kontrolki, jeżeli model istnieje.
     * W przeciwnym razie limitem jest bieżąca data pomniejszona o wartość
     * ograniczenia podanego w godzinach (brak limitu, gdy dialogChoise
     * wynosi 1, a ograniczenie 0).
     *
     * @param dialogChoise
     * @return
     */
    private Date getLimitPhotoDate(int dialogChoise) {
        Date limitStamp = null;
        // The model wins over _limitHour whenever it is set, and its result may itself be null.
        if (_validateDateParam != null)
        {
            limitStamp = _validateDateParam.validate();
        }
        else if (_limitHour != null) {
            // Dialog choice 1 with a zero-hour limit means no limit; zero hours with any other
            // choice sets the limit to the current moment.
            if (dialogChoise != 1 || _limitHour != 0) {
                Calendar limitDate = GregorianCalendar.getInstance();
                // Example: _limitHour 24 moves the limit 24 hours back from the current time.
                limitDate.add(Calendar.HOUR_OF_DAY, -_limitHour.intValue());
                limitStamp = new Date(limitDate.getTime());
            }
        }
        return limitStamp;
    }

    /**
     * Wykonuje operacje inicjalizujące kontrolkę.
     *
     * @param context
     */
    private void initialize(Context context)
    {
        // Kept for the history listener, which needs the application context.
        _context = context;

        this.setOrientation(VERTICAL);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

        // The title is added first so it sits above the main panel in this vertical layout.
        _title = createTitle(context);
        this.addView(_title);
        _controlExtension.setLabel(_title);

        // Building the main panel creates the header, choice button and content panel, so the
        // setters that touch them depend on this having run.
        _mainPanel = createMainPanel(context);
        this.addView(_mainPanel);
    }

    /**
     * Pobiera kontekst danych
     *
     * @return
     */
    private EntityData prepareData()
    {
        EntityData data = new EntityData();
        // Without a collection or history context the data is returned empty.
        if (_collection != null) {
            IPhotoHistoryContext valueProvider = _collection.getPhotoHistoryContext();
            if (valueProvider != null) {
                valueProvider.fillEntityData(data);
            }
        }

        return data;
    }

    /**
     * Odświeża wyświetlane zdjęcia.
     *
     * @throws Exception
     */
    private void refreshContentPanel() throws Exception
    {
        Context context = this.getContext();
        // Silent no-op until both the content panel and the collection exist.
        if (_contentPanel != null && _collection != null) {
            // Items are editable only when the control is enabled and the collection itself is not
            // read-only.
            boolean enabled = _enabled && !_collection.isReadOnly();
            boolean anyElement = false;
            _contentPanel.setReadOnly(!enabled);

            List<? extends IBinaryFile> photos = _collection.getCollection();
            // The rebuild returns the number of items placed, so any value above zero means the
            // list has content.
            int itemIndex = _contentPanel.rebuildContentPanel(context, photos);
            anyElement = itemIndex > 0;
            boolean headerVisible = _header.getVisibility() == View.VISIBLE;

            // The divider appears only between a visible header and a non-empty list.
            int visibility = headerVisible && anyElement ? View.VISIBLE : View.GONE;
            _headerDivider.setVisibility(visibility);

            // The content panel is shown only when it holds items.
            visibility = anyElement == false ? View.GONE : View.VISIBLE;
            _contentPanel.setVisibility(visibility);

            // The empty view is shown only when there are no items and no header, e.g. in a
            // disabled control bound to an empty collection.
            visibility = (anyElement == false && headerVisible == false) ? View.VISIBLE : View.GONE;
            _emptyList.setVisibility(visibility);

            // Runs last so the button sees the count after this refresh.
            updatePhotoCollectionSize();
        }
    }

    /**
     * Aktualizuje w kontrolce selekcji zdjęć ilość zdjęć na liście.
     */
    private void updatePhotoCollectionSize() {
        // Skipped before the choice button exists; the live count is pushed to it so it knows how
        // many items are already listed.
        if (_photoChoiceView != null) {
            int size = getCollectionSize();
            _photoChoiceView.setPhotoCollectionSize(size);
        }
    }

}
