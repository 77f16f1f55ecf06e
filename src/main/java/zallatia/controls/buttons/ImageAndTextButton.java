/*
 * Builds a button as a horizontal LinearLayout that holds one non-clickable TextView for its text,
 * icons and styling, and forwards most text and appearance setters to that view. Taps on the
 * layout go to an internal listener that first asks an optional OnServerRuleCheck and only then
 * calls the listener set by the caller, passing this control. Enabled, visible and required state
 * each have a "hard" setter whose non-null value stops the ordinary setter from applying. Most
 * flags are kept in a shared ControlExtension. getValidationInfo builds validation entries from
 * the hard-required flag or the bindings and stores them there.
 */
package zallatia.controls.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import zallatia.common.FontManager;
import zallatia.common.IControl;
import zallatia.common.IControlExtension;
import zallatia.common.IControlExtensionSupport;
import zallatia.common.OnControlValidation;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.component.RuleActionType;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.common.theme.ButtonStyle;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.INotifyPropertyChange;
import zallatia.common.validation.IValidationInfoSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationInfo;
import zallatia.controls.ControlExtension;
import zallatia.controls.ControlsConstant;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IButton;
import zallatia.controls.IMultiplicationSupport;
import zallatia.controls.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ImageAndTextButton extends LinearLayout
		implements IControl, INotifyPropertyChange, IBindingSupport, IButton, IValidationInfoSupport, IControlExtensionSupport, IMultiplicationSupport
{
	// region Fields
	protected static final String ControlValidationName = Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);
	protected static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);

	private static final int ButtonHeight = ControlsConstant.MinimumMiniControlHeight;
	private static final ButtonStyle DefaultButtonStyle = ButtonStyle.Silver;

    /**
     * Inner view that shows the text and compound drawables; initialize makes it non-clickable so
     * taps fall through to this layout and its gated click handler.
     */
    private TextView _button;

	private final List<Binding> _bindings = new ArrayList<>();

	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private ButtonStyle _buttonStyle;
	private Float _weight;
	/**
	 * Hard locks: while one of these is non-null, setRequired, setVisible and both setEnabled
	 * overloads leave the matching state unchanged; the hard setters are the only writers.
	 */
	protected Boolean _hardRequired;
	private Boolean _hardVisible;
	private Boolean _hardEnabled;
	private Integer _index;
	
	private final UUID _guid = UUID.randomUUID();
	private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);

	/**
	 * When false, the control stays disabled whatever setEnabled asks; setCanBeEnabled switches it
	 * and reapplies the state.
	 */
	private boolean _canBeEnabled = true;

	private OnServerRuleCheck _serverRuleCheck;
	/**
	 * Kept here instead of being registered on the view, because the view's own click slot holds
	 * _handleClickListner, which decides whether this listener runs.
	 */
	private OnClickListener _onClickListener;

	private static final int IconPaddigHeight = DisplayMeasure.getInstance().scalePixelLength(10);

	private final ControlExtension _controlExtension;

	// endregion

	// region Constructors

	public ImageAndTextButton(Context context)
	{
		super(context);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	public ImageAndTextButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	public ImageAndTextButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		_controlExtension = new ControlExtension(context, this);
		initialize();
	}

	// endregion

	// region Methods

	@Override
	public void addBinding(Binding binding)
	{
		_bindings.add(binding);
	}

	@Override
	public void afterLostFocus()
	{

	}

	@Override
	public void clearBindings()
	{
		// Each binding is released before the list is emptied, so a binding removed here no longer
		// acts on this control.
		for (Binding binding : _bindings)
		{
			binding.clearBinding();
		}
		_bindings.clear();
	}

	@Override
	public List<Binding> getBindings()
	{
		return _bindings;
	}

	// endregion

	// region IButton

	/**
	 * Zwraca styl przycisku.
	 */
	@Override
	public ButtonStyle getButtonStyle()
	{
		return _buttonStyle;
	}

	/**
	 * Ustawia styl przycisku.
	 */
	public void setButtonStyle(ButtonStyle style)
	{
		// A null current style always counts as a change, so the first call, from initialize,
		// applies the default style; a repeated equal style skips the restyle.
		if (_buttonStyle == null || !_buttonStyle.equals(style))
		{
			_buttonStyle = style;
			updateButtonStyle();
		}
	}

	// endregion

	// region IControl

	@Override
	public IControlExtension getControlExtension()
	{
		return _controlExtension;
	}

	@Override
	public Unit getControlHeight()
	{
		// Reads getMeasuredHeight, so the result is zero until the view has been measured; the
		// width getter below works the same way.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier()
	{
		return (String) getTag(R.id.controlIdentifier);
	}

	@Override
	public void setControlIdentifier(String identifier)
	{
		setTag(R.id.controlIdentifier, identifier);
	}

	@Override
	public IControl getControlParent()
	{
		IControl result = null;
		ViewParent parent = getParent();
		if (parent instanceof IControl)
		{
			result = (IControl) parent;
		}
		return result;
	}

	@Override
	public Unit getControlWidth()
	{
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
	}

	public boolean getEnabled()
	{
		return _controlExtension.getEnabled();
	}

	// endregion

	public void setEnabled(Integer enabled)
	{
		// Any positive number enables and null, zero or negative disables, e.g. 2 gives true and 0
		// gives false. Unlike setEnabled(boolean), this overload does not store the flag in the
		// extension, so a later setCanBeEnabled(true) restores the extension's flag rather than
		// this value.
		boolean shouldEnable = enabled != null && enabled > 0;

		if (_canBeEnabled && _hardEnabled == null)
		{
			enable(shouldEnable);
		}
	}

	@Override
	public int getGravity()
	{
		return _button.getGravity();
	}

	@Override
	public Integer getIndex()
	{
		return _index;
	}

	@Override
	public void setIndex(Integer index)
	{
		_index = index;
	}

	@Override
	public String getLabelText()
	{
		return _controlExtension.getLabelText();
	}

	@Override
	public void setLabelText(String text)
	{
		_controlExtension.setLabelText(text);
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
	public String getNotificationInfo()
	{
		return _controlExtension.getNotificationInfo();
	}

	@Override
	public void setNotificationInfo(String notification)
	{
		_controlExtension.setNotificationInfo(notification);
	}
	
	@Override
	public UUID getObjectId() 
	{
		return _guid;
	}

	public OnClickListener getOnClickListener()
	{
		return _onClickListener;
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener)
	{
		_onClickListener = onClickListener;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler() 
	{
		return _propertyChangeHandler;
	}

	public String getTextValue()
	{
		return _button.getText().toString();
	}

	public void setTextValue(String text)
	{
		_button.setText(text);
		onPropertyChange("TextValue", text);
	}

	@Override
	@NonNull
	public List<PropertyValidation> getValidationInfo() throws Exception
	{
	    final List<PropertyValidation> propertyValidationList = new ArrayList<>();
        boolean updateValidation = false;

		// With validation disabled the empty list is returned and the extension's stored
		// collection is left as it was.
		if (_controlExtension.isValidationEnabled())
		{
			// A hard required flag takes precedence over bindings and yields the single entry from
			// getControlValidationInfo. With no bindings nothing is collected and the stored
			// collection is not replaced.
			if (_hardRequired != null && _hardRequired)
			{
                final PropertyValidation propertyValidation = getControlValidationInfo();
                if (propertyValidation != null) {
                    propertyValidationList.add(propertyValidation);
                }
                updateValidation = true;
			}
			else if (_bindings == null || _bindings.isEmpty())
			{
                // Do nothing
			}
			else
			{
                // Only bindings that have a validated object contribute, and a null validation
                // from a binding is dropped, so the list can end up empty even though the stored
                // collection is still replaced.
                for (Binding binding : _bindings) {
                    if (binding.getValidatedObject() != null) {
                        final PropertyValidation propertyValidation = binding.getValidation();
                        if (propertyValidation != null) {
                            propertyValidationList.add(propertyValidation);
                        }
                    }
                }
                updateValidation = true;
			}

            if (updateValidation) {
                _controlExtension.setValidationInfoCollection(propertyValidationList);
            }
		}

		return propertyValidationList;
	}

	@Override
	public IControl getValidationView()
	{
		return _controlExtension.getValidationView();
	}

	@Override
	public void setValidationView(IControl view)
	{
		_controlExtension.setValidationView(view);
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

	@Override
	public boolean isDialogMode()
	{
		return _controlExtension.isDialogMode();
	}

	@Override
	public void setDialogMode(boolean mode)
	{
		_controlExtension.setDialogMode(mode);
	}

	@Override
	public boolean isHideValidation()
	{
		return _controlExtension.isHideValidation();
	}

	@Override
	public void setHideValidation(boolean hide)
	{
		_controlExtension.setHideValidation(hide);
	}

	@Override
	public boolean isRequired()
	{
		return _controlExtension.isRequired();
	}

	@Override
	public void setRequired(boolean required)
	{
		if (_hardRequired == null)
		{
			_controlExtension.setRequired(required);
		}
	}

	@Override
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Read once into a local so the lock check and the change below use the same value.
		Boolean hardVisible = _hardVisible;
		try
		{
			if (hardVisible == null)
			{
				if (visible)
				{
					setVisibility(View.VISIBLE);
				}
				else
				{
					// GONE rather than INVISIBLE, so a hidden button also gives up its space in
					// the layout.
					setVisibility(View.GONE);
				}

				// The listener is told only when the visibility was actually applied, i.e. not
				// while the hard lock is set; its exceptions go to ExceptionHandler.
				if (_visibleChanged != null)
				{
					_visibleChanged.visibleChanged(visible);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

    // region IErrorInfo
	@Override
	public void onError(Object additionalInfo)
	{
		// Goes through performClick, so an error report passes the same server rule check as a
		// real tap before the caller's listener runs.
		performClick();
	}
	// endregion

	// region IMultiplicationSupport

	@Override
	public void onPropertyChange(String property, Object value)
	{
		if (_propertyChangeHandler != null) {
			_propertyChangeHandler.firePropertyChange(property, value);
		}
	}

	@Override
	public void setCanBeEnabled(boolean value)
	{
		// Turning it back on reapplies the flag held by the extension and does not look at
		// _hardEnabled, so it can enable the control over a hard false.
		_canBeEnabled = value;
		if (_canBeEnabled)
		{
			enable(_controlExtension.getEnabled());
		}
		else
		{
			enable(false);
		}
    }

	// endregion

	public void setCompoundDrawablePadding(int compoundDrawablePadding)
	{
		_button.setCompoundDrawablePadding(compoundDrawablePadding);
	}

	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		_button.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
	}

	public void setEllipsize(TextUtils.TruncateAt where)
	{
		_button.setEllipsize(where);
	}

	@Override
	public void setEnableValidation(boolean enable)
	{
		_controlExtension.setValidationEnabled(enable);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
        // The requested flag is always stored in the extension, even when the lock or
        // setCanBeEnabled stops it from taking effect, so it can be reapplied later by
        // setCanBeEnabled(true).
        _controlExtension.setEnabled(enabled);
		if (_canBeEnabled && _hardEnabled == null) {
			enable(enabled);
		}
	}

	public void setEms(int ems)
	{
		_button.setEms(ems);
	}

	@Override
	public void setHardEnabled(Boolean enabled)
	{
		// The lock is cleared first so setEnabled applies the hard value, and the new lock is set
		// only afterwards.
		_hardEnabled = null;
		setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardRequired(Boolean required)
	{
		// setRequired only applies while _hardRequired is null, so the lock is cleared first and
		// the extension's flag follows every hard value.
		_hardRequired = null;
		setRequired(required);
		_hardRequired = required;
	}

	@Override
	public void setHardVisible(Boolean visible)
	{
		// Unlike setHardEnabled and setHardRequired, the old lock is not cleared first: setVisible
		// only applies while _hardVisible is still null, so after the first non-null hard value
		// later calls only replace the stored lock.
		setVisible(visible);
		_hardVisible = visible;
	}

	public void setHeight(int height)
	{
		_button.setHeight(height);
	}

	public void setHint(String hint)
	{
		_button.setHint(hint);
	}

	public void setHintTextColor(ColorStateList hintTextColor)
	{
		_button.setHintTextColor(hintTextColor);
	}

	public void setLineSpacing(int add, float mult)
	{
		_button.setLineSpacing(add, mult);
	}

	@Override
	public void setMinHeight(int navybuttonheight)
	{

	}

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		// The Unit length passes through DisplayMeasure before it reaches setMinimumHeight on this
		// layout, not on the inner view; setMinWidth(Unit) works the same way.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	public void setMinWidth(int minWidth)
	{
		_button.setMinWidth(minWidth);
	}

	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation)
	{
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
		_enabledChanged = enabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck)
	{
		_serverRuleCheck = serverRuleCheck;
	}

	private OnVisibleChanged _visibleChanged;

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
		_visibleChanged = visibleChanged;
	}

	private OnWindowVisibilityChanged _windowVisibilityChanged;

	public void setOnWindowVisibilityChanged(OnWindowVisibilityChanged windowVisibilityChanged)
	{
		_windowVisibilityChanged = windowVisibilityChanged;
	}

	public void setSingleLine(boolean singleLine)
	{
		_button.setSingleLine(singleLine);
	}

	public void setText(CharSequence text)
	{
		_button.setText(text);
	}

    public void setTextColor(int textColor)
    {
    	_button.setTextColor(textColor);
    }

    public void setTextColor(ColorStateList colorStateList)
    {
    	_button.setTextColor(colorStateList);
    }

	public void setTextSize(int textSize)
	{
		_button.setTextSize(textSize);
	}

	public void setTextSize(float textSize)
	{
		_button.setTextSize(textSize);
	}

	public void setTypeface(Typeface tf)
	{
		_button.setTypeface(tf);
	}

	public void setTypeface(Typeface tf, int style)
	{
		_button.setTypeface(FontManager.getInstance().getFont(style));
	}

	public void setTypeface(int style)
	{
		_button.setTypeface(FontManager.getInstance().getFont(style));
	}

	// region LinearLayout
	public void setWeight(float weight)
	{
		// The weight is kept and applied now by rebuilding the layout params; it is not reapplied
		// if the params are replaced later.
		_weight = weight;
		setupLayoutParams();
	}
	// endregion

	// region ViewGroup
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		
		if (_windowVisibilityChanged != null)
		{
			// INVISIBLE and GONE both map to false; exceptions from the listener are passed to
			// ExceptionHandler so they do not escape the framework callback.
			boolean visible = visibility == View.VISIBLE;
			try
			{
				_windowVisibilityChanged.windowVisibilityChanged(visible);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	// endregion

	/**
	 * Włącza/Wyłącza kontrolkę.
	 */
	private void enable(boolean enabled)
	{
		// super is used because this class's setEnabled overloads route back here; calling them
		// would loop and would also change the extension's flag.
		super.setEnabled(enabled);

		try
		{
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

	/**
	 * Zwraca informację o walidacji kontrolki.
	 */
	private PropertyValidation getControlValidationInfo()
	{
		PropertyValidation result = new PropertyValidation();
		result.setPropertyName(ControlValidationName);

		List<ValidationInfo> validationInfoList = result.getValidationInfoCollection();

		ValidationInfo info = new ValidationInfo();
		
		validationInfoList.add(info);
		
		return result;
	}

	/**
	 * Inicjalizuje kontrolke.
	 */
	private void initialize()
	{
		// The internal handler takes the layout's only click slot; the public setOnClickListener
		// just stores the caller's listener for it to call.
		super.setOnClickListener(_handleClickListner);

		setOrientation(LinearLayout.HORIZONTAL);
		// Start with wrap-content params so that getLayoutParams is non-null and setWeight can
		// copy its width and height.
		setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		setGravity(Gravity.CENTER);

		// The inner view is created before setButtonStyle, since the style setup runs on this
		// control while initialize is still in progress.
		_button = new TextView(getContext());
		_button.setBackgroundColor(Color.TRANSPARENT);
		_button.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));

		_button.setCompoundDrawablePadding(IconPaddigHeight);
		_button.setMinHeight(ButtonHeight);

		_button.setTextSize(16);
		_button.setTypeface(_button.getTypeface(), Typeface.BOLD);
		_button.setGravity(Gravity.CENTER);
		_button.setClickable(false);

        setButtonStyle(DefaultButtonStyle);

		addView(_button);
	}

	/**
	 * Ustawia layout.
	 */
	private void setupLayoutParams()
	{
		ViewGroup.LayoutParams oryginalLayoutParams = getLayoutParams();
		// Without params or a weight nothing changes; otherwise width and height are copied into
		// LinearLayout params carrying the weight, e.g. WRAP_CONTENT by WRAP_CONTENT with weight
		// 1.
		if (_weight != null && oryginalLayoutParams != null)
		{
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(oryginalLayoutParams.width, oryginalLayoutParams.height, _weight);
			super.setLayoutParams(linearLayoutParams);
		}
	}

	/**
	 * Uaktualnia styl przycisku.
	 */
	private void updateButtonStyle()
	{
        ButtonStyleFactory.setupButtonForStyle(this);
	}

	// region Event listeners

	private OnEnabledChanged _enabledChanged;
	
	private OnClickListener _handleClickListner = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			boolean executeAction = true;

			if (_serverRuleCheck != null)
			{
				// A false answer swallows the click; with no rule check set, every click goes
				// through.
				executeAction = _serverRuleCheck.canHandleAction(-1, RuleActionType.Enabled, null);
			}
			if (executeAction)
			{
				// The caller's listener receives this layout as the clicked view, not the inner
				// TextView.
				if (_onClickListener != null)
				{
					_onClickListener.onClick(ImageAndTextButton.this);
				}
			}
		}
	};
	
	// endregion
}
