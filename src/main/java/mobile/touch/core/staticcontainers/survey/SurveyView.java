/*
 * Builds the screen for filling in one survey: a title header, a scrollable list of page rows, a
 * remarks box, and bottom buttons that are shown in the action bar. Tapping a row passes its
 * SurveyPage to the OnSurveyPageChange callback, which returns the page view. When the screen is
 * restored, that view's error count is written back onto the row as a marker image and background
 * colour. Every page is validated on construction for surveys that are not new, and again before
 * save-and-lock; this fills the row markers and the visited-page list. Save, close, delete and
 * card actions go through SurveyViewPresenter, and both the back button and the cancel button run
 * handleCancel.
 */
package mobile.touch.core.staticcontainers.survey;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationChecker;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Header;
import zallatia.controls.ImageView;
import zallatia.controls.Panel;
import zallatia.controls.QuestionDialog;
import zallatia.controls.ScrollPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.binaryedit.ViewSettings;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.TextBottomButtons;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.textbox.TextBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.core.R;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.core.staticcontainers.survey.builders.HeaderBuilder;
import mobile.touch.core.staticcontainers.survey.builders.PageRowBuilder;
import mobile.touch.core.staticcontainers.survey.tools.ErrorDrawable;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.domain.entity.survey.SurveyPageDefinition;

public class SurveyView extends Panel implements IViewSwitcherChild, ISurveyView
{
    //Keeps visited page id's.
    final                              List<Integer>           _visitedPages                   = new ArrayList<Integer>();

    private static final int                                    _partyRoleImageId               = 1170;
    /**
     * Each label is looked up once, when the class is initialized, by passing a fixed key and the
     * literal as the second argument to the shared Dictionary instance. Changing a label therefore
     * takes effect only for classes loaded afterwards.
     */
    private static final String                                 ActionButtonText                =
            Dictionary.getInstance().translate("85592951-7133-4864-8039-9cb292420564", "Zapisz", ContextType.UserMessage);
    private static final String                                 AddressesMenuItemName           = 
            Dictionary.getInstance().translate("6ad4bc3f-eebd-4da2-ac1c-4a401f1c8f8c", "Adresy", ContextType.UserMessage);
    private static final String                                 AskForDeleteNoText              =
            Dictionary.getInstance().translate("9f63e828-e049-4d90-b5f5-1419ce4e2f0d", "Nie", ContextType.UserMessage);
    private static final String                                 AskForDeleteQuestionText        =
            Dictionary.getInstance().translate("49c88cd0-f51e-4ecf-849e-f091ede152c9", "Czy na pewno chcesz usunąć wykonanie ankiety?", ContextType.UserMessage);
    private static final String                                 AskForDeleteTitle               =
            Dictionary.getInstance().translate("fc21d47e-6012-4744-a7eb-6dcf079a257a", "Potwierdzenie", ContextType.UserMessage);
    private static final String                                 AskForDeleteYesText             =
            Dictionary.getInstance().translate("7d562c55-db4c-426b-98f8-caf5c71177ed", "Tak", ContextType.UserMessage);
    private static final String                                 CancelButtonText                =
            Dictionary.getInstance().translate("2b65f15d-134c-4169-9509-33297e8a34f5", "Anuluj", ContextType.UserMessage);
    private static final String                                 CloseButtonText                 =
            Dictionary.getInstance().translate("43ad8c4f-e948-409a-b4a4-f7a2460c89c8", "Zamknij", ContextType.UserMessage);
    private static final String                                 DeleteMenuItemName              =
            Dictionary.getInstance().translate("1547b2a0-8313-40cd-aa1d-f844240830ce", "Usuń", ContextType.UserMessage);
    private static final String                                 EndSurveyMessage                =
            Dictionary.getInstance().translate("902ee7d5-a132-4701-82a2-a6ffce182baf", "Czy na pewno chcesz opuścić ankietę? Wszystkie niezapisane zmiany zostaną utracone!", ContextType.UserMessage);
    private static final String                                 EndSurveyTitle                  =
            Dictionary.getInstance().translate("b9fa10b1-30b9-4eee-8822-b61499fde54d", "Ostrzeżenie", ContextType.UserMessage);
    private static final String                                 EndWizardCancelText             =
            Dictionary.getInstance().translate("f9c05374-6bce-4485-a7cb-3f15d176d97a", "Wróć do edycji", ContextType.UserMessage);
    private static final String                                 EndWizardConfirmText            =
            Dictionary.getInstance().translate("17c05b53-b6f9-435e-abf8-b924ed3eb479", "Anuluj i nie zapisuj", ContextType.UserMessage);
    private static final String                                 PagesHeaderText                 =
            Dictionary.getInstance().translate("0f5806a3-7799-46a3-ba98-2ff63de50a40", "Wybierz", ContextType.UserMessage);
    private static final String                                 PartyRoleMenuItemName           =
            Dictionary.getInstance().translate("7898477c-8adb-48e6-b2fb-1371edb1fa2a", "Karta podmiotu", ContextType.UserMessage);
    private static final String                                 RemarksHeaderText               =
            Dictionary.getInstance().translate("356cc1ec-6420-40e2-ba0e-6e431c2f8354", "Notatki", ContextType.UserMessage);
    private static final String                                 SurveyDefinitionCardMenuItemName =
                                                                             Dictionary.getInstance()
                                                                                     .translate("9c17d33b-7ea3-4c5c-8d7c-6393e84c454e", "Karta ankiety", ContextType.UserMessage);
    private static final String                                 Title                            =
            Dictionary.getInstance().translate("7c33f12c-bea2-4c28-b29a-bb0322773a1a", "Wykonanie ankiety", ContextType.UserMessage);
    private static final String                                 SignaturesMenuItemName          =
            Dictionary.getInstance().translate("81968c54-62b6-472f-91f6-86eee5c42ec3", "Podpisy", ContextType.UserMessage);

    /**
     * The row marker image and row panel for each page, keyed by page definition id. Both maps are
     * filled once in initializePagesPanel and read by refreshValidateState. If two pages share a
     * definition id, the later row replaces the earlier one in both maps.
     */
    private final Map<Integer, ImageView>                       _pageImageViewCollection        =
                                                                                                new HashMap<Integer, ImageView>();
    private final Map<Integer, Panel>                           _pagePanelCollection            =
                                                                                                new HashMap<Integer, Panel>();

    private ActionBarCustomView _actionBarCustomView;
    /**
     * Set to true when handleCancel shows the close question, and set back to false by the
     * keep-editing button or by the next back or cancel press. A press while it is true therefore
     * shows no dialog and only resets it.
     */
    private boolean                                             _backButtonClicked              =
                                                                                                false;
    /**
     * Attached in askForClose to the button labelled EndWizardCancelText. It only clears
     * _backButtonClicked, so the survey stays open and the next back press asks again.
     */
    private final zallatia.controls.dialog.OnClickListener      _continueClick                  =
                                                                                                new zallatia.controls.dialog.OnClickListener()
                                                                                                {
                                                                                                    @Override
                                                                                                    public boolean onClick(
                                                                                                            View v)
                                                                                                    {
                                                                                                        _backButtonClicked =
                                                                                                                false;
                                                                                                        return true;
                                                                                                    }
                                                                                                };
    private MenuItem                                            _deleteMenuItem                 =
                                                                                                null;
    private SurveyPage                                          _lastSelectedSurveyPage         =
                                                                                                null;
    private MenuItem                                            _partyRoleMenuItem              = null;
    /**
     * Each click listener wraps its call in try/catch and sends failures to ExceptionHandler,
     * because View.OnClickListener.onClick cannot throw the checked exceptions that the presenter
     * and handler methods declare.
     */
    private final View.OnClickListener                          _showSignaturesMenuItemListener =
                                                                          new View.OnClickListener()
                                                                          {
                                                                              public void onClick(
                                                                                      View v)
                                                                              {
                                                                                  try
                                                                                  {
                                                                                      _presenter.showSignatures();
                                                                                  }
                                                                                  catch (Exception ex)
                                                                                  {
                                                                                      ExceptionHandler.handleException(ex);
                                                                                  }
                                                                              }
                                                                          };
    private final View.OnClickListener                          _showAddressesMenuItemListener =
                                                                          new View.OnClickListener()
                                                                          {
                                                                              public void onClick(
                                                                                      View v)
                                                                              {
                                                                                  try
                                                                                  {
                                                                                      _presenter.showAddresses();
                                                                                  }
                                                                                  catch (Exception ex)
                                                                                  {
                                                                                      ExceptionHandler.handleException(ex);
                                                                                  }
                                                                              }
                                                                          };
    /**
     * Attached in askForClose to the button labelled EndWizardConfirmText. It is the button of the
     * close question that actually leaves the survey, through handleCancelButtonClick and
     * presenter.close(false).
     */
    private final zallatia.controls.dialog.OnClickListener      _cancelClick                    =
                                                                                                new zallatia.controls.dialog.OnClickListener()
                                                                                                {
                                                                                                    @Override									
                                                                                                    public boolean onClick(
                                                                                                            View v)
                                                                                                    {
                                                                                                        try
                                                                                                        {
                                                                                                            handleCancelButtonClick();
                                                                                                        }
                                                                                                        catch (Exception ex)
                                                                                                        {
                                                                                                            ExceptionHandler
                                                                                                                    .handleException(ex);
                                                                                                        }
                                                                                                        return true;
                                                                                                    }
                                                                                                };
    private final View.OnClickListener                          _actionSaveClicked              =
                                                                                                new View.OnClickListener()
                                                                                                {
                                                                                                    public void onClick(
                                                                                                            View view)
                                                                                                    {
                                                                                                        try
                                                                                                        {
                                                                                                            handleActionSaveClick();
                                                                                                        }
                                                                                                        catch (Exception ex)
                                                                                                        {
                                                                                                            ExceptionHandler.handleException(ex);
                                                                                                        }
                                                                                                    }
                                                                                                };
    private final View.OnClickListener                          _partyRoleMenuItemListener      =
                                                                          new View.OnClickListener()
                                                                          {
                                                                              public void onClick(
                                                                                      View v)
                                                                              {
                                                                                  try
                                                                                  {
                                                                                      _presenter.showPartyRoleCard();
                                                                                  }
                                                                                  catch (Exception e)
                                                                                  {
                                                                                      ExceptionHandler
                                                                                              .handleException(e);
                                                                                  }
                                                                              }
                                                                          };
    private MenuItem                                            _showAddressesMenuItem          =
                                                                                                null;
    private MenuItem                                            _showSignaturesMenuItem         =
                                                                                                null;
    /**
     * Reads _survey when clicked, not when created, and takes the context from the clicked view.
     * The item that carries this listener exists only when initializeMenu created
     * _surveyDefinitionCardMenuItem.
     */
    private View.OnClickListener                                _showSurveyDefinitionCardMenuItemListener =
            new View.OnClickListener()
            {
                public void onClick(
                        View v)
                {
                    try
                    {
                        SurveyViewHelper.showSurveyDefinitionCard(v.getContext(), _survey);
                    }
                    catch (Exception e)
                    {
                        ExceptionHandler
                                .handleException(e);
                    }
                }
            };
    private MessageDialog _dialog;
    /**
     * Action ("yes") button of the delete dialog built in createDialog. It runs the full delete
     * sequence in handleDeleteActionButton.
     */
    private final zallatia.controls.dialog.OnClickListener      _dialogDeleteActionListener      =
                                                                                                new zallatia.controls.dialog.OnClickListener()
                                                                                                {

                                                                                                    @Override
                                                                                                    public boolean onClick(
                                                                                                            View view)
                                                                                                    {
                                                                                                        try
                                                                                                        {
                                                                                                            handleDeleteActionButton();
                                                                                                        }
                                                                                                        catch (Exception ex)
                                                                                                        {
                                                                                                            ExceptionHandler
                                                                                                                    .handleException(ex);
                                                                                                        }
                                                                                                        return true;
                                                                                                    }
                                                                                                };
    private final View.OnClickListener                          _deleteMenuItemListener          =
                                                                                                new View.OnClickListener()
                                                                                                {
                                                                                                    public void onClick(
                                                                                                            View v)
                                                                                                    {
                                                                                                        try
                                                                                                        {
                                                                                                            handleDeleteMenuItem();
                                                                                                        }
                                                                                                        catch (Exception ex)
                                                                                                        {
                                                                                                            ExceptionHandler
                                                                                                                    .handleException(ex);
                                                                                                        }
                                                                                                    }
                                                                                                };
    private TextBottomButtons _buttonPanel;
    /**
     * The bottom cancel or close button goes through the same handleCancel as the hardware back
     * button. An unfinished survey therefore gets the same confirmation from either one.
     */
    private final View.OnClickListener                          _cancelButtonClicked            =
                                                                                                new View.OnClickListener()
                                                                                                {
                                                                                                    public void onClick(
                                                                                                            View v)
                                                                                                    {
                                                                                                        try
                                                                                                        {
                                                                                                            handleCancel();
                                                                                                        }
                                                                                                        catch (Exception ex)
                                                                                                        {
                                                                                                            ExceptionHandler
                                                                                                                    .handleException(ex);
                                                                                                        }
                                                                                                    }
                                                                                                };
    /**
     * Registered with TouchActivity in initialize. It returns handleCancel's result, which is
     * always true, whichever branch runs.
     */
    private final OnBackButtonPressed _backButtonPressed = 
                                 new OnBackButtonPressed()
                                {
                                    @Override
                                    public boolean pressed()
                                        throws Exception    
                                    {
                                        return handleCancel();
                                    }
                                };
    private InputMethodManager _inputMethodManager;
    private MenuItem                                            _surveyDefinitionCardMenuItem   =
                                                                                                null;
    /**
     * Paired with _lastSelectedSurveyPage. updateValidationView needs both to be non-null before
     * it writes the page's error count back onto its row.
     */
    private SurveyPageView _surveyPageView = null;
    private TextBox _remarks;
    private Survey _survey;
    private OnSurveyPageChange _surveyPageChange;
    private SurveyViewPresenter                                       _presenter;
    /**
     * Row views built in initializePagesPanel carry their SurveyPage as the view tag, and this
     * listener receives their clicks through onSingleClick.
     */
    private final View.OnClickListener                          _onRowItemClicked                        =
                                                                                                new OnSingleClickListener()
                                                                                                {
                                                                                                    public void onSingleClick(
                                                                                                            View v)
                                                                                                    {
                                                                                                        try
                                                                                                        {
                                                                                                            handleRowItemClicked(v);
                                                                                                        }
                                                                                                        catch (Exception ex)
                                                                                                        {
                                                                                                            ExceptionHandler
                                                                                                                    .handleException(ex);
                                                                                                        }
                                                                                                    }
                                                                                                };
    
    
    public SurveyView(Context context, Survey survey)
            throws Exception
    {
        // Delegates with null attributes, so both constructors end in the same initialize call.
        this(context, null, survey);
    }
    
    public SurveyView(Context context, AttributeSet attrs, Survey survey)
            throws Exception
    {
        super(context, attrs);
        // The context must be a TouchActivity, an Activity and an IActivity, because initialize,
        // restored and prepareActionBarView cast it to each of these.
        initialize(context, survey);
    }
    
    @Override
    public void handleSaveAndLock()
            throws Exception
    {
        // Validation runs first so every row marker is refreshed before the presenter decides.
        // Example: if one page reports 2 errors, canBeSaved is false and the presenter receives
        // false.
        boolean canBeSaved = validateEntity();
        
        _presenter.handleSaveAndLock(canBeSaved);
    }
    
    @Override
    public List<MenuItem> getMenuItems()
    {
        // Items are added in a fixed order: delete, party role, signatures, addresses, survey
        // definition card, then the superclass items. Items that initializeMenu did not create are
        // skipped by the null checks.
        List<MenuItem> result = new ArrayList<MenuItem>();
        
        if (_deleteMenuItem != null)
        {
            result.add(_deleteMenuItem);
        }
        
        if (_partyRoleMenuItem != null)
        {
            result.add(_partyRoleMenuItem);
        }
        
        try
        {
            // The signatures and addresses items are always created in initializeMenu. They are
            // listed only for a finished survey that actually has signatures or addresses.
            if (_survey.isDoneSurvey() && _survey.isAnySignature())
            {
                result.add(_showSignaturesMenuItem);
            }
            
            if (_survey.isDoneSurvey() && _survey.isAnyAddress())
            {
                result.add(_showAddressesMenuItem);
            }
            
            if (_surveyDefinitionCardMenuItem != null)
            {                
                result.add(_surveyDefinitionCardMenuItem);
            }
        }
        catch (Exception ex)
        {
            // A failure in any survey query stops the remaining survey-based items from being
            // added. The superclass items below are still appended, so the menu is never left
            // empty because of it.
            ExceptionHandler.handleException(ex);
        }
        List<MenuItem> superItemColection = super.getMenuItems();
        result.addAll(superItemColection);
        
        return result;
    }
    
    @Override
    public void restored()
    {
        // Writes the error count of the page just edited onto its row before the action bar is
        // rebuilt, using the page and view stored by selectPage.
        updateValidationView();
        prepareActionBarView(Title);
        ((Activity) getContext()).invalidateOptionsMenu();
        ((IActivity) getContext()).setListenningForScaner(false);
    }
    
    public void selectPage(SurveyPage surveyPage)
            throws Exception
    {
        // Does nothing until setOnSurveyPageChanged has been called, so row clicks are ignored
        // before then.
        if (_surveyPageChange != null)
        {
            // Runs before _lastSelectedSurveyPage is replaced, so any pending error count is
            // written to the previously selected page's row, not to the new one.
            updateValidationView();
            
            _lastSelectedSurveyPage = surveyPage;
            int pageId = surveyPage.getSurveyPageDefinitionId();
            // Read before the id is added below. The callback sees false only on the first visit,
            // unless validateEntity has already added every page.
            boolean wasVisited = _visitedPages.contains(pageId);
            boolean isDone = _survey.isDoneSurvey();
            
            //Returns the created page view.
            _surveyPageView =
                    (SurveyPageView) _surveyPageChange.changed(surveyPage,
                            isDone, wasVisited);
            
            // The callback must return a non-null SurveyPageView; another type fails the cast
            // above, and null fails this call.
            _surveyPageView.childrenUpdateActionbarInfo();
            
            if (wasVisited == false)
            {
                _visitedPages.add(pageId);
            }
        }
    }
    
    @Override
    public void setOnServerRuleCheck(
            OnServerRuleCheck serverRuleCheck)
    {
        
    }
    
    public void setOnSurveyPageChanged(OnSurveyPageChange surveyPageChanged)
    {
        _surveyPageChange = surveyPageChanged;
    }
    
    protected void handleActionSaveClick()
            throws Exception
    {
        _presenter.showLockDialog();
    }
    
    protected void handleCancelButtonClick()
            throws Exception
    {
        _presenter.close(false);
    }
    
    protected void handleDeleteActionButton()
            throws Exception
    {
        // Order of deletion: the user time log is removed first, the survey is then marked Deleted
        // and persisted, and only after that is the geolocation log cleared and the screen closed.
        _survey.deleteUserSurveyTimeLog();
        _survey.setState(EntityState.Deleted);
        _survey.persist();
        //Clearing geolocation log.
        _presenter.clearGeolocationLogForSurvey();
        // Passes true here, while the cancel path passes false to the same presenter method.
        _presenter.close(true);
    }
    
    protected void handleDeleteMenuItem()
            throws Exception
    {
        askForDelete();
    }
    
    protected void handleRowItemClicked(View view)
            throws Exception
    {
        // Both are cleared so that updateValidationView, called inside selectPage, skips the
        // write-back. The newly selected page's error count is written only later, through
        // restored.
        _lastSelectedSurveyPage = null;
        _surveyPageView = null;
        SurveyPage surveyPage = (SurveyPage) view.getTag();
        selectPage(surveyPage);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // Runs before the superclass call, while the remarks box is still part of this view.
        hideKeyboard();
        super.onDetachedFromWindow();
    }
    
    private void askForClose()
            throws Exception
    {
        QuestionDialog closeQuestionDialog =
                new QuestionDialog();
        
        // The close-and-discard listener is paired with EndWizardConfirmText and the stay listener
        // with EndWizardCancelText. The dialog shows the warning drawable as its icon.
        Drawable titleIcon = getResources().getDrawable(R.drawable.warning);
        closeQuestionDialog.showDialog(getContext(), EndSurveyTitle, EndSurveyMessage, this._cancelClick,
                EndWizardConfirmText, this._continueClick, EndWizardCancelText, titleIcon);
    }
    
    private void askForDelete()
            throws Exception
    {
        // The delete dialog is built once, on first use, and the same instance is shown on every
        // later delete request.
        if (_dialog == null)
        {
            createDialog();
        }
        _dialog.showDialog();
    }
    
    private void createDialog()
            throws Exception
    {
        _dialog = new MessageDialog();
        _dialog.createDialog(getContext(), AskForDeleteTitle, AskForDeleteQuestionText);
        _dialog.setActionButtonListener(_dialogDeleteActionListener);
        _dialog.setActionButtonText(AskForDeleteYesText);
        _dialog.setCancelButtonText(AskForDeleteNoText);
    }
    
    private void drawErrorImage(ImageView image, Integer errorCount)
    {
        // A null count is drawn as 0. refreshValidateState only calls this for counts above zero,
        // for example 3, which becomes an ErrorDrawable built with 3.
        ErrorDrawable drawable =
                new ErrorDrawable(getContext(), (errorCount == null ? 0
                        : errorCount.intValue()));
        image.setImageDrawable(drawable);
    }
    
    private boolean handleCancel()
            throws Exception
    {
        // Confirmation is needed only for a survey that is neither done nor in review. Example:
        // first back press sets the flag and shows the question; "stay" clears the flag; a second
        // press while the flag is still set just clears it. A done or review survey closes at once
        // through presenter.close(false).
        if (_survey.isDoneSurvey() == false
                && _survey.getIsReview() == false)
        {
            if (_backButtonClicked == false)
            {
                _backButtonClicked = true;
                askForClose();
            }
            else
            {
                _backButtonClicked = false;
            }
        }
        else
        {
            handleCancelButtonClick();
        }
        
        return true;
    }
    
    private void hideKeyboard()
    {
        // Both the manager and the remarks box must exist, which holds only after initialize has
        // reached initializeRemarksPanel. Earlier detaches do nothing.
        if (_inputMethodManager != null && _remarks != null)
        {
            _inputMethodManager.hideSoftInputFromWindow(_remarks.getWindowToken(), 0);
        }
    }
    
    private void initialize(Context context, Survey survey)
            throws Exception
    {
        // The input manager is fetched before anything else, so hideKeyboard has it whenever the
        // remarks box exists.
        _inputMethodManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        _survey = survey;
        // The presenter is created before any view, so listeners and later calls always find it
        // set.
        _presenter = new SurveyViewPresenter(this, _survey);
        ((TouchActivity) context).setOnBackButtonPressed(_backButtonPressed);
        ((TouchActivity) context).setWindowTitle(Title);
        String title = _survey.getSurveyDefinition().getName();
        
        // Build order matters. The title header is added before the scroll panel so it sits above
        // it in this vertical layout. Rows, the remarks box, buttons and menu items must exist
        // before setupViewByStatusMarker validates pages and enables or disables them.
        initializeMainPanel();
        initializeTitlePanel(context, title);
        initializePagesPanel(context);
        initializeButtons(context);
        initializeMenu(context);
        setupViewByStatusMarker();
    }
    
    private void initializeButtons(Context context)
    {
        // The button panel is never added to this layout; prepareActionBarView puts it into the
        // action bar custom view.
        _buttonPanel = new TextBottomButtons(context);
        _buttonPanel.setButtonsSize(BottomButtons.ButtonsSize.WizardTextStyle);
        _buttonPanel.setOnCancelButtonClickListener(_cancelButtonClicked);
    }
    
    private void initializeMainPanel()
    {
        // Fills the parent with weight 1 and stacks the header and the scroll panel vertically.
        LayoutParams layout =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, 1f);
        setLayoutParams(layout);
        
        //Content view.
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(SurveyViewSettings.BackgroundColor);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }
    
    private void initializeMenu(Context context)
            throws Exception
    {
        // Delete is offered only outside review mode. setupViewByStatusMarker later disables it
        // once the survey is done.
        if (_survey.getIsReview() == false)
        {
            _deleteMenuItem = new MenuItem(context);
            _deleteMenuItem.setName(DeleteMenuItemName);
            _deleteMenuItem.setOnClickListener(_deleteMenuItemListener);
            Drawable drawable =
                    BitmapManager.getInstance().getResourceDrawable(R.drawable.usun);
            _deleteMenuItem.setImage(drawable);
        }
        
        // The party role card item exists only when the survey has a client party role id.
        if (_survey.getClientPartyRoleId() != null)
        {
            _partyRoleMenuItem = new MenuItem(context);
            _partyRoleMenuItem.setName(PartyRoleMenuItemName);
            _partyRoleMenuItem.setOnClickListener(_partyRoleMenuItemListener);
            Drawable drawable =
                    BitmapManager.getInstance().getResourceDrawable(
                            R.drawable.android_karta_klienta);
            _partyRoleMenuItem.setImage(drawable);
        }
        
        // The survey definition card item is created only outside review mode and when
        // getUIBlockSurveyDefinitionCard returns 0.
        if (_survey.getIsReview() == false
                && _survey.getUIBlockSurveyDefinitionCard() == 0)
        {
            _surveyDefinitionCardMenuItem = new MenuItem(context);
            _surveyDefinitionCardMenuItem.setName(SurveyDefinitionCardMenuItemName);
            _surveyDefinitionCardMenuItem
                    .setOnClickListener(this._showSurveyDefinitionCardMenuItemListener);
            Drawable surveyDefinitionCardDrawable = BitmapManager.getInstance()
                                    .getResourceDrawable(R.drawable.karta_ankiety_actionbar);
            this._surveyDefinitionCardMenuItem.setImage(surveyDefinitionCardDrawable);
        }
        
        // Unlike the items above, signatures and addresses are always created. getMenuItems
        // decides from survey state each time whether to list them.
        _showSignaturesMenuItem = new MenuItem(context);
        _showSignaturesMenuItem.setName(SignaturesMenuItemName);
        _showSignaturesMenuItem.setOnClickListener(_showSignaturesMenuItemListener);
        
        Drawable signatureDrawable = BitmapManager.getInstance()
                .getResourceDrawable(R.drawable.ico_podpisy);
        
        _showSignaturesMenuItem.setImage(signatureDrawable);
        
        _showAddressesMenuItem = new MenuItem(context);
        _showAddressesMenuItem.setName(AddressesMenuItemName);
        _showAddressesMenuItem.setOnClickListener(_showAddressesMenuItemListener);
        
        Drawable addressesDrawable = BitmapManager.getInstance().getResourceDrawable(R.drawable.ico_adresy);
        _showAddressesMenuItem.setImage(addressesDrawable);
    }
    
    private void initializePageHeader(Context context, ViewGroup panel)
    {
        Header header = new Header(context);
        header.setTextValue(PagesHeaderText);
        header.setStyle(BackgroundStyle.HeaderBright);
        panel.addView(header);
    }
    
    private void initializePagesPanel(Context context)
            throws Exception
    {
        //Scroll panel.
        ScrollPanel result = new ScrollPanel(context);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setFillViewport(true);
        LayoutParams layout =
                new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, 1f);
        result.setLayoutParams(layout);
        
        initializePageHeader(context, result);
        List<SurveyPage> surveyPageCollection = _survey
                .getSurveyPageCollection();
        
        int size = surveyPageCollection.size();
        // Pages are shown in collection order. Each row is followed by its own spacer, and the
        // last spacer comes just before the remarks header.
        for (int i = 0; i < size; i++)
        {
            SurveyPage item = surveyPageCollection.get(i); 
            boolean isVisible = item.isVisible();
            SurveyPageDefinition pageDefinition = item.getSurveyPageDefinition();
            String name = pageDefinition.getName();
            String description = pageDefinition.getDescription();
            
            PageRowBuilder builder = 
                    new PageRowBuilder(context, item, name, description);
            
            View rowView = builder.build();
            result.addView(rowView);
            
            VerticalSpacer divider = new VerticalSpacer(context);
            // The divider is given to the builder before setVisible, so the builder already has it
            // when applying the page's visibility.
            builder.setDivider(divider);
            result.addView(divider);
            builder.setVisible(isVisible);
            rowView.setClickable(true);
            rowView.setOnClickListener(_onRowItemClicked);
            // handleRowItemClicked casts this tag back to SurveyPage, so the tag must stay a
            // SurveyPage.
            rowView.setTag(item);
            int pageId = item.getSurveyPageDefinitionId();
            
            //Keeps the page's image view and panel for validation display.
            ImageView image = builder.getImageView();
            _pageImageViewCollection.put(pageId, image);
            Panel panel = builder.getPanel();
            _pagePanelCollection.put(pageId, panel);
        }
        
        // The remarks section goes inside the scroll panel after the page rows, so it scrolls with
        // them.
        initializeRemarksPanel(context, result);
        addView(result);
    }
    
    private void initializeRemarksPanel(Context context, ViewGroup panel)
            throws Exception
    {
        Header header = new Header(context);
        header.setTextValue(RemarksHeaderText);
        header.setStyle(BackgroundStyle.HeaderBright);
        
        panel.addView(header);
        
        RowPanel remarksPanel = new RowPanel(context);
        remarksPanel.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        remarksPanel.setPadding(ViewSettings.HorizontalPadding,
                SurveyViewSettings.VerticalEntryPadding,
                ViewSettings.HorizontalPadding,
                SurveyViewSettings.VerticalEntryPadding);
        
        _remarks = new TextBox(context);
        // Two visible lines, and input is capped at 500 characters.
        _remarks.setLines(2);
        _remarks.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        _remarks.setMaxLength(500);
        remarksPanel.addView(_remarks);
        panel.addView(remarksPanel);
        
        // Links the survey's Remarks property to the text box's TextValue property by name.
        // Renaming either property breaks the link without a compile error.
        Binding binding =
                new Binding(_survey, _remarks, "Remarks", "TextValue");
        _remarks.addBinding(binding);
        remarksPanel.setShowDivider(true);
    }
    
    private void initializeTitlePanel(Context context, String surveyTitle)
    {
        String surveyDescription = _survey.getSurveyDefinition()
                .getDescription();
        
        // The header view is added after setName and setDescription have been called on the
        // builder, but it is built before them.
        HeaderBuilder headerBuilder = new HeaderBuilder(context, R.drawable.ico_menu_ankiet);
        View mainPanel = headerBuilder.build();
        headerBuilder.setName(surveyTitle);
        headerBuilder.setDescription(surveyDescription);
        addView(mainPanel);
    }
    
    private void prepareActionBarView(String title)
    {
        // The custom action bar view is created once with _buttonPanel. Later calls only change
        // the title and clear the subtitle.
        if (_actionBarCustomView == null)
        {
            _actionBarCustomView =
                    new ActionBarCustomView(getContext(), null,
                            false, false, false, title, null, _buttonPanel,
                            0.5f,
                            0.5f);
        }
        else
        {
            _actionBarCustomView.setTitle(title);
            _actionBarCustomView.setSubTitle(null);
        }
        ActionBar actionBar = ((Activity) getContext()).getActionBar();
        actionBar.setCustomView(_actionBarCustomView);
        
    }
    
    private Boolean refreshValidateState(int pageId,
                                         Integer errorCount)
    {
        ImageView image = _pageImageViewCollection.get(pageId);
        
        Panel panel = _pagePanelCollection.get(pageId);
        // Colour 0 is fully transparent on Android, so rows without errors show no background
        // tint.
        int color = 0;
        
        // Three states: null clears the marker image, 0 shows the OK image, and any larger count,
        // for example 2, draws an error badge with that count and tints the row. In every case the
        // image is made visible.
        if (errorCount == null)
        {
            image.setImageResource(0);
        }
        else if (errorCount == 0)
        {
            image.setImageResource(R.drawable.survey_page_ok);
        }
        else
        {
            drawErrorImage(image, errorCount);
            color = SurveyViewSettings.ErrorBackground;
        }
        
        image.setVisible(true);
        panel.setBackgroundColor(color);
        
        // The same tri-state as a Boolean: null for no count, true for zero errors, false
        // otherwise.
        return (errorCount == null ? null : (errorCount == 0 ? true : false));
    }
    
    private void setupButtons(boolean isDone)
    {
        // A done survey, or one in review as passed by setupViewByStatusMarker, gets only a
        // relabelled close button and no save listener. Otherwise, save opens the presenter's lock
        // dialog.
        if (isDone)
        {
            _buttonPanel.setCancelButtonText(CloseButtonText);
        }
        else
        {
            _buttonPanel.setActionButtonText(ActionButtonText);
            _buttonPanel.setOnActionButtonClickListener(_actionSaveClicked);
            _buttonPanel.setCancelButtonText(CancelButtonText);
        }
    }
    
    private void setupViewByStatusMarker()
        throws Exception
    {
        boolean isDone = _survey.isDoneSurvey();
        EntityState entityState = _survey.getState();
        
        // A new survey is not validated at construction, so its rows start without markers until
        // pages are opened or saved.
        if(entityState != EntityState.New)
        {
            validateEntity();
        }
        
        if (_deleteMenuItem != null)
        {
            // Delete stays available while the survey is unfinished. It is disabled, not removed,
            // once the survey is done.
            _deleteMenuItem.setEnabled(isDone == false);
        }
        
        _remarks.setEnabled(isDone == false);
        // Review mode uses the same button layout as a done survey, although the remarks box stays
        // editable unless the survey is done.
        setupButtons(isDone || _survey.getIsReview());
    }
    
    private void updateValidationView()
    {
        // Both the selected page and its view must be present. handleRowItemClicked clears them,
        // so this does nothing until selectPage has run.
        if (_lastSelectedSurveyPage != null && _surveyPageView != null)
        {
            Integer errorCount = _surveyPageView.getErrorCount();
            int lastPageId = _lastSelectedSurveyPage.getSurveyPageDefinitionId();

            refreshValidateState(lastPageId, errorCount);
        }
    }
    
    private boolean validateEntity()
            throws Exception
    {
        boolean canBeSaved = true;
        
        // Every page is validated, including pages that are not visible. Each row marker is
        // refreshed from that page's own count.
        for (SurveyPage item : _survey.getSurveyPageCollection())
        {            
            List<PropertyValidation> validationCollection = item.validate();
            
            Integer errorCount = 
                        ValidationChecker.getErrorCount(validationCollection);
            
            // A null count is treated as valid, the same as zero.
            boolean isValid = (errorCount == null || errorCount == 0);
            int pageId = item.getSurveyPageDefinitionId();
            
            refreshValidateState(pageId, errorCount);
            
            // Uses &= instead of stopping early, so every page's row is refreshed. Example: counts
            // null, 0 and 2 give true, true and false, and the result is false.
            canBeSaved &= isValid;
            
            // Validating counts as visiting, so later selectPage calls report wasVisited true for
            // every page.
            if (_visitedPages.contains(pageId) == false)
            {
                _visitedPages.add(pageId);
            }
        }
        
        return canBeSaved;
    }
}
