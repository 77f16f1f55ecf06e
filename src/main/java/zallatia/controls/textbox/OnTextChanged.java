/*
 * Callback that receives text as a String; implementations may throw any Exception.
 */
package zallatia.controls.textbox;

public interface OnTextChanged {
	public void changed(String text) throws Exception;
}
