/*
 * Base contract for a UI control. It covers a UUID from IObjectIdentity plus a string identifier,
 * a parent link, visibility and enabled state with change listeners, a value, Unit-based sizes and
 * a server-rule listener. Each nested listener takes a boolean and may throw.
 */
package zallatia.common;

import android.content.Context;

import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;

public interface IControl extends IObjectIdentity{
	void setOnVisibleChanged(OnVisibleChanged onVisibleChanged);

	void setOnEnabledChanged(OnEnabledChanged onEnabledChanged);

	public String getControlIdentifier();

	public void setControlIdentifier(String identifier);

	IControl getControlParent();

	public boolean isVisible();

	public void setVisible(boolean visible);

	public void setEnabled(boolean enabled);

	public boolean isEnabled();

	/**
	 * The hard setters take a boxed Boolean, unlike setVisible and setEnabled, so null is an
	 * accepted third argument.
	 */
	public void setHardVisible(Boolean value) ;
	public void setHardEnabled(Boolean value);

	public void setValue(Object value);

	/**
	 * getValue may throw LibraryException, while setValue accepts any Object.
	 */
	public Object getValue() throws LibraryException;

	public Context getContext();

	public Unit getControlHeight();

	public Unit getControlWidth();

	void setMinWidth(Unit minWidth);

	void setMinHeight(Unit minHeight);

	Unit getMinWidthAsUnit();

	Unit getMinHeightAsUnit();

	void setBackgroundColor(int color);

	public void setCanBeEnabled(boolean canBe);
	
	public void setOnServerRuleCheck(OnServerRuleCheck listener);

	public interface OnVisibleChanged {
		void visibleChanged(boolean visible) throws Exception;
	}

	public interface OnEnabledChanged {
		void enabledChanged(boolean enabled) throws Exception;
	}
	
	public interface OnWindowVisibilityChanged {
		void windowVisibilityChanged(boolean windowVisibilityStatus) throws Exception;
	}
}
