/*
 * Connects a component to an ImageView control. It applies the image, scale-type and border-colour
 * attributes, and shows Bitmap values assigned through actions. Beyond the base class's common
 * actions, no action is supported.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.ImageView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.action.ActionAssignValue;

public class ComponentImageViewMediator extends NeoNComponentObjectMediator
{

    /**
     * Any action that doCommonAction does not handle throws, because the switch has only a default
     * branch.
     */
    @Override
    public void doAction(Action action, EntityData data) throws Exception
    {
        if (!doCommonAction(action, data))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            switch (actionType)
            {
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject()
    {
        return this._control;
    }

    @Override
    public void setObject(Object value)
    {
        _control = (ImageView) value;
    }

    /**
     * Base initialisation and layout only; this control gets no listeners.
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        this.initialize();
        this.setLayoutProperties(controlContainer, layoutData);
    }

    /**
     * Attributes the base setControlProperty does not take are handled here. A null value for them
     * is accepted without change. Image is parsed as a resource id for getBitmap, and BorderColor
     * must be decimal integer text such as "-16777216", because Integer.parseInt rejects forms
     * like "#FF0000".
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        boolean isAttributeSet = this.setControlProperty(attribute, value);

        if (!isAttributeSet)
        {
            isAttributeSet = true;

            ImageView imageView = this.getControl();

            if (value != null)
            {
                switch (attribute)
                {
                    case Image:
                        Bitmap imageBitmap = this.getBitmap(Integer.parseInt(value));
                        imageView.setImageBitmap(imageBitmap);
                        break;
                    case ScaleType:
                        int scalingValue = Integer.parseInt(value);

                        ScaleType scaleType = getScaleType(scalingValue);

                        imageView.setScaleType(scaleType);
                        break;
                    case BorderColor:
                        Integer borderColor = Integer.parseInt(value);
                        imageView.setBorderColor(borderColor);
                        break;
                    default:
                        isAttributeSet = false;
                }
            }

            if (!isAttributeSet)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    /**
     * For the ImageBinaryData attribute, the data's first value is shown only when it is a Bitmap.
     * Null data or a value of another type is ignored. Assignments to any other attribute id go to
     * the base class.
     */
    @Override
    protected void assignValue(ActionAssignValue action, EntityData data) throws Exception
    {
        int attributeId = action.getElementId();

        if (attributeId == Attribute.ImageBinaryData.getValue())
        {
            if (data != null)
            {
                Object dataValue = data.getFirstDataValue();

                if (dataValue instanceof Bitmap)
                {
                    ImageView imageView = getControl();

                    imageView.setImageBitmap((Bitmap) dataValue);
                }
            }
        }
        else
        {
            super.assignValue(action, data);
        }
    }

    private ImageView getControl()
    {
        return (ImageView) this._control;
    }

    /**
     * 1 maps to CENTER_CROP and 2 to FIT_CENTER; any other value gives CENTER.
     */
    private ScaleType getScaleType(int value)
    {
        ScaleType scaleType = ScaleType.CENTER;

        switch (value)
        {
            case 1:
                scaleType = ScaleType.CENTER_CROP;
                break;
            case 2:
                scaleType = ScaleType.FIT_CENTER;
                break;
        }
        return scaleType;
    }
}
