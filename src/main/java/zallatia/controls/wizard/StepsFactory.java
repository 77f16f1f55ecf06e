/*
 * Maps integer indexes to Step views and hands them to a TabHost as tab content, with each tab's
 * tag holding the index as text.
 */
package zallatia.controls.wizard;

import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class StepsFactory implements TabHost.TabContentFactory
{
	private Map<Integer, Step> _contentMap = new HashMap<Integer, Step>();

	@Override
	public View createTabContent(String tag)
	{
		// A non-numeric tag makes parseInt throw NumberFormatException, and an unknown index
		// returns null.
		Step page = _contentMap.get(Integer.parseInt(tag));

		return page;
	}

	public Step getStep(int index)
	{
		return _contentMap.get(index);
	}

	public Iterator<Step> iterator()
	{
		// Follows HashMap order, not index order.
		return _contentMap.values().iterator();
	}

	protected void addPage(int index, Step step)
	{
		_contentMap.put(index, step);
	}

	protected void clear()
	{
		_contentMap.clear();
	}

	protected void removePage(int index)
	{
		_contentMap.remove(index);
	}

	protected int size()
	{
		return _contentMap.size();
	}
}
