/*
 * Adapts a TileScrollView container to the component framework, with shared container handling
 * inherited from ComponentControlContainerObjectMediator. Its own attributes set tile width,
 * height and spacing, and each integer is scaled through DisplayMeasure before being applied. An
 * IconInActionBar attribute places a drawable in the activity's action bar custom view. Only the
 * common actions are supported.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.tilescrollview.TileScrollView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;

public class ComponentTileScrollViewMediator extends ComponentControlContainerObjectMediator
{

    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        if (!doCommonAction(action, entityData))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            // The switch has only a default branch, so any action that doCommonAction does not
            // handle throws.
            switch (actionType)
            {
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obs\u0139\u201augiwana.", ContextType.Error));
            }
        }

    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object controlObject)
    {
        this._control = (TileScrollView)controlObject;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        // No event handlers are attached here, only base initialization followed by layout.
        initialize();
        setLayoutProperties(controlContainer, layoutData);

    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (!setControlProperty(attribute, value))
        {

            boolean result = true;
            TileScrollView control = getControl();

            if (value != null)
            {
                switch (attribute)
                {
                    case ElementWidth:
                        // Integer.valueOf throws NumberFormatException on text that is not a
                        // number. Otherwise the value is scaled by DisplayMeasure before it is
                        // set.
                        int elementWidth = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                        control.setElementWidth(elementWidth);
                        break;
                    case ElementHeight:
                        int elementHeight = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                        control.setElementHeight(elementHeight);
                        break;
                    case HorizontalSpacing:
                        int horizontalSpacing = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                        // HorizontalSpacing sets the column spacing, and VerticalSpacing below
                        // sets the row spacing.
                        control.setColumnSpacing(horizontalSpacing);
                        break;
                    case VerticalSpacing:
                        int verticalSpacing = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                        control.setRowSpacing(verticalSpacing);
                        break;
                    case IconInActionBar:
                    	ActionBar actionBar = getActivity().getActionBar();
                    	// The action bar's custom view is cast to IActionBarCustomView. Any other
                    	// view type raises ClassCastException.
                    	IActionBarCustomView actionBarCustomView = (IActionBarCustomView)actionBar.getCustomView();
                        int actionBarIcoResourceId = Integer.parseInt(value);
                        // The value is a resource id, which getDrawable turns into the icon image.
                        Drawable actionBarIco = getDrawable(actionBarIcoResourceId);
                        actionBarCustomView.setIcoImage(actionBarIco);
                        break;
                    default:
                        result = false;
                }
            }

            // result stays true when the value is null, so this exception is thrown only for
            // attributes that no case handles.
            if (!result)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobs\u0139\u201augiwany atrybut kontrolki.", ContextType.Error));
            }
        }

    }

    private TileScrollView getControl()
    {
        return (TileScrollView) _control;
    }

}
