package mobile.touch.domain.entity.document.deriveddocument;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.document.Document;

/**
 * Collection of automatically derived documents. Documents are held in two separate groups - they should be saved in database or previewed to user.
 */
public class DerivedDocumentCollection
{
    //region Fields

    /** List of derived documents which should be saved in database. */
    private final List<Document> _documentsToPersist = new ArrayList<Document>();

    /** List of derived documents which should be previewed by user. */
    private final List<Document> _documentsToPreview = new ArrayList<Document>();

    //endregion

    //region Constructors

    /**
     * Package-private constructor.
     */
    DerivedDocumentCollection()
    {

    }

    //endregion

    //region Public methods

    /**
     * Inserts document to one of two collections.
     * @param document Derived document.
     * @param preview Flag indicating where the derived document should be put - expected to be saved in database automatically or displayed to user.
     */
    public void add(@NonNull Document document, boolean preview)
    {
        // Each call adds to exactly one list. Adding the same document twice stores it twice.
        if (preview)
        {
            _documentsToPreview.add(document);
        }
        else
        {
            _documentsToPersist.add(document);
        }
    }

    //endregion

    //region Property access methods

    /**
     * Returns list of derived documents to be saved in database.
     * @return List of derived documents.
     */
    @NonNull
    public List<Document> getDocumentsToPersist()
    {
        // Returns the internal list itself, so changes made by callers alter this collection.
        return _documentsToPersist;
    }

    /**
     * Returns list of documents which need to be previewed.
     * @return List of derived documents.
     */
    @NonNull
    public List<Document> getDocumentsToPreview()
    {
        // Also the internal list; hasDocumentsToPreview reflects any change made through it.
        return _documentsToPreview;
    }

    /**
     * Returns information whether there are some derived documents which need to be previewed.
     */
    public boolean hasDocumentsToPreview()
    {
        return !_documentsToPreview.isEmpty();
    }

    //endregion
}
