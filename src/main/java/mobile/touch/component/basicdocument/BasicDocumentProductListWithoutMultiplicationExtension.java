/*
 * Reuses the basic document product list extension unchanged, except that it hands the base class
 * a different quick product unit change component id.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.IComponent;

public class BasicDocumentProductListWithoutMultiplicationExtension extends BasicDocumentProductListExtension
{
	private static final int QuickProductUnitChangeComponentId = 82683;
			
	public BasicDocumentProductListWithoutMultiplicationExtension(IComponent component)
			throws Exception
	{
		super(component);
	}
	
	/* Protected methods */
	
	@Override
	protected int getQuickProductUnitChangeComponentId()
	{
		return BasicDocumentProductListWithoutMultiplicationExtension.QuickProductUnitChangeComponentId;
	}
}
