/*
 * One many-of-many entry shown as a panel row: an id and display name, plus flags for the
 * clear-all placeholder row and for soft-deleted items that rebuildContentPanel skips.
 */
package mobile.touch.core.staticcontainers.survey.builders;

import zallatia.common.files.IContentItem;

public class ManyOfManyItem
    implements IContentItem
{

    private final Integer _id;

    private final String _name;

    /**
     * Set only on the placeholder that ManyOfManyContentView appends for clear-all.
     */
    private boolean _isClearButton;
    
    private boolean _isDeleted;


    public ManyOfManyItem(Integer id, String name)
    {
        _id = id;
        _name = name;
    }

    public Integer getId()
    {
        return _id;
    }
    
    public String getName()
    {
        return _name;
    }

    public boolean isClearButton()
    {
        return _isClearButton;
    }

    public void setClearButton(boolean isClearButton)
    {
        _isClearButton = isClearButton;
    }

    public boolean isDeleted()
    {
        return _isDeleted;
    }

    public void setIsDeleted(boolean value)
    {
        _isDeleted = value;
    }



}
