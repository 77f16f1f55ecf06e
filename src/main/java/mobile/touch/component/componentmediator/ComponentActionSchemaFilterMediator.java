/*
 * Binds an action-schema filter view to the component framework: doAction runs Click or Refresh on
 * the view, initialize attaches a single-click listener that reports clicks to the component, and
 * setObjectProperty maps the TextValue attribute to the header text. doAction and
 * setObjectProperty first offer each request to the base-class common handling and act locally
 * only when that returns false.
 */
package mobile.touch.component.componentmediator;

import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.events.OnSingleClickListener;

import mobile.touch.controls.actionschema.ActionSchemaFilterView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

/**
 * Mediator komponentu filtra schematów akcji.
 */
public class ComponentActionSchemaFilterMediator extends NeoNComponentObjectMediator
{
	//region NeoNComponentObjectMediator Members

	@Override
	public void doAction(final Action action, final EntityData entityData)
			throws Exception
	{
		ActionSchemaFilterView control = this.getControl();

		if (!this.doCommonAction(action, entityData))
		{
			switch (ActionType.getType(action.getActionTypeId()))
			{
				case Click:
				{
					control.performClick();
					break;
				}
				case Refresh:
				{
					control.refresh(entityData);
					break;
				}
				default:
				{
					// Any action type other than Click or Refresh that common handling did not
					// take ends here with a translated error.
					throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750",
							"Podana akcja nie jest obsługiwana.", ContextType.Error));
				}
			}
		}
	}

	@Override
	public void initialize(IControlContainer parent, LayoutData layoutData)
			throws Exception
	{
		ActionSchemaFilterView control = this.getControl();

		// Base initialization runs before the click listener is attached and layout properties are
		// applied.
		this.initialize();

		control.setOnClickListener(new OnSingleClickListener()
		{
			@Override
			public void onSingleClick(View view)
			{
				try
				{
					// The click is reported to the component as an observable Click; exceptions
					// are passed to the handler because the listener method declares none.
					passActionToComponent(ObservableActionType.Click);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});

		this.setLayoutProperties(parent, layoutData);
	}

	@Override
	public void setObjectProperty(int propertyId, String value)
			throws Exception
	{
		Attribute attribute = Attribute.getType(propertyId);

		if (!this.setControlProperty(attribute, value))
		{
			// The flag starts true, so a null value is accepted silently for any attribute, e.g.
			// TextValue with null leaves the header unchanged and throws nothing.
			boolean flag = true;
			ActionSchemaFilterView control = this.getControl();

			if (value != null)
			{
				switch (attribute)
				{
					case TextValue:
					{
						control.setHeaderText(value);
						break;
					}
					default:
					{
						flag = false;
						break;
					}
				}
			}

			if (!flag)
			{
				// Reached only for a non-null value whose attribute is neither TextValue nor
				// handled by setControlProperty.
				throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c",
						"Nieobsługiwany atrybut kontrolki.", ContextType.Error));
			}
		}
	}

	@Override
	public Object getObject()
	{
		return this._control;
	}

	//endregion

	//region Methods

	private ActionSchemaFilterView getControl()
	{
		return (ActionSchemaFilterView)this._control;
	}

	//endregion
}
