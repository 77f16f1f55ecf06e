/*
 * Callback that receives an Android Canvas so a listener can draw onto it.
 */
package zallatia.controls.table;

import android.graphics.Canvas;

public interface OnTableDraw {

    void onDraw(Canvas canvas);

}
