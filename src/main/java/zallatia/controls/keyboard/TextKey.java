/*
 * Text keyboard key: a button with a centered white label in a normal typeface, zero padding, and
 * its keycode as view id. It forwards each click to one OnKeyClickListener, passing itself.
 */
package zallatia.controls.keyboard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;

import zallatia.common.CustomColor;
import zallatia.controls.buttons.Button;

public class TextKey extends Button implements Key {
    private final int _keycode;
    private OnKeyClickListener _keyListener;

    public TextKey(@NonNull Context context, int keycode, @NonNull String text) {
        super(context);

        this._keycode = keycode;

        // Using the keycode as the id means keys that share a keycode also share an id.
        this.setId(this._keycode);

        this.setTextColor(Color.WHITE);
        this.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        this.setTypeface(this.getTypeface(), Typeface.NORMAL);

        this.setPadding(0, 0, 0, 0);

        this.setTextValue(text);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleKeyPressed();
            }
        });
    }

    public int getKeycode() {
        return this._keycode;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Text color tracks the enabled state: white when enabled and the disabled key color
        // otherwise, so enabling again restores the constructor's white.
        this.setTextColor(enabled ? Color.WHITE : CustomColor.KEYBOARD_LIGHT_KEY_TEXT_DISABLED);
    }

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this._keyListener = listener;
    }

    @Override
    public void setTextStyle(int type) {
        // Keeps the current typeface family and changes only its style, e.g. Typeface.BOLD.
        this.setTypeface(this.getTypeface(), type);
    }

    @Override
    public String toString() {
        // Debug dump with one field per line: keycode, label, id and text size.
        StringBuilder stringBuilder = new StringBuilder(512);
        stringBuilder.append("keyCode=").append(this._keycode).append('\n');
        stringBuilder.append("text=").append(this.getTextValue()).append('\n');
        stringBuilder.append("id=").append(getId()).append('\n');
        stringBuilder.append("textSize=").append(this.getTextSize()).append('\n');
        return stringBuilder.toString();
    }

    private void handleKeyPressed() {
        // Without a listener, clicks do nothing.
        if (this._keyListener != null) {
            this._keyListener.keyClicked(this);
        }
    }
}
