/*
 * Keeps a client's promotion list sorted by start date. The constructor takes the list control
 * from the component's object mediator. Before each Refresh, beforeAction replaces the data
 * source's sort with one ascending DateStart specification. The other hooks do nothing, and
 * afterProcessComponentData returns null.
 */
package mobile.touch.component.promotions;

import zallatia.common.ElementDescription;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;

import neon.core.component.ActionType;

public class ConsumerPromotionForPartyListExtension extends
		BaseComponentCustomExtension
{
	/**
	 * Lista promocji klienta.
	 */
	private MultiRowList _listControl;

	/**
	 * Konstruktor rozszerzenia obslugującego liste promocji klienta.
	 * 
	 */
	public ConsumerPromotionForPartyListExtension(IComponent component)
	{
		super(component);

		// The control is taken in the constructor, so the component's mediator must already hold a
		// MultiRowList at this point.
		this._listControl = this.findControl(this._component);

	}

	@Override
	public void afterAction(EntityData data, int actionTypeId) throws Exception
	{
	}

	@Override
	public void afterInitialization()
	{
	}

	@Override
	public void afterInitializeChildren()
	{
	}

	@Override
	public void afterObjectPropertiesSet() throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action,
			EntityData componentData)
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action)
	{
		// ustawienie sortowania dla daty
		if (action.getActionTypeId() == ActionType.Refresh.getValue())
		{
			try
			{
				ElementDescription dateStart = new ElementDescription(
						"DateStart");

				// A new one-element list is built on each Refresh, so any sort set earlier is
				// replaced rather than extended.
				SortSpecification specification = new SortSpecification(
						dateStart, SortDirection.Ascending);
				List<SortSpecification> specs = new ArrayList<SortSpecification>();
				specs.add(specification);

				// The cast requires the list's data source to be a DataSource.
				IDataSource dataSource = this._listControl.getDataSource();
				((DataSource) dataSource).setSortSpecification(specs);

			}
			catch (Exception ex)
			{
				// Any failure in building or setting the sort, including a failed cast, is passed
				// to ExceptionHandler and not rethrown.
				ExceptionHandler.handleException(ex);
			}
		}
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actions)
	{
	}

	@Override
	public void replacedDoAction(EntityData data, int actionTypeId)
	{
	}

	@Override
	public boolean isReplaceAction(int actionId)
	{
		return false;
	}

    private MultiRowList findControl(IComponent component)
    {
        // The mediator's object is cast to MultiRowList without a check, so any other control type
        // throws ClassCastException.
        ComponentObjectMediator ObjectMediator = component.getComponentObjectMediator();

        MultiRowList result = (MultiRowList) ObjectMediator.getObject();

        return result;
    }
}
