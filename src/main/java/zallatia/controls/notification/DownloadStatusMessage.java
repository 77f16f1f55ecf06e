/*
 * Shows a toast reporting whether a file download succeeded, with every visual choice (background,
 * icon, text color, title and body) picked from the single correct flag. showMessage resolves
 * these through the private helpers and passes them to ToastMessage's icon-and-background
 * overload. The toast therefore appears at the bottom of the screen, and ToastMessage.initialize
 * must have run before it is called.
 */
package zallatia.controls.notification;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;

import zallatia.common.CustomColor;
import zallatia.common.SpannableTextUtils;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.R;

public class DownloadStatusMessage {

	private static CharSequence buildMessage(Integer textColor, String filename,
			boolean correct) {
		String fileText = Dictionary.getInstance().translate(
				"1bdb10cc-7148-40ae-81d9-f06ffc3e5ff0", "Plik",
				ContextType.UserMessage);

		String downloadedMessageText = Dictionary.getInstance().translate(
				"cab48e6d-2844-43a3-9f32-2da4eefb164d","został pobrany z serwera.",
				ContextType.UserMessage);
		
		String notDownloadedMessageText = Dictionary.getInstance().translate(
				"6f825040-a842-4b72-9db6-780aaf01229f","nie został pobrany z serwera.",
				ContextType.UserMessage);

		SpannableStringBuilder result = new SpannableStringBuilder();
		result.append(fileText);
		result.append(' ');

		SpannableString firstText = SpannableTextUtils.createFormatedText(
				filename, null, null, Typeface.BOLD);

		result.append(firstText);
		result.append(' ');
		result.append(correct ? downloadedMessageText : notDownloadedMessageText);

		SpannableTextUtils.setupTextColor(result, textColor);
		SpannableTextUtils.setupTextSize(result, TextSize);

		return result;
	}

	private static Integer getBackgroundDrawable(boolean correct) {
		// A failed download uses the information background rather than an error one, while
		// getIconId still switches to the error icon.
		Integer result = correct ? R.drawable.toast
				: R.drawable.toast_information;

		return result;
	}

	private static Integer getIconId(boolean correct) {
		Integer result = correct ? R.drawable.android_toast_downloaded
				: R.drawable.android_toast_error;

		return result;
	}

	private static Integer getTextColor(boolean correct) {
		// ErrorTextColor is opaque white in Android's ARGB encoding, so a failed download shows
		// white title and body text on the toast_information background.
		Integer result = correct ? NormalTextColor : ErrorTextColor;

		return result;
	}

	private static CharSequence getTitle(Integer textColor, boolean correct) {
		String okMessageTitle = Dictionary.getInstance().translate(
				"61e32caa-e695-4248-8668-ce675a2976d4", "Pobieranie powiodło się.",
				ContextType.UserMessage);

		String errorMessageTitle = Dictionary.getInstance().translate(
				"53fe2f1d-ece3-4271-b8cb-425773c70f9d", "Pobieranie nie powiodło się.",
				ContextType.UserMessage);

		// Unlike the body, the title gets a color and a size but a null typeface, so no bold span
		// is added here.
		SpannableString result = SpannableTextUtils.createFormatedText(
				correct ? okMessageTitle : errorMessageTitle, textColor,
				TextSize, null);

		return result;
	}

	public static void showMessage(Context context, String filename,
			boolean correct) {
		Integer backgroundResource = getBackgroundDrawable(correct);
		Integer iconResource = getIconId(correct);

		Integer textColor = getTextColor(correct);

		CharSequence title = getTitle(textColor, correct);
		CharSequence content = buildMessage(textColor, filename, correct);

		ToastMessage toast = new ToastMessage();
		toast.showNotification(context, title, content, iconResource, backgroundResource);
	}

	/**
	 * Applied through the span helpers to both the title and the body.
	 */
	private static final float TextSize = 12.0f;
	private static final int NormalTextColor = CustomColor.LABEL_TEXT_COLOR;
	private static final int ErrorTextColor = 0xFFFFFFFF;
}
