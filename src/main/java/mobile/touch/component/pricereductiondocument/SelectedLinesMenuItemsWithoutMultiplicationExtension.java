/*
 * Supplies the base menu-item extension with its list: the container component whose original ID
 * is 35178, looked up through getOriginalComponent.
 */
package mobile.touch.component.pricereductiondocument;

import zallatia.common.component.IComponent;
import zallatia.common.exception.LibraryException;

public class SelectedLinesMenuItemsWithoutMultiplicationExtension extends SelectedLinesMenuItemsExtension
{
	private final static int DocumentProductList = 35178;
	
	public SelectedLinesMenuItemsWithoutMultiplicationExtension(IComponent component) throws LibraryException
	{
		super(component);
	}

	@Override
	protected IComponent getListComponent() {
		IComponent listComponent = _component.getContainer().getOriginalComponent(DocumentProductList);
		return listComponent;
	}
}
