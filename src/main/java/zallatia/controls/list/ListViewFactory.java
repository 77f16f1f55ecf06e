/*
 * Maps a ListType to an IListView: Normal gives ListView, Simple gives SimpleListView, and types
 * without a case return null.
 */
package zallatia.controls.list;

import android.content.Context;

public class ListViewFactory {

	public IListView build(ListType listType, Context context)
	{
		IListView result = null;

		switch ( listType ){
			case Normal:
				result = new ListView(context);
				break;
			case Simple:
				result = new SimpleListView(context);
				break;
		}
		return result;
	}
}
