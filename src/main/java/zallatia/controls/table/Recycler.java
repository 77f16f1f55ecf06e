/*
 * Pools detached views by integer view type so they can be handed out again instead of rebuilt.
 * Each type index owns one list, and indices must lie from 0 to getViewTypeCount() minus one;
 * resize changes that range and clear empties every list but keeps the count.
 */
package zallatia.controls.table;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Recycler {

	//#region Fields (1)

	private List<View>[] views;

	//#endregion Fields 

	//#region Constructors (1)

	public Recycler(int initialTypesCount) {
		views = new List[initialTypesCount];

		for (int i = 0; i < initialTypesCount; i++) {
			views[i] = new ArrayList<View>();
		}
	}

	//#endregion Constructors 

	//#region Methods (5)

	public void addRecycledView(View view, int typeView) {
		this.views[typeView].add(view);
	}

	public void clear() {
		int length = views.length;

		for (int i = 0; i < length; i++) {
			List<View> tmp = views[i];
			tmp.clear();
		}
	}

	public View getRecycledView(int typeView) {
		View result = null;

		List<View> viewStack = views[typeView];

		if (!viewStack.isEmpty()) {
			// Removing index 0 hands back the oldest pooled view first; an empty list for the type
			// yields null.
			result = viewStack.remove(0);
		}

		return result;
	}

	public int getViewTypeCount() {
		return views.length;
	}

	public void resize(int newViewTypeCount) {
		int oldLength = views.length;

		// Shrinking drops the pools of removed types; growing leaves the new slots null until the
		// loop below fills them from the old length onward.
		views = Arrays.copyOf(views, newViewTypeCount);

		for (int i = oldLength; i < newViewTypeCount; i++) {
			views[i] = new ArrayList<View>();
		}
	}

	//#endregion Methods 
}
