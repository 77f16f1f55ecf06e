package mobile.touch.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import zallatia.common.ApplicationContext;
import zallatia.common.Debug;
import zallatia.common.IActivity;
import zallatia.common.IAppParameterValueManager;
import zallatia.common.OnActivityResult;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnOrientationChanged;
import zallatia.common.OnScanData;
import zallatia.common.OnSearchButtonPressed;
import zallatia.common.ViewUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.Application;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IApplication;
import zallatia.controls.IMenuSupport;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.chart.Chart;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.menu.TouchMenuContainer;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import mobile.touch.core.R;
import mobile.touch.core.TouchApplication;
import mobile.touch.core.errorhandle.TouchUncaughtExceptionHandler;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;

import neon.core.OnActivityCreated;

/**
 * <p>
 * This class implements the following interfaces:
 * <ul>
 * <li>{@link IActivity}</li>
 * </ul>
 * </p>
 */
public abstract class TouchActivity extends Activity implements IActivity {

    public static final String IntentNameBenchmarkUUID = "BenchmarUUID";

    /**
     * Static, so one pending information message is shared by every TouchActivity instance.
     */
    static protected FakeTopInformationDialogInfo _fakeTopInformationDialogInfo;
    /**
     * Translated once, when the class is first loaded; it later serves as the title of the fake
     * overflow menu item.
     */
    private static final String FakeMenuName = Dictionary.getInstance().translate("41ab7c1d-10fa-4227-8627-a568ed58a33a", "Menu", ContextType.UserMessage);
    /**
     * Bar pasek tytulu.
     */
    protected ActionBar _actionBar;
    /**
     * Obiekt informacji o aktywności.
     */
    protected List<OnActivityStateChanged> _activityStateChangedList;
    /**
     * Komponenty z bindingami.
     */
    protected List<IBindingSupport> _controlsWithBindings = new ArrayList<IBindingSupport>();
    /**
     * Widok.
     */
    protected View _contentView;
    /**
     * Dialog informacyjny wyświetlany na wierzchu.
     */
    protected MessageDialog _fakeTopInformationDialog;
    /**
     * Ukrywanie przycisku strony głównej w pasku menu.
     */
    protected boolean _hideHomeMenuItem;
    /**
     * Czy wynik operacji zakończył sie powodzeniem.
     */
    protected boolean _success;
    /**
     * Tytuł okna.
     */
    protected String _title;
    /**
     * Dane dialogu informacyjnego.
     */
    private static class FakeTopInformationDialogInfo {

        /**
         * Holds the texts of the pending top information dialog; an instance is kept only until
         * the user accepts it.
         */
        public String acceptText;
        public String message;
        public String title;
    }
    /**
     * Lista procesorów obsługi GPS.
     */
    private final List<GpsSupportProcessor> _gpsSupportProcessorList = new ArrayList<GpsSupportProcessor>();
    /**
     * Lista komponentów wybrana dla utworzenia menu kontekstowego.
     */
    protected List<zallatia.controls.menu.MenuItem> _elementsMenuItemList = new ArrayList<zallatia.controls.menu.MenuItem>();
    /**
     * Czy logować sesję.
     */
    protected boolean _logSession = true;
    /**
     * Jeżeli true to wyświetla tytuł activity nad zawartością, a jeżeli false to nie wyświetla.
     */
    protected boolean _showTitle = true;
    /**
     * Click na przycisku z Action Bar.
     */
    private View.OnClickListener _actionBarHomeBackButtonClickListener = new View.OnClickListener() {
        /**
         * Nacisnieto przycisk nawigacyjnego.
         * @param view widok
         */
        @Override
        public void onClick(View view) {
            try {
                homeBackButtonClicked();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    /**
     * Procedura obsługa naciśnięcia klawisza nawigacyjnego.
     * Jeżeli zwróci wartość true przy nacisnięciu klawisza nawigacyjnego, zdarzenie nie zostanie przekierowane
     * dalej, a gdy wynikiem jest false zostanie przekierowane na kolejnym elemencie wewnątrz listy.
     */
    private List<OnBackButtonPressed> _backButtonPressedList = new ArrayList<OnBackButtonPressed>();
    /**
     * Id umożliwiające znalezienie widoku.
     * Dokładnie ramki, do której należy podłączyć kolejną aktywność.
     */
    private int _containerBaseViewId = -1;
    /**
     * Identyfikator kontenera komend.
     */
    private int _commandContainerId;
    /**
     * Identyfikator kontenera.
     */
    private int _containerId;
    /**
     * Maksymalna ilość przycisków na pasku narzędzi.
     */
    private Integer _maxActionBarMenuButtons;
    /**
     * Wartość orientacji.
     */
    private int _lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Czy klawisz wstecz ma być nieużywany.
     */
    private boolean _unuseBackKey;
    /**
     * Czy aktywność jest aktywna.
     */
    private boolean _isActive;
    /**
     * Kontrolka tła.
     * Jest używana dla prawidłowego wyświetlania ekrany po wywołaniu akcji 'MAIN MENU'.
     */
    private LinearLayout _menuBlankLayout;
    /**
     * Unikalny identyfikator kontenera komend.
     */
    private int _uniqueCommandContainerId;
    /**
     * Unikalny identyfikator kontenera.
     */
    protected int _uniqueContainerId;
    /**
     * Obiekt odpowiadający za prezentowanie menu overflow.
     */
    protected PopupWindow _popupWindow;
    /**
     * Obsługa zdarzeń aktywności.
     */
    private OnActivityCreated _onActivityCreated;
    /**
     * Obiekt dialogu oczekiwania.
     */
    private ProgressDialog _progressDialog;
    /**
     * Zamknięcie menu po kliknięciu w tło.
     */
    private View.OnClickListener _closeMenuListener = new View.OnClickListener() {
        /**
         * Kliknięcie w tło.
         * @param view kliknięty widok
         */
        @Override
        public void onClick(View view) {
            // zamknięcie menu
            if (_popupWindow.isShowing()) {
                // Dismissing the popup also runs its dismiss listener, which hides the blank layer
                // as well.
                _popupWindow.dismiss();
            }
            // ukrycie kontrolki z tłem
            blankLayout(false);
        }
    };
    /**
     * Reakcja na kliknięcie w menu.
     */
    protected MenuItem.OnMenuItemClickListener _menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        /**
         * Menu elementu.
         * @param item obiekt z menu
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // przygotowanie i pokazanie menu
            prepareMenu();
            return false;
        }
    };
    /**
     * Obsługa zdarzeń ekranu gdy zmieni się orientacja.
     */
    private List<OnOrientationChanged> _onOrientationChanged = new ArrayList<OnOrientationChanged>();
    /**
     * Licznik postępu.
     */
    private int _progressCounter = 0;
    private Thread.UncaughtExceptionHandler _uncaughtExceptionHandler;
    /**
     * Informacja o wynikach operacji aktywności.
     */
    private OnActivityResult _activityResult;
    /**
     * Interfejs obiektu scannera.
     */
    protected OnScanData _scanData;
    /**
     * Ignorowanie klawisza wstecz.
     */
    private boolean _ignoreBackKey;
    /**
     * Lista obsług przycisku wyszukiwania.
     */
    private List<OnSearchButtonPressed> _searchButtonPressedList = new ArrayList<OnSearchButtonPressed>();

    /**
     * Usuń wszystkie zależności dla kontrolków.
     * @param component kontrolka
     */
    public static void removeBindings(View component) {
        // Children are handled before the view itself, so a whole subtree loses its bindings,
        // including those of menu items of views that provide menus.
        if (component instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) component;
            int count = parent.getChildCount();
            for (int index = 0; index < count; ++index) {
                View child = parent.getChildAt(index);
                removeBindings(child);
            }
        }

        if (component instanceof IBindingSupport) {
            IBindingSupport element = (IBindingSupport) component;
            element.clearBindings();
        }

        if (component instanceof IMenuSupport) {
            IMenuSupport menuSupport = (IMenuSupport) component;
            List<zallatia.controls.menu.MenuItem> menu = menuSupport.getMenuItems();

            for (zallatia.controls.menu.MenuItem menuItem : menu) {
                menuItem.clearBindings();
            }

            return;
        }
    }

    /**
     * Dodaj kontrolkę z bindingami.
     * @param control kontrolka
     */
    @Override
    public void addBindingSupportControl(IBindingSupport control) {
        if (!this._controlsWithBindings.contains(control)) {
            this._controlsWithBindings.add(control);
        }
    }

    /**
     * Dodaj obsługa GPS.
     * @param element obsługa
     */
    public void addGpsSupport(GpsSupportProcessor element) {
        // Every access to the GPS list is synchronized on the list itself, so additions, removals
        // and cleanup from different threads do not interleave.
        synchronized (this._gpsSupportProcessorList) {
            _gpsSupportProcessorList.add(element);
        }
    }

    /**
     * Set na aktywności.
     * @param activityStateChanged Obiekt do dodania do listy zdarzeń.
     */
    @Override
    public void addOnActivityStateChanged(OnActivityStateChanged activityStateChanged) {
        // The list is created on first use, because clearOnActivityStateChanged sets it to null.
        // Null and duplicate listeners are ignored.
        if (this._activityStateChangedList == null) {
            this._activityStateChangedList = new ArrayList<OnActivityStateChanged>();
        }

        if (activityStateChanged != null) {
            if (!this._activityStateChangedList.contains(activityStateChanged)) {
                this._activityStateChangedList.add(activityStateChanged);
            }
        }
    }

    /**
     * Usuń informację o aktywności.
     * @param activityStateChanged Obiekt do usunięcia ze zdarzeń.
     */
    public void removeOnActivityStateChanged(OnActivityStateChanged activityStateChanged) {
        if ((activityStateChanged != null) && (this._activityStateChangedList != null)) {
            this._activityStateChangedList.remove(activityStateChanged);
        }
    }

    /**
     * Usuń informację o aktywności na parametrze.
     */
    public void clearOnActivityStateChanged() {
        if (this._activityStateChangedList != null) {
            this._activityStateChangedList.clear();
        }

        this._activityStateChangedList = null;
    }

    /**
     * Skasuj przyciski nawigacyjne.
     */
    public void clearOnBackButtonPressedList() {
        this._backButtonPressedList.clear();
    }

    /**
     * Wyczyść listę obsług zmiany orientacji ekranu.
     */
    public void clearOnOrientationChanged() {
        this._onOrientationChanged.clear();
    }

    /**
     * Skasuj parametry skanera.
     * @return czy właściwy obiekt.
     */
    @Override
    public boolean clearOnScanData(OnScanData scanData) {
        // The stored handler is always cleared, even when a different one is passed in. The result
        // only reports whether the given handler was the registered one, and the application-side
        // registration is not touched here.
        boolean _result = (this._scanData != null)
                && (scanData != null)
                && this._scanData.equals(scanData);
        this._scanData = null;
        return _result;
    }

    /**
     * Wyczyść listę obsług przycisku wyszukiwania.
     */
    public void clearOnSearchButtonPressedList() {
        this._searchButtonPressedList.clear();
    }

    /**
     * Zamknij menu overflow.
     */
    @Override
    public void dismissMenu() {
        if (this._popupWindow != null && this._popupWindow.isShowing()) {
            this._popupWindow.dismiss();
        }
    }

    /**
     * Ukrycie postępu.
     */
    @Override
    public void dismissProgress() {
        // Each UI-thread showProgress call raises the counter by one, so nested calls share one
        // dialog. Only the call that finds exactly one show outstanding closes it. Example: two
        // shows give a counter of 2; the first dismiss only counts down, and the second closes the
        // dialog.
        if (this._progressCounter == 1) {
            this.killProgress();
        }

        if (this._progressCounter > 0) {
            this._progressCounter--;
        }
    }

    /**
     * Umożliwia nam obsluge i przechwycenie przez ta metode guesturów.
     * @param ev reprezentuje policzenie zdarzenia.
     * @return Zwraca informację, czy zdarzenie zostało obsłużone.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        IApplication application = (IApplication) this.getApplicationContext();

        // Returning true marks the event as consumed, so no view receives touches while the
        // application blocks them or while this activity is finishing.
        if (application.isBlockTouchEvent() || this.isFinishing()) {
            return true;
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Procedura kończąca czynność.
     */
    @Override
    public void finish() {
        super.finish();

        // The dialog is closed after the finish request so it does not outlive the activity's
        // window; this also resets the nesting counter to 0.
        this.killProgress();
    }

    @Override
    public void finishAndUnblockTouchEvents() {
        IApplication application = (IApplication) this.getApplicationContext();

        // The touch block flag belongs to the application and outlives this activity, so it is
        // cleared before finishing.
        if (application.isBlockTouchEvent()) {
            application.setBlockTouchEvent(false);
        }

        this.finish();
    }

    /**
     * Pobierz widok u góry ekranu.
     * @return widok u góry ekranu.
     */
    public IActionBarCustomView getActionBarCustomView() {
        return (IActionBarCustomView) ((this._actionBar != null) ? this._actionBar.getCustomView() : null);
    }

    /**
     * Pobiera menadżer parametrów aplikacji.
     * @return menadżer parametrów aplikacji
     */
    @Override
    public IAppParameterValueManager getAppParameterValueManager() {
        return AppParameterValueManager.getInstance();
    }

    /**
     * Pobiera identyfikator uruchomionego benchmarka.
     * @return identyfikator uruchomionego benchmarka
     */
    public UUID getBenchmarkUUID() {
        String parameter = null;
        Intent intent = this.getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // When the intent has no extras the bundle is null and this call throws. A value that
            // is not a valid UUID string makes UUID.fromString throw.
            parameter = bundle.getString(IntentNameBenchmarkUUID);
        }

        return (parameter != null) ? UUID.fromString(parameter) : null;
    }

    /**
     * Procedura zwracająca id ramki w ktorej obecna jest dana czynnosc.
     * @return id komponentu
     */
    @Override
    public int getCommandContainerId() {
        return this._commandContainerId;
    }

    /**
     * Procedura podstawowa ramka.
     * @return zwraca aktualna ustawioną.
     */
    @Override
    public int getContainerBaseViewId() {
        return this._containerBaseViewId;
    }

    /**
     * Procedura zwracająca id ramki w ktorej obecna jest dana czynnosc.
     * @return id ramki
     */
    @Override
    public int getContainerId() {
        return this._containerId;
    }

    /**
     * @return wyświetlony widok.
     */
    @Override
    public View getContentView() {
        return this._contentView;
    }

    /**
     * Ustawia nowy obiekt widoku ekranu.
     * @param contentView Obiekt, który ma zostać wyświetlony na ekranie.
     */
    @Override
    public void setContentView(View contentView) {
        super.setContentView(contentView);
        this._contentView = contentView;

        if (this._onActivityCreated != null) {
            this._onActivityCreated.contentViewSet(this);
        }
    }

    /**
     * Procedura pobiera aktualna orientację ekranu.
     * @return zwraca aktualną orientację ekranu.
     */
    @Override
    public int getOrientation() {
        return this._lastOrientation;
    }

    @Override
    public Resources getResources(){
        Resources res = super.getResources();
        return res;
    }

    /**
     * Pobiera komunikat id obszaru.
     * @return komunikat if obszaru
     */
    @Override
    public int getUniqueCommandContainerId() {
        return this._uniqueCommandContainerId;
    }

    /**
     * Pobiera komunikat id kontenera.
     * @return komunikat if kontenera
     */
    @Override
    public int getUniqueContainerId() {
        return this._uniqueContainerId;
    }

    /**
     * Pobiera tytuł ekranu.
     * @return tytuł okna
     */
    @Override
    public String getWindowTitle() {
        return this._title;
    }

    /**
     * Procedura ustawia tytuł formularza.
     * @param title wartość ustawienia tekstu na górze.
     */
    @Override
    public void setWindowTitle(String title) {
        if (title != null) {
            this._title = title;
            // In debug builds the container id is prefixed, e.g. container 12 with title "Orders"
            // shows "(12) Orders". A null title is ignored and the previous one is kept.
            if (Debug.isDebug()) {
                this.setActionBarTitle("(" + this._containerId + ") " + this._title);
            } else {
                this.setActionBarTitle(this._title);
            }
        }
    }

    /**
     * @return status aktywności
     */
    @Override
    public boolean isActive() {
        return this._isActive;
    }

    /**
     * @return zwraca wartość false
     */
    @Override
    public boolean isDialog() {
        return false;
    }

    /**
     * Obsługa zmiany konfiguracji.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int _currentOrientation = newConfig.orientation;

        if (_currentOrientation != this._lastOrientation) {
            // Listeners, display scaling and the options menu are refreshed only when the
            // orientation really changed. The stored orientation is updated in every case.
            if (!this._onOrientationChanged.isEmpty()) {

                for (OnOrientationChanged _onOrientationChanged : this._onOrientationChanged) {
                    _onOrientationChanged.orientationChanged(_currentOrientation);
                }
            }

            TouchApplication _touchApp = (TouchApplication) getApplication();
            _touchApp.setDisplayScaling();

            this.invalidateOptionsMenu();
        }

        this._lastOrientation = _currentOrientation;
    }

    /**
     * Procedura wykonywana w przypadku uruchomienia aktywności.
     * @param savedInstanceState instancja zachowana
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ApplicationContext.getInstance().setApplicationContext(this.getApplicationContext());
        this._title = this.getTitle().toString();
        super.onCreate(savedInstanceState);
        this._lastOrientation = this.getResources().getConfiguration().orientation;
        this._isActive = true;
        // ustawienie domyślnego modułu kontroli błędów
        this._uncaughtExceptionHandler = new TouchUncaughtExceptionHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(this._uncaughtExceptionHandler);
        // czynności nawigacyjne aplikacji
        Bundle _extras = this.getIntent().getExtras();
        // The launching intent must carry extras; getExtras() returns null otherwise and this read
        // throws. Missing int keys read as 0.
        this._containerId = _extras.getInt("containerId");
        this._commandContainerId = _extras.getInt("commandContainerId");
        this._uniqueCommandContainerId = _extras.getInt("uniqueCommandContainerId");
        // An empty bundle gives -1, meaning no base frame. A non-empty bundle without this key
        // gives 0 instead.
        this._containerBaseViewId = _extras.isEmpty() ? -1 : _extras.getInt("containerBaseViewId");

        // The application registers this activity under its container id and returns the unique
        // id. onRestart later uses that id to drop this screen's entry from the application data
        // stack.
        this._uniqueContainerId = ((TouchApplication) this.getApplicationContext()).addActivity(this._containerId, this);
        boolean blockBackButton = _extras.getBoolean("blockBackButton");
        this.setIgnoreBackKey(blockBackButton);

        this.initializeActionBar();

        if (Debug.isDebug()) {
            ViewServer.get(this).addWindow(this);
        }
    }

    /**
     * Procedura wywołana w przypadku zdarzenia onKeyDown
     * @param keyCode Kod przycisku na klawiaturze systemowej.
     * @param event Zdarzenie.
     * @return zwraca wartość logiczną. true jeśli wszystkie instrukcje zostały wykonane poprawnie, w przeciwnym wypadku false
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // jeżeli menu otwarte to je trzeba zamknańć
                    if (this._popupWindow != null && this._popupWindow.isShowing()) {
                        this._popupWindow.dismiss();
                        result = true;
                    } else // Click na przycisk
                    if (!this._unuseBackKey) {
                        result = handleBackKey();
                    } else {
                        result = true;
                    }

                    break;
                case KeyEvent.KEYCODE_MENU:
                    // przejście w tryb śledzenia to operacja umożliwiająca poprawne wykonanie onKeyUp na tej metodzie onKeyDown
                    event.startTracking();
                    result = true;
                    break;
                case KeyEvent.KEYCODE_SEARCH:
                    result = handleSearchKey();
                    break;
                default:
                    break;
            }

            // Only keys this class did not consume reach the default Activity handling. For back,
            // that default handling is what finishes the activity.
            if (!result) {
                result = super.onKeyDown(keyCode, event);
            }

        } catch (Exception exception) {
            ExceptionHandler.handleException(exception);
        }

        return result;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                try {
                   // A long press on the hardware menu key is routed to the search handlers
                   // instead of opening the menu.
                   result = this.handleSearchKey();
                }
                catch (Exception ex){
                    ExceptionHandler.handleException(ex);
                }
                break;
        }

        if (!result) {
            result = super.onKeyLongPress(keyCode, event);
        }

        return result;
    }

    /**
     * Z poziomu activity trzeba tylko mieć kontrolę nad menu overflow.
     * @param keyCode   Kod przycisku.
     * @param event     Zdarzenie.
     * @return wartość logiczna true jeśli wszystkie działania zostały prawidłowe
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean _eventProcessed = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                try {

                    boolean isInTrackingMode = event.isTracking();

                    // A key press that was not tracked from its down event, or that was canceled,
                    // does not open the overflow menu.
                    if (isInTrackingMode && !event.isCanceled()) {
                        this.openOptionsMenu();
                        _eventProcessed = true;
                    }
                } catch (Exception exception) {
                    ExceptionHandler.handleException(exception);
                }

                break;
            default:
                break;
        }

        if (!_eventProcessed) {

            _eventProcessed = super.onKeyUp(keyCode, event);
        }

        return _eventProcessed;
    }

    /**
     * Przy niskim zapotrzebowaniu na pamięć aplikacji.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (this._activityStateChangedList != null) {
            for (OnActivityStateChanged activityStateChanged : this._activityStateChangedList) {
                activityStateChanged.onLowMemory();
            }
        }
    }

    /**
     * Procedura, która dzieje się przy wybraniu pozycję w menu.
     * @param item obiekt z menu
     * @return wartość logiczna true jeśli wszystkie działania zostały prawidłowe
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean _result;

        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    // The title bar "home" item runs the same back handlers as the hardware key;
                    // if none of them consumes it, the activity finishes. The item is reported as
                    // handled even when a handler throws.
                    _result = handleBackKey();

                    if (!_result) {
                        this.finish();
                    }
                } catch (Exception exception) {
                    ExceptionHandler.handleException(exception);
                }

                _result = true;
                break;
            default:
                _result = super.onOptionsItemSelected(item);
                break;
        }

        return _result;
    }

    /**
     * Procedura otwierająca zdarzenie.
     */
    @Override
    public void openOptionsMenu() {
        this.prepareMenu();
    }

    /**
     * Usuń obsługę GPS.
     * @param element obsługa
     */
    public void removeGpsSupport(GpsSupportProcessor element) {
        synchronized (this._gpsSupportProcessorList) {
            _gpsSupportProcessorList.remove(element);
        }
    }

    /**
     * Procedura ustawienia tytułu.
     * @param title wartość tekstu
     */
    public void setActionBarTitle(String title) {
        View _actionBarCustomView;

        if (this._actionBar != null) {
            _actionBarCustomView = this._actionBar.getCustomView();

            // A custom view that is not an IActionBarCustomView is replaced by a new one carrying
            // the given title.
            if (!(_actionBarCustomView instanceof IActionBarCustomView)) {
                ActionBarCustomView actionBarCustomView = new ActionBarCustomView(this, null, false, false, false, title, null, null, 1.0F, 0.0F);
                this._actionBar.setCustomView(actionBarCustomView);
            } else {
                //Jeżeli nasza kontrolka to wywołujemy metodę [setTitle]
                ((IActionBarCustomView) _actionBarCustomView).setTitle(title);
            }
        }
    }

    /**
     * Operacja ustawieni bindingów.
     * @param component kontrolka
     * @param enabled włączenie
     */
    @Override
    public void setBindingsEnabled(View component, boolean enabled) {
        // Walks the subtree the same way as removeBindings, enabling or disabling every binding of
        // the controls and of their menu items.
        if (component instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) component;
            int count = parent.getChildCount();
            for (int index = 0; index < count; ++index) {
                View child = parent.getChildAt(index);
                setBindingsEnabled(child, enabled);
            }

        }

        if (component instanceof IBindingSupport) {
            IBindingSupport element = (IBindingSupport) component;
            List<Binding> bindings = element.getBindings();

            for (Binding binding : bindings) {
                binding.setEnabled(enabled);
            }
        }

        if (component instanceof IMenuSupport) {
            IMenuSupport menuSupport = (IMenuSupport) component;
            List<zallatia.controls.menu.MenuItem> menu = menuSupport.getMenuItems();

            for (zallatia.controls.menu.MenuItem menuItem : menu) {
                List<Binding> bindings = menuItem.getBindings();

                for (Binding binding : bindings) {
                    binding.setEnabled(enabled);
                }
            }

            return;
        }
    }

    /**
     * Operacja ustawienia menu czynności.
     * @param disableMenu Czy uaktywnić menu czynności.
     */
    @Override
    public void setDisableMenu(boolean disableMenu) {
    }

    /**
     * Metoda ustawiająca czy 'HomeButton' ma byćwidoczny w menu.
     * @param value Flaga oznaczająca czy przycisk ma być widoczny w menu
     */
    @Override
    public void setHideHomeMenuItem(boolean value) {
        this._hideHomeMenuItem = value;
    }

    /**
     * Procedura ustawia niestosowanie klawisza nawigacyjnego.
     * @param value Wartość
     */
    @Override
    public void setIgnoreBackKey(boolean value) {
        this._ignoreBackKey = value;
    }

    /**
     * Procedura ustawia wykorzystanie skanera w aplikacji.
     * @param onListening Wartość logiczna informująca, że skaner ma być używany w aplikacji(true), czy nie(false)
     */
    @Override
    public void setListenningForScaner(boolean onListening) {

        TouchApplication _touchApplication = (TouchApplication) this.getApplication();
        _touchApplication.setListenningForScaner(onListening);
    }

    @Override
    public void setLogSession(boolean logSession) {
        this._logSession = logSession;
    }

    /**
     * Procedura ustawia iloć przycisków na pasku narzędzi.
     * @param maxButtons maksymalna ilość przycisków na pasku
     */
    @Override
    public void setMaxActionBarMenuButtons(int maxButtons) {
        this._maxActionBarMenuButtons = maxButtons;
    }

    /**
     * Procedura obsługuje zdarzenia formularza.
     * @param onActivityCreated Obiekt z informacją o oknie(formularzu)
     */
    public void setOnActivityCreated(OnActivityCreated onActivityCreated) {
        this._onActivityCreated = onActivityCreated;
    }

    /**
     * Procedura obsługuje zdarzenie ustawień.
     * @param activityResult Obsługa wyniku aktywności.
     */
    @Override
    public void setOnActivityResult(OnActivityResult activityResult) {
        this._activityResult = activityResult;
    }

    /**
     * Procedura obsługuje klawisz nawigacyjny.
     * @param onBackButtonPressed Zdarzenie klawisza nawigacyjnego
     */
    @Override
    public void setOnBackButtonPressed(OnBackButtonPressed onBackButtonPressed) {
        if (onBackButtonPressed != null) {
            // Duplicates are not filtered here, so a handler added twice is asked twice.
            this._backButtonPressedList.add(onBackButtonPressed);
        }
    }

    /**
     * Dodaj zachodzące przyciski nawigacyjne.
     * @param onBackButtonPressed Zdarzenie klawisza nawigacyjnego
     * @param order Kolejność obsługi klawiszy nawigacyjnych
     */
    @Override
    public void setOnBackButtonPressed(OnBackButtonPressed onBackButtonPressed, int order) {
        if ((onBackButtonPressed != null) && !this._backButtonPressedList.contains(onBackButtonPressed)) {
            // order is a list index, so this handler is asked before the ones already at and after
            // that position. The index must lie between 0 and the current list size, otherwise
            // List.add throws. Unlike the one-argument overload, a handler already in the list is
            // not added again.
            this._backButtonPressedList.add(order, onBackButtonPressed);
        }
    }

    /**
     * Set dla obsługi orientacji ekranu.
     * @param onOrientationChanged Zdarzenie aktywności
     */
    @Override
    public void setOnOrientationChanged(OnOrientationChanged onOrientationChanged) {
        // The listener is stored without a null check and every stored entry is called on each
        // orientation change, so callers must pass a non-null listener.
        this._onOrientationChanged.add(onOrientationChanged);
    }

    /**
     * Procedura operuje na obiekcie skanera.
     * @param scanData obiekt skanera
     */
    @Override
    public void setOnScanData(OnScanData scanData) {
        // The handler is passed to the application at once as well as stored, so scans are
        // delivered before the next onResume.
        this._scanData = scanData;

        TouchApplication touchApplication = (TouchApplication) this.getApplication();
        touchApplication.setOnScanData(this._scanData);
    }

    /**
     * Dodaj obsługę przycisku wyszukiwania.
     * @param onSearchButtonPressed Zdarzenie
     */
    @Override
    public void setOnSearchButtonPressed(OnSearchButtonPressed onSearchButtonPressed) {
        if (onSearchButtonPressed != null) {
            this._searchButtonPressedList.add(onSearchButtonPressed);
        }
    }

    /**
     * Ustaw widoczność przycisku powrotu w pasku akcji.
     * @param visible true - pokaż przycisk,
     * false - ukryj przycisk.
     */
    public void setShowHomeBackActionBarButton(boolean visible) {

        ActionBar _actionBar = this.getActionBar();

        if (_actionBar != null) {
            View _actionBarCustomView = _actionBar.getCustomView();

            if (_actionBarCustomView instanceof IActionBarCustomView) {
                //Jeżeli nasza kontrolka to wywołujemy metodę [setHomeBackButtonVisible]
                ((IActionBarCustomView) _actionBarCustomView).setHomeBackButtonVisible(visible);
            }
        }
    }

    /**
     * Procedura wykonywana po operacji.
     * @param success czy operacja zakończyła się powodzeniem.
     */
    @Override
    public void setSuccess(boolean success) {
        this._success = success;
    }

    /**
     * Procedura zmiany tytułu.
     * @param title tytuł
     */
    @Override
    public void setTitle(CharSequence title) {
        String tmpTitle = title != null ? title.toString() : null;
        this.setWindowTitle(tmpTitle);
    }

    /**
     * Ustawia nieużywanie klawisza wstecz.
     * @param unuseBackKey jeśli true klawisz wstecz nie jest obsługiwany.
     */
    public void setUnuseBackKey(boolean unuseBackKey) {
        this._unuseBackKey = unuseBackKey;
    }

    @Override
    public void showFakeTopInformationDialogInfo(String title, String message, String acceptText) {

        // The pending message is static and shared by all activities, so a second request is
        // ignored while one is still unaccepted.
        if (_fakeTopInformationDialogInfo == null) {
            //Zapamitanie komunikatu do wyświetlenia
            FakeTopInformationDialogInfo fd = new FakeTopInformationDialogInfo();
            fd.title = title;
            fd.message = message;
            fd.acceptText = acceptText;
            _fakeTopInformationDialogInfo = fd;

            //wyświetl
            this.showFakeTopInformationDialog();
        }
    }

    /**
     * Wywołaj dialog oczekiwania.
     */
    @Override
    public void showProgress() {
        // Progress is not shown for an activity that is stopped or already finishing, because such
        // a dialog would have no visible window to sit on.
        if (this.isActive() && !this.isFinishing()) {
            this.showProgressImpl();
        }
    }

    /**
     * Pokazanie postępu.
     * @param title tytuł okna
     * @param message komunikat wiadomości
     */
    @Override
    public void showProgress(String title, String message) {
        final boolean isUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());

        if (isUiThread) {

            // This variant discards any earlier nesting: the counter restarts at 0, any visible
            // dialog is replaced, and the counter ends at 1. A single dismissProgress therefore
            // closes it, however many plain showProgress calls came before.
            this._progressCounter = 0;

            if (this._progressDialog != null && this._progressDialog.isShowing()) {
                this._progressDialog.dismiss();
            }

            this._progressDialog = ProgressDialog.show(this, title, message, true);
            this._progressDialog.show();
            this._progressCounter++;
        }
    }

    /**
     * Procedura decyduje, czy ukryć, czy pokazać dialog z tytułem.
     * @param visible true - pokaż tytuł; false - ukryj tytuł
     */
    public void showTitle(boolean visible) {
        this._showTitle = visible;
    }

    /**
     * Wyświetlenie wiadomości na ekranie.
     * @param message komunikat
     */
    @Override
    public void showToast(String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pobranie listy elementów menu kontekstowego z widoku.
     * @param view widok
     * @param menuItemList lista menu elementów
     */
    protected void collectMenuItems(View view, List<zallatia.controls.menu.MenuItem> menuItemList) {
        if (view instanceof IMenuSupport) {
            IMenuSupport menuSupport = (IMenuSupport) view;
            menuItemList.addAll(menuSupport.getMenuItems());
        }

        // Children of MultiRowList and Chart are not searched; only the menu of the MultiRowList
        // or Chart view itself is collected.
        if ((view instanceof ViewGroup) && !(view instanceof MultiRowList) && !(view instanceof Chart)) {
            ViewGroup viewGroup = (ViewGroup) view;

            int size = viewGroup.getChildCount();

            for (int index = 0; index < size; ++index) {
                View childView = viewGroup.getChildAt(index);
                collectMenuItems(childView, menuItemList);
            }
        }
    }

    /**
     * Tworzenie fałszywego menu.
     * @param menu menu
     */
    protected void createFakeMenu(Menu menu) {
        // The fake overflow item is added only when child controls supplied menu entries and the
        // device has no hardware menu key. With a hardware key, the menu key opens the same popup
        // instead.
        if (!this._elementsMenuItemList.isEmpty() && !Application.getInstance().getApplication().hasPermanentMenuKey()) {
            //tworzymy fejkowy przycisk w ActionBaru
            android.view.MenuItem item = menu.add(0, ViewUtils.FakeMenuIdentifier, 0, TouchActivity.FakeMenuName);
            item.setIcon(R.drawable.ico_menu_overflow);
            item.setOnMenuItemClickListener(this._menuItemClickListener);
            item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Sprzątanie zasobów aktywności.
     */
    protected void doCleanup() {
        this.clearOnBackButtonPressedList();
        this.clearOnSearchButtonPressedList();
        // The process-wide handler is removed only while it is still this activity's own.
        if (Thread.getDefaultUncaughtExceptionHandler() == this._uncaughtExceptionHandler)
            Thread.setDefaultUncaughtExceptionHandler(null);
        this.clearOnOrientationChanged();
        this._contentView = null;
        this.clearGpsSupportList();

        View currentFocused = this.getCurrentFocus();

        if (currentFocused != null) {
            currentFocused.clearFocus();
        }
    }

    /**
     * Maksymalna ilość przycisków na pasku narzędzi.
     * @return ilość przycisków
     */
    protected final int getMaxActionButtons() {
        int maxActionButtons;

        // An explicit setting wins. Otherwise the limit is 3 buttons on devices with a hardware
        // menu key and 2 without one.
        if (this._maxActionBarMenuButtons != null) {
            maxActionButtons = this._maxActionBarMenuButtons;
        } else {
            boolean isHardwareMenuButton = Application.getInstance().getApplication().hasPermanentMenuKey();
            maxActionButtons = (isHardwareMenuButton) ? 3 : 2;
        }

        return maxActionButtons;
    }

    /**
     * Ilość elementów menu w pasku akcji.
     * @param menuItemList lista elementów
     * @return ilość elementów
     */
    protected final int getMenuItemsForActionBarCount(List<zallatia.controls.menu.MenuItem> menuItemList) {
        int number = 0;

        if (menuItemList != null) {
            for (zallatia.controls.menu.MenuItem menuItem : menuItemList) {
                if (menuItem.isShowInAcionBar()) {
                    number++;
                }
            }
        }

        return number;
    }

    /**
     * Obsługa wyniku zakończonej aktywności.
     * @param requestCode Specjalny kod, który umożliwia sprawdzenie skąd i dlaczego dana aktywność powróciła.
     * @param resultCode Kod wyniku aktywności.
     * @param data Dane zwrócone przez aktywność.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (this._activityResult != null) {
                this._activityResult.closed(requestCode, resultCode, data);
            }
        } catch (Exception exception) {
            ExceptionHandler.handleException(exception);
        }
    }

    /**
     * Niszczenie aktywności.
     */
    @Override
    protected void onDestroy() {

        // zamknięcie wyświetlonego dialogu informacyjnego
        if (_fakeTopInformationDialog != null) {
            // Only the dialog is closed here; the static message info is kept, so another activity
            // can show the message again on resume.
            _fakeTopInformationDialog.closeDialog();
            _fakeTopInformationDialog = null;
        }

        this._actionBar = null;
        this._actionBarHomeBackButtonClickListener = null;

        if (this._elementsMenuItemList != null) {
            this._elementsMenuItemList.clear();
        }

        // The menu list is null after destruction, so the menu must not be prepared or built
        // afterwards.
        this._elementsMenuItemList = null;
        this._scanData = null;

        if (this._activityStateChangedList != null) {
            // Listeners are told about the destruction before super.onDestroy and are removed only
            // after it.
            for (OnActivityStateChanged activityStateChanged : this._activityStateChangedList) {
                activityStateChanged.onDestroy();
            }
        }

        super.onDestroy();

        this.clearOnActivityStateChanged();

        if (Debug.isDebug()) {
            ViewServer.get(this).removeWindow(this);
        }
    }

    /**
     * Używane przy wyborze innych aplikacji działających w równoległym oknie.
     */
    @Override
    protected void onPause() {
        // zatrzymanie wstrzymuje pracę czynności
        super.onPause();

        if (this._activityStateChangedList != null) {
            for (OnActivityStateChanged activityStateChanged : this._activityStateChangedList) {
                activityStateChanged.onPause();
            }
        }

        // Scanner input is unhooked from the application while paused and handed back in onResume,
        // so only the resumed activity receives scans.
        this.switchScannerListener(false);
        this.dismissMenu();
    }

    /**
     * Procedura wykonywana w przypadku uruchamiania ekranu.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // wyczyszczenie i dostosowanie listy stosu dla formularza
        ApplicationContext.getInstance().getApplicationDataStack().removeElementFor(this._uniqueContainerId);
    }

    /**
     * Procedura wyświetlająca na ekranie formularza.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // the window in front takes back the default handler that a closed window above it removed
        Thread.setDefaultUncaughtExceptionHandler(this._uncaughtExceptionHandler);

        if (this._activityStateChangedList != null) {
            for (OnActivityStateChanged activityStateChanged : this._activityStateChangedList) {
                activityStateChanged.onResume();
            }
        }

        this.switchScannerListener(true);

        if (Debug.isDebug()) {
            ViewServer.get(this).setFocusedWindow(this);
        }

        // na potrzeby logoSession
        TouchApplication _app = (TouchApplication) this.getApplication();

        _app.setDisplayScaling();

        // Nie obslugujemy eventu beginSession na dwóch activity :
        // LoginActivity i SystemClockGuardActivity.
        if ((this._logSession) && (this._containerId != ActivityType.Login.getValue())
                && (this._containerId != ActivityType.SystemClockGuard.getValue())) {

            // A session begins when the application returns from the background or has a pending
            // clock check after a restart. The flag passed is false in the restart case. Login and
            // SystemClockGuard never begin a session here.
            boolean startedAfterRestart = _app.hasCheckSystemClock();

            if (_app.isInBackground() || startedAfterRestart) {
                // wymuś sprawdzenie poprawności czasu systemowego
                if (!_app.isProperCurrentSystemTimeCheckCode()) {
                    _app.checkSystemClockRight();
                }
                _app.logBeginSession(!startedAfterRestart);
            }
        }

        this._isActive = true;

        // ponowne wyświetlenie niezaakceptowanego dialogu informacyjnego
        if (_fakeTopInformationDialogInfo != null && _fakeTopInformationDialog == null) {
            // A message that was not yet accepted is shown again by whichever activity resumes
            // next, so it follows the user across screens until the accept button clears it.
            this.showFakeTopInformationDialog();
        }

    }

    /**
     * Po utworzeniu aktywności: obiekty zarejestrowane podczas onCreate (np. mapa) dostają onCreate.
     * @param savedInstanceState instancja zachowana
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (this._activityStateChangedList != null) {
            for (OnActivityStateChanged activityStateChanged : new ArrayList<OnActivityStateChanged>(this._activityStateChangedList)) {
                activityStateChanged.onCreate(savedInstanceState);
            }
        }
    }

    /**
     * Procedura wywoływana, gdy aplikacja wychodzi na pierwszy plan.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The options menu is rebuilt every time the activity becomes visible again.
        this.invalidateOptionsMenu();

        if (this._activityStateChangedList != null && !this._activityStateChangedList.isEmpty()) {
            for (OnActivityStateChanged activityStateChanged : this._activityStateChangedList) {
                activityStateChanged.onStart();
            }
        }

        // odblokowanie zdarzeń dotyku
        IApplication _app = (IApplication) this.getApplicationContext();
        // Any touch block left set by an earlier screen is lifted once this activity becomes
        // visible.
        if (_app.isBlockTouchEvent()) {
            _app.setBlockTouchEvent(false);
        }
    }

    /**
     * Procedura wywoływana, gdy aplikacja zostaje schowana.
     */
    @Override
    protected void onStop() {
        // zatrzymamy całkowicie czynność
        super.onStop();

        if (this._activityStateChangedList != null && !this._activityStateChangedList.isEmpty()) {
            for (OnActivityStateChanged activityStateChanged : this._activityStateChangedList) {
                activityStateChanged.onStop();
            }
        }

        this._isActive = false;

        // Nie obslugujemy eventu endSession na LoginActivity.
        if ((this._logSession) && (this._containerId != ActivityType.Login.getValue())) {

            TouchApplication _app = (TouchApplication) this.getApplication();

            // A session ends only when the whole application goes to the background.
            // SystemClockGuard always ends one, and Login never does.
            if (_app.isInBackground() || (this._containerId == ActivityType.SystemClockGuard.getValue())) {
                _app.logEndSession();
            }
        }

        // Cleanup runs only on a final stop; a stop that will be followed by onRestart keeps
        // handlers and listeners registered.
        if (this.isFinishing()) {
            this.killProgress();
            this.doCleanup();
        }
    }

    /**
     * Procedura usuwa ustawienia z kontrolek i ramek.
     */
    protected void removeControlsBindings() {
        for (IBindingSupport control : this._controlsWithBindings) {
            control.clearBindings();
        }

        //do wszelkiego bezpieczeństwa czyścimy po zastosowaniu operacji
        this._controlsWithBindings.clear();
    }

    /**
     * Obsłuż dialog postępu.
     */
    protected void showProgressImpl() {
        final boolean isUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());

        if (isUiThread) {
            // The dialog is shown only for the first nested request, and only if it is not already
            // on screen; every later call just raises the counter. Calls made off the UI thread
            // are dropped entirely and are not counted.
            if (this._progressCounter == 0 && (this._progressDialog == null || !this._progressDialog.isShowing())) {

                if (this._progressDialog == null) {
                    this._progressDialog = ProgressDialog.show(this, null, null);
                    ProgressBar progressBar = new ProgressBar(this);
                    progressBar.setIndeterminate(true);
                    this._progressDialog.setContentView(progressBar);
                }
                this._progressDialog.show();
            }

            this._progressCounter++;
        }
    }

    /**
     * Właczanie, wyłączanie skanera w zalezności od wystąpienia zdarzenia.
     * @param onListening przełączenie w stan nasłuchiwania skanera
     */
    protected void switchScannerListener(boolean onListening) {
        if (onListening) {
            ((TouchApplication) this.getApplication()).setOnScanData(this._scanData);
        } else {
            ((TouchApplication) this.getApplication()).setOnScanData(null);
        }
    }

    /**
     * Operacja pokazywania i ukrywania tła po wywołaniu 'MenuKey'.
     * @param isVisible Flaga mówiąca o widoczności warstwy
     */
    private void blankLayout(boolean isVisible) {
        if (this._menuBlankLayout == null) {
            // Created on first use and added once over the whole content. It is clickable so that
            // it absorbs touches while visible, and GONE hides it again without removing it.
            this._menuBlankLayout = new LinearLayout(this.getBaseContext());
            this._menuBlankLayout.setClickable(true);
            this._menuBlankLayout.setOnClickListener(this._closeMenuListener);
            this.addContentView(this._menuBlankLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        this._menuBlankLayout.setVisibility((isVisible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Kalkulowanie położenia Y kontrolki.
     * @return Położenie Y kontrolki.
     */
    private int calculateOffsetY() {
        View customView;
        int numArray[] = new int[2];
        int y;
        y = 0;
        // Example: a title bar view whose top is at 24 px in the window and is 56 px high gives
        // 80. Three scaled pixels are added when the view draws no separator line of its own. The
        // cast assumes the custom view implements IActionBarCustomView.
        if (this.getActionBar() != null && this.getActionBar().getCustomView() != null) {
            customView = this.getActionBar().getCustomView();
            this.getActionBar().getCustomView().getLocationInWindow(numArray);
            y = numArray[1] + customView.getHeight();

            if (!((IActionBarCustomView) customView).isIncludeSeparatorLine()) {
                //dodaj rozmiar linii do Y
                y = y + DisplayMeasure.getInstance().scalePixelLength(3);
            }
        }
        return y;
    }

    /**
     * Usuń obsługę GPS.
     */
    private void clearGpsSupportList() {
        synchronized (this._gpsSupportProcessorList) {
            // Each processor loses its context, but the list itself keeps its entries.
            Iterator<GpsSupportProcessor> gpsIterator = _gpsSupportProcessorList.iterator();

            while (gpsIterator.hasNext()) {
                GpsSupportProcessor supportProcessor = gpsIterator.next();
                supportProcessor.clearContext();
            }
        }
    }

    /**
     * Operacja obsługi przycisku nawigacyjnego.
     * @return jeśli true to zdarzenie nie zostanie dalej przekierowane.
     * @throws java.lang.Exception wyjatek
     */
    private boolean handleBackKey() throws Exception {
        boolean result = false;

        // przechodzimy i wykonywanie OnBackButtonPressed.pressed dla każdego
        for (OnBackButtonPressed backButtonPressed : this._backButtonPressedList) {
            // Handlers are asked in list order, and the first one that returns true consumes the
            // key; the ones after it are not called. An empty list leaves the result false.
            if (!result) {
                //Przerwiemy wykonywanie dalej listy gdy pierwszy kontrolek zaakceptuje naciśnięcie
                result = backButtonPressed.pressed();
            }
        }

        // przy ignorowaniu klawisza wstecz zdarzenie uznajemy za obsłużone
        if (!result && this._ignoreBackKey) {
            result = true;
        }

        return result;
    }

    /**
     * Operacja obsługi wciśnięcia przycisku wyszukaj.
     * @return Zwraca true jeśli zdarzenie zostało poprawnie obsłużone.
     * @throws java.lang.Exception wyjatek
     */
    private boolean handleSearchKey() throws Exception {
        boolean _callResult = false;

        // przechodzimy i wykonywanie OnSearchButtonPressed.pressed dla każdego
        for (OnSearchButtonPressed searchButtonPressed : this._searchButtonPressedList) {
            if (!_callResult) {
                //Przerwiemy wykonywanie dalej listy gdy pierwszy kontrolek zaakceptuje naciśnięcie
                _callResult = searchButtonPressed.pressed();
            }
        }

        return _callResult;
    }

    /**
     * Procedura obsuguje zdarzenie wciśnięcia przycisku powrotu.
     */
    private void homeBackButtonClicked() {
        //Zwykłe symulacja kliknięcia backbutton
        KeyEvent ev = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // A full down/up pair is dispatched so the title bar back button takes the same
        // onKeyDown/onKeyUp path as the hardware key, including popup dismissal and the back
        // handlers.
        dispatchKeyEvent(ev);
        ev = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        dispatchKeyEvent(ev);
    }

    /**
     * Procedura inicjalizacji paska tytułu.
     */
    private void initializeActionBar() {
        this._actionBar = this.getActionBar();

        if (this._actionBar != null) {
            ActionBarCustomView actionBarCustomView = new ActionBarCustomView(this.getBaseContext(), null, true, false, false, this._title, null, null, 1.0F, 0.0F);
            actionBarCustomView.setOnClickBackButtonClickListener(this._actionBarHomeBackButtonClickListener);

            this._actionBar.setCustomView(actionBarCustomView);
            // The platform home, logo and title are switched off so that only the custom view is
            // visible; its own back button is wired to the back-key path.
            this._actionBar.setDisplayShowCustomEnabled(true);
            this._actionBar.setDisplayUseLogoEnabled(false);
            this._actionBar.setDisplayShowHomeEnabled(false);
            this._actionBar.setDisplayHomeAsUpEnabled(false);
            this._actionBar.setHomeButtonEnabled(false);
            this._actionBar.setDisplayShowTitleEnabled(false);

            this._actionBar.setBackgroundDrawable(
                    BackgroundFactory.getActionBarBackground(ControlState.Normal, 0, true));
        }
    }

    /**
     * Zamknięcie dialogu postępu.
     */
    private void killProgress() {
        this._progressCounter = 0;

        if (this._progressDialog != null && this._progressDialog.isShowing()) {
            this._progressDialog.dismiss();
        }

        this._progressDialog = null;
    }

    /**
     * Operacja obsługi przygotowania menu.
     */
    private void prepareMenu() {
        View contentView;
        int xOffset = 0, yOffset = 0, _gravity;

        if (!this._elementsMenuItemList.isEmpty()) {
            if (this._popupWindow == null) {
                // tworzy się zawartość szablonu
                TouchMenuContainer touchMenuContainer = new TouchMenuContainer(this);
                // ustawiamy od razu menu, które wybraliśmy
                touchMenuContainer.setMenuItemList(this._elementsMenuItemList);
                this._popupWindow = new PopupWindow(touchMenuContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this._popupWindow.setOutsideTouchable(true);

                this._popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    /**
                     * Procedura zamknięcia menu.
                     */
                    @Override
                    public void onDismiss() {
                        // ukrycie kontrolki z tłem
                        blankLayout(false);
                    }
                });
                touchMenuContainer.setPopupWindow(this._popupWindow);
            } else {
                contentView = this._popupWindow.getContentView();
                if (contentView != null) {
                    TouchMenuContainer touchMenuContainer = (TouchMenuContainer) contentView;
                    // The popup is reused, but its item list is refreshed on each opening so it
                    // reflects the current _elementsMenuItemList.
                    touchMenuContainer.setMenuItemList(this._elementsMenuItemList);
                }
            }

            // Calling this while the popup is visible closes it, so the same key or item both
            // opens and closes the menu.
            if (this._popupWindow.isShowing()) {
                this._popupWindow.dismiss();
            } else {
                // The full-screen blank layer is shown under the popup so that a tap outside the
                // menu hits the layer and closes the menu, instead of reaching the content.
                this.blankLayout(true);

                // With a hardware menu key the popup opens at the bottom; otherwise it opens at
                // the top end, just below the title bar.
                if (Application.getInstance().getApplication().hasPermanentMenuKey()) {
                    //pokaż w zwykłym miejscu na dole bo masz menu keya
                    yOffset = 0;
                    _gravity = Gravity.BOTTOM;
                } else {
                    yOffset = calculateOffsetY();
                    _gravity = Gravity.END | Gravity.TOP;
                }

                this._popupWindow.showAtLocation(this.getContentView(), _gravity, xOffset, yOffset);
            }
        }
    }

    /**
     * Wyświetlenie dialogu informacyjnego na wierzchu.
     */
    private void showFakeTopInformationDialog() {
        try {
            _fakeTopInformationDialog = new MessageDialog();
            _fakeTopInformationDialog.createDialog(this, _fakeTopInformationDialogInfo.title, _fakeTopInformationDialogInfo.message);
            _fakeTopInformationDialog.setActionButtonText(_fakeTopInformationDialogInfo.acceptText);
            _fakeTopInformationDialog.setActionButtonStyle(ButtonStyle.Blue);
            _fakeTopInformationDialog.setCancelButtonVisible(false);
            _fakeTopInformationDialog.setCancelable(false);

            _fakeTopInformationDialog.setActionButtonListener(new OnClickListener() {
                /**
                 * Procedura reaguje w przypadku kliknięcia w przycisk dialogu.
                 * @param view Obiekt widoku na którym wykonywana jest czynność.
                 * @return true, gdy operacja przebiegła prawidłowo. W przeciwnym wypadku false
                 * @throws Exception Wyjątek
                 */
                @Override
                public boolean onClick(View view) throws Exception {
                    _fakeTopInformationDialogInfo = null;
                    _fakeTopInformationDialog = null;
                    return true;
                }
            });

            _fakeTopInformationDialog.showDialog();
        } catch (Exception ex) {
            // When the dialog cannot be built, the pending message is dropped so that later
            // resumes do not retry it.
            _fakeTopInformationDialogInfo = null;
            _fakeTopInformationDialog = null;
            ExceptionHandler.handleException(ex);
        }
    }
}
