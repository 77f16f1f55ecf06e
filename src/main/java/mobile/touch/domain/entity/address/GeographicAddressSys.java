/*
 * Holds a postal address and a coordinate pair as strings and hands them to external map,
 * navigation or street view activities through Android view intents. Fields come from the
 * constructor or the setters. The Integer and BigDecimal setter overloads convert to strings, so
 * each action can put the values straight into a URI. Each action builds its URI, wraps it in an
 * intent, flags it to start in a new task and starts it through
 * Application.getInstance().getApplication().
 */
package mobile.touch.domain.entity.address;

import android.content.Intent;
import android.net.Uri;

import zallatia.common.entity.Entity;
import zallatia.controls.Application;

import java.math.BigDecimal;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class GeographicAddressSys
	extends TouchEntityElement
{
	/**
	 * The entity descriptor is looked up once, when the class loads, and every constructor passes
	 * that same descriptor to the superclass.
	 */
	private static final Entity _entity;
	static
	{
		_entity = EntityType.GeographicAddressSys.getEntity();
	}
	
	public GeographicAddressSys()
	{
		super(_entity);
	}
	
	public GeographicAddressSys(String street, String postCode, String city, String houseNumber, 
			String latitude, String longitude)
	{
		super(_entity);
		this._street = street;
		this._postCode = postCode;
		this._city = city;
		this._houseNumber = houseNumber;
		this._latitude = latitude;
		this._longitude = longitude;
	}
	
	// Wrapped by TouchEntityElementAspect; the body runs only if EntityOperationManager does not handle the operation.
	public void navigate()
		throws Exception
	{
		// The destination is only latitude,longitude, so 52.23 and 21.01 give q=52.23,21.01;
		// street, city and house number play no part here.
		String uriString = "google.navigation:q=" + this._latitude  + "," + this._longitude;
		Uri uri = Uri.parse(uriString);
		
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(uri);
		
		// NEW_TASK allows starting from a context outside an activity. REORDER_TO_FRONT brings an
		// already running instance of the target activity forward instead of stacking another.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		Application.getInstance().getApplication().startActivity(it);
	}
	
	public void setCity(String city)        
	{
		this._city = city;        
	}
	
	public void setHouseNumber(String houseNumber)        
	{
		this._houseNumber = houseNumber;        
	}        

	public void setLatitude(String latitude)        
	{
		this._latitude = latitude;                
	}        
	
	public void setLatitude(Integer latitude)        
	{
		this._latitude = (latitude != null) ? latitude.toString() : null;                
	}        
	
	public void setLatitude(BigDecimal latitude)        
	{
		// toPlainString avoids exponent notation, so a BigDecimal of 1E+1 is stored as 10 rather
		// than in scientific form.
		this._latitude = (latitude != null) ? latitude.toPlainString() : null;                
	}
	
	public void setLongitude(String longitude)
	{
		this._longitude = longitude;
	}
	
	public void setLongitude(Integer longitude)
	{
		this._longitude = (longitude != null) ? longitude.toString() : null;
	}
	
	public void setLongitude(BigDecimal longitude)
	{
		this._longitude = (longitude != null) ? longitude.toPlainString() : null;
	}
	
	public void setPostalCode(String postCode)
	{
		this._postCode = postCode;
	}
	
	public void setStreet(String street)        
	{
		this._street = street;                
	}	
	
	public void streetView()
		throws Exception
	{
		// This uses the same coordinate pair as navigate; the trailing parameters are fixed and do
		// not vary with the address.
		String uriString = "google.streetview:cbll=" + this._latitude  + "," + this._longitude + "&cbp=1,99.56,,1,-5.27&mz=21";
		Uri uri = Uri.parse(uriString);
		
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setData(uri);
		
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		Application.getInstance().getApplication().startActivity(it);
	}
	
	public void use()
		throws Exception
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("geo:");
		// Coordinates win when both are set. The map is centred on them at zoom 16, and the query
		// repeats them with a label in parentheses, e.g. geo:52.2,21.0?z=16&q=52.2, 21.0(Town,
		// Main 5).
		if(this._latitude != null && this._longitude != null){
			stringBuilder.append(this._latitude);
			stringBuilder.append(",");
			stringBuilder.append(this._longitude);
			stringBuilder.append("?z=16&q=");
			stringBuilder.append(this._latitude);
			stringBuilder.append(", ");
			stringBuilder.append(this._longitude);
			stringBuilder.append("(");
			stringBuilder.append(this._city);
			stringBuilder.append(", ");
			stringBuilder.append(this._street);
			stringBuilder.append(" ");
			stringBuilder.append(this._houseNumber);
			stringBuilder.append(")");
		}else{
			// Without both coordinates the point is 0,0, and the search text is built only from
			// the address parts that are non-null.
			stringBuilder.append("0,0?q=");	            
			// chfFirst records whether any part has been written yet, so a separator goes only
			// between parts: street null, house 5, city Town gives q=5, Town.
			boolean chfFirst = false;
			if(this._street != null){
				stringBuilder.append(this._street);
				chfFirst = true;
			}
			if(this._houseNumber != null){
				if(chfFirst){
					stringBuilder.append(" ");
				}
				stringBuilder.append(this._houseNumber);
				chfFirst = true;
			}
			if(this._city != null){
				if(chfFirst){
					stringBuilder.append(", ");
				}
				stringBuilder.append(this._city);
				chfFirst = true;
			}
			if(this._postCode != null){
				if(chfFirst){
					stringBuilder.append(", ");
				}
				stringBuilder.append(this._postCode);	            	
			}
		}
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(stringBuilder.toString()));
		// Unlike navigate and streetView, only NEW_TASK is added here.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Application.getInstance().getApplication().startActivity(intent);
	}
	
	private String _street;
	private String _postCode;
	private String _city;
	private String _houseNumber;
	private String _latitude;
	private String _longitude;	
	
}
