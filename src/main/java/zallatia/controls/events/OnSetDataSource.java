/*
 * Callback that hands over the data source to link to.
 */
package zallatia.controls.events;

import zallatia.datasource.IDataSource;

public interface OnSetDataSource 
{
	void setDataSource(IDataSource p_iLinkedDataSource);
}
