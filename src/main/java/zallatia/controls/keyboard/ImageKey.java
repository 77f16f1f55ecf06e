/*
 * Image-only keyboard key: a button that uses its keycode as its view id and shows a drawable with
 * no padding. It forwards each click to one registered OnKeyClickListener, passing itself so the
 * listener can read the keycode.
 */
package zallatia.controls.keyboard;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import zallatia.controls.buttons.ImageButton;

public class ImageKey extends ImageButton implements Key {
    private final int _keycode;
    private OnKeyClickListener _keyListener;


    public ImageKey(@NonNull Context context, int keycode, int resId) {
        super(context);
        this._keycode = keycode;

        // The view id equals the keycode, so two keys with the same keycode in one layout share an
        // id.
        this.setId(this._keycode);

        this.setPadding(0, 0, 0, 0);

        this.setImageResource(resId);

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

    public void setOnKeyClickListener(OnKeyClickListener listener) {
        this._keyListener = listener;
    }

    // An image key shows no text, so the text settings are ignored.
    @Override
    public void setTextColor(int color) {
    }

    @Override
    public void setTextSize(float size) {
    }

    @Override
    public void setTextStyle(int style) {
    }

    private void handleKeyPressed() {
        // With no listener set, clicks are silently dropped.
        if (this._keyListener != null) {
            this._keyListener.keyClicked(this);
        }
    }
}
