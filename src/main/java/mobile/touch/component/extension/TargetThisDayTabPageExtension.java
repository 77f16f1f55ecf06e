package mobile.touch.component.extension;

import android.view.View;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.tab.TabPage;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.target.TargetKind;
import mobile.touch.repository.target.TargetRepository;

import neon.core.component.ActionType;

/**
 * Shows this tab page only when the target kind enables both daily targets and targets for visits,
 * and the repository reports a target for the day.
 */
public class TargetThisDayTabPageExtension 
	extends BaseComponentCustomExtension
{
	private Boolean _showTargetsForDay;
	private Boolean _showTargetsForVisits;
	
	private TargetKind _targetKind;
	
	private TabPage _tabPage;
	private TargetRepository _targetRepository;
	
	public TargetThisDayTabPageExtension(IComponent component)
	{
		super(component);

		ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
		
		_tabPage = (TabPage) componentObjectMediator.getObject();
		_tabPage.setNeedReloadVisibility(true);
	}
	
	@Override
	public void afterAction(EntityData componentData, int actionTypeId) throws Exception
	{
		if (actionTypeId == ActionType.Refresh.getValue())
		{
			// The target kind is taken from the first Refresh data that carries one. Later
			// refreshes keep that kind.
			if(_targetKind == null && componentData != null)
			{
				_targetKind = (TargetKind) componentData.getFirstElement(EntityType.TargetKind.getEntity());
			}
			
			recalculateVisibility();				
      }
	}

	@Override
	public void afterInitialization() throws Exception
	{
		
	}

	@Override
	public void afterInitializeChildren() throws Exception
	{
		
	}
	
	@Override
	public void afterObjectPropertiesSet() throws Exception
	{

	}

	@Override
	public EntityData afterProcessComponentData(Action action, EntityData componentData) throws Exception
	{
		return null;
	}

	@Override
	public void beforeAction(EntityData componentData, Action action) throws Exception
	{
		
	}

	@Override
	public void beforeOnActionsDone(List<Integer> actionTypeIds) throws Exception
	{
		if(actionTypeIds != null)
		{
			for(Integer actionTypeId : actionTypeIds)
			{
				// Only the first Refresh id in the list counts. Recalculation is skipped until a
				// target kind is known.
				if(actionTypeId == ActionType.Refresh.getValue())
				{	
					if(_targetKind != null)
						recalculateVisibility();					

					break;
				}			
			}
		}
	}

	/**
	 * Sprawdza czy pokazywać cele na bieżący dzień dla wskazanego rodzaju celu.
	 * @return true w przypadku pokazywania celów, false w przeciwnym wypadku.
	 * @throws Exception
	 */
	public boolean ifShowTargetsDay() 
		throws Exception
	{
		// Computed on the first call and kept. A later change of _targetKind does not affect it. A
		// null kind gives false.
		if (_showTargetsForDay == null)
		{
			_showTargetsForDay =  _targetKind != null && _targetKind.getUIShowDailyTargets() == 1 ? true : false;
		}
		
		return _showTargetsForDay;		
	}
	
	/**
	 * Czy pokazywać zadania na bieżący dzień dla wskazanego rodzaju celu.
	 * @return true w przypadku pokazywania zadań, false w przeciwnym wypadku.
	 * @throws Exception
	 */
	public boolean ifShowTargetsForVisits() throws Exception
	{
		// Fixed by the first call made with a known kind. False while the kind is null, without
		// caching it.
		if (_showTargetsForVisits == null)
		{
			if (_targetKind == null)
				return false;
			_showTargetsForVisits =  _targetKind != null && _targetKind.getUIShowTargetsForVisits() == 1 ? true : false;
		}
		
		return _showTargetsForVisits;	
	}

	@Override
	public boolean isReplaceAction(int actionTypeId)
	{
		return false;
	}

	@Override
	public void replacedDoAction(EntityData componentData, int actionTypeId)
	{

	}
	
	/**
	 * Zwraca informacje czy ma być widoczny TabPage na tab control'u.
	 * @return true w przypadku zakładki widocznej, false w przeciwnym wypadku.
	 * @throws Exception
	 */
	private boolean isVisible()	throws Exception
	{
		if (_targetRepository == null)
		{
			_targetRepository = new TargetRepository(null);
		}
		
		// Short-circuiting keeps getTargetKindId from being reached with a null kind, since
		// ifShowTargetsForVisits is then false. The repository is queried only when both flags are
		// true.
		return ifShowTargetsForVisits() && ifShowTargetsDay() && _targetRepository.existsTargetForDay(_targetKind.getTargetKindId());				
	}
	
	/**
	 * Przelicza widoczność kontrolki.
	 * @throws Exception
	 */
	private void recalculateVisibility() throws Exception			
	{
		boolean visible = isVisible();
		
		int visibilityValue = visible ? View.VISIBLE : View.GONE;
		
		// setVisible is called only when the visibility actually differs. A hidden page maps to
		// GONE, so it takes no space in the tab control.
		if(_tabPage.getVisibility() != visibilityValue)
			_tabPage.setVisible(visible);
	}
}
