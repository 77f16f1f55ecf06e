/*
 * Shows a set of binary files as a list or a grid, with an optional footer for switching mode, and
 * opens a chosen file in a suitable viewer. setDataSource copies the files into an internal list,
 * and updateViews places the current display view and an empty view in the inner layout and passes
 * them the data. Selecting a row opens a DetailsView dialog. A review click is routed by file type
 * to the HTML, media, image or generic file viewer. A file with no local path goes to image
 * review, and the activity result from that review writes the returned path back onto the item.
 * Enabled and visible states can be locked by the hard setters.
 */
package zallatia.controls.binaryfile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IPresentationBinaryBagContent;
import zallatia.common.OnActivityResult;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.files.BinaryFileType;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.Unit;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.IApplication;
import zallatia.controls.IMenuSupport;
import zallatia.controls.R;
import zallatia.controls.binaryfile.listeners.OnSelectedBinaryFile;
import zallatia.controls.binaryfile.listeners.OnViewModeChanged;
import zallatia.controls.binaryfile.views.DetailsView;
import zallatia.controls.binaryfile.views.Footer;
import zallatia.controls.binaryfile.views.IDisplayView;
import zallatia.controls.binaryfile.views.ViewMode;
import zallatia.controls.binaryfile.views.list.ListView;
import zallatia.controls.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Widok prezentacji plików binarnych.
 *
 */
public class BinaryFileView extends LinearLayout implements IControl, IMenuSupport, IControlContainer, IPresentationBinaryBagContent {

    /**
     * Translated once when the class loads, and shown in a toast when no installed app can open
     * the chosen file.
     */
    private static final String NO_APP_ERROR = Dictionary.getInstance().translate("1fa5ec4c-d66b-46b7-a564-6b66693e21ca",
            "Brak aplikacji do podglądu wybranego pliku.", ContextType.UserMessage);
    /**
     * Random per-instance id, returned by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    /**
     * Returned as is by getMenuItems; nothing in this class adds items, so callers fill the list
     * directly.
     */
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    private IApplication _application;
    /**
     * Current display view, obtained from the factory in setViewMode; updateViews puts it into
     * _viewLayout.
     */
    private IDisplayView _view;
    /**
     * When false, the control is disabled whatever _enabled holds; the requested state stays in
     * _enabled so it can be restored later.
     */
    private boolean _canBeEnabled = true;
    private View _emptyView;
    /**
     * Own list refilled by copying in setDataSource, so later changes to the caller's list are not
     * seen here.
     */
    private List<IBinaryFile> _dataSource = new ArrayList<>();
    private boolean _enabled = true;
    /**
     * Null means no lock; once setHardEnabled stores a value, plain setEnabled calls are dropped.
     */
    private Boolean _hardEnabled;
    /**
     * Item sent to image review; handleDownloadedFile gives it the returned path and then clears
     * it.
     */
    private IBinaryFile _currentItem;
    private OnEnabledChanged _enabledChanged;
    private DetailsView _detailsView;
    /**
     * Only stored for getValue/setValue; the files shown come from setDataSource.
     */
    private Object _value;
    private boolean showFooter = true;

    /**
     * listener odpowiedzialny za kliknięcie podglądu pliku
     */
    private OnSelectedBinaryFile _onReviewClicked = new OnSelectedBinaryFile() {
        @Override
        public void selectedFile(IBinaryFile item) throws Exception {
            handleSelectedFile(item);
        }
    };

    /**
     * Created in initialize with both listeners; it keeps one view per mode.
     */
    private ViewFactory _viewFactory;

    private Unit _minHeight;

    private Unit _minWidth;

    /**
     * listener odpowiedzialny za kliknięcie pliku
     */
    private final OnSelectedBinaryFile _onSelectedBinaryFile = new OnSelectedBinaryFile() {
        @Override
        public void selectedFile(IBinaryFile item) throws Exception {
            selectedBinaryFile(item);
        }
    };

    /**
     * listener wyniku aktywności podglądu pliku
     */
    private OnActivityResult _onActivityResult = new OnActivityResult() {
        @Override
        public void closed(int requestCode, int resultCode, Intent data) throws Exception {
            // Any other result code leaves _currentItem set until a later successful result clears
            // it.
            if (resultCode == Activity.RESULT_OK) {
                handleDownloadedFile(data);
            }
        }
    };
    private ViewMode _viewMode = ViewMode.ListView;
    private LinearLayout _viewLayout;
    private Footer _footer;

    /**
     * listener odpowiedzialny za zmianę widoku
     */
    private final OnViewModeChanged _onViewModeChanged = new OnViewModeChanged() {
        @Override
        public void viewModeChanged(ViewMode viewMode) {
            setViewMode(viewMode);
        }
    };
    private OnVisibleChanged _visibleChanged;
    private Boolean _hardVisible;

    public BinaryFileView(Context context) {
        super(context);
        initialize(context);
    }

    public BinaryFileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * The footer flag is set before initialize because initialize decides whether the footer is
     * added; calling setShowFooter afterwards does not add or remove it.
     */
    public BinaryFileView(Context context, boolean showFooter) {
        super(context);
        setShowFooter(showFooter);
        initialize(context);
    }

    /**
     * Zwraca miniaturkę rodzaju pliku. Zwraca miniaturkę pustego dokumentu jeśli nie będzie można określić typu.
     *
     * @param binaryFile   plik binarny dla którego zwrócona zostanie miniatura
     * @param forMergePdf informacja czy plik ma zostać wykorzystanaty do mergowania
     * @return miniaturka dla pliku
     */
    public static Bitmap getThumbnailByFileType(IBinaryFile binaryFile, boolean forMergePdf) {

        // Matching is exact and case-sensitive on the extension including the dot, so for example
        // ".PDF" or ".docx" get default_icon.
        String fileType = binaryFile.getFileType();
        int identifier;

        if (fileType == null)
            identifier = R.drawable.default_icon;

        else {
            if (fileType.equals(".doc"))
                identifier = R.drawable.doc_icon;
            else if (fileType.equals(".pdf"))
                identifier = R.drawable.pdf_icon;
            else if (fileType.equals(".ppt") || fileType.equals(".pptx"))
                identifier = R.drawable.ppt_icon;
            else if (fileType.equals(".xls"))
                identifier = R.drawable.xls_icon;
            else
                identifier = R.drawable.default_icon;
        }

        Bitmap result;

        // The merge flag only selects which BitmapManager lookup is used for the same resource id.
        if (forMergePdf)
            result = BitmapManager.getInstance().getResourceBitmapForMerge(identifier);
        else
            result = BitmapManager.getInstance().getResourceBitmap(identifier);

        return result;
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws LibraryException {

    }

    @Override
    public void clear() {
    }

    /**
     * Oblicza sumaryczną wysokość prezentowanych załączników w widoku
     *
     * @return wysokość załączników
     */
    @Override
    public int getContentHeight() {
        // Adds each row's natural height plus one divider per row; for example 3 rows of 48 px
        // with a 1 px divider give 3 * 48 + 3 = 147.
        int result = 0;
        final ListAdapter listAdapter = ((ListView) _view).getAdapter();

        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh by the adapter with no recycled view and measured
            // unconstrained, so its natural height is used regardless of the current layout.
            View viewItem = listAdapter.getView(i, null, (ListView) _view);
            viewItem.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            result += viewItem.getMeasuredHeight();
            result += ((ListView) _view).getDividerHeight();
        }

        return result;
    }

    @Override
    public Unit getControlHeight() {
        // Measured pixels are converted through DisplayMeasure; the result is zero until the view
        // has been measured.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        // The identifier lives in a view tag under R.id.controlIdentifier, written by
        // setControlIdentifier.
        return (String) getTag(R.id.controlIdentifier);
    }

    @Override
    public void setControlIdentifier(String controlIdentifier) {
        this.setTag(R.id.controlIdentifier, controlIdentifier);
    }

    @Override
    public IControl getControlParent() {
        IControl controlParent = null;
        ViewParent parent = getParent();

        // Only a direct parent that is itself an IControl counts; otherwise null is returned.
        if (parent instanceof IControl) {
            controlParent = (IControl) parent;
        }

        return controlParent;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    /**
     * Zwraca wskazanie, czy widok zawiera dolny panel z przyciskami do zmiany wyświetlania.
     *
     * @return true jeżeli należy pokazać, false - ukryć
     */
    public boolean getShowFooter() {
        return showFooter;
    }

    /**
     * Ustawia wskazanie, czy widok zawiera dolny panel z przyciskami do zmiany wyświetlania.
     *
     * @param showFooter wskazanie
     */

    public void setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setVisible(boolean visible) {
        Boolean hardVisible = _hardVisible;

        try {
            // A stored hard visibility lock blocks both the change and the listener call; hidden
            // means GONE, so the control takes no layout space.
            if (hardVisible == null) {
                if (visible)
                    this.setVisibility(View.VISIBLE);
                else
                    this.setVisibility(View.GONE);

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(visible);
                }
            }
        } catch (Exception ex) {
            // Listener exceptions go to ExceptionHandler and are not propagated to the caller.
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    public void removeControl(IControl control) {

    }

    @Override
    public void setCanBeEnabled(boolean canBeEnabled) {
        _canBeEnabled = canBeEnabled;

        // Re-allowing restores the last value given to setEnabled instead of forcing true.
        if (_canBeEnabled)
            enable(_enabled);
        else
            enable(false);
    }

    public void setDataSource(final List<IBinaryFile> dataSource) {
        // Contents are copied, so the caller's list must not be null, because addAll would throw.
        _dataSource.clear();
        _dataSource.addAll(dataSource);

        updateViews();
    }

    public void setEmptyInfoText(String message) {
        // The empty view is created lazily; the cast holds because it is an EmptyView.
        initializeEmptyView();
        ((TextView) _emptyView).setText(message);
    }

    @Override
    public void setEnabled(boolean enabled) {
        Boolean hardEnabled = _hardEnabled;

        // While locked the request is not even remembered in _enabled. Without a lock the value is
        // always stored but only applied when _canBeEnabled allows it.
        if (hardEnabled == null) {
            _enabled = enabled;

            if (_canBeEnabled)
                enable(enabled);
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // Any earlier lock is cleared so the value is applied, then the lock is stored. From then
        // on plain setEnabled calls are ignored.
        _hardEnabled = null;
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // Unlike setHardEnabled, the earlier lock is not cleared first, so visibility changes only
        // when no lock was stored before; the new value then becomes the lock.
        setVisible(visible);
        _hardVisible = visible;
    }

    @Override
    public void setMinHeight(Unit height) {
        _minHeight = height;
        // The unit length is treated as dip and scaled to pixels before being set as the minimum
        // size.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit width) {
        _minWidth = width;
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged onEnabledChanged) {
        _enabledChanged = onEnabledChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {

    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged onVisibleChanged) {
        this._visibleChanged = onVisibleChanged;
    }

    public void setViewMode(ViewMode viewMode) {
        this._viewMode = viewMode;
        // The factory returns its cached instance for the mode, so switching modes reuses the same
        // view objects.
        _view = _viewFactory.getView(getContext(), _viewMode);

        // updateViews then swaps the view into the layout, updates the footer selection and hands
        // over the data.
        updateViews();
    }

    /**
     * Wyślenie żądania wrewizowania pliku do dopasowanej aplikacji.
     *
     * @param item wybrany z listy plik.
     */

    protected void reviewBinaryFile(IBinaryFile item) {
        BinaryFileType binaryFileType = item.getBinaryFileType();

        // A type with no case below does nothing.
        switch (binaryFileType) {

            case File:
                // File items whose attribute value type id is 16 go to the HTML viewer; all other
                // File items go to the generic viewer.
                if (item.getAttributeValueTypeId() == 16)
                    showHTML(item);
                else
                    showFile(item);

                break;
            case HTML:
                showHTML(item);
                break;
            case Media:
                showMedia(item);
                break;
            case Photo:
                showImage(item);
                break;
        }
    }

    /**
     * Wyświetlanie szczegółów wybranego pliku.
     *
     * @param item wybrany plik
     */
    protected void selectedBinaryFile(IBinaryFile item) throws Exception {
        // The path is resolved before the dialog opens, so the details reflect a local copy
        // fetched since the list was loaded.
        lookUpDownloadedFile(item);
        // The dialog view is created once and reused; only its item is replaced on each selection.
        if (_detailsView == null) {
            Context context = getContext();
            _detailsView = new DetailsView(context, _onReviewClicked);
        }

        _detailsView.setBinaryFileItem(item);
        _detailsView.showDialog();
    }

    /**
     * Ustawiamy atrybuty aktywności.
     *
     * @param enable Wskazanie czy aktywny.
     */
    private void enable(boolean enable) {
        // Calls the base setter directly so the lock and _canBeEnabled checks in the override are
        // not applied again.
        super.setEnabled(enable);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enable);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Obsługa pobranego pliku
     *
     * @param data dane przekazane przez aktywność.
     */
    private void handleDownloadedFile(Intent data) {
        if (_currentItem != null) {
            // The returned path is used only if the item still had none; in every case
            // _currentItem is cleared and the views are rebuilt.
            if (_currentItem.getPath() == null) {
                String path = data.getStringExtra("path");
                _currentItem.setPath(path);
                _view.refresh();
            }
        }

        _currentItem = null;
        updateViews();
    }

    /**
     * A file downloaded since the list was loaded (in another window's photo review) is looked up
     * on the device by its id, as BinaryFile does when it is created.
     */
    private void lookUpDownloadedFile(IBinaryFile item) {
        // Lookup runs only for items without a path; refresh redraws the current view so the row
        // reflects the found file.
        if (item.getPath() == null) {
            item.setPath(BinaryFileTools.lookupBinaryFilePath(item));
            _view.refresh();
        }
    }

    /**
     * Obsługa wybranego pliku
     *
     * @param item obiekt pliku binarnego
     */
    private void handleSelectedFile(IBinaryFile item) {
        lookUpDownloadedFile(item);
        try {
            // An ActivityNotFoundException from starting any viewer becomes a long toast; other
            // exceptions propagate.
            reviewBinaryFile(item);
        } catch (ActivityNotFoundException ex) {
            Context context = getContext();
            Toast.makeText(context, NO_APP_ERROR, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ustawia okno w domyślnym trybie prezentacji.
     *
     * @param context Kontekst okna prezentującego pliki.
     */
    private void initialize(Context context) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(layoutParams);
        // The factory must exist before setViewMode below, which asks it for the first view.
        _viewFactory = new ViewFactory(_onSelectedBinaryFile, _onReviewClicked);
        setWillNotDraw(false);
        setOrientation(LinearLayout.VERTICAL);
        // The footer is always created, even when not added, because updateViews calls
        // setSelectedView on it.
        _footer = new Footer(context);
        _footer.setOnViewModeChanged(_onViewModeChanged);
        _viewLayout = new LinearLayout(context);
        // Weight 1 lets the view area take the space left after the footer.
        LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        _viewLayout.setLayoutParams(viewLayoutParams);
        addView(_viewLayout);
        if (getShowFooter())
            addView(_footer);
        // Builds the initial list view and fills the layout; this runs before the application and
        // activity are looked up.
        setViewMode(_viewMode);
        // The application context must implement IApplication, and the given context must
        // implement IActivity; otherwise these casts throw ClassCastException.
        _application = (IApplication) context.getApplicationContext();

        IActivity activity = (IActivity) context;
        // Registers this control's result listener on the hosting activity, so results from image
        // review reach handleDownloadedFile.
        activity.setOnActivityResult(_onActivityResult);
    }

    private void initializeEmptyView() {
        if (_emptyView == null) {
            _emptyView = new EmptyView(getContext());
            // Starts GONE; updateViews adds it after the display view and hands it over through
            // setEmptyView.
            _emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Pokazanie pliku binarnego
     *
     * @param item pokazywany plik
     */
    private void showFile(IBinaryFile item) {
        // With no local path the item goes to image review, whose activity result can supply the
        // path; showHTML and showMedia use the same fallback.
        if (item.getPath() != null) {
            BinaryFileTools.showFile(getContext(), item);
        } else {
            showImage(item);
        }
    }

    /**
     * Pokazywanie HTML
     *
     * @param item pokazywany plik
     */
    private void showHTML(IBinaryFile item) {
        if (item.getPath() != null) {
            String htmlSource = item.getPath();
            // For HTML items the local path itself is passed as the source to display.
            _application.showHtml(getContext(), htmlSource);
        } else {
            showImage(item);
        }
    }

    /**
     * Pokazuje wybrane zdjęcie.
     *
     * @param item obiekt pliku binarnego
     * @return informacja czy operacja zakończyła się sukcesem.
     */
    private boolean showImage(IBinaryFile item) {
        IBinaryFile processedPicture;

        // The collection holds only this item, which is also passed as the current picture.
        ArrayList<IBinaryFile> imageCollection = new ArrayList<>(1);
        imageCollection.add(item);
        processedPicture = item;
        // Remembered so the activity result can attach the downloaded path to this item.
        _currentItem = processedPicture;


        _application.showImage(getContext(), imageCollection, processedPicture, processedPicture.getName(), _onActivityResult);

        // Always returns true, and the callers here ignore the result.
        return true;
    }

    /**
     * Pokazanie pliku multimedialnego
     *
     * @param item pokazywany plik
     */
    private void showMedia(IBinaryFile item) {
        if (item.getPath() != null) {
            String mediaTitle = item.getName();
            String mediaSource = item.getPath();
            _application.showMultimedia(getContext(), mediaSource, mediaTitle);
        } else {
            showImage(item);
        }
    }

    private void updateViews() {
        // The footer highlights the current mode even when it is not added to the layout.
        _footer.setSelectedView(_viewMode);

        View view = _viewLayout.getChildAt(0);
        // The old view is hidden before removal; because the factory caches views, it may be
        // re-added later and is made VISIBLE again below.
        if (view != null)
            view.setVisibility(View.INVISIBLE);

        _viewLayout.removeAllViews();
        View v = (View) _view;
        v.setVisibility(View.VISIBLE);
        _viewLayout.addView(v);

        initializeEmptyView();

        // The empty view is added as the second child, after the display view, on every rebuild.
        _viewLayout.addView(_emptyView);
        _view.setEmptyView(_emptyView);

        // The whole current list is passed, so an empty list still reaches the view and can
        // trigger its empty view.
        if (_dataSource != null)
            _view.setDataSource(_dataSource);

    }
}
