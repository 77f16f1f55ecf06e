/*
 * Connects a component to an InformationBar control. Clicks are forwarded to the component as
 * Click actions, and the text, icon, label-title and button-text attributes are applied to the
 * control. Only the base class's common actions are accepted; any other action throws.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;
import android.view.View;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.InformationBar;

import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

public class ComponentInformationBarMediator extends NeoNComponentObjectMediator
{
    @Override
    public void doAction(Action action, EntityData data) throws Exception
    {
        if (!doCommonAction(action, data))
        {
            throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    /**
     * The click listener is attached before layout. onClick cannot throw, so failures from the
     * component are routed to ExceptionHandler.
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        this.initialize();

        InformationBar informationBar = this.getControl();

        informationBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                try
                {
                    passActionToComponent(ObservableActionType.Click);
                }
                catch (Exception ex)
                {
                    ExceptionHandler.handleException(ex);
                }
            }
        });

        setLayoutProperties(controlContainer, layoutData);
    }

    /**
     * Unlike the other mediators here, there is no null check. A null TextValue, LabelTitle or
     * ActionButtonText is passed to the control unchanged, while a null Icon fails in
     * Integer.parseInt. Attributes not listed throw a LibraryException.
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        boolean isAttributeSet = this.setControlProperty(attribute, value);

        if (!isAttributeSet)
        {
            InformationBar informationBar = this.getControl();

            switch (attribute)
            {
                case TextValue:
                    informationBar.setText(value);
                    break;
                case Icon:
                    Bitmap imageBitmap = this.getBitmap(Integer.parseInt(value));
                    informationBar.setImage(imageBitmap);
                    break;
                case LabelTitle:
                    informationBar.setLabelText(value);
                    break;
                case ActionButtonText:
                    informationBar.setButtonText(value);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private InformationBar getControl()
    {
        return (InformationBar) this._control;
    }
}
