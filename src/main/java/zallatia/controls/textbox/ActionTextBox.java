/*
 * Extends the non-editable FakeTextBox with a fixed left icon that acts as a button. initialize
 * installs the icon and padding, and the overridden compound-drawable setter keeps any icon on the
 * left only. onTouchInternal hit-tests each press against the icon area and, on a hit, calls the
 * listener set with setOnActionClickListener instead of the normal touch handling. setEnabled dims
 * the icon while the control is disabled.
 */
package zallatia.controls.textbox;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.R;

public class ActionTextBox extends FakeTextBox {
	/**
	 * Pixels of slack added around the icon hit area in onTouchInternal.
	 */
	private final static int FUZZ = 10;
	private final static int PADDING = 8;
	
	private Drawable _iconDrawable;
	private OnClickListener _actionClickListener;
	
	// --------------------------------------------------------------------------------
	public ActionTextBox(Context context) {
		super(context);
		initialize();
	}
	
	// --------------------------------------------------------------------------------
	// Zablokowanie położenia ikonki na lewo
	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// Calls with a null left drawable are ignored entirely, and top, right and bottom are
		// always dropped.
		if (left != null)
			super.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
	};
	
	// --------------------------------------------------------------------------------
	// Gaszenie / zapalanie ikony, jeżeli kontrolka jest nieaktywna
	@Override
	public void setEnabled(boolean value) {
		super.setEnabled(value);
		// Alpha 120 of 255 leaves the icon about half visible while disabled.
		_iconDrawable.setAlpha(value ? 255 : 120);
	}	
	
	// --------------------------------------------------------------------------------
	public void setOnActionClickListener(OnClickListener value) {		
		_actionClickListener = value;
	}
	
	// --------------------------------------------------------------------------------
	@Override
	public void setOnServerRuleCheck(OnServerRuleCheck value) {
		// kontrolka nie ma i nie może mieć ustawianej reguły serwerowej
	}
	
	// --------------------------------------------------------------------------------
	@Override
	protected boolean onTouchInternal(View v, MotionEvent event) {		
		EditText et = (EditText)v;
		Drawable leftDrawable = et.getCompoundDrawables()[0];
		
		// Only a press-down on an enabled control that has a left icon is tested; every other
		// event goes straight to the default handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN && leftDrawable != null && this.isEnabled()) {
			final int x = (int)event.getX();
			final int y = (int)event.getY();
			
			Rect bounds = leftDrawable.getBounds();
			
			int height = v.getHeight();
			int paddingLeft = v.getPaddingLeft();
			int width = bounds.width();
				
			int paddingBottom = v.getPaddingBottom();
			int paddingTop = v.getPaddingTop();
			
			// The horizontal range runs from paddingLeft minus FUZZ to icon width plus FUZZ. With
			// padding 8 and a 32 px icon, x from -2 to 42 counts. The vertical range covers the
			// height inside the padding, widened by FUZZ.
			boolean hasHorizontalClick = x >= paddingLeft - FUZZ && x <= (width + FUZZ);
			boolean hasVerticalClick = y >= paddingTop - FUZZ && y <= (height - paddingBottom + FUZZ);
			
			boolean clickedOnButton = hasHorizontalClick && hasVerticalClick;
			
			if (clickedOnButton) {
				try {
					notifyClicked();
					return true;
				} catch (Exception e) {
					// If the listener throws, the exception is handled and the event still falls
					// through to the default handling below.
					ExceptionHandler.handleException(e);
				}
			}
		}
	
		return super.onTouchInternal(v, event);
	}
	
	// --------------------------------------------------------------------------------
	private void initialize() {
		Resources res = this.getContext().getResources();
		_iconDrawable = res.getDrawable(R.drawable.ico_uzupelnij);
		
		// The right padding is twice the left: 8 and 16.
		this.setPadding(PADDING, 0, PADDING * 2, 0);
		super.setCompoundDrawablePadding(1);
		// Calls the superclass setter directly, bypassing this class's override.
		super.setCompoundDrawablesWithIntrinsicBounds(_iconDrawable, null, null, null);
		
		this.setIsDecimal(false);
	}
	
	private void notifyClicked() {
		if (_actionClickListener != null)
			_actionClickListener.onClick(this);
	}
}
