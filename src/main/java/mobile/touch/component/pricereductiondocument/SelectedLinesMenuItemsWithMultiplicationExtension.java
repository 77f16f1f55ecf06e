/*
 * Supplies the base menu-item extension with its list: the container component whose original ID
 * is 35176, looked up through getOriginalComponent.
 */
package mobile.touch.component.pricereductiondocument;

import zallatia.common.component.IComponent;
import zallatia.common.exception.LibraryException;

public class SelectedLinesMenuItemsWithMultiplicationExtension extends SelectedLinesMenuItemsExtension
{
	private final static int DocumentProductList = 35176;
	
	public SelectedLinesMenuItemsWithMultiplicationExtension(IComponent component) throws LibraryException
	{
		super(component);
	}

	@Override
	protected IComponent getListComponent() {
		IComponent listComponent = _component.getContainer().getOriginalComponent(DocumentProductList);
		return listComponent;
	}
}
