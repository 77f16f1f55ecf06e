/*
 * Connects a GridView control to the component framework. It turns string attribute values into
 * grid settings: column count, scaled column width and scaled spacing. It can also set the icon on
 * the activity's custom action bar view. Attributes go through the shared control handler first,
 * the remaining ones are handled here, and an unknown attribute raises a translated
 * LibraryException. Actions other than the common ones are rejected with a translated exception.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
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
import zallatia.controls.grid.GridView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;

public class ComponentGridViewMediator extends ComponentControlContainerObjectMediator {
    public void doAction(Action action, EntityData data) throws Exception {
        // The grid has no actions of its own, so every action the common handler leaves unconsumed
        // falls to the default branch and throws.
        if (!doCommonAction(action, data)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    public Object getObject() {
        return _control;
    }

    public void setObject(Object value) {
        _control = (GridView) value;
  }

    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception {
        // The no-argument initialize runs before the layout properties are applied.
        initialize();
        setLayoutProperties(container, layoutData);
    }

    public void setObjectProperty(int attributeTypeId, String value) throws Exception {
        Attribute type = Attribute.getType(attributeTypeId);
        GridView control = getControl();

        if (!setControlProperty(type, value)) {
            switch (type) {
                case ColumnCount:
                    // Integer.valueOf throws NumberFormatException on non-numeric text such as "3
                    // cols"; the result is unboxed for setColumnCount.
                    control.setColumnCount(Integer.valueOf(value));
                    break;
                case ColumnWidth:
                    // Width and both spacings arrive as unscaled pixel values and are converted
                    // through DisplayMeasure before reaching the control.
                    int columnWidth = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                    control.setColumnWidth(columnWidth);
                    break;
                case HorizontalSpacing:
                    int horizontalSpacing = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                    // The spacing attributes are applied as the grid's horizontal and vertical
                    // padding.
                    control.setHorizontalPadding(horizontalSpacing);
                    break;
                case VerticalSpacing:
                    int verticalSpacing = DisplayMeasure.getInstance().scalePixelLength(Integer.valueOf(value));
                    control.setVerticalPadding(verticalSpacing);
                    break;
                case IconInActionBar:
                    // The activity's action bar must carry a custom view implementing
                    // IActionBarCustomView. The value is an image id that getDrawable resolves to
                    // the Drawable shown as its icon.
                    ActionBar actionBar = getActivity().getActionBar();
                    IActionBarCustomView customView = (IActionBarCustomView) actionBar.getCustomView();
                    int imageId = Integer.parseInt(value);
                    Drawable image = getDrawable(imageId);
                    customView.setIcoImage(image);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private Context getContext() {
        return getControl().getContext();
    }

    private GridView getControl() {
        final GridView control = (GridView) _control;
        return control;
    }
}
