/*
 * Callback that receives the built photo, or null, together with the caller's dialog choice.
 */
package zallatia.common.controller.photo;

public interface OnSelectedPhoto
{
	void selectedPhoto(PhotoFile photo, int choice) throws Exception;
}
