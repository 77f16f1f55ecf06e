/*
 * Passes the component to PromotionGalleryExtension and adds no behaviour.
 */
package mobile.touch.component.extension;

import zallatia.common.component.IComponent;

public class ConsumerPromotionGalleryExtension extends PromotionGalleryExtension
{
	public ConsumerPromotionGalleryExtension(IComponent component)
	{
		super(component);
	}
}
