/*
 * Turns the rows of a data source into an EntityData that holds their primary key values, for the
 * image collection control. Every key name the data source reports becomes a map entry with its
 * own list, and each row appends one string per key, in row order, so all lists stay the same
 * length. The map is wrapped in a SelectedItems object and added to the result under that object's
 * entity.
 */
package neon.core.component.providers;

import zallatia.common.entity.EntityData;
import zallatia.controls.multirowlist.imagecollection.IImageCollectionProvider;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import neon.core.entity.SelectedItems;

public class ImageCollectionProvider implements IImageCollectionProvider 
{
	public ImageCollectionProvider() 
	{
	}
	
	@Override
	public EntityData createPrimaryKeyEntityData(IDataSource dataSource)
	{
		EntityData result = new EntityData();
		Map<String, List<String>> primaryKeyValueMap = collectPrimaryKeyValueMap(dataSource);
		SelectedItems selectedItems = new SelectedItems(primaryKeyValueMap);
		result.addEntityElement(selectedItems.getEntity(), selectedItems);		
		return result;
    }

	private Map<String, List<String>> collectPrimaryKeyValueMap(IDataSource dataSource)
	{
		List<String> primaryKeyList = dataSource.getPrimaryKeys();
		// The lists are created up front so collectRowValues can append without null checks. With
		// no key names the map is empty and rows add nothing.
		Map<String, List<String>> result = createEmptyMap(primaryKeyList);
		DataRowCollection rows = dataSource.getDataRowCollection();
		// A null row collection gives the map of empty lists rather than failing.
		if (rows != null)
		{
			for (DataRow row : rows)
			{
				collectRowValues(result, row, primaryKeyList);
			}
		}
		return result;
	}

	/**
	 * Example: with keys [Id, Code] and rows (1, A) and (2, B), the map becomes {Id: [1, 2], Code:
	 * [A, B]}.
	 */
	private void collectRowValues(Map<String, List<String>> primaryKeyValueMap, DataRow row, List<String> primaryKeyList)
	{
		for (String item : primaryKeyList)
		{
			List<String> valueList = primaryKeyValueMap.get(item);
			// The value is read by column name and converted to a string, so every key list holds
			// strings whatever the column type.
			String value = row.getValueAsString(item);
			valueList.add(value);
		}
	}

	private Map<String, List<String>> createEmptyMap(List<String> primaryKeyList)
	{
		Map<String, List<String>> result = new HashMap<String, List<String>>();
		for (String item : primaryKeyList)
		{
			List<String> list = new ArrayList<String>();
			result.put(item, list);
		}
		return result;
	}
}
