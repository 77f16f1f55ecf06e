/*
 * Declares the base contract for a data source: loading, optionally in activate-only mode, with an
 * OnLoaded callback; binding to a repository identity and to context and current entities; holding
 * IData items with a current row; and keeping extra and extra-end item lists with their mappings,
 * together with item, real and column counts.
 */
package zallatia.datasource;

import zallatia.common.entity.EntityData;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DataRow;
import zallatia.data.IData;

import java.util.List;

public interface IBaseDataSource
{
	void load() throws Exception;

	void load(boolean onlyActivate) throws Exception;

	void setOnLoaded(OnLoaded listener);

	/**
	 * Registered through setOnLoaded; its single method may throw.
	 */
	interface OnLoaded
	{
		void loaded() throws Exception;
	}

	void setRepositoryId(RepositoryIdentity repositoryId);

	RepositoryIdentity getRepositoryId();

	void setContextData(EntityData context);

	EntityData getContextData();

	void setCurrentData(EntityData current);

	EntityData getCurrentData();

	boolean hasElements();

	int getId();

	void setId(int id);

	void setItems(IData items) throws Exception;

	IData getItems();

	DataRow getCurrentItem();

	void setCurrentItem(DataRow item);

	void selectFirstRow();

	void selectNullRow(final String message);

	String[] getExtraItemsMapping();

	void setExtraItems(String mapping, String[] items);

	List<Object[]> getExtraItems();

	String[] getExtraEndItemsMapping();

	void setExtraEndItems(String mapping, String[] items);

	List<Object[]> getExtraEndItems();

	int getCount();

	int getRealCount();

	int getColumnsCount();
}
