/*
 * Ordered list of binary files, plus an optional photo history context that travels with them.
 * getCollection and iterator expose the live internal list, so changes made through them show up
 * here. setCollection refills that same list object in place, so references obtained earlier see
 * the new contents.
 */
package zallatia.common.service.binary;

import zallatia.common.IPhotoHistoryContext;
import zallatia.common.files.IBinaryFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BinaryFileCollection
{
    private final ArrayList<IBinaryFile> _collection;
    private IPhotoHistoryContext _photoContext;

    public BinaryFileCollection()
    {
        _collection = new ArrayList<>();
    }

    public void add(IBinaryFile image)
    {
        _collection.add(image);
    }

    public ArrayList<IBinaryFile> getCollection()
    {
        return _collection;
    }

    public void setCollection(List<IBinaryFile> collection)
    {
        // Clearing before addAll means that passing this object's own getCollection() result
        // empties the list, because the source is cleared first.
        _collection.clear();
        _collection.addAll(collection);
    }

    /**
     * Returns null instead of throwing when the collection is empty.
     */
    public IBinaryFile getFirstFile()
    {
        IBinaryFile result = null;

        if (!_collection.isEmpty())
        {
            result = _collection.get(0);
        }

        return result;
    }

    public IPhotoHistoryContext getPhotoContext()
    {
        return _photoContext;
    }

    public void setPhotoContext(IPhotoHistoryContext photoContext)
    {
        _photoContext = photoContext;
    }

    public boolean hasElements()
    {
        return !_collection.isEmpty();
    }

    public Iterator<IBinaryFile> iterator()
    {
        return _collection.iterator();
    }
}
