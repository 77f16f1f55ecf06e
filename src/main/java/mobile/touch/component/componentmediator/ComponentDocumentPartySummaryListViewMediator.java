/*
 * Connects a DocumentPartySummaryListView control to the component framework. It stores the
 * control as the mediated object, builds its columns during initialization, applies attribute
 * values and dispatches actions. The columns come from the column-type properties, resolved
 * against the view of the enclosing container when one exists. Actions and attributes are first
 * passed to the base-class handlers. Only those left unhandled reach the switches here, and
 * unrecognised ones raise an exception.
 */
package mobile.touch.component.componentmediator;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnsData;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;

import mobile.touch.controls.document.DocumentPartySummaryListView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.componentmediator.ComponentColumnProperties;

public class ComponentDocumentPartySummaryListViewMediator extends NeoNComponentObjectMediator
{
  /**
   * Wykonaj akcję
   * @param action Akcja
   * @param data Obiekt danych
   */
  @Override
  public void doAction(Action action, EntityData data) throws Exception
  {
    DocumentPartySummaryListView control = this.getControl();

    // Common actions are handled by the base mediator; the action type is only looked up and
    // dispatched here when that call reports false.
    if (doCommonAction(action, data) == false)
    {
      ActionType type = ActionType.getType(action.getActionTypeId());

      switch (type)
      {
        case Refresh:
          control.refresh(data);
          break;
        case ActionTypeSetAlgorithmDefaultValue:
          calculateDefaultValue();
          break;
        default:
          // Any other action type is rejected with a translated error instead of being silently
          // ignored.
          throw new Exception(Dictionary.getInstance().translate("5699fed6-f854-4a82-b114-fa59d51b07a2", "Podana akcja nie jest obsługiwana.", ContextType.Error));
      }
    }
  }

  /**
   * Zwróć obiekt
   */
  @Override
  public Object getObject()
  {
    return _control;
  }

  /**
   * Ustaw obiekt
   * @param value Obiekt
   */
  @Override
  public void setObject(Object value)
  {
    // A value of any other type fails this cast with a ClassCastException, so getControl can
    // always cast _control back safely.
    _control = (DocumentPartySummaryListView)value;
  }

  @Override
  public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
  {
    DocumentPartySummaryListView control =  this.getControl();

    this.initialize();

    // Properties must be present and column-based, because the columns for the list are read from
    // them below.
    if (_properties == null)
    {
      throw new LibraryException(Dictionary.getInstance().translate("6cdc78d7-ecd8-4412-9f34-6eab0542ba26", "Musisz podać kolumny dla kontrolki wyboru podmiotów w rolach dokumentowych.", ContextType.Error));
    }
    else if ((_properties instanceof ComponentColumnProperties) == false)
    {
      throw new LibraryException(Dictionary.getInstance().translate("531a42a0-4499-4b1b-963d-0b31a366ffb0", "Właściwości dla kontrolki wyboru podmiotów w rolach dokumentowych muszą być typu kolumnowego.", ContextType.Error));
    }

    // Stays -1 when there is no component or no container, and that -1 is then passed as the view
    // id when the columns are read.
    int containerBaseViewId = -1;

    //Odczytujemy widok kontenera
    IComponent component = this.getComponent();
    if (component != null)
    {
      IContainer container = component.getContainer();
      if (container != null)
      {
        containerBaseViewId = container.getContainerBaseViewId();
      }
    }

    ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties)_properties;
    ColumnsData columsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);

    // Columns are added before the layout properties are applied, completing the control setup.
    control.addColumnCollection(columsData);

    this.setLayoutProperties(controlContainer, layoutData);
  }

  @Override
  public void setObjectProperty(int attributeId, String value) throws LibraryException
  {
    Attribute attribute = Attribute.getType(attributeId);

    if (this.setControlProperty(attribute, value) == false)
    {
      // Starts as true so that a null value, which skips the switch, raises no error. Only a
      // non-null value for an attribute other than DefaultSortEnabled reaches the exception.
      boolean handled = true;

      DocumentPartySummaryListView control = this.getControl();

      if (value != null)
      {
        switch (attribute)
        {
          case DefaultSortEnabled:
            // The attribute text is converted to a boolean with BooleanTools before being applied
            // to the control.
            control.setDefaultSortEnabled(BooleanTools.getBooleanValue(value));
            break;
          default:
            handled = false;
            break;
        }
      }

      if (handled == false)
      {
        throw new LibraryException(Dictionary.getInstance().translate("cfc8d74f-93c5-49ab-b62a-7bb9ebe5bb0e", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
      }
    }
  }

  /**
   * Zwróć kontrolkę
   */
  private DocumentPartySummaryListView getControl()
  {
    // Reads the same field that getObject returns and setObject fills.
    return (DocumentPartySummaryListView)_control;
  }
}
