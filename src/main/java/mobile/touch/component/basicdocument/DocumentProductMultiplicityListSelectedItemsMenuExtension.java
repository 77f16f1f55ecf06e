/*
 * Points the inherited selected-items menu logic at the list component with original id 26713 in
 * the menu's own container.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.IComponent;
import zallatia.common.exception.LibraryException;

public class DocumentProductMultiplicityListSelectedItemsMenuExtension
        extends BasicDocumentMenuItemExtension
{
    private static final int DocumentProductMultiplicityList = 26713;

    public DocumentProductMultiplicityListSelectedItemsMenuExtension(IComponent component) throws LibraryException
    {
        super(component);
    }

    @Override
    protected IComponent getListComponent()
    {
        // Returns null when the container has no component with that id.
        IComponent listComponent = this._component.getContainer().getOriginalComponent(DocumentProductMultiplicityList);
        return listComponent;
    }
}
