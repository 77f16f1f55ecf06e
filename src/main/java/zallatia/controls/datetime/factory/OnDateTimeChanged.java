/*
 * Receives the picked, clamped value after a picker edit.
 */
package zallatia.controls.datetime.factory;

import java.util.Calendar;

public interface OnDateTimeChanged {

	public void changed(Calendar calendar);

}
