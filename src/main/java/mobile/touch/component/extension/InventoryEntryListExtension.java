package mobile.touch.component.extension;

import zallatia.common.component.IComponent;

/**
 * Reuses PromotedProductListExtension behaviour unchanged and adds no overrides.
 */
public class InventoryEntryListExtension extends PromotedProductListExtension
{
    public InventoryEntryListExtension(IComponent component)
    {
        super(component);
    }
}
