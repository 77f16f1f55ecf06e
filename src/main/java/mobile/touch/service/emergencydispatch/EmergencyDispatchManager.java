/*
 * Single shared holder that hands entity data to the emergency dispatch activity. generate stores
 * the data under its container id, keeps the finish callback and starts the activity for that id.
 * The activity side reads the data back with getFileGeneratorContainerData, which returns null for
 * an unknown id.
 */
package mobile.touch.service.emergencydispatch;

import android.util.SparseArray;

import zallatia.common.entity.EntityData;
import zallatia.controls.Application;

public class EmergencyDispatchManager
{
	private SparseArray<EntityData> _containerData;
	private static volatile EmergencyDispatchManager _instance = null;
	private OnFinishEmergencyDispatch _onFinishEmergencyDispatch;
	
	public OnFinishEmergencyDispatch getOnFinishEmergencyDispatch()
	{
		return _onFinishEmergencyDispatch;
	}

	private EmergencyDispatchManager()
	{
		_containerData = new SparseArray<EntityData>(); 
	}
	
	public static EmergencyDispatchManager getInstance()
	{
		if (_instance == null)
		{
			synchronized (EmergencyDispatchManager.class)
			{
				if (_instance == null)
				{
					_instance = new EmergencyDispatchManager();
				}
			}
		}
		return _instance;
	}

	public boolean generate(Integer containerId, EntityData entityData, OnFinishEmergencyDispatch onFinishEmergencyDispatch) throws Exception
	{
		boolean result = true;

		// SparseArray.append replaces the entry when the key already exists, and nothing here
		// removes entries.
		_containerData.append(containerId, entityData);
		_onFinishEmergencyDispatch = onFinishEmergencyDispatch;
		
		Application.getInstance().getApplication().startEmergencyDispatchActivity(containerId);
		
		return result;
	}
	
	public EntityData getFileGeneratorContainerData(int containerId)
	{
		EntityData result = _containerData.get(containerId);
		
		return result;
	}	
}
