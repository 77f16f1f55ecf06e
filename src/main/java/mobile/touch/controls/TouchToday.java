/*
 * Shows a tile with the day-of-month number beside a column holding the month name and day name,
 * and takes part in the IControl contract. refresh formats a newly built Date into the three
 * labels. It runs at construction and again on every resume of the hosting activity, through a
 * listener registered with that activity. Enabled and visible states follow a lock rule: a
 * non-null hard value makes later setEnabled or setVisible calls do nothing. canBeEnabled can
 * force the view disabled while the requested state is kept. A weight set by setWeight is merged
 * into every later layout params.
 */
package mobile.touch.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.IActivity;
import zallatia.common.IControl;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.Unit;
import zallatia.controls.Application;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.ViewStateFactory;

import java.text.SimpleDateFormat;
import java.util.UUID;

import neon.core.R;

public class TouchToday extends LinearLayout implements IControl
{
	/*
	 	Constants.
	 */
	private static final int Padding = 15;
	
	/*
	 	Fields.
	 */
	private final int DayNameTextColor = CustomColor.TOUCH_TODAY_DAY_NAME_TEXT_COLOR;
	private final int DayTextColor = CustomColor.TOUCH_TODAY_DAY_TEXT_COLOR;
	private final int MonthNameTextColor = CustomColor.TOUCH_TODAY_MONTH_NAME_TEXT_COLOR;

	/*
	 	Id of the control.
	 */
	private final UUID _guid = UUID.randomUUID();
	
	/**
	 * Replaced on every refresh.
	 */
	private Date _currentDate;
	
	private Label _dayLabel;
	private Label _dayNameLabel;
	private Label _monthNameLabel;
	
	/*
	 	Indicates whether the control can be enabled.
	 */
	private boolean _canBeEnabled = true;
	
	/*
 		Indicates whether the control is enabled.
 	 */	
	private boolean _enabled = true;

	/**
	 * Null means no lock; a non-null value makes setEnabled ignore calls.
	 */
	private Boolean _hardEnabled;
	
	private Boolean _hardVisible;
	
	private IControl.OnEnabledChanged _enabledChanged;
	
	private IControl.OnVisibleChanged _visibleChanged;
	
	/**
	 * Only stored and returned; it does not affect the labels.
	 */
	private Object _value;
	
	/**
	 * Null until setWeight is called; until then setupLayoutParams changes nothing.
	 */
	private Float _weight;
	
	/**
	 * Both stay null until set, and the getters return them as stored.
	 */
	private Unit _minHeight;
	private Unit _minWidth;
	
	/*
 	Listeners for activity and device states.
 */
private final OnActivityStateChanged _activityStateChanged = new OnActivityStateChanged()
{
	/* Generic activity events. */
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
	}
	
	@Override
	public void onStart()
	{
	}
	
	@Override
	public void onStop()
	{
	}
	
	@Override
	public void onDestroy()
	{
	}
	
	@Override
	public void onResume()
	{
		// Refreshing on resume lets the labels catch up if the date changed while the activity was
		// paused.
		TouchToday.this.refresh();
	}
	
	@Override
	public void onPause()
	{
	}
	
	@Override
	public void onLowMemory()
	{
	}
};
	
	/*
		Constructors.
	 */
	
	public TouchToday(Context context)
	{
		super(context);
		this.initialize(context);
	}
	
	/*
	 	Public methods.
	 */
	
	@Override
	public Unit getControlHeight()
	{
		// Measured pixels converted to display-independent units; this is 0 before the view has
		// been measured.
		return new Unit(DisplayMeasure.getInstance().scaleDipLength(this.getMeasuredHeight()));
	}

	@Override
	public String getControlIdentifier()
	{
		// The identifier lives in a view tag under the application's shared key.
		return (String)this.getTag(Application.ControlIdentifierTag);
	}
	
	@Override
	public IControl getControlParent()
	{
		// Stays null when the parent is not an IControl, such as a plain layout.
		IControl result = null;
		
		final ViewParent parent = this.getParent();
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

	@Override
	public void setControlIdentifier(final String controlIdentifier)
	{
		this.setTag(Application.ControlIdentifierTag, controlIdentifier);
	}

	@Override
	public Unit getMinHeightAsUnit()
	{
		return this._minHeight;
	}

	@Override
	public Unit getMinWidthAsUnit()
	{
		return this._minWidth;
	}
	
	@Override
	public UUID getObjectId()
	{
		return this._guid;
	}
	
	@Override
	public Object getValue()
	{
		return this._value;
	}
	
	@Override
	public void setValue(final Object value)
	{
		this._value = value;
	}
	
	@Override
	public boolean isVisible()
	{
		return this.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void setVisible(final boolean visible)
	{    	
		final Boolean hardVisible = this._hardVisible;
    	  
		try
		{
			// While a hard lock is set, neither the visibility nor the listener is touched.
			if (hardVisible == null) 
			{
				if (visible)
				{
					this.setVisibility(View.VISIBLE);
				}
				else
				{
					// GONE rather than INVISIBLE, so the hidden tile frees its layout space.
					this.setVisibility(View.GONE);
				}

				if (this._visibleChanged != null)
				{
					this._visibleChanged.visibleChanged(visible);
				}			
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void refresh()
	{
		this._currentDate = new Date();
		
		// SimpleDateFormat patterns use the default locale: "d" gives the day without a leading
		// zero (e.g. 5), "EEEE" the full day name and "MMMM" the full month name.
		this._dayLabel.setText(new SimpleDateFormat("d").format(this._currentDate));
		this._dayNameLabel.setText(new SimpleDateFormat("EEEE").format(this._currentDate));
		this._monthNameLabel.setText(new SimpleDateFormat("MMMM").format(this._currentDate));
	}

	@Override
	public void setCanBeEnabled(final boolean canBeEnabled)
	{
		// When false, the view is forced disabled but _enabled keeps the requested value, so
		// setting true again restores it. The hard lock is not consulted here.
		this._canBeEnabled = canBeEnabled;
		
		if (this._canBeEnabled)
		{
			this.enable(this._enabled);
		}
		else
		{
			this.enable(false);
		}
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		// Under a hard lock the call is ignored and _enabled is not updated.
		if (this._hardEnabled == null)
		{
			this._enabled = enabled;
			
			if (this._canBeEnabled)
				this.enable(enabled);
		}
	}

	@Override
	public void setHardEnabled(final Boolean hardEnabled)
	{
		// The lock is cleared so the nested setEnabled call takes effect, and then it is stored. A
		// null argument only removes the lock and leaves the state as it is.
		this._hardEnabled = null;
		if (hardEnabled != null)
			this.setEnabled(hardEnabled);
		this._hardEnabled = hardEnabled;
	}

	@Override
	public void setHardVisible(final Boolean hardVisible)
	{
		// The lock is cleared and the value applied before it is stored, because setVisible does
		// nothing once _hardVisible is non-null.
		this._hardVisible = null;
		this.setVisible(hardVisible);
		this._hardVisible = hardVisible; 
	}

	@Override
	public void setLayoutParams(final android.view.ViewGroup.LayoutParams layoutParams)
	{
		super.setLayoutParams(layoutParams);
		
		// Re-applies a stored weight to the new params.
		this.setupLayoutParams();
	}

	@Override
	public void setMinHeight(final Unit height)
	{
		this._minHeight = height;

		// The Unit length is taken as display-independent and scaled to pixels for the minimum.
		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
	}

	@Override
	public void setMinWidth(final Unit width)
	{
		this._minWidth = width;

		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(final OnEnabledChanged enabledChanged)
	{
		this._enabledChanged = enabledChanged;
	}

	@Override
	public void setOnServerRuleCheck(final OnServerRuleCheck serverRuleCheck)
	{
		/* Do not handle server rule check on this control. */
	}

	@Override
	public void setOnVisibleChanged(final OnVisibleChanged visibleChanged)
	{
		this._visibleChanged = visibleChanged;
	}

	public void setWeight(final float weight)
	{
		this._weight = weight;
		
		this.setupLayoutParams();
	}
	
	/*
	 	Private methods.
	 */
	
	/**
 	Enables the control.
 	
 	@param enabled Logical value determining whether the control is enabled or disabled.
	 */
	private void enable(final boolean enabled)
	{
		// super.setEnabled is used so the hard-lock check in the override is skipped.
		super.setEnabled(enabled);
		
		try
		{
			// Listener exceptions are passed to ExceptionHandler instead of reaching the caller.
			if (this._enabledChanged != null)
			{
				this._enabledChanged.enabledChanged(enabled);
			}
		}
		catch (Exception exception)
		{
			ExceptionHandler.handleException(exception);
		}		
	}
	
	private void initialize(final Context context)
	{
		// This goes through the overridden setLayoutParams, but _weight is still null, so no
		// weight is applied.
		this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.CENTER_VERTICAL);
		this.setOrientation(LinearLayout.HORIZONTAL);
		
		this.initializeLabels(context);
		
		// Must follow initializeLabels, because refresh writes into the labels.
		this.refresh();
		
		this.initializeBackground();
		
		// The context must implement IActivity, or the cast inside throws ClassCastException.
		this.initializeTimeTimer();
	}
	
	private void initializeBackground()
	{
		final Resources resources = this.getResources();
		
		final Drawable normalDrawable = resources.getDrawable(R.drawable.dashboard_portlet_l);
		final Drawable pressedDrawable = resources.getDrawable(R.drawable.dashboard_portlet_l_pressed);
		
		// A state drawable that shows the pressed image while the tile is pressed.
		final Drawable background = ViewStateFactory.createStates(normalDrawable, pressedDrawable);

		this.setBackground(background);
	}
	
	private void initializeLabels(final Context context)
	{	
		this._dayLabel = new Label(context);
		this._dayNameLabel = new Label(context);
		this._monthNameLabel = new Label(context);
		
	
		final LinearLayout layoutVert = new LinearLayout(context);
		layoutVert.setOrientation(VERTICAL);
		
		this._dayLabel.setTextSize(27.7f);
		this._dayLabel.setTextColor(this.DayTextColor);
		// The day number gets 15 unscaled pixels of padding on the left and right.
		this._dayLabel.setPadding(Padding, 0, Padding, 0);
		this._dayLabel.setTypeface(Typeface.BOLD);
		
		this._dayNameLabel.setTextSize(10.7f);
		this._dayNameLabel.setTextColor(DayNameTextColor);
		this._dayNameLabel.setTypeface(Typeface.BOLD);

		this._monthNameLabel.setTextSize(10f);
		this._monthNameLabel.setTextColor(MonthNameTextColor);
		
		// The month name sits above the day name, and this column goes to the right of the day
		// number.
		layoutVert.addView(this._monthNameLabel);
		layoutVert.addView(this._dayNameLabel);

		this.addView(this._dayLabel);
		this.addView(layoutVert);
	}
	
	private void initializeTimeTimer()
	{
		final IActivity activity = (IActivity)this.getContext();

		activity.addOnActivityStateChanged(this._activityStateChanged);
	}
	
	private void setupLayoutParams()
	{
		final ViewGroup.LayoutParams oryginalLayoutParams = this.getLayoutParams();
		
		// Only when a weight is set and params already exist; otherwise the current params stay.
		if (this._weight != null && oryginalLayoutParams != null)
		{
			final LinearLayout.LayoutParams linearLayoutParams =
				new LinearLayout.LayoutParams(oryginalLayoutParams.width, oryginalLayoutParams.height, this._weight);
			
			// Margins are copied only when the old params carry them; other params yield zero
			// margins.
			if (oryginalLayoutParams instanceof MarginLayoutParams)
			{
				final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)oryginalLayoutParams;
				linearLayoutParams.setMargins(marginLayoutParams.leftMargin, marginLayoutParams.topMargin,
					marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
			}
			
			// super is called directly so this does not recurse back into setupLayoutParams.
			super.setLayoutParams(linearLayoutParams);
		}
	}
}
