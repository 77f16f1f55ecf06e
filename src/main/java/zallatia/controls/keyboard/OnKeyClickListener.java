/*
 * Single-method callback that a key invokes with itself when clicked.
 */
package zallatia.controls.keyboard;

import android.support.annotation.NonNull;

public interface OnKeyClickListener {
    void keyClicked(@NonNull Key key);
}
