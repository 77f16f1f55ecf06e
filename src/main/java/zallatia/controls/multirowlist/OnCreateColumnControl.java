package zallatia.controls.multirowlist;

import android.view.View;

/**
 * Callback that receives each MRL column control right after it is built.
 */
public interface OnCreateColumnControl {

    /**
     * Wywoływana po stworzeniu kontrolki kolumny MRL.
     *
     * @param control Utworzony obiekt typu View.
     */
    public void onCreated(View control);
}
