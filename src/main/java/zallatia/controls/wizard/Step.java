/*
 * A wizard page view that keeps its content in a vertical LinearLayout, placed either inside a
 * ScrollView or directly in the step, depending on setScrollingEnabled. addControl puts controls
 * into the content layout. A control at layout position 1 is instead kept as extra content for the
 * bottom buttons, which addWizardButtons builds together with the action bar view. Enabling passes
 * down to child IControls through setCanBeEnabled, while hard enabled and hard visible values lock
 * the state. validate walks the view tree, counts Error entries, collects the failing controls and
 * expands the nearest ExpandablePanel around each one.
 */
package zallatia.controls.wizard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.ControlLayoutInfo;
import zallatia.common.IAttributeBagListView;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.common.validation.ValidationType;
import zallatia.controls.ControlExtension;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.ExpandablePanel;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;
import zallatia.controls.ScrollPanel;
import zallatia.controls.ValidationPanel;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.buttons.bottom.AdditionalContentLocation;
import zallatia.controls.buttons.bottom.BottomButtonStyle;
import zallatia.controls.buttons.bottom.BottomButtons;
import zallatia.controls.buttons.bottom.BottomButtonsFactory;
import zallatia.controls.tab.Tab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Step extends LinearLayout implements IControl, IControlContainer, IMargin
{
	/**
	 * The layout position id that addControl accepts for extra bottom-button content; any other
	 * non-null position makes addInnerControl throw.
	 */
	private static final int AdditionalBottomButton = 1;
	/**
	 * View ids for the content layout, scroll layout and bottom buttons. ContentLayoutID has the
	 * same value as AdditionalBottomButton, but one is a view id and the other a layout position.
	 */
	private static final int ContentLayoutID = 1;
	private static final int ScrollLayoutID = 2;
	private static final int WizardButtonsId = 3;
	/**
	 * Titles that setStepType assigns to Summary and End steps, translated once when the class
	 * loads.
	 */
	private static final String _endTitle = Dictionary.getInstance().translate("2de1f197-cae1-4d48-9063-3396a66e2618", "Potwierdzenie", ContextType.UserMessage);
	private static final String _summaryTitle = Dictionary.getInstance().translate("11f7ef80-0f82-4500-9a62-96d56c4a639b", "Podsumowanie", ContextType.UserMessage);

	protected ActionBarCustomView _actionBarCustomView;
	private View _additionalContent;
	protected BottomButtons _bottomButtons;
	protected LinearLayout _contentLayout;
	/**
	 * _errorCount sums Error entries over all controls, while _errors holds each failing control
	 * once, so a control with three errors adds 3 to the count and 1 entry to the list.
	 */
	private int _errorCount;
	private final List<IValidationInfoSupport> _errors = new ArrayList<IValidationInfoSupport>();
	private final UUID _guid = UUID.randomUUID();
	/**
	 * Null means no lock. A non-null value set through setHardEnabled or setHardVisible makes
	 * setEnabled, setVisible and setVisibility ignore later calls.
	 */
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private int _identifier;
	/**
	 * Scratch flag for isAllControlDisable; the tree scan sets it and stops as soon as it turns
	 * true.
	 */
	private boolean _isAnyControlEnable;
	private boolean _isValid;
	protected String _title;
	private int _index;
	private OffsetValue _margin;
	private Unit _minHeight;
	private Unit _minWidth;
	private OnCustomValdation _onCustomValdation;
	private OnStepSelectionChanged _onStepSelectionChanged;
	protected ScrollView _scrollLayout;
	private OnServerRuleCheck _serverRuleCheck;
	private boolean _skipAheadWhenEmptyContent;
	private boolean _stepSelected;
	private String _userInformation;
	private Object _value;
	protected WizardButtons _wizardButtons;
	protected BottomButtonStyle _wizardButtonStyle = BottomButtonStyle.Normal;
	private OnVisibleChanged _visibleChanged;

	/**
	 * _enabled is the requested state and _canBeEnabled is the gate set from the parent; children
	 * receive the two ANDed together.
	 */
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;
	private boolean _showHeader = true;
	private OnEnabledChanged _enabledChanged;
	private StepState _stepState = StepState.Unvisited;
	private StepType _stepType = StepType.Standard;
	private boolean _updateOnlyErrorCountInActionBar;

	public Step(Context context)
	{
		super(context);
		this.initialize();
	}

	public Step(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initialize();
	}

	/**
	 * A control with no layout position goes to the end of the content layout, wrapped by
	 * ControlExtension. A control with a position is passed to addInnerControl, which keeps the
	 * bare control rather than the wrapped view.
	 */
	@Override
	public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws LibraryException
	{
		Integer layoutPosition = controlLayoutInfo.getLayoutPositionId();

		View controlView = (View)control;

		View view = ControlExtension.createExtendedView(this.getContext(), controlView, _contentLayout.getOrientation());

		if (layoutPosition != null)
		{
			addInnerControl(layoutPosition, control);
		}
		else
		{
			_contentLayout.addView(view);
		}
	}

	public void addWizardButtons(String saveButtonText, boolean disableCancel)
	{
		// Only the first call has an effect; later calls keep the existing buttons and ignore the
		// new text and flag.
		if (_wizardButtons == null)
		{
			_bottomButtons = BottomButtonsFactory.createBottomButtons(_wizardButtonStyle, this.getContext(), false);

			_wizardButtons = new WizardButtons(_bottomButtons, _wizardButtonStyle);
			_wizardButtons.setSaveButtonText(saveButtonText);
			_wizardButtons.setDisableCancel(disableCancel);

			_bottomButtons.setId(WizardButtonsId);

			// Additional content must be added before this call; added later, it is never attached
			// to the buttons.
			if (_additionalContent != null)
			{
				_bottomButtons.setAdditionalContent(_additionalContent);
				_bottomButtons.setAdditionalContentLocation(AdditionalContentLocation.Left);
			}

			// Copies the current control identifier, because setControlIdentifier only reaches the
			// buttons once they exist.
			this.setupButtonsControlIdentifier();

			// Builds the action bar view around the new bottom buttons, unless one was already set
			// through setActionBarCustomView.
			this.prepareActionBarView();
		}
	}

	@Override
	public void clear()
	{
		_contentLayout.removeAllViews();
	}

	public ActionBarCustomView getActionBarCustomView()
	{
		return _actionBarCustomView;
	}

	public void setActionBarCustomView(ActionBarCustomView actionBarCustomView)
	{
		_actionBarCustomView = actionBarCustomView;
	}

	public ViewGroup getContentLayout()
	{
		return _contentLayout;
	}

	@Override
	public Unit getControlHeight()
	{
		// The measured height is zero before the first measure pass, which gives a zero Unit.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier()
	{
		return (String)getTag(R.id.controlIdentifier);
	}

	
	@Override
	public void setControlIdentifier(String value)
	{
		setTag(R.id.controlIdentifier, value);

		// Keeps the wizard buttons' identifier in step with this view's tag.
		this.setupButtonsControlIdentifier();
	}
	
	@Override
	public IControl getControlParent()
	{
		IControl result = null;
		ViewParent parent = this.getParent();

		// Returns null when the direct parent is not an IControl; it does not search further up.
		if (parent instanceof IControl)
		{
			result = (IControl)parent;
		}

		return result;
	}

	@Override
	public Unit getControlWidth()
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredWidth()));
	}

	public int getErrorCount()
	{
		return _errorCount;
	}

	public List<IValidationInfoSupport> getErrors()
	{
		// A live list that each validate call clears and refills; it stays empty after validation
		// through a custom validator.
		return _errors;
	}

	public int getIdentifier()
	{
		return _identifier;
	}

	public void setIdentifier(int identifier)
	{
		_identifier = identifier;
	}

	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int index)
	{
		_index = index;
	}

	@Override
	public Unit getMinHeightAsUnit()
	{
		return _minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit()
	{
		return _minWidth;
	}

	@Override
	public UUID getObjectId()
	{
		return _guid;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged()
	{
		// Always null; a step reports no activity state listener.
		return null;
	}

	public OnStepSelectionChanged getOnStepSelectionChanged()
	{
		return _onStepSelectionChanged;
	}

	public void setOnStepSelectionChanged(OnStepSelectionChanged onStepSelectionChanged)
	{
		_onStepSelectionChanged = onStepSelectionChanged;
	}

	public OnVisibleChanged getOnVisibleChanged()
	{
		return _visibleChanged;
	}

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged)
	{
		_visibleChanged = visibleChanged;
	}

	public OnServerRuleCheck getServerRuleCheck()
	{
		return _serverRuleCheck;
	}

	public StepState getStepState()
	{
		return _stepState;
	}

	public void setStepState(StepState stepState)
	{
		_stepState = stepState;
	}

	public StepType getStepType()
	{
		return _stepType;
	}

	public void setStepType(StepType stepType)
	{
		_stepType = stepType;

		// Summary and End replace the title with fixed translated text, and Standard keeps the
		// current title. The field is set directly, so an action bar view built earlier keeps its
		// old title.
		switch (_stepType)
		{
			case Summary:
				_title = _summaryTitle;
				break;
			case End:
				_title = _endTitle;
				break;
			case Standard:
			default:
				break;

		}
	}

	public String getTitle()
	{
		return _title;
	}

	public void setTitle(String title)
	{
		_title = title;

		// The action bar view exists only after addWizardButtons or setActionBarCustomView. Before
		// that, the title is only stored, and prepareActionBarView uses it when it builds the
		// view.
		if (_actionBarCustomView != null)
		{
			_actionBarCustomView.setTitle(title);
		}
	}

	public String getUserInformation()
	{
		return _userInformation;
	}

	public void setUserInformation(String userInformation)
	{
		_userInformation = userInformation;
	}

	@Override
	public Object getValue()
	{
		return _value;
	}

	@Override
	public void setValue(Object value)
	{
		_value = value;
	}

	public WizardButtons getWizardButtons()
	{
		return _wizardButtons;
	}

	public boolean identifierEquals(int... arguments)
	{
		// True when any argument equals the identifier, and the loop stops at the first match. For
		// example, identifier 4 with arguments (2, 4, 7) stops at 4 and returns true. Null or no
		// arguments give false.
		boolean result = false;

		if (arguments != null)
		{
			for (int i = 0; !result && i < arguments.length; i++)
			{
				int val = arguments[i];

				if (this._identifier == val)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}

		return result;
	}

	public boolean isAllControlDisable()
	{
		// Reset before the scan, which sets the flag on the first enabled control it finds
		// anywhere below this view.
		_isAnyControlEnable = false;
		this.enableChildren(this);

		return !_isAnyControlEnable;
	}

	public boolean isShowHeader()
	{
		return _showHeader;
	}

	public void setShowHeader(boolean showHeader)
	{
		_showHeader = showHeader;
	}

	public boolean isSkipAheadWhenEmptyContent()
	{
		return _skipAheadWhenEmptyContent;
	}

	public void setSkipAheadWhenEmptyContent(boolean skipAheadWhenEmptyContent)
	{
		_skipAheadWhenEmptyContent = skipAheadWhenEmptyContent;
	}

	public boolean isStepSelected()
	{
		return _stepSelected;
	}

	public void setStepSelected(boolean stepSelected) throws Exception
	{
		_stepSelected = stepSelected;

		// The field is updated before the listener runs, and any exception from the listener
		// propagates to the caller.
		if (_onStepSelectionChanged != null)
		{
			_onStepSelectionChanged.selectionChanged(stepSelected);
		}
	}

	public boolean isUpdateOnlyErrorCountInActionBar()
	{
		return _updateOnlyErrorCountInActionBar;
	}

	public void setUpdateOnlyErrorCountInActionBar(boolean updateOnlyErrorCountInActionBar)
	{
		_updateOnlyErrorCountInActionBar = updateOnlyErrorCountInActionBar;
	}

	@Override
	public boolean isVisible()
	{
		// INVISIBLE and GONE both count as not visible.
		return this.getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(boolean value)
	{
		// Ignored once a hard visible value is stored. False maps to GONE, so the step takes no
		// space.
		if (_hardVisible == null)
		{
			if (value)
			{
				this.setVisibility(View.VISIBLE);
			}
			else
			{
				this.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void removeControl(IControl control)
	{
		_contentLayout.removeView((View)control);
	}

	@Override
	public void setCanBeEnabled(boolean value)
	{
		_canBeEnabled = value;

		// Turning the gate on restores the last requested state; turning it off disables the step
		// without touching _enabled. For example, setEnabled(true), then setCanBeEnabled(false),
		// then setCanBeEnabled(true) ends enabled.
		if (_canBeEnabled)
		{
			this.enable(_enabled);
		}
		else
		{
			this.enable(false);
		}
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// While hard enabled is locked, the request is dropped and not even stored in _enabled.
		// When the gate is off, the request is stored and applied later by setCanBeEnabled(true).
		if (_hardEnabled == null)
		{
			_enabled = enabled;

			if (_canBeEnabled)
			{
				enable(enabled);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean enabled)
	{
		// The lock is cleared first so that setEnabled applies the value, then stored so that
		// later setEnabled calls are ignored.
		_hardEnabled = null;
		this.setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible)
	{
		// Applied only while no hard value is stored yet. Storing it afterwards blocks later
		// setVisible and setVisibility calls.
		this.setVisible(visible);
		_hardVisible = visible;
	}

	public void setIsValid(boolean isValid)
	{
		_isValid = isValid;
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// The margin is written into the params only here, so setMargin takes effect at the next
		// setLayoutParams call. Params that are not MarginLayoutParams pass through unchanged.
		if (_margin != null)
		{
			if (params instanceof MarginLayoutParams)
			{
				MarginLayoutParams marginParams = (MarginLayoutParams)params;
				marginParams.setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
			}
		}

		super.setLayoutParams(params);
	}

	@Override
	public void setMargin(OffsetValue margin)
	{
		_margin = margin;
	}

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;

		// The Unit is kept for getMinHeightAsUnit. Its length, converted by
		// DisplayMeasure.scaleDipLength, becomes the view's minimum height.
		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;

		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	public void setOnCustomValdation(OnCustomValdation onCustomValdation)
	{
		_onCustomValdation = onCustomValdation;
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
	{
		_enabledChanged = enabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck onServerRuleCheck)
	{
		_serverRuleCheck = onServerRuleCheck;
	}

	public void setScrollingEnabled(boolean enabled)
	{
		// Detaches the content from whichever parent holds it, because Android rejects adding a
		// view that still has a parent. Removing a view that is not a child does nothing.
		_scrollLayout.removeView(_contentLayout);
		this.removeView(_scrollLayout);
		this.removeView(_contentLayout);

		// The re-added view goes after any existing children of this step.
		if (enabled)
		{
			_scrollLayout.addView(_contentLayout);
			this.addView(_scrollLayout);
		}
		else
		{
			this.addView(_contentLayout);
		}
	}

	public void setStepButtonStyle(BottomButtonStyle wizardButtonStyle)
	{
		_wizardButtonStyle = wizardButtonStyle;
	}

	@Override
	public void setVisibility(int visibility)
	{
		// While hard visible is locked, visibility changes from any caller, including setVisible,
		// are dropped.
		if (_hardVisible == null)
		{
			super.setVisibility(visibility);

			try
			{
				// The content layout mirrors the step's visibility. The listener gets true only
				// for VISIBLE, and its exceptions go to ExceptionHandler instead of the caller.
				_contentLayout.setVisibility(visibility);

				if (_visibleChanged != null)
				{
					_visibleChanged.visibleChanged(visibility == View.VISIBLE);
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	}

	public boolean validate() throws Exception
	{
		// Results of the previous run are cleared first, so getErrors and getErrorCount reflect
		// only this call.
		_errors.clear();
		_errorCount = 0;

		// A custom validator replaces the tree walk: its return value becomes the error count, and
		// _errors stays empty. For example, a return of 2 gives a count of 2 and a result of
		// false.
		if (_onCustomValdation != null)
		{
			_errorCount = _onCustomValdation.validateStep();
			_isValid = _errorCount == 0;
		}
		else
		{
			// Starts at this view, so the scroll and content layouts are walked as ordinary
			// ViewGroups.
			this.validateChildren(this);

			_isValid = _errors.isEmpty();
		}

		return _isValid;
	}

	protected void prepareActionBarView()
	{
		if (_actionBarCustomView == null)
		{
			// With visible extra content, the title argument is null and the last two arguments
			// are 0 and 1. Otherwise the bar gets _title with 0.5 and 0.5. This choice is made
			// once, when the view is created.
			if (_additionalContent != null && _additionalContent.getVisibility() != View.GONE)
			{
				_actionBarCustomView = new ActionBarCustomView(getContext(), null, false, false, false, null, null, _bottomButtons, 0f, 1f);
			}
			else
			{
				_actionBarCustomView = new ActionBarCustomView(getContext(), null, false, false, false, _title, null, _bottomButtons, 0.5f, 0.5f);
			}

			_actionBarCustomView.setHomeBackButtonHardVisible(false);
		}
	}

	private void addInnerControl(int layoutPosition, IControl control) throws LibraryException
	{
		// Only AdditionalBottomButton is known; any other position throws LibraryException and
		// leaves the step unchanged.
		switch (layoutPosition)
		{
			case AdditionalBottomButton:
				_additionalContent = (View)control;
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate("e13f9eba-05a5-48c7-a216-508103d36d52", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
		}
	}

	private void enable(boolean enabled)
	{
		// The step itself takes the passed value, while children get _canBeEnabled && _enabled,
		// which equals the argument on each call path here.
		super.setEnabled(enabled);

		boolean value = _canBeEnabled && _enabled;

		notifyChilds(_contentLayout, value);

		try
		{
			// Listener exceptions go to ExceptionHandler, so the state change above still stands.
			if (_enabledChanged != null)
			{
				_enabledChanged.enabledChanged(enabled);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	private void enableChildren(ViewGroup viewGroup)
	{
		int count = viewGroup.getChildCount();

		for (int i = 0; i < count; i++)
		{
			View view = viewGroup.getChildAt(i);

			this.enableChildrenView(view);

			// Stops at the first child that turned the flag on.
			if (_isAnyControlEnable)
			{
				break;
			}
		}
	}

	private void enableChildrenView(View view)
	{
		if (!_isAnyControlEnable)
		{
			if (view instanceof IControl)
			{
				// Panels are searched rather than counted. ImageView and Label never count, and
				// other IControls count only when they are visible and enabled. An IControl that
				// is neither kind of panel is not searched further.
				if (view instanceof Panel || view instanceof ScrollPanel)
				{
					this.enableChildren((ViewGroup)view);
				}
				else if (!(view instanceof ImageView) && !(view instanceof Label) && ((IControl)view).isVisible() && view.isEnabled())
				{
					_isAnyControlEnable = true;
				}
			}
			else if (view instanceof IAttributeBagListView)
			{
				// Delegates to the list view's own check; this line is reached only while the flag
				// is still false.
				_isAnyControlEnable = !((IAttributeBagListView)view).isAllControlDisable();
			}
			else if (view instanceof ViewGroup)
			{
				this.enableChildren((ViewGroup)view);
			}
		}
	}

	private void initialize()
	{
		_scrollLayout = new ScrollView(this.getContext());
		_scrollLayout.setScrollbarFadingEnabled(false);
		_scrollLayout.setFillViewport(false);
		_scrollLayout.setId(ScrollLayoutID);
		_scrollLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// This runs while _margin is still null, so no margin is applied here.
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		_contentLayout = new LinearLayout(this.getContext());
		_contentLayout.setId(ContentLayoutID);
		_contentLayout.setOrientation(LinearLayout.VERTICAL);
		_contentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Attaches the content layout inside the scroll view, which is the default arrangement.
		this.setScrollingEnabled(true);
	}

	private void notifyChilds(ViewGroup viewGroup, boolean enabled)
	{
		int count = viewGroup.getChildCount();

		for (int i = 0; i < count; i++)
		{
			View view = viewGroup.getChildAt(i);

			// An IControl receives the gate and passes it on itself, so recursion continues only
			// through plain ViewGroups.
			if (view instanceof IControl)
			{
				((IControl)view).setCanBeEnabled(enabled);
			}
			else if (view instanceof ViewGroup)
			{
				notifyChilds((ViewGroup)view, enabled);
			}

		}
	}

	private void setupButtonsControlIdentifier()
	{
		if (_wizardButtons != null)
		{
			_wizardButtons.setControlIdentifier(this.getControlIdentifier());
		}
	}

	private void updateIfExpandablePanel(ViewParent viewParent)
	{
		// Climbs the parents until it reaches the first ExpandablePanel, which is expanded, or a
		// Step, a ValidationPanel or the root. Only the nearest panel is opened.
		if (viewParent != null)
		{
			if (viewParent instanceof ExpandablePanel)
			{
				((ExpandablePanel)viewParent).setExpanded(true);
			}
			else if (!(viewParent instanceof Step) && !(viewParent instanceof ValidationPanel))
			{
				this.updateIfExpandablePanel(viewParent.getParent());
			}
		}
	}

	private void validateChildren(ViewGroup viewGroup) throws Exception
	{
		int count = viewGroup.getChildCount();

		for (int i = 0; i < count; i++)
		{
			View view = viewGroup.getChildAt(i);

			this.validateChildrenView(view);
		}
	}

	private void validateChildrenList(List<View> viewList) throws Exception
	{
		for (View view : viewList)
		{
			this.validateChildrenView(view);
		}
	}

	private void validateChildrenView(View view) throws Exception
	{
		// A view that supports validation info is checked as a unit and not descended into. A Tab
		// is validated through the views from getPagesViews rather than its children.
		if (view instanceof IValidationInfoSupport)
		{
			IValidationInfoSupport validationView = (IValidationInfoSupport)view;
			this.validateControl(validationView, view.getParent());
		}
		else if (view instanceof Tab)
		{
			Tab tab = (Tab)view;

			List<View> tabViewList = tab.getPagesViews();

			this.validateChildrenList(tabViewList);
		}
		else if (view instanceof ViewGroup)
		{
			this.validateChildren((ViewGroup)view);
		}
	}

	private void validateControl(IValidationInfoSupport view, ViewParent viewParent) throws Exception
	{
		// Non-IControl views are always validated, and IControls only when visible, so hidden
		// fields add no errors.
		boolean validate = true;

		if (view instanceof IControl)
		{
			validate = ((IControl)view).isVisible();
		}

		if (validate)
		{
			int counter = 0;

			List<PropertyValidation> list = view.getValidationInfo();

			if (list != null && !list.isEmpty())
			{
				for (PropertyValidation propertyValidation : list)
				{
					counter += this.validateProperties(propertyValidation);
				}
			}
			// A control with errors is added once and opens its enclosing panel. For example, two
			// properties with 1 and 2 Error entries give a counter of 3: _errorCount grows by 3
			// and _errors by one entry.
			if (counter > 0)
			{
				_errorCount += counter;

				_errors.add(view);

				this.updateIfExpandablePanel(viewParent);
			}
		}
	}

	private int validateProperties(PropertyValidation propertyValidation)
	{
		int counter = 0;

		List<ValidationInfo> list = propertyValidation.getValidationInfoCollection();

		for (ValidationInfo validationInfo : list)
		{
			// Counts entries whose type equals ValidationType.Error; other types add nothing. For
			// example, one Error entry and one entry of another type give 1.
			boolean isError = validationInfo.getValidationType() != ValidationType.Error;
			if (!isError)
			{
				counter++;
			}
		}

		return counter;
	}

}
