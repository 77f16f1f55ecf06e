/*
 * Supplies tab content to a TabHost from a map of TabPage views registered by tag with addPage.
 * Adding under a tag already present replaces the earlier page, and an unregistered tag yields
 * null. getPagesViews returns a new list in the map's unspecified order.
 */
package zallatia.controls.tab;

import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabFactory implements TabHost.TabContentFactory
{
	private final Map<String, TabPage> _contentMap;
		
	public TabFactory()
	{
		_contentMap = new HashMap<String, TabPage>();		
	}
		
	public void addPage(String tag, TabPage page)
	{
		_contentMap.put(tag, page);
	}
	
	public void clear()
	{
		_contentMap.clear();
	}
		
	public int count()
	{
		return _contentMap.size();
	}
	
	@Override
	public View createTabContent(String tag)
	{
		return _contentMap.get(tag);
	}
	
	public List<View> getPagesViews()
	{
		return new ArrayList<View>(_contentMap.values());
	}
	
	public void removePage(String tag)
	{
		_contentMap.remove(tag);
	}
}
