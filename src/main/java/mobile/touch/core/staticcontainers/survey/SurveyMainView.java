/*
 * Hosts one survey inside the activity and swaps its content between a page list (SurveyView), a
 * page editor (ISurveyPageView) and a section editor (SurveySectionContentView). The constructor
 * claims the survey's edit lock through WizardInProgressInfoProvider, or closes the activity with
 * a toast when it cannot. It then picks an HTML, single-page or multi-page layout. Listener fields
 * turn back, close, previous, next, page-selection and content-change events into calls that
 * update _currentViewType, _currentPage and the page counter. Only one child view is attached at a
 * time, so getCurrentView reads child 0.
 */
package mobile.touch.core.staticcontainers.survey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnErrorDetected;
import zallatia.common.WizardInProgressInfoProvider;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.IMenuSupport;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.menu.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.gps.GpsSupport;
import mobile.touch.domain.entity.gps.GpsSupportProcessor;
import mobile.touch.domain.entity.survey.ISurveyElement;
import mobile.touch.domain.entity.survey.OnSurveyContentChanged;
import mobile.touch.domain.entity.survey.Survey;
import mobile.touch.domain.entity.survey.SurveyPage;
import mobile.touch.service.printing.PrintManager;

import neon.core.service.NeonBinaryService;

/**
 * Renders survey according to its properties. 
 */
public class SurveyMainView extends LinearLayout implements IControlContainer, IMenuSupport
{              
	/**
	 * Bitmap ids passed to the binary service for the print and e-mail menu icons.
	 */
	private static final int PrintBitmapId = 1837;
	private static final int SendPrintEmailBitmapId = 1885;
	
	/**
	 * Key looked up in the component data; when present, its string value is copied onto the
	 * survey definition.
	 */
	private static final String SurveyCatalogIdCollectionMapping = "SurveyCatalogIdCollection";

	/**
	 * Mapping for {@link Survey}
	 */
    public static final String UI_BLOCK_SURVEY_DEFINITION_CARD = "UIBlockSurveyDefinitionCard";
	
	private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
	
	/**
	 * The translated texts are resolved once, when the class is loaded, through the shared
	 * Dictionary.
	 */
	private static final String ErrorButtonOkText = Dictionary.getInstance().translate("eae84746-fd0d-4a9d-adf0-de645b73846f", "OK", ContextType.UserMessage);
	private static final String ErrorMessageTitle = Dictionary.getInstance().translate("ca8732f5-e5ea-4994-8234-bd7fa5a28df3", "B\u0142\u0105d w obliczeniach.", ContextType.UserMessage);
	private static final String PrintText = Dictionary.getInstance().translate("9f4e30d9-ceda-4fe0-8441-d5ec044fdc0d", "Drukuj", ContextType.UserMessage);
	private static final String SendPrintEmailText = Dictionary.getInstance().translate("7465aead-951f-4912-ad5f-676918868740", "Wy\u015blij e-mail", ContextType.UserMessage);

	private static final Entity SurveyEntity = EntityType.Survey.getEntity();
	private static final String CANT_EDIT_ANOTHER_SURVEY_MESSAGE = Dictionary.getInstance().translate("807b2d05-44e4-42e9-86bf-02534663eec9", "Nie mo\u017cna edytowa\u0107 ankiety, poniewa\u017c trwa edycja innej ankiety.", ContextType.UserMessage);
	private static final String CANT_EDIT_EDITED_SURVEY_MESSAGE = Dictionary.getInstance().translate("bc9e8b27-a8f7-4d3e-94cb-5df2af76535c", "Nie mo\u017cna edytowa\u0107 ankiety, kt\u00f3ra jest w trakcie edycji.", ContextType.UserMessage);
	
	/**
	 * Close dialog after error.
	 */
	private final zallatia.controls.dialog.OnClickListener _closeErrorDialog = new zallatia.controls.dialog.OnClickListener()
	{
		@Override
		public boolean onClick(View v)
		{
			SurveyMainView.this.handleCloseErrorDialog();			
			return true;
		}
	};
	
	/**
	 * Loop detected during content calculation.
	 */
	private final OnErrorDetected _loopDetected = new OnErrorDetected()
	{		
		@Override
		public void error(String message) throws Exception
		{
			SurveyMainView.this.handleLoopDetected(message);
		}
	};	

	/**
	 * Filled only by initializeMenu and handed out as is by getMenuItems.
	 */
	private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();	
	private Survey _survey;
	private ISurveyPageView _surveyPageView;
	
	/**
	 * Index into the survey's full page collection, hidden pages included; -1 until a page is
	 * selected.
	 */
	private int _currentPage = -1;
	/**
	 * Count of all pages, hidden ones included, set in initialize; -1 until then.
	 */
	private int _pageCount = -1;
	
	private SurveyView _surveyView;
	private SurveySectionContentView _surveySectionContentView;	

	/**
	 * Only onStart reacts; it runs the survey definition check each time the activity starts.
	 */
	private OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
	{
		@Override
		public void onResume()
		{}

		@Override
		public void onStart()
		{
			SurveyMainView.this.handleOnStart();
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{}

		@Override
		public void onDestroy()
		{}

		@Override
		public void onLowMemory()
		{}

		@Override
		public void onPause()
		{}

		@Override
		public void onStop()
		{}
	};
	
	/**
	 * Activated when back button is pressed and only a single page is displayed.
	 */
	private OnBackButtonPressed _singlePageBackPressed = new OnBackButtonPressed()
	{
		@Override
		public boolean pressed() throws Exception
		{
			return SurveyMainView.this.handleSinglePageBackPressed();
		}
	};
	
	/**
	 * Previous page button clicked in {@link SurveyPageView}.
	 */
	private zallatia.controls.dialog.OnClickListener _previousClickListener = new zallatia.controls.dialog.OnClickListener()
	{
		@Override
		public boolean onClick(View v)
		{
			try
			{
				SurveyMainView.this.handlePreviousClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};
	
	/**
	 * Next page button clicked in {@link SurveyPageView}.
	 */
	private zallatia.controls.dialog.OnClickListener _nextClickListener = new zallatia.controls.dialog.OnClickListener()
	{
		@Override
		public boolean onClick(View v)
		{
			try
			{
				SurveyMainView.this.handleNextClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}

			return true;
		}
	};	
	
	/**
	 * Tracks which child is attached; Unset forces setDisplayedChild to re-add a view even if the
	 * same type was shown.
	 */
	private SurveyViewType currentViewType = SurveyViewType.Unset;	
	private OnSurveyContentChanged _surveyContentChanged = new OnSurveyContentChanged()
	{
		@Override
		public void onContentChanged(ISurveyElement element) throws Exception
		{
			SurveyMainView.this.handleSurveyContentChanged(element);
		}
	};
	
	/**
	 * Activated after clicking on a {@link SurveyPage} in {@link SurveyView}.
	 */
	private final OnSurveyPageChange _surveyPageChanged = new OnSurveyPageChange()
	{		
		@Override
		public View changed(SurveyPage surveyPage, boolean isDone, boolean wasVisited) throws Exception
		{
			final View currentView = SurveyMainView.this.handleSurveyPageChanged(surveyPage, isDone, wasVisited);
			return currentView;
		}
	};
	
	/**
	 * Activated when back button is pressed.
	 */
	private final OnBackButtonPressed _backButtonPressed = new OnBackButtonPressed()
	{		
		@Override
		public boolean pressed() throws Exception
		{
			final boolean result = SurveyMainView.this.handleBackButtonPressed();
			return result;
		}
	};
	
	/**
	 * Activated when close view button is called when displaying {@link SurveyPageView}.
	 */
	private final OnBackButtonPressed _closeButtonPressed = new OnBackButtonPressed()
	{		
		@Override
		public boolean pressed()
		{
			return SurveyMainView.this.handleCloseButtonPressed();
		}
	};
	
	/**
	 * Activated when view changes its content.
	 */
	private OnChangeView _changeView = new OnChangeView()
	{
		@Override
		public void change(View view)
		{
			SurveyMainView.this.handleViewChange(view);
		}
	};
	
	/**
	 * Everything happens in initialize; on a failed lock the activity is finished before the
	 * constructor returns.
	 */
	public SurveyMainView(Context context, EntityData componentData) throws Exception
	{
		super(context);
		this.initialize(context, componentData);		
	}
	
	@Override
	public void addControl(IControl controlToAdd, ControlLayoutInfo layoutInfo) throws LibraryException
	{
		// currently not implemented
	}

	@Override
	public void clear()
	{
		// currently not implemented
	}
	
	@Override
	public List<MenuItem> getMenuItems()
	{
		// Returns the live list, so callers see the items initializeMenu added.
		return _menuItems;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged()
	{
		return _activityStateChanged;
	}

	@Override
	public void removeControl(IControl controlToRemove)
	{
		// currently not implemented		
	}
	
	/**
     * Sets one of this's child views to be displayed.
     *
     * @param whichChild Type of the child view to display
     */    
	public void setDisplayedChild(SurveyViewType whichChild)
	{
		// Views are swapped only when the type changes, but the keyboard is hidden and the child
		// restored on every call.
		if (this.currentViewType != whichChild)
		{
			this.currentViewType = whichChild;
		
			// Removing every child first keeps exactly one view attached, which getCurrentView
			// relies on.
			this.removeAllViews();
			switch (whichChild)
			{
				case SurveyView:
					this.addView(_surveyView);
					break;					
				
				case SurveyPageView:
					this.addView((View)_surveyPageView);
					break;
					
				case SurveySectionContentView:
					this.addView(_surveySectionContentView);
					break;
			}
		}
		
		// Must run after the new child is added, because it casts child 0 to IViewSwitcherChild.
		this.notifyChildViewChanged();
	}
	
	/**
	 * Returns false while the page list is shown, so the back press is not consumed there.
	 */
	protected boolean handleBackButtonPressed() throws Exception
	{
		boolean result;
		
		switch (this.currentViewType)
		{
			case SurveyPageView:
				_surveyPageView.backButtonClicked();
				result = true;
				break;
				
			case SurveySectionContentView:
				_surveySectionContentView.backButtonClicked();
				result = true;
				break;
				
			default:
				result = false;
				break;
		}
		
		return result;
	}

	/**
	 * In the page list (or Unset) it returns false and leaves the view unchanged.
	 */
	protected boolean handleCloseButtonPressed()
	{
		boolean result;
		
		switch (this.currentViewType)
		{
			case SurveyPageView:
				this.setDisplayedChild(SurveyViewType.SurveyView);
				result = true;
				break;
				
			case SurveySectionContentView:
				this.setDisplayedChild(SurveyViewType.SurveyPageView);
				result = true;
				break;
				
			default:
				result = false;
				break;
		}
		
		return result;
	}

	protected void handleCloseErrorDialog()
	{
		// Passes true so the edit lock and wizard state are released before finishing.
		this.close(true, null);			
	}

	protected void handleLoopDetected(String message) throws Exception
	{
		// Shows the message first; the cancel listener and OK text are set on the dialog after
		// showDialog.
		MessageDialog dialog = new MessageDialog();
		dialog.createDialog(this.getContext(), ErrorMessageTitle, message);
		dialog.showDialog();
		dialog.setCancelButtonListener(_closeErrorDialog);
		dialog.setCancelButtonText(ErrorButtonOkText);			
	}	
	
	/**
	 * Skips hidden pages forward. Example: _currentPage 0, four pages visible as [yes, no, yes,
	 * yes]: index 1 is hidden, index 2 is visible, so page 2 is selected. When no visible page
	 * remains, _currentPage stays on the last index tried and the page view's action button
	 * handler runs instead.
	 */
	protected void handleNextClicked() throws Exception
	{
		boolean hasNextPage = false;
		
		while (!hasNextPage && _currentPage + 1 < _pageCount)
		{
			_currentPage++;			
			hasNextPage = this.isPageVisible(_currentPage);
		}
		
		if (hasNextPage)
		{			
			// selectPage goes through _surveyView, which exists only in multi-page mode, the only
			// mode that wires this listener.
			this.selectPage();
		}
		else
		{
			_surveyPageView.handleActionButton();
		}
	}

	protected void handlePreviousClicked() throws Exception
	{
		boolean hasPreviosuPage;
		
		// The visibility test runs after each decrement, and the loop stops at index 0. Example:
		// _currentPage 1 with page 0 hidden moves to 0, finds it hidden and falls through to
		// handleActionButton.
		for (hasPreviosuPage = false; !hasPreviosuPage && _currentPage > 0; hasPreviosuPage = this.isPageVisible(_currentPage))
		{
			_currentPage --;
		}
		
		if (hasPreviosuPage)
		{			
			this.selectPage();
		}
		else
		{
			_surveyPageView.handleActionButton();
		}
	}

	protected boolean handleSinglePageBackPressed() throws Exception
	{
		_surveyPageView.handleBackClicked();	
		return true;
	}
	
	protected View handleSurveyPageChanged(SurveyPage surveyPage, boolean isDone, boolean wasVisited) throws Exception
	{
		// The page is handed to the page view before it is shown, so the restored() call in
		// setDisplayedChild sees the new page.
		_surveyPageView.setSurveyPage(surveyPage, isDone, wasVisited);
		
		this.setDisplayedChild(SurveyViewType.SurveyPageView);
		
		// indexOf gives the position in the full collection, so previous/next step from here
		// across hidden pages too.
		_currentPage = _survey.getSurveyPageCollection().indexOf(surveyPage);		
		this.updateCurrentPage();		
		
		// Returns child 0, which is the page view just attached.
		final View view = this.getCurrentView();
		return view;
	}
	
	/**
	 * Replaces any section view held before with the new one.
	 */
	protected void handleViewChange(View view)
	{
		if (this.getChildCount() == 3)
		{
			this.removeViewAt(3);
		}
		
		SurveySectionContentView contentView = (SurveySectionContentView)view;
		contentView.setOnBackClickListener(_closeButtonPressed);						
		
		_surveySectionContentView = contentView;
		// Reset to Unset so setDisplayedChild re-adds the view even when a section view is already
		// on screen.
		this.currentViewType = SurveyViewType.Unset;
		this.setDisplayedChild(SurveyViewType.SurveySectionContentView);
	}	
	
	/**
	 * isEditing true ends the edit on the survey and clears the wizard flag and entity; a non-null
	 * message is shown as a long toast first.
	 */
	private void close(boolean isEditing, @Nullable String errorMessage)
	{
		if (isEditing)
		{
			WizardInProgressInfoProvider.getInstance().stopEditingFact(_survey);
			WizardInProgressInfoProvider.getInstance().setWizardInProgress(false);
			WizardInProgressInfoProvider.getInstance().removeEntityInWizard(EntityType.Survey.getEntity());
		}
		
		IActivity activity = (IActivity)this.getContext();
		
		if (errorMessage != null)
		{
			Toast.makeText(activity.getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
		
		// The activity always finishes with success false, on every path through this method.
		activity.setSuccess(false);			
		activity.finishAndUnblockTouchEvents();		
	}
	
	private void doPrintEmailAction(Integer actionId)
	{
		IActivity activity = (IActivity) this.getContext();
		// The container ids of the hosting activity are passed to PrintManager along with the
		// survey and its definition id.
		int commandContainerId = activity.getContainerId();
		int uniqueContainerId = activity.getUniqueContainerId();

		PrintManager.getInstance().executeCommand(_survey, actionId, EntityType.SurveyDefinition.getValue(), _survey.getDefinitionId(), commandContainerId, uniqueContainerId);
	}
	
	private IBinaryService getBinaryService()
	{
		// Created lazily and then reused, so both menu items share one service.
		if (_binaryService == null)
		{
			_binaryService = new NeonBinaryService();
		}

		return _binaryService;		
	}
	
	/**
	 * Returns (1-based position of the current page among visible pages, number of visible pages).
	 * Example: visibility [yes, no, yes, yes] and _currentPage 2 give positions 1 and 2 counted
	 * and three visible pages, so (2, 3). A hidden current page takes the count of visible pages
	 * before it.
	 */
	private Pair<Integer, Integer> getCurrentPageDetails() throws Exception
	{
		int currentPageIndex = 0;
		int pageCount = 0;
		List<SurveyPage> pages = _survey.getSurveyPageCollection();
	
		for (int i = 0; i < pages.size(); i++)
		{
			SurveyPage sp = pages.get(i);
			
			if (sp.isVisible())
			{
				if (i <= _currentPage)
				{
					currentPageIndex ++;
				}
				
				pageCount ++;
			}
		}
		
		return new Pair<Integer, Integer>(currentPageIndex, pageCount);
	}
	
	private View getCurrentView()
	{
		return this.getChildAt(0);
	}
	
	private IBinaryService _binaryService;

    /**
     * Returns the first visible page in order, or null when every page is hidden or the list is
     * empty.
     */
    private SurveyPage getVisiblePage(List<SurveyPage> pages) throws Exception
	{
		SurveyPage result = null;
		
		Iterator<SurveyPage> pageIterator = pages.iterator();
		while (result == null && pageIterator.hasNext())
		{
			SurveyPage page = pageIterator.next();
			if (page.isVisible())
			{
				result = page;
			}
		}
		return result;
	}

    private void handleOnStart()
	{
		// Errors from the definition check are reported through ExceptionHandler and not thrown
		// back to the activity.
		try
    	{
    		_survey.checkIfDefinitionIsValid();
    	}
    	catch (Exception ex)
    	{
    		ExceptionHandler.handleException(ex);
    	}		    		
	}

	private void handleSurveyContentChanged(ISurveyElement element) throws Exception
	{
		// Null elements are ignored; other changes refresh only the views that are currently
		// relevant.
		if (element != null)
		{
			switch (this.currentViewType)
			{
				case SurveyPageView:
					// The HTML view gets no page counter update or refresh here.
					if (_surveyPageView != null && !(_surveyPageView instanceof SurveyHTMLView))
					{
						this.updateCurrentPage();
						_surveyPageView.refreshAfterContentChanged();
					}
					break;
					
				case SurveySectionContentView:
					if (_surveyPageView != null)
					{
						_surveyPageView.refreshAfterContentChanged();
					}
					
					if (_surveySectionContentView != null)
					{
						_surveySectionContentView.updateSectionTitleAndButtons();
					}
					break;
			
				default:
					break;
			}
		}
	}
	
	private void initialize(Context context, EntityData componentData) throws Exception
	{
		// The context must be a TouchActivity; the back handler and hidden home item are set
		// before the data is checked.
		TouchActivity activity = (TouchActivity)context;
		activity.setOnBackButtonPressed(_backButtonPressed);
		activity.setHideHomeMenuItem(true);
		
        // Missing component data or an empty survey list throws LibraryException; only the first
        // survey element is used.
        if (componentData == null)
        {
        	throw new LibraryException(
        			Dictionary.getInstance().translate("7dcfc034-240b-403f-bfde-bbe9fb1664c9", 
        			                                   "Nie przekazano danych komponentu", 
        			                                   ContextType.Error));
        }
        
        List<IEntityElement> entityList = componentData.getEntityElementList(SurveyEntity);

        if (entityList == null || entityList.isEmpty())
        {
        	throw new LibraryException(
        			Dictionary.getInstance().translate("d62f2986-7bcc-4f8b-bc4b-c7a90414dbd8", 
        			                                   "Nie przekazano encji: Wykonanie ankiety", 
        			                                   ContextType.Error));
        }

        // The binary attribute value decides the layout: present means the HTML view.
        AttributeBinaryValue htmlPresentation = (AttributeBinaryValue) componentData.getValue(EntityType.BinaryAttributeValue.getEntity(), "Value");
        _survey = (Survey)entityList.get(0);
        
        
        String errorMessage = null;
        // A done survey counts as editable without taking the lock. Otherwise a new survey is
        // refused while any fact is in editing, and any survey is refused when startEditingFact
        // fails.
        boolean canEdit = _survey.isDoneSurvey();
        
        if (!canEdit)
        {
        	if (_survey.isNewSurvey() && WizardInProgressInfoProvider.getInstance().hasAnyFactInEditing(_survey))
        	{    
        		errorMessage = CANT_EDIT_ANOTHER_SURVEY_MESSAGE;
        	}
        	else if (!WizardInProgressInfoProvider.getInstance().startEditingFact(_survey))
        	{    			
        		errorMessage = CANT_EDIT_EDITED_SURVEY_MESSAGE;
        	}
        	else
        	{
        		canEdit = true;
        	}
        }
        
        if (canEdit)
        {
        	WizardInProgressInfoProvider.getInstance().setWizardInProgress(true);        	
        	WizardInProgressInfoProvider.getInstance().addEntityInWizard(EntityType.Survey.getEntity());
        	
        	// The optional values below are applied only if present in the component data.
        	Object surveyCatalogIdCollectionObject = componentData.getEntityValueFromDataCollection(SurveyCatalogIdCollectionMapping, EntityType.SurveyDefinition.getEntity());
        	if (surveyCatalogIdCollectionObject != null)
        	{
	        	String surveyCatalogIdCollection = (String)surveyCatalogIdCollectionObject;
	        	
	        	_survey.getSurveyDefinition().setSurveyCatalogIdCollection(surveyCatalogIdCollection);
        	}
        	
        	CommunicationExecution communicationExecution = (CommunicationExecution)componentData.getFirstElement(CommunicationExecutionEntity);
        	if (communicationExecution != null)
        	{
        		_survey.setCommunication(communicationExecution.getCommunication());
        	}
        	
        	Object uiBlockSurveyDefinitionCardObject = componentData.getEntityValueFromDataCollection(UI_BLOCK_SURVEY_DEFINITION_CARD, EntityType.Survey.getEntity());
        	if (uiBlockSurveyDefinitionCardObject != null)
        	{
        		_survey.setUIBlockSurveyDefinitionCard((Integer)uiBlockSurveyDefinitionCardObject);
        	}
        	
    		// Listeners are attached before any view is built, so content changes and loop errors
    		// from the start reach this view.
    		_survey.setOnErrorDetected(_loopDetected);
    		_survey.setOnSurveyContentChanged(_surveyContentChanged);
        	List<SurveyPage> surveyPageCollection = _survey.getSurveyPageCollection();

        	// Counts hidden pages as well; the next/previous loops and isPageVisible work over
        	// this full range.
        	_pageCount = surveyPageCollection.size();
        	
        	if (this.shouldShowHTML(htmlPresentation))
    		{
    			_surveyPageView = new SurveyHTMLView(context, _survey, htmlPresentation);
    			
    			this.setDisplayedChild(SurveyViewType.SurveyPageView);
    		}
    		else if (shouldUseSinglePageMode(surveyPageCollection))
    		{
    			// If every page is hidden, no page view is created and nothing is displayed.
    			SurveyPage surveyPage = getVisiblePage(surveyPageCollection);    			
        	    if (surveyPage != null)
    		    {    			    	
	        		SurveySinglePageView surveyPageView = new SurveySinglePageView(context, _survey, surveyPage);
	        		surveyPageView.setOnBackClickListener(_singlePageBackPressed);
	        		surveyPageView.setOnChangeView(_changeView);
	        		_surveyPageView = surveyPageView;
	        			        		
	    			this.setDisplayedChild(SurveyViewType.SurveyPageView);
		    	}	    		
    		}
    		else
    		{
    			// Multi-page mode starts on the page list; the page view is built now and shown
    			// when a page is selected.
    			_surveyView = new SurveyView(context, _survey);
    			_surveyView.setOnSurveyPageChanged(_surveyPageChanged);

    			SurveyPageView surveyPageView = new SurveyPageView(context, _survey);
        		surveyPageView.setOnBackClickListener(_closeButtonPressed);
        		surveyPageView.setOnPreviousClickListener(_previousClickListener);
        		surveyPageView.setOnNextClickListener(_nextClickListener);
        		surveyPageView.setOnChangeView(_changeView);
        		_surveyPageView = surveyPageView;
        		
    			this.setDisplayedChild(SurveyViewType.SurveyView);
    		}

        	this.initializeMenu(context);
        }
        else
        {
        	// errorMessage holds one of the two refusal messages here; isEditing false leaves the
        	// lock untouched.
        	this.close(false, errorMessage);
        }
	}	

	private void initializeMenu(Context context) throws Exception
	{
    	// The e-mail item is added before the print item; each is added only when the survey
    	// enables it.
    	if (_survey.isSendPrintEmailEnabled())
        {
        	MenuItem menuItem = new MenuItem(context);    	    
    	    menuItem.setName(SendPrintEmailText);
    	    
    	    IBinaryService binaryService = this.getBinaryService();    	    
    	    BitmapDrawable icon = new BitmapDrawable(binaryService.getBitmap(Integer.valueOf(SurveyMainView.SendPrintEmailBitmapId)));    	    
    	    // The icon is scaled to the device density reported by BitmapManager.
    	    icon.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());    	    
    	    menuItem.setImage(icon);    	 
    	    
    		menuItem.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				try
    				{
    					// The e-mail item passes action id 2 and the print item passes 1 to
    					// PrintManager.
    					doPrintEmailAction(2);
    				}
    				catch (Exception e)
    				{
    					ExceptionHandler.handleException(e);
    				}
    			}
    		});
    		
    	    _menuItems.add(menuItem);
        }
        
        if (_survey.isPrintEnabled())
        {
        	MenuItem menuItem = new MenuItem(context);    	    
    	    menuItem.setName(PrintText);
    	    
    	    IBinaryService binaryService = this.getBinaryService();    	    
    	    BitmapDrawable icon = new BitmapDrawable(binaryService.getBitmap(Integer.valueOf(SurveyMainView.PrintBitmapId)));    	    
    	    icon.setTargetDensity(BitmapManager.getInstance().getDeviceDensity());
    	    	    
    	    menuItem.setImage(icon);    	  
    	    
    		menuItem.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				try
    				{
    					doPrintEmailAction(1);
    				}
    				catch (Exception e)
    				{
    					ExceptionHandler.handleException(e);
    				}
    			}
    		});
    		
    	    _menuItems.add(menuItem);
        }
	}

	
	/**
	 * Indices outside the collection, such as the -1 sentinel, return false and do not throw.
	 */
	private boolean isPageVisible(int index) throws Exception
	{
		boolean result = false;
		
		List<SurveyPage> surveyPageCollection = _survey.getSurveyPageCollection();
			
    	if (index > -1 && index < surveyPageCollection.size())
    	{
    		SurveyPage surveyPage = surveyPageCollection.get(index);
    		result = surveyPage.isVisible();
    	}
    	    	
    	return result; 		
    }
	
	private void notifyChildViewChanged()
	{
		// Hides any soft keyboard left open by the previous view.
		InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 	
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			
		// Every view passed to setDisplayedChild must implement IViewSwitcherChild, or this cast
		// throws.
		final IViewSwitcherChild currentView = (IViewSwitcherChild)this.getCurrentView();
		currentView.restored();
	}
	
	private void processGpsSupport(Context context) throws Exception
	{
		// Runs the survey's GPS support, if any, and registers the processor with the activity
		// when the context is a TouchActivity.
		if (_survey != null)
    	{
    		GpsSupport gpsSupport = _survey.getGpsSupport();			
    		
    		if (gpsSupport != null)    		
    		{
    			gpsSupport.setContext(context);
    			
    			GpsSupportProcessor gpsProcessor = new GpsSupportProcessor(gpsSupport);				
    			gpsProcessor.process();
    			
    			if (context instanceof TouchActivity)
    			{
    				TouchActivity activity = (TouchActivity)context;
    				activity.addGpsSupport(gpsProcessor);					
    			}
    		}
    	}
	}
	
	private void selectPage() throws Exception
	{
		// Assumes _currentPage is a valid index, which the next/previous loops only produce after
		// a visibility check.
		SurveyPage surveyPage = _survey.getSurveyPageCollection().get(_currentPage);
		_surveyView.selectPage(surveyPage);
	}
	
	private boolean shouldShowHTML(AttributeBinaryValue htmlPresentationFile) throws Exception
	{
		// Any non-null binary value selects HTML mode; its content is not inspected here.
		return (htmlPresentationFile != null);
	}
	
	/**
	 * True for a one-page survey, or when exactly one page is visible and no hidden page has a
	 * visibility formula. Example: three pages, one visible, two hidden with no formula gives
	 * true. If one hidden page has a formula, the scan stops and returns false, because that page
	 * could become visible.
	 */
	private boolean shouldUseSinglePageMode(List<SurveyPage> surveyPageCollection) throws Exception
	{
		boolean result;
		
		if (surveyPageCollection.size() == 1)
		{
			result = true;
		}
		else
		{
			result = false;
			
			boolean isHiddenByFormula = false;
			int visibleCounter = 0;
			Iterator<SurveyPage> pageIterator = surveyPageCollection.iterator();
    		while (pageIterator.hasNext() && !isHiddenByFormula)
    		{
    			SurveyPage page = pageIterator.next();
    			if (page.isVisible())
    			{
    				visibleCounter ++;
    			}
    			else
    			{
    				if (page.getVisibleTransformedFormula() != null)
    				{
    					isHiddenByFormula = true;
    				}
    				else
    				{
    					isHiddenByFormula = false;
    				}
    			}
    		}

    		if (isHiddenByFormula == false && visibleCounter == 1)
    		{
    			result = true;
    		}
    		else
    		{
    			result = false;
    		}
		}
		
		return result;
	}
	
	private void updateCurrentPage() throws Exception
	{
		// Pushes the (position, count) pair from getCurrentPageDetails to the page view's counter.
		final Pair<Integer, Integer> pageDetails = this.getCurrentPageDetails();
		final int currentPage = pageDetails.first;
		final int pageCount = pageDetails.second;
		
		_surveyPageView.setCurrentPage(currentPage, pageCount);
	}
}
