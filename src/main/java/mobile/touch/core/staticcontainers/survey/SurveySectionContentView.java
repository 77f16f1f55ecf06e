/*
 * Shows one survey section as a scrollable page of question rows, with previous and next arrows
 * and a bar listing errors. A host passes in the section and its list row through
 * setSurveySection, which rebuilds the header and the rows and may run validation. It then calls
 * updateSectionTitleAndButtons to set the action bar title and to disable arrows at either end of
 * the list. The shared _errorCount and _rows drive the row highlights, the error bar, the icon
 * written back to the data row, and a confirm dialog shown before leaving a page that has errors.
 */
package mobile.touch.core.staticcontainers.survey;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.IActivity;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnOrientationChanged;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.Panel;
import zallatia.controls.ScrollPanel;
import zallatia.controls.ShadowPanel;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.Button;
import zallatia.controls.dialog.MessageDialog;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.textbox.BaseTextBox;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mobile.touch.core.R;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.core.staticcontainers.survey.builders.HeaderBuilder;
import mobile.touch.core.staticcontainers.survey.builders.QuestionParams;
import mobile.touch.core.staticcontainers.survey.builders.QuestionRowBuilder;
import mobile.touch.core.staticcontainers.survey.tools.ErrorDrawable;
import mobile.touch.core.staticcontainers.survey.tools.InfoDialog;
import mobile.touch.core.staticcontainers.survey.tools.RowInfo;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewHelper;
import mobile.touch.core.staticcontainers.survey.tools.SurveyViewSettings;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.partyrole.PartyRole;
import mobile.touch.domain.entity.survey.SurveySection;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryComparator;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinition;
import mobile.touch.domain.entity.survey.SurveySectionEntryDefinitionAuditMode;

public class SurveySectionContentView extends Panel implements IViewSwitcherChild
{
	/**
	 * Texts are filled in the static block at the end of the class, from dictionary keys with
	 * fallback text.
	 */
	private static final String Title;
	private static final String QuestionText;
	private static final String AskForBackTitle;
	private static final String AskForBackWithErrorNoText;
	private static final String AskForBackWithErrorQuestionText;
	private static final String AskForBackWithErrorYesText;
	private static final String RealizationErrorTitleText;
	
	/**
	 * Pixel sizes are scaled once through DisplayMeasure in the static block, so they follow the
	 * device density at class load.
	 */
	private static final int BottomButtonHeight;
	private static final int BottomButtonWidth;
	private static final int BottomArrowPanelPadding;
	private static final int BottomPanelBackgroundColor;
	private static final int BottomPanelPadding;
	
	private InputMethodManager _inputMethodManager;
	private OnBackButtonPressed _backClickedListener;
	private zallatia.controls.dialog.OnClickListener _nextClicked;
	private zallatia.controls.dialog.OnClickListener _previousClicked;
	private HeaderBuilder _headerBuilder;
	private MessageDialog _dialog;
	private Button _nextButton;
	private Button _previousButton;
	private String _sectionTitle;
	private BaseTextBox _editableControl;
	private ErrorBottomBar _errorBottomBar;
	/**
	 * Tri-state count of failed validations: null means no validation has run, or no result
	 * counted as a plain Ok. Zero means valid, and above zero means errors.
	 */
	private Integer _errorCount = null;
		
	private DataSource _dataSource;
	/**
	 * The list row this page stands for; validatePage writes its status icon into it, and
	 * updateSectionTitleAndButtons locates it in _dataSource.
	 */
	private DataRow _dataRow;
	
	private LinearLayout _content;
	private ScrollPanel _scrollContent;
	private Panel _sectionPanel;
	private ActionBarCustomView _actionBarCustomView;
		
	private ShadowPanel _bottomPanel;
	
	private final View.OnClickListener _goToProductCardViewClicked = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View view)
		{
			try
			{
				// The tag is the SurveySection, which setSurveySection passes to HeaderBuilder as
				// its additional tag.
				SurveySection section = (SurveySection)view.getTag();
				
				SurveyViewHelper.showProductCardViewForSection(view.getContext(), section);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	private final View.OnClickListener _openPartyRoleContextMenuViewClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			try
			{
				handleOpenPartyRoleContextMenuViewClicked(view);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	/**
	 * One entry per built question row, in sorted order; validation and orientation resizing walk
	 * this list.
	 */
	private final List<RowInfo> _rows = new ArrayList<RowInfo>();
	
	private final OnOrientationChanged _orientationChanged = new OnOrientationChanged()
	{
		
		@Override
		public void orientationChanged(int orientation)
		{
			handleOrientationChanged(orientation);
		}
	};
		
	private final zallatia.controls.dialog.OnClickListener onCancelClicked = new zallatia.controls.dialog.OnClickListener()
	{

		@Override
		public boolean onClick(View view)
		{
			try
			{
				SurveySectionContentView.this.handleCancelButton();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			
			// Returning true is passed back to the dialog as the click result in every case, even
			// after an exception.
			return true;
		}
	};
	
	public SurveySectionContentView(Context context)
	{
		super(context);
		
		initialize(context);
	}

	public SurveySectionContentView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize(context);
	}

	@Override
	public void restored()
	{
		// Null until the first setSurveySection call builds the scroll panel.
		if (_scrollContent != null)
		{
			_scrollContent.scrollTo(0, 0);
		}
		
		// Puts this page's last computed title back on the activity's action bar and refreshes the
		// options menu, since another view may have replaced both.
		prepareActionBarView(_sectionTitle);
        ((Activity)getContext()).invalidateOptionsMenu();
	}
	
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
	}
	
	public void setOnBackClickListener(OnBackButtonPressed _backButtonPressed)
	{
		_backClickedListener = _backButtonPressed;
	}
	
	public void setOnNextClickListener(zallatia.controls.dialog.OnClickListener nextClickListener)
	{
		_nextClicked = nextClickListener;
	}
	
	public void setOnPreviousClickListener(zallatia.controls.dialog.OnClickListener previousClickListener)
	{
		_previousClicked = previousClickListener;
	}
	
	public ActionBarCustomView getActionBarCustomView()
	{
		return _actionBarCustomView;
	}
	
	/**
	 * Rebuilds the whole page for a section. Product and party-role sections get an extra header
	 * icon whose click opens the product card or the party context menu. The host should call
	 * updateSectionTitleAndButtons afterwards, because the title and arrow states are not set
	 * here.
	 */
	public void setSurveySection(SurveySection surveySection, String description, boolean isDone, boolean wasVisited, DataRow dataRow, DataSource dataSource) throws Exception
	{
        Context context = this.getContext();
        
        _dataRow = dataRow;
        _dataSource = dataSource;
        
        String surveyPageTitle = surveySection.getName();
        
        boolean isAdditional = surveySection.isProduct() || surveySection.isPartyRole();
        
        OnClickListener listener = null;
        int addIcoId = -1;

        // Clears the earlier section's scroll panel, so setupNormalView can add it back once.
        _content.removeAllViews();
        
        if (surveySection.isProduct())
        {
        	listener = _goToProductCardViewClicked;
        	addIcoId = R.drawable.karta_produktu_ankieta;
        }
        else if (surveySection.isPartyRole())
        {
        	listener = _openPartyRoleContextMenuViewClicked;
        	addIcoId = R.drawable.listbutton;
        }
        
        View header = initializeHeaderPanel(context, isAdditional, surveySection, listener, addIcoId);
        
        setupNormalView(isDone, context, surveySection, header);
        
		// Name and description go to the builder after build(), on the header view it returned.
		_headerBuilder.setName(surveyPageTitle);
		_headerBuilder.setDescription(description);
		
		// Only a section visited before is validated on display; a fresh one has its error count
		// reset to null, so the error bar stays hidden.
		if (wasVisited)
		{
			checkValidation();
		}
		else
		{
			_errorCount = null;
		}			

		showErrorInfo();
	}
	
	/**
	 * The scroll panel is created once and reused. The section panel inside it is rebuilt on each
	 * call, and the row list and the focus target are reset before new rows are added.
	 */
	private void setupNormalView(boolean isDone, Context context, SurveySection surveySection, View header) throws Exception
	{
		if (_scrollContent == null)
		{
			_scrollContent = new ScrollPanel(context);
			_scrollContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
			_scrollContent.setOrientation(LinearLayout.VERTICAL);
			_scrollContent.setFillViewport(true);
		}
		
        _scrollContent.removeAllViews();
        _scrollContent.addView(header);
                
        initializeSectionsPanel(context);

        _content.addView(_scrollContent);
        
        _sectionPanel.removeAllViews();
        
		_rows.clear();
		_editableControl = null;
		
		// Value controls take a third of the display width; for example a 1080 px wide display
		// gives (int)(1080 × 0.33) = 356 px.
		int width = recalculateValueControlWidth();
		
		List<SurveySectionEntry> surveyEntryCollection = surveySection.getSurveySectionEntry();
		
		// Sorts the list returned by getSurveySectionEntry in place, so row order follows
		// SurveySectionEntryComparator.
		Collections.sort(surveyEntryCollection, new SurveySectionEntryComparator());
		
        Header questionHeader = new Header(context);

        questionHeader.setStyle(BackgroundStyle.HeaderBright);
        questionHeader.setTextValue(QuestionText);

        _sectionPanel.addView(questionHeader);
        
		//Preparing entry rows layouts.
		int size = surveyEntryCollection.size();
		
		for (int i = 0; i < size; i++)
		{
			SurveySectionEntry item = surveyEntryCollection.get(i);
			
			boolean isVisible = item.isVisible();
			boolean isEnabled = item.isEnabled();
			
			final SurveySectionEntryDefinition surveySectionEntryDefinition = item.getSurveySectionEntryDefinition();
			
			boolean ifIsSurveySuggestedAnswer = false;
		
			// Suggested answers are shown only when the survey has the audit-visibility flag and
			// this entry's definition also allows it.
			if((surveySection.getSurvey().isControlEmployerVisibilityAnswerInAuditVisit()))
			{
				if((surveySectionEntryDefinition._isAuditedSuggestedAnswersVisible))
				{
					ifIsSurveySuggestedAnswer = true;
				}
			}
				
			QuestionParams queryParams = QuestionParams.createFromEntry(item, isDone, width, false, ifIsSurveySuggestedAnswer, 
					surveySection.getSurvey().isComparisonControlledSurveyWithPreviousSurvey());			
			
			PartyRole clientPartyRole = surveySection.getSurvey().getClientPartyRole();
			
			QuestionRowBuilder builder = new QuestionRowBuilder(context, queryParams, this, clientPartyRole, surveySectionEntryDefinition);	
			
			// The builder returns a Panel whose tag is the RowInfo that validation and resizing
			// use later.
			Panel rowView = (Panel)builder.build();
			RowInfo rowInfo = (RowInfo)rowView.getTag();
			
			// Only the first row in sorted order can receive the initial focus and the keyboard,
			// and only if it is enabled and its edit control is a text box.
			if (i == 0 && isEnabled)
			{
				View control = rowInfo.getEditControl();
				
				if (control instanceof BaseTextBox)
				{
					_editableControl = (BaseTextBox)control;
				}
			}
			
			_sectionPanel.addView(rowView);
			_rows.add(rowInfo);
	
			// Each row is followed by a divider, which is given to the builder before setVisible
			// is called on the builder.
			VerticalSpacer divider = new VerticalSpacer(context);
			builder.setDivider(divider);
			
			_sectionPanel.addView(divider);
			
			//Entries not for control are always visible.
			if (surveySectionEntryDefinition.getSurveySectionEntryAuditModeId().equals(SurveySectionEntryDefinitionAuditMode.NOT_FOR_CONTROL.getValue()))
			{
				builder.setVisible(true);
			}
			else
			{
				builder.setVisible(isVisible);
			}
		}	
	}

	public void backButtonClicked() throws Exception
	{
		handleBackClicked();
	}
	
	/**
	 * If validation finds errors, the confirm dialog's action closes the page; cancelling it shows
	 * the error bar instead. A null result (nothing counted) or a valid page closes at once.
	 */
	public void handleBackClicked() throws Exception
	{
		Boolean isValid = validatePage();
		
		if (isValid != null && isValid == false)
		{
			askForBackWithError(_dialogActionListener);
		}
		else
		{
			close();
		}
	}
	
	public void nextButtonEnabled(boolean enabled)
	{
		_nextButton.setEnabled(enabled);
	}
	
	public void previousButtonEnabled(boolean enabled)
	{
		_previousButton.setEnabled(enabled);
	}

	/**
	 * The data shown on this page is realisation survey. 
	 * @return null, when no validation was performed before.
	 * 		   true, when all fields are valid.
	 * 		   false, when any of fields are invalid.  
	 */
	private Boolean isValid()
	{
		return _errorCount == null ? null : _errorCount.intValue() == 0;
	}
	
	public Integer getErrorCount()
	{
		return _errorCount;
	}
	
	/**
	 * Builds the title from the error state and the row's position; for example, index 2 in a
	 * source of 5 rows gives the title text followed by " 3/5". It then walks the filtered rows to
	 * find the row's position at either end.
	 */
	public void updateSectionTitleAndButtons()
	{
		DataRowCollection dataRowCollection = _dataSource.getDataRowCollection();
		
		int index = dataRowCollection.indexOf(_dataRow);
		// Position comes from the data row collection but the total from the items' rows, so the
		// two counts can differ when rows are filtered.
		int size = _dataSource.getItems().getData().getRows().size();
		
		StringBuilder stringBuilder = new StringBuilder();
		
		Boolean isValid = isValid();
		
		if (isValid != null && isValid == false)
		{
			stringBuilder.append(RealizationErrorTitleText);
		}
		else
		{
			stringBuilder.append(Title);
		}
		
		stringBuilder.append(' ');
		stringBuilder.append(index + 1);
		stringBuilder.append('/');
		stringBuilder.append(size);
		
		_sectionTitle = stringBuilder.toString();
		
		prepareActionBarView(_sectionTitle);
		
		Iterator<DataRow> iterator = dataRowCollection.filteredIterator().iterator();

		if (iterator.hasNext())
		{
			DataRow row = iterator.next();
			
			// The current row is first in the filtered order, so there is no previous page.
			if (row.equals(_dataRow))
			{
				previousButtonEnabled(false);
			}
			
			// After the loop this flag is false exactly when the last filtered row is the current
			// one. For rows A, B, C with C current, B sets true and then C sets false, so next is
			// disabled. With A current, the loop ends at true.
			boolean nextButtonEnabled = row.equals(_dataRow) == false;
			
			while(iterator.hasNext())
			{
				nextButtonEnabled = true;
				
				row = iterator.next();
				
				if (row.equals(_dataRow))
				{
					nextButtonEnabled = false;
				}
			}
			
			if (nextButtonEnabled == false)
			{
				nextButtonEnabled(false);
			}
		}
		else
		{
			nextButtonEnabled(false);
		}
	}
	
	/**
	 * Dialog "No": stays on the page and reveals the error bar.
	 */
	protected void handleCancelButton()
	{
		showErrorInfo();
	}

	/**
	 * Resets the count to null and refills the error bar's list from every row's validation
	 * results. The begin and end calls bracket all the appends.
	 */
	private void checkValidation() throws Exception
	{
		_errorCount = null;
		
		_errorBottomBar.beginAppendToList();
		
		for (RowInfo row : _rows)
		{
			SurveySectionEntry entry = row.getEntry();
			
			List<PropertyValidation> validationResult = entry.validate();
			checkPropertiesValidation(row, validationResult);
		}
		
		_errorBottomBar.endAppendToList();
	}

	private void checkPropertiesValidation(RowInfo row, List<PropertyValidation> validationList)
	{
		for (PropertyValidation item : validationList)
		{
			List<ValidationInfo> validationInfo = item.getValidationInfoCollection();
			checkValidationInfo(row, validationInfo);
		}
	}

	private void checkValidationInfo(RowInfo row, List<ValidationInfo> validationInfo)
	{
		for (ValidationInfo item : validationInfo)
		{
			boolean isInvalid = false;
			
			Panel mainPanel = row.getRow();
			View editView = row.getEditControl();
			
			ValidationType validationType = item.getValidationType();
				
			// Any type other than Ok or OkWithoutValue counts as an error. OkWithoutValue never
			// moves the count off null, so a section with only such results stays "not validated".
			isInvalid = (validationType == ValidationType.Ok || validationType == ValidationType.OkWithoutValue) == false;
			
			if (isInvalid)
			{
				// The first error turns null into 0 before incrementing; for example, results Ok,
				// Error, Error give 0, then 1, then 2.
				if (_errorCount == null)
				{
					_errorCount = 0;
				}
				
				_errorCount++;
				
				mainPanel.setBackgroundColor(SurveyViewSettings.ErrorBackground);
				
				String title = row.getTitle();
				Integer sectionPresentationModeId = row.getSectionPresentationModeId();
				
				// Rows whose section presentation mode id is 2 are listed in the error bar under
				// the section title instead of the row's own title.
				if (sectionPresentationModeId != null && sectionPresentationModeId.equals(2))
				{
					String sectionTitle = row.getSectionTitle();
					_errorBottomBar.appendToList(editView, sectionTitle, item.getMessage());				
				}
				else
				{
					_errorBottomBar.appendToList(editView, title, item.getMessage());	
				}
			}
			else
			{
				mainPanel.setBackground(null);
				
				if (validationType == ValidationType.Ok && _errorCount == null)
				{
					_errorCount = 0;
				}
			}
			
			// Text boxes also get their own valid flag, set for each result, so the last result
			// for the row decides it.
			if (editView instanceof BaseTextBox)
			{
				BaseTextBox editControl = (BaseTextBox)editView;
				
				editControl.setIsValid(isInvalid == false);
			}
		}
	}

	protected void handleActionButton() throws Exception
	{
		close();
	}

	/**
	 * Removes this view's bindings through TouchActivity before telling the host, through the back
	 * listener, that the page is done.
	 */
	private void close() throws Exception
	{
		TouchActivity.removeBindings(this);
		
		if (_backClickedListener != null)
		{
			_backClickedListener.pressed();
		}
	}

	/**
	 * Creates the custom action bar view once, holding the bottom arrow panel, then only updates
	 * its title. The back click is routed to backButtonClicked. Does nothing to the bar when the
	 * activity has none.
	 */
	private void prepareActionBarView(String title)
	{
		if (_actionBarCustomView == null)
		{
			_actionBarCustomView = new ActionBarCustomView(getContext(), null, true, false, true, title, null, _bottomPanel, 1.0f, -2.0f);
		}
		else
		{
			_actionBarCustomView.setTitle(title);
			_actionBarCustomView.setSubTitle(null);
		}
		
		_actionBarCustomView.setOnClickBackButtonClickListener(_backButtonListener);
		
		ActionBar actionBar = ((Activity)getContext()).getActionBar();
		
		if (actionBar != null)
		{
			actionBar.setCustomView(_actionBarCustomView);
		}
	}

	protected void handleOrientationChanged(int orientation)
	{
	    // Other orientation values, such as undefined, leave the widths as they are.
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT)
	    {
    		int width = recalculateValueControlWidth();
    		
    		for (RowInfo item : _rows)
    		{
    			AttributeValueType valueType = item.getValueType();
    			
    			// Only numeric rows get the recomputed width; other value types keep the size set
    			// when they were built.
    			switch (valueType)
    			{
					case Integer:
					case Decimal:
						
						View view = item.getEditControl();
						
						setControlViewWidth(view, width);
						break;	
	
					default:
						break;
				}
    		}
	    }
	}

	private void setControlViewWidth(View view, int width)
	{
		// Assumes the control sits in a LinearLayout. The new params keep only the old height, so
		// the old params' margins and weight are not carried over.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		view.setLayoutParams(new LinearLayout.LayoutParams(width, params.height));
	}

	private int recalculateValueControlWidth()
	{
		WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		
		// A third of the current display width, recomputed on each call so rotation picks up the
		// new width.
		int width = (int)(display.getWidth() * 0.33f);
		
		return width;
	}
	
	/* Settings for attached view to window */
	 
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
        // The post delays focus and keyboard until after the current attach pass, when the text
        // box is in the window and can take focus.
        if (_editableControl != null)
        {
	        post(new Runnable()
	        {
				@Override
				public void run()
				{
					_editableControl.requestFocus();
					showKeyboard(true);
				}
	        });
        }
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Hides the keyboard when the page leaves the window, using this view's window token.
		showKeyboard(false);
	}

	private void showKeyboard(boolean value)
	{
        if (_inputMethodManager != null)
        {
            // Shows the keyboard only for the chosen first text box; any other request, including
            // true with no text box, hides it.
            if (value && _editableControl != null)
            {
                _inputMethodManager.showSoftInput(_editableControl, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                _inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
            }
        }
	}
	
	/* END - Settings for attached view to window */
	
	private void initialize(Context context)
    {
		// Order matters here. The bottom panel must exist before prepareActionBarView, which
		// passes it to the action bar view. The error bar is added after the content panel, so it
		// comes last among the children. The click listener fields are already set, since field
		// initializers run before the constructor body.
		_inputMethodManager = (InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);

		_errorBottomBar = new ErrorBottomBar(context);
		
    	initializeMainPanel();
        
        initializeContentPanel(context);
        
        initializeBottomPanel(context);
        
        initializeErrorBottomBar();
        
        prepareActionBarView(null);
        
        initializeOrientationChange(context);
    }
    
    private void initializeOrientationChange(Context context)
    {
    	// The context must implement IActivity, or this cast fails while the view is being built.
    	IActivity activity = (IActivity)context;
		
		activity.setOnOrientationChanged(_orientationChanged);
    }
    
    protected void initializeContentPanel(Context context)
    {
    	_content = new LinearLayout(context);
		_content.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        _content.setOrientation(LinearLayout.VERTICAL);
        
        addView(_content);
    }
    
    private void initializeMainPanel()
    {
    	setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(SurveyViewSettings.BackgroundColor);
		// Focusable in touch mode lets requestFocus in validatePage and the click handlers move
		// focus onto the panel itself.
		setFocusable(true);
		setFocusableInTouchMode(true);
    }

    protected View initializeHeaderPanel(Context context, boolean isAdditional, Object additionalTag, 
    		OnClickListener listener, int addIcoId)
    {
		// Extra icon and click listener only for product or party-role sections; the tag lets the
		// listener recover the section from the clicked view.
		if(isAdditional)
		{     
		    _headerBuilder = new HeaderBuilder(context, R.drawable.ico_ankieta, addIcoId, listener, additionalTag, false);
		}
		else
		{
		    _headerBuilder = new HeaderBuilder(context, R.drawable.ico_ankieta);
		}
	      
	    return _headerBuilder.build();

    }
    
    protected void initializeSectionsPanel(Context context)
    {
        _sectionPanel = new Panel(context);
        _sectionPanel.setOrientation(LinearLayout.VERTICAL);
        _sectionPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
        // A new section panel is added to the scroll panel on each rebuild, after the header view.
        _scrollContent.addView(_sectionPanel);
    }
    
    private void initializeBottomPanel(Context context)
	{
    	//Bottom panel.
		_bottomPanel = new ShadowPanel(context);
		_bottomPanel.setOrientation(LinearLayout.HORIZONTAL);
		_bottomPanel.setPadding(BottomPanelPadding, BottomPanelPadding, BottomPanelPadding, BottomPanelPadding);
		_bottomPanel.setBackgroundColor(BottomPanelBackgroundColor);
		
		BitmapManager bitmapManager = BitmapManager.getInstance();
		
		//Previous button.
		_previousButton = createBottomArrowButton(context);
		
		Drawable arrow_left = bitmapManager.getResourceDrawable(R.drawable.arrow_left);

		_previousButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow_left, null);
		_previousButton.setOnClickListener(_previousClickListener);

		_bottomPanel.addView(_previousButton);
		
		LinearLayout spacer = new LinearLayout(context);
		
		// Fixed-width gap between the two arrows, the same size as the panel padding.
		spacer.setLayoutParams(new LinearLayout.LayoutParams(BottomPanelPadding, LayoutParams.WRAP_CONTENT));
		_bottomPanel.addView(spacer);
		
		//Next button.
		_nextButton = createBottomArrowButton(context);
		
		Drawable arrow_right = bitmapManager.getResourceDrawable(R.drawable.arrow_right);
		
		_nextButton.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow_right, null);
		_nextButton.setOnClickListener(_nextClickListener);
		
		_bottomPanel.addView(_nextButton);
	}

    private void initializeErrorBottomBar()
    {
    	// Hidden until showErrorInfo finds errors; it is laid out to sit at the bottom and take
    	// the full width.
    	_errorBottomBar.setVisibility(View.GONE);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
		_errorBottomBar.setLayoutParams(params);
        addView(_errorBottomBar);
    }
    
    private Button createBottomArrowButton(Context context)
	{
		Button result = new Button(context);
		
		result.setButtonStyle(ButtonStyle.Silver);
		result.setTextSize(12.0f);
		
		// Both arrows share weight 0.5, so they split the spare width of the bottom panel evenly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(BottomButtonWidth, BottomButtonHeight, 0.5f);
		result.setLayoutParams(params);
		result.setGravity(Gravity.CENTER);
		result.setPadding(BottomArrowPanelPadding, result.getPaddingTop(), BottomArrowPanelPadding, result.getPaddingBottom());
		
		return result;
	}
    
    /**
     * Takes focus first, then revalidates every row. It stores a status icon in the row's
     * "IconColumn": an empty drawable when nothing counted, a check mark when valid, or an
     * ErrorDrawable showing the error count. It returns the same tri-state result.
     */
    Boolean validatePage() throws Exception
    {
    	requestFocus();
    	checkValidation();
    	
    	Drawable icon;
    	Boolean isValid = isValid();
    	
    	if (isValid == null)
    	{
    		icon = BitmapManager.getInstance().getEmptyDrawable();
    	}
    	else if (isValid)
    	{
			icon = BitmapManager.getInstance().getResourceDrawable(R.drawable.grey_check);
    	}
    	else
    	{
    		icon = new ErrorDrawable(getContext(), _errorCount);
    	}
    	
    	_dataRow.setValue("IconColumn", icon);
    	
    	return isValid;
    }
    
    protected void handleNextClicked() throws Exception
	{
    	Boolean isValid = validatePage();
    	
    	// With errors, the dialog's "Yes" goes on through the host's next listener; otherwise the
    	// listener is called directly, if one was set.
    	if (isValid != null && isValid == false)
    	{
    		askForBackWithError(_nextClicked);
    	}
    	else
    	{
			if (_nextClicked != null)
			{
				_nextClicked.onClick(this);
			}
    	}
	}
    
    protected void handlePreviousClicked()  throws Exception
    {
    	Boolean isValid = validatePage();
    	
    	// Same flow as next: errors require confirming, and "Yes" runs the host's previous
    	// listener.
    	if (isValid != null && isValid == false)
    	{
    		askForBackWithError(_previousClicked);
    	}
    	else
    	{
			if (_previousClicked != null)
			{
				_previousClicked.onClick(this);
			}
    	}
	}
    
    private final OnSingleClickListener _nextClickListener = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{	
			try
			{
				handleNextClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	private final OnSingleClickListener _previousClickListener = new OnSingleClickListener()
	{
		@Override
		public void onSingleClick(View v)
		{	
			try
			{
				handlePreviousClicked();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
    
    private void askForBackWithError(zallatia.controls.dialog.OnClickListener clicked) throws Exception
	{
    	// One dialog is created lazily and reused; only its action listener changes, so "Yes" runs
    	// whichever navigation was requested last.
    	if (_dialog == null)
    	{
			createDialog();
    	}
		
		_dialog.setActionButtonListener(clicked);
		_dialog.showDialog();
	}
    
    private void createDialog() throws Exception
    {
    	_dialog = new MessageDialog();
    	
    	_dialog.createDialog(getContext(), AskForBackTitle, AskForBackWithErrorQuestionText);
    	_dialog.setActionButtonText(AskForBackWithErrorYesText);
    	_dialog.setCancelButtonListener(onCancelClicked);
    	_dialog.setCancelButtonText(AskForBackWithErrorNoText);
    }
    
    private void showErrorInfo()
    {
    	Boolean isValid = isValid();
    	
		// Only a definite invalid result shows the bar; null and valid both hide it.
		if (isValid != null && isValid == false)
		{
			_errorBottomBar.setVisibility(View.VISIBLE);
		}
		else
		{
			_errorBottomBar.setVisibility(View.GONE);
		}		
    }
    
    private final zallatia.controls.dialog.OnClickListener _dialogActionListener = new zallatia.controls.dialog.OnClickListener()
    {
		@Override
		public boolean onClick(View view)
		{
			try
			{
				handleActionButton();
			}
			catch(Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			
			return true;
		}
	};
	
	private final OnClickListener _backButtonListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				backButtonClicked();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};
	
	protected void handleOpenPartyRoleContextMenuViewClicked(View view) throws Exception
	{
		// The tag is the SurveySection set on the header icon. Focus returns to the panel after
		// the menu is shown.
		SurveySection section = (SurveySection)view.getTag();
		
		SurveyViewHelper.showPartyContextMenu(view.getContext(), section);
		requestFocus();
	}
	
	protected void handleDescriptionViewClicked(View view) throws Exception
	{
		// The view's tag must be the message String to show.
		String message = (String)view.getTag();
		
		InfoDialog.showDialog(getContext(), message);
		requestFocus();
	}
	
	static 
	{
		// Each text is looked up by dictionary key, with the second argument used as fallback
		// text.
		Title = Dictionary.getInstance().translate("43b0671e-efde-4593-9e91-4d619b0763ce", "Pozycje", ContextType.UserMessage);
		QuestionText = Dictionary.getInstance().translate("8812f0ae-33a6-42cd-b25d-3420fc0f1672", "Pozycje", ContextType.UserMessage);
		RealizationErrorTitleText = Dictionary.getInstance().translate("51cce3c4-f4f1-4e7b-b276-8b405a9f5fce", "Ankieta zawiera błędy", ContextType.UserMessage);
		AskForBackWithErrorYesText = Dictionary.getInstance().translate("d0e64eb2-d100-4704-90f8-361de2b34f99", "Tak", ContextType.UserMessage);
		AskForBackWithErrorNoText = Dictionary.getInstance().translate("49529bd2-9705-4de2-b742-d91a8a565d4b", "Nie", ContextType.UserMessage);
		AskForBackWithErrorQuestionText = Dictionary.getInstance().translate("7fb481ac-2f3e-4d36-8cc8-d762a14c191d", "Sekcja ankiety zawiera błędy. Czy chcesz kontynuować?", ContextType.UserMessage);
		AskForBackTitle = Dictionary.getInstance().translate("0fcbeaea-6475-4368-860f-0e820c188032", "Potwierdzenie", ContextType.UserMessage);
		
		BottomButtonHeight = DisplayMeasure.getInstance().scalePixelLength(34);
		BottomButtonWidth = DisplayMeasure.getInstance().scalePixelLength(48);
		BottomArrowPanelPadding = DisplayMeasure.getInstance().scalePixelLength(15);
		
		// Fixed dark color of the bottom panel, independent of SurveyViewSettings.
		BottomPanelBackgroundColor = Color.rgb(18, 29, 48);
		BottomPanelPadding = DisplayMeasure.getInstance().scalePixelLength(7);
	}
}
