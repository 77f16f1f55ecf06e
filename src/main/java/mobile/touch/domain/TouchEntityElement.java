/*
 * Base entity element for the touch application. Each instance starts in the New state for the
 * entity it is given. Property validation is handed to EntityValidationHelper, which applies field
 * formulas. Field modification does nothing by default and only reports a problem in debug builds.
 * Error and info messages are shown as dialogs through the running TouchApplication.
 */
package mobile.touch.domain;

import zallatia.common.Debug;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.PropertyValidation;
import zallatia.controls.Application;

import mobile.touch.core.TouchApplication;
import mobile.touch.domain.entity.EntityValidationHelper;

import neon.core.entity.NeonEntityElement;

/**
 *Bazowy element encji dla TouchApplication.
 */
public abstract class TouchEntityElement extends NeonEntityElement 
{
	/**
	 * Text of the debug report raised by modifyField; the simple name of the subclass is put in
	 * front of it.
	 */
	private static final String ExceptionDescription = "Błąd podczas wykonywania metody modifyFields w Klasie TouchEntityElement.java";
	/**
	 * Message type passed by showErrorMessage; it is fixed to 3 in the constructor.
	 */
	private final int ErrorMesageTypeId;
	
	public TouchEntityElement(Entity entity)
	{
		super(EntityState.New, entity);
		ErrorMesageTypeId = 3;
	}	
	
	/**
	 *Zwrocenie informacji do walidacji wlasciwosci encji.
	 */
	@Override
	public PropertyValidation getValidateInfo(String propertyName)
														throws Exception
	{
		return EntityValidationHelper.validateEntityPropertyWithFieldFormulas(this, propertyName);
	}
	
	/**
	 * Domyslna implementacja modyfikacji pola encji - w trybie debug zglasza blad,
	 * klasy pochodne nadpisuja te metode.
	 */
	public void modifyField(int entityFieldId, Object propertyValue) throws Exception
	{
		// Outside debug mode the call returns silently, so a subclass that does not override this
		// method ignores every field change. In debug mode the exception goes to ExceptionHandler
		// and is not thrown to the caller.
		if (Debug.isDebug())
		{
			String className = this.getClass().getSimpleName();
			ExceptionHandler.handleException(new Exception(className +":"+ ExceptionDescription));
		}
	}	
	
	/* 
	 * Metoda pomocnicza do wyswietlenia komunikatu o bledzie.
	 */
	protected void showErrorMessage(String message,
									String formTitle) 
	{
		showMessage(message, formTitle, ErrorMesageTypeId);
	}
	
	@SuppressWarnings("unused")
	protected void showMessage(String message,
							   String formTitle,
							   Integer messageTypeId)
	{		
		// The cast assumes the running application is a TouchApplication; any other type throws
		// ClassCastException here.
		TouchApplication app = (TouchApplication) Application.getInstance().getApplication();

		app.showDialogMessageActivity(message, formTitle, messageTypeId);	
	}
}
