/*
 * Callback run after a data source has loaded; it may throw an exception.
 */
package zallatia.controls.events;

public interface OnAfterDataSourceLoaded 
{
	void afterDataSourceLoaded() throws Exception;
}
