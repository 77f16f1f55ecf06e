/*
 * Builds and shows custom long-duration toasts: a horizontal panel holding an icon beside a
 * vertical column with a bold title and an optional message. Each showNotification variant first
 * stores the title, message, icon or type, and background in instance fields. createPanel and its
 * helpers then read those fields to build the views. The fields are never cleared, so on a reused
 * instance a value from an earlier call stays and can win; for example, an _iconId set earlier
 * overrides the type icon of a later type-based call. The Toast itself is created from the static
 * context set by initialize, which must run first.
 */
package zallatia.controls.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import zallatia.common.CustomColor;
import zallatia.controls.ImageView;
import zallatia.controls.Label;
import zallatia.controls.Panel;
import zallatia.controls.R;

public class ToastMessage {

	/**
	 * The stored context is used only to construct Toast objects; the views are still created from
	 * each call's own context.
	 */
	public static void initialize(Context applicationContext) {
		_applicationContext = applicationContext;
	}
	
	public void showNotification(Context context, CharSequence title, 
			CharSequence message, NotificationType notificationType, Integer id) {
		
		showNotification(context, title, message, notificationType, id, 0);
	}
	
	/**
	 * offsetY is the vertical offset from the bottom edge, so positive values lift the toast.
	 */
	public void showNotification(Context context, CharSequence title, 
			CharSequence message, NotificationType notificationType, Integer id, int offsetY) {
		
		_type = notificationType;
		_title = title;
		_message = message;
		
		Panel mainLayolt = createPanel(context);
		
		Toast toast = new Toast(_applicationContext);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(mainLayolt);
		toast.setGravity(Gravity.BOTTOM, 0, offsetY);
		toast.show();
	}
	
	public void showNotification(Context context, CharSequence title, 
		CharSequence message, Integer iconId, Integer backgroundId) {

		_iconId = iconId;
		_title = title;
		_message = message;
		_backgroundDrawableId = backgroundId;
		
		Panel mainLayolt = createPanel(context);
		
		Toast toast = new Toast(_applicationContext);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(mainLayolt);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.show();
	}
	
	/**
	 * Same as the bottom-aligned icon overload, except the toast is centered with no offset.
	 */
	public void showNotificationInCenter(Context context, CharSequence title, 
			CharSequence message, Integer iconId, Integer backgroundId) {

			_iconId = iconId;
			_title = title;
			_message = message;
			_backgroundDrawableId = backgroundId;
			
			Panel mainLayolt = createPanel(context);
			
			Toast toast = new Toast(_applicationContext);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(mainLayolt);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	}
	
	/**
	 * Sets _type rather than _iconId, so the icon comes from NotificationType unless an earlier
	 * call on this instance left _iconId set.
	 */
	public void showNotificationInCenter(Context context, CharSequence title, 
			CharSequence message, NotificationType notificationType, Integer backgroundId) {

			_type = notificationType;
			_title = title;
			_message = message;
			_backgroundDrawableId = backgroundId;
			
			Panel mainLayolt = createPanel(context);
			
			Toast toast = new Toast(_applicationContext);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(mainLayolt);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	}
	
	private ImageView createImage(Context context) {
		ImageView imgMessageType = new ImageView(context);
		
		int iconId;
		
		// An explicit icon id takes precedence over the type; if neither was ever set, _type is
		// null and getNotificationIcon throws.
		if (_iconId != null) {
			iconId = _iconId;
		}
		else {
			iconId = NotificationType.getNotificationIcon(_type);
		}
		
		imgMessageType.setImageResource(iconId);
		imgMessageType.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		
		return imgMessageType;
	}
	
	private Label createMessage(Context context) {
		Label txtMessage = new Label(context);
		txtMessage.setText(_message);
	
		txtMessage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		// The top padding separates the message from the title above it in the vertical text
		// panel.
		txtMessage.setPadding(0, TextPanelPadding, 0, 0);
		txtMessage.setTextColor(TextColor);
		txtMessage.setTextSize(TextSize);
	
		return txtMessage;
	}
	
	private Panel createPanel(Context context) {
		Panel mainLayolt = new Panel(context);
		mainLayolt.setOrientation(Panel.HORIZONTAL);
		
		Integer backgroundId;
		
		// Without a supplied background, R.drawable.toast is used, the same background the
		// successful download toast passes explicitly.
		if (_backgroundDrawableId != null) {
			backgroundId = _backgroundDrawableId;
		} 
		else {
			backgroundId = R.drawable.toast;
		}
		
		mainLayolt.setBackgroundResource(backgroundId);
		mainLayolt.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		// Centers the icon vertically against the text column, whose height grows when a message
		// line is present.
		mainLayolt.setGravity(Gravity.CENTER_VERTICAL);
		
		ImageView imgMessageType = createImage(context);
		mainLayolt.addView(imgMessageType);

		Panel textPanel = createText(context);
		mainLayolt.addView(textPanel);
		
		return mainLayolt;
	}
	
	private Panel createText(Context context) {
		Panel textPanel = new Panel(context);
		textPanel.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		// The left padding spaces the text column away from the icon; it reuses the padding value
		// that also sits above the message.
		textPanel.setPadding(TextPanelPadding, 0, 0, 0);
		textPanel.setOrientation(Panel.VERTICAL);
		
		Label txtTitle = createTitle(context);
		textPanel.addView(txtTitle);
		
		// A null message leaves only the title, giving a one-line toast.
		if (_message != null) {
			Label txtMessage = createMessage(context);
			textPanel.addView(txtMessage);
		}

		return textPanel;
	}
	
	private Label createTitle(Context context) {
		Label txtTitle = new Label(context);
		txtTitle.setText(_title);
		txtTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT));
		txtTitle.setTextColor(TitleTextColor);
		txtTitle.setTextSize(TextSize);
		txtTitle.setTypeface(Typeface.BOLD);
		
		return txtTitle;
	}
	
	private CharSequence _message;
	
	private NotificationType _type;
	private CharSequence _title;
	private Integer _backgroundDrawableId;
	private Integer _iconId;
	
	private final static int TextPanelPadding = 10;
	private final static float TextSize = 10.7f;
	
	private final static int TextColor = CustomColor.TOAST_MESSAGE_TEXT_COLOR; 
	private final static int TitleTextColor = CustomColor.TOAST_MESSAGE_TITLE_TEXT_COLOR; 
	
	private static Context _applicationContext;
}
