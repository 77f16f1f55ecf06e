/*
 * This class keeps PromotionGalleryExtension's behaviour unchanged, hiding the home menu item
 * after initialization.
 */
package mobile.touch.component.extension;

import zallatia.common.component.IComponent;

public class SalesPromotionGalleryExtension extends PromotionGalleryExtension
{
    public SalesPromotionGalleryExtension(IComponent component)
    {
        super(component);
    }
}
