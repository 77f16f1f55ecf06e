/*
 * Callbacks a host implements to receive each kind of keyboard key press, plus the view being
 * edited; every callback gets the Key that was pressed.
 */
package zallatia.controls.keyboard;

import android.support.annotation.NonNull;
import android.view.View;

public interface KeyboardSupport {

    View getEditView();

    void onUpKeyPressed(@NonNull Key key);

    void onDownKeyPressed(@NonNull Key key);

    void onNumericKeyPressed(@NonNull Key key);

    void onDecimalSeparatorKeyPressed(@NonNull Key key);

    void onSignChangeKeyPressed(@NonNull Key key);

    void onBackspaceKeyPressed(@NonNull Key key);

    void onSubtractOneKeyPressed(@NonNull Key key, boolean isValueChanged);

    void onAddOneKeyPressed(@NonNull Key key);
}
