/*
 * Adapts a Tile control to the component framework. Clicks and refresh requests from the tile are
 * passed to the component as observable actions, and Click and Refresh actions from the component
 * are applied to the tile. Each time the tile's window becomes visible, RefreshManager decides
 * whether the component needs reloading, and if so the tile refreshes with its previous context
 * data. initialize also gives the tile a data source when createDataSource returns one.
 * getComponentData adds the tile's description text to the inherited component data.
 * setObjectProperty applies string attributes after the shared control handler has declined them.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.RefreshManager;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.tile.Tile;
import zallatia.datasource.IDataSource;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;

public class ComponentTileMediator extends NeoNComponentObjectMediator
{
    @Override
    public void doAction(Action action, EntityData entityData) throws Exception
    {
        // The control is fetched before common actions are checked, but only the switch below uses
        // it.
        Tile control = getControl();

        if (!doCommonAction(action, entityData))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            switch (actionType)
            {
                case Click:
                    control.performClick();
                    break;
                case Refresh:
                    // A refresh passes the action's entity data on to the tile.
                    control.refresh(entityData);
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public EntityData getComponentData() throws LibraryException
    {
        EntityData entityData = super.getComponentData();

        // The inherited data can be null. In that case a new EntityData is created so the
        // description can still be returned.
        if (entityData == null)
        {
            entityData = new EntityData();
        }

        Tile control = getControl();
        // The description text is stored as "Name" under the TileProperties entity.
        entityData.setValue(EntityType.TileProperties.getEntity(),"Name", control.getDescriptionText());

        return entityData;
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object controlObject)
    {
        _control = (Tile) controlObject;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception
    {
        Tile control = getControl();
        initialize();

        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
        {
            @Override
            public void windowVisibilityChanged(boolean value) throws Exception
            {
                // Only becoming visible triggers the reload check. Hiding the window does nothing.
                if(value)
                {
                    checkRefreshManager();
                }
            }
        });
        control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                // onSingleClick declares no checked exceptions, so failures from the component are
                // caught here and passed to ExceptionHandler.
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
        control.setOnRefresh(new OnRefresh()
        {
            @Override
            public void refresh() throws Exception
            {
                // Refresh requests raised by the tile go back to the component as a Refresh
                // observable action.
                passActionToComponent(ObservableActionType.Refresh);
            }
        });

        // The data source is set up after all handlers are installed and before layout is applied.
        initializeCountRepository();

        setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (!setControlProperty(attribute, value))
        {
            // result stays true for a null value, so a null value is ignored and raises no
            // exception.
            boolean result = true;
            Tile control = getControl();

            if (value != null)
            {
                switch (attribute)
                {
                    case AmountMapping:
                        control.setAmountMapping(value);
                        break;
                    case TextValue:
                        control.setDescriptionText(value);
                        break;
                    case TextSize:
                        float textSize = Float.parseFloat(value);
                        // The parsed size is converted by DisplayMeasure before use. For example,
                        // "14" is parsed as 14.0f and then scaled.
                        textSize = DisplayMeasure.getInstance().scaleDbFontSize(textSize);
                        control.setDescriptionTextSize(textSize);
                        break;
                    case HorizontalGravity:
                    	// The gravity is passed to the tile as a raw integer, parsed from text.
                    	control.setDescriptionGravity(Integer.parseInt(value));
                        break;
                    case AmountText:
                    	control.setAmountText(value);
                    	break;
                    case AmountTextSize:
                    	float amountTextSize = Float.parseFloat(value);
                        amountTextSize = DisplayMeasure.getInstance().scaleDbFontSize(amountTextSize);
                        control.setAmountTextSize(amountTextSize);
                        break;
                    case AmountGravity:
                    	control.setAmountGravity(Integer.parseInt(value));
                        break;
                    case AmountTextStyle:
                    	int amountTextStyle = Integer.parseInt(value);
                    	control.setAmountStyle(amountTextStyle);
                    	break;
                    case AmountTypeface:
                    	control.setAmountTypeface(value);
                    	break;
                    case TextStyle:
                       	int textStyle = Integer.parseInt(value);
                       	control.setDescriptionStyle(textStyle);
                       	break;
                    case DescriptionVisibility:
                    	control.setDescriptionVisibility(BooleanTools.getBooleanValue(value));
                    	break;
                    case AmountVisibility:
                    	control.setAmountVisibility(BooleanTools.getBooleanValue(value));
                    	break;
                    // Value and ImageBackgroundColor are accepted but change nothing, so they do
                    // not reach the default branch and throw.
                    case Value:
                    	break;
                    case Image:
                    	// The attribute holds a resource id, which the inherited getBitmap turns
                    	// into the tile's image.
                    	int imageResourceId = Integer.parseInt(value);
                    	Bitmap image = getBitmap(imageResourceId);
                    	control.setImage(image);
                    	break;
                    case ImageBackgroundColor:
                    	break;
                    case DashboardTile:
                    	control.setDashboardTile(BooleanTools.getBooleanValue(value));
                    	break;
                    case WrappedText:
                    	control.setWrappedText(BooleanTools.getBooleanValue(value));
                    	break;
                    case OrdinalInControlMultiplicator:
                    	control.setOrdinalInControlMultiplicator(Integer.parseInt(value));
                        break;
                    default:
                        // Any attribute not listed here sets result to false, and the translated
                        // exception below is thrown.
                        result = false;
                }
            }

            if (!result)
            {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private void checkRefreshManager() throws Exception
    {
        IComponent component = this.getComponent();
        // The tile reloads only when RefreshManager reports that this component needs it. In that
        // case it reuses its previous context data.
        if (RefreshManager.getInstance().componentNeedsReload(component))
        {
            Tile tile = getControl();
            tile.refreshWithOldContextData();
        }
    }

    private Tile getControl()
    {
        return (Tile) _control;
    }

    private void initializeCountRepository()
    {
        Tile control = getControl();
        IDataSource dataSource = createDataSource();

        // If no data source is created, the tile keeps whatever data source it already had.
        if (dataSource != null)
        {
            control.setDataSource(dataSource);
        }
    }
}
