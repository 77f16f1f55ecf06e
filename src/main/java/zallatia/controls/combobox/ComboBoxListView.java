/*
 * Plain LinearLayout subclass with only the context constructor and no behavior of its own.
 */
package zallatia.controls.combobox;

import android.content.Context;
import android.widget.LinearLayout;

public class ComboBoxListView extends LinearLayout {

	public ComboBoxListView(Context context) {
		super(context);
	}
}
