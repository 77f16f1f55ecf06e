/*
 * Builds and drives the content panel for one survey section entry, choosing between a
 * photo/binary panel and a many-of-many list from the entry's attribute value type. build() stores
 * the entry and the chosen kind, and every other public method switches on that kind, so build()
 * must run before initContentPanel, getCollection or the delete methods. Photo data lives on the
 * entry itself, while many-of-many items come from a list handed in through setCollection.
 * Deletions of the many-of-many kind update both the entry's element id list and that list.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

import zallatia.common.files.IContentItem;
import zallatia.controls.binaryedit.ContentView;
import zallatia.controls.binaryedit.IContentView;
import zallatia.controls.binaryedit.OnEntityDeleted;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.survey.SurveySectionEntry;
import mobile.touch.domain.entity.survey.SurveySectionEntryBinaryValue;

public class ContentViewBuilder
{
    /**
     * Set by build() through setContentViewType; Unknown makes every switch below fall through to
     * its empty default.
     */
    private ContentViewType _contentViewType;
    
    private SurveySectionEntry _entity;

    /**
     * Many-of-many items shown in the panel; read only for the ManyOfMany kind and needed before a
     * delete of that kind.
     */
    private List<? extends IContentItem> _collection;

    

    public IContentView build(Context context, SurveySectionEntry entity, AttributeValueType valueType)
    {
        IContentView contentView = null;
        _entity = entity;
        this.setContentViewType(valueType);
        
        // The Unknown kind creates no view, so callers receive null.
        switch (_contentViewType)
        {
            case Photo:
                contentView = new ContentView(context);
                break;
                
            case ManyOfMany:
                contentView = new ManyOfManyContentView(context);
                break;
                
            default:
        }
        
        return contentView;
    }
    
    /**
     * Empties the entry's element id list and the shown collection together, so the stored
     * selection and the panel stay in step.
     */
    public void deleteAllManyOfManyEntity()
            throws Exception
    {
        _entity.setEntityElementList(new ArrayList<Integer>());
        
        _collection.clear();
    }

    public void deleteEntity(IContentItem item)
            throws Exception
    {
        switch (_contentViewType)
        {
            case Photo:
                _entity.deleteBinaryValue((SurveySectionEntryBinaryValue)item);
                break;
                
            case ManyOfMany:
                this.deleteManyOfManyEntity((ManyOfManyItem)item);
                break;
                
            default:
        }
    }

    /**
     * Photo reads the entry's binary values on each call; ManyOfMany returns the list given to
     * setCollection; Unknown yields null.
     */
    public List<? extends IContentItem> getCollection()
    {
        List<? extends IContentItem> collection = null;
        switch (_contentViewType)
        {
            case Photo:
                collection = _entity.getSurveySectionEntryBinaryValue();
                break;

            case ManyOfMany:
                collection = _collection;
                break;
                
            default:
        }
        
        return collection;
    }

    public void setCollection(List<? extends IContentItem> collection)
    {
        _collection = collection;
    }
    
    /**
     * Casts the panel to the concrete class that build() created for the same kind; only the photo
     * panel receives the title.
     */
    public void initContentPanel(IContentView contentPanel, OnEntityDeleted entityDeleted, @Nullable View rootView, String titleName)
    {
        switch (_contentViewType)
        {
            case Photo:
                ContentView contentImagesPanel = (ContentView)contentPanel;
                contentImagesPanel.initParams(entityDeleted, rootView, titleName);
                break;

            case ManyOfMany:
                ManyOfManyContentView manyOfManyContentPanel = (ManyOfManyContentView)contentPanel;
                manyOfManyContentPanel.initParams(entityDeleted, rootView);
                break;

            default:
        }
    }

    
    private void deleteManyOfManyEntity(ManyOfManyItem item)
            throws Exception
    {
        ManyOfManyItem tempItem = null;
        Integer itemId = item.getId();
        
        // Edits a copy and writes it back through the setter. Because itemId is an Integer,
        // remove(Object) drops the matching value, not an index: ids [3, 7, 9] minus 7 give [3,
        // 9].
        List<Integer> entityElementList = new ArrayList<Integer>(_entity.getEntityElementList());
        entityElementList.remove(itemId);
        _entity.setEntityElementList(entityElementList);

        // Stops at the first item whose id equals the deleted one, so at most one row is removed.
        for (Iterator<? extends IContentItem> iterator = _collection.iterator(); iterator.hasNext() && tempItem == null; )
        {
            ManyOfManyItem collectionItem = (ManyOfManyItem)iterator.next();
            Integer collectionItemId = collectionItem.getId();
            
            if (collectionItemId.equals(itemId))
            {
                tempItem = collectionItem;
            }
        }
        
        if (tempItem != null)
        {
            _collection.remove(tempItem);
        }
    }

    private void setContentViewType(AttributeValueType valueType)
    {
        // Binary, BinaryCollection, Photo and PhotoCollection share the photo panel; any other
        // type maps to Unknown.
        switch (valueType)
        {
            case ManyOfMany:
                _contentViewType = ContentViewType.ManyOfMany;
                break;

            case Binary:
            case BinaryCollection:
            case Photo:
            case PhotoCollection:
                _contentViewType = ContentViewType.Photo;
                break;

            default:
                _contentViewType = ContentViewType.Unknown;
        }
    }

    enum ContentViewType
    {
        Unknown,
        
        Photo,
        
        ManyOfMany
    }
}
