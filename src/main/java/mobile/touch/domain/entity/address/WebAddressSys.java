/*
 * Holds a web address and opens it in an external viewer through an ACTION_VIEW intent, adding an
 * http scheme when none is present.
 */
package mobile.touch.domain.entity.address;

import android.content.Intent;
import android.net.Uri;

import zallatia.common.entity.Entity;
import zallatia.controls.Application;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class WebAddressSys
	extends TouchEntityElement
{
	private static final Entity _entity;
	static
	{
		_entity = EntityType.WebAddressSys.getEntity();
	}

	public WebAddressSys()
	{
		super(_entity);
	}

	public WebAddressSys(String address)
	{
		super(_entity);
		this._address = address;		
	}
	
	public void setWebAddress(String webAddress)
	{
		this._address = webAddress;		
	}
	
	// Wrapped by TouchEntityElementAspect; the body runs only if EntityOperationManager does not handle the operation.
	public void use()
		throws Exception
	{
		Intent intent = new Intent( Intent.ACTION_VIEW );
		String address = this._address != null && this._address.contains( "://" ) ? this._address : "http://" + this._address;
		intent.setData( Uri.parse( address ) );
		
		// NEW_TASK allows the activity to start from a context outside an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Application.getInstance().getApplication().startActivity(intent);
	}
	
	private String _address;
}
