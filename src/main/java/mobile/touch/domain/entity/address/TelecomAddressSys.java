/*
 * Holds a phone number and places a call to it with an ACTION_CALL intent started in a new task.
 */
package mobile.touch.domain.entity.address;

import android.content.Intent;
import android.net.Uri;

import zallatia.common.entity.Entity;
import zallatia.controls.Application;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class TelecomAddressSys
	extends TouchEntityElement
{
	private static final Entity _entity;
	static
	{
		_entity = EntityType.TelecomAddressSys.getEntity();
	}
	
	public TelecomAddressSys()
	{
		super(_entity);
	}
	
	public TelecomAddressSys(String number)
	{
		super(_entity);
		this._number = number;
	}
	
	public void setNumber(String number)
	{
		this._number = number;
	}
	
	// Wrapped by TouchEntityElementAspect; the body runs only if EntityOperationManager does not handle the operation.
	public void use()
		throws Exception
	{
		Intent it = new Intent(Intent.ACTION_CALL);
		// The number is appended to tel: exactly as stored. ACTION_CALL dials at once rather than
		// opening the dialer, so it relies on the platform's call permission being granted.
		it.setData(Uri.parse("tel:" + this._number));
		
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Application.getInstance().getApplication().startActivity(it);
	}
	
	private String _number;
}
