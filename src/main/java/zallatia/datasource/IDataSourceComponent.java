/*
 * Gives a component access to the IDataSource it is bound to.
 */
package zallatia.datasource;

public interface IDataSourceComponent
{
	IDataSource getDataSource();
}
