/*
 * Pairs an entity with an optional activity type as a value key: equality and hashing both use the
 * entity and the activity type, so instances can serve as map or set keys.
 */
package mobile.touch.domain.entity.reminder;

import zallatia.common.entity.Entity;
import zallatia.common.validation.Binding;

public class ReminderCountInfo
{
	private int _calculatedHash;
	
	private Entity _enity;
	
	private Integer _activityType;

	public ReminderCountInfo(Entity entity, Integer activityType)
	{
		_enity = entity;
		_activityType = activityType;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		final ReminderCountInfo other = (ReminderCountInfo) obj;
		{
			// Activity types match when both are null or both are equal.
			return _enity.equals(other._enity) && Binding.objectsEqual(_activityType , other._activityType);
		}
	}

	public Integer getActivityType()
	{
		return _activityType;
	}

	public Entity getEnity()
	{
		return _enity;
	}
	
	@Override
	public int hashCode()
	{
		// The hash is computed once and cached, with 0 meaning "not yet computed"; a combination
		// that really hashes to 0 is recomputed on each call.
		if (_calculatedHash == 0)
		{
			_calculatedHash = 1;
			_calculatedHash = 31 * _calculatedHash + (_activityType == null ? 0 : _activityType.hashCode());
			// With a null activity type and an entity hash h, the steps give 31*1+0 = 31, then
			// 31*31+h = 961+h.
			_calculatedHash = 31 * _calculatedHash + (_enity != null ? _enity.hashCode() : 0);
		}
		
		return _calculatedHash;
	}
}
