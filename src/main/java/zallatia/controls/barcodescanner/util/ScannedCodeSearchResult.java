/*
 * Collects the outcome of searching data rows for one scanned code: rows that matched only some
 * tagged columns, grouped by tag, and a list of integer search results. Rows and results are
 * appended and never removed, so a row matching several tags appears under each.
 */
package zallatia.controls.barcodescanner.util;

import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScannedCodeSearchResult
{
    private final ScannedCode _scannedCode;
    private final Map<String, List<DataRow>> _dictionaryPartialResults = new HashMap<String, List<DataRow>>();
    private List<Integer> _searchResults = new ArrayList<Integer>();

    public ScannedCodeSearchResult(ScannedCode scannedCode)
    {
        _scannedCode = scannedCode;
    }

    public void addPartialResult(List<String> tags, DataRow dataRow)
    {
        if (tags != null)
        {
            for (String tag : tags)
            {
                addPartialResult(tag, dataRow);
            }
        }
    }

    /**
     * Creates the tag's list on first use; adding the same row twice stores it twice.
     */
    public void addPartialResult(String tag, DataRow dataRow)
    {
        List<DataRow> collection = _dictionaryPartialResults.get(tag);
        if (collection == null)
        {
            collection = new ArrayList<DataRow>();
            _dictionaryPartialResults.put(tag, collection);
        }
        collection.add(dataRow);
    }

    /**
     * Returns the live map, so callers' changes affect this object.
     */
    public Map<String, List<DataRow>> getPartialResults()
    {
        return _dictionaryPartialResults;
    }

    /**
     * Returns null, not an empty list, for a tag with no partial matches.
     */
    public List<DataRow> getPartialResultsForTag(String tag)
    {
        List<DataRow> result = _dictionaryPartialResults.get(tag);
        return result;
    }

    public ScannedCode getScannedCode()
    {
        return _scannedCode;
    }

    public List<Integer> getSearchResults()
    {
        return _searchResults;
    }

    /**
     * Appends to the existing results rather than replacing them; a null list is ignored.
     */
    public void setSearchResult(List<Integer> collection)
    {
        if (collection != null)
        {
            _searchResults.addAll(collection);
        }
    }
}
