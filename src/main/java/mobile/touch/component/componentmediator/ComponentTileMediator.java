/*
 * Binds a Tile control to its component: it forwards the tile's clicks and refresh requests to the
 * component, applies string-encoded attribute values to the tile, and answers the component's
 * Click and Refresh actions. initialize must run after the tile is set through setObject, because
 * every method reads the control through getControl. Attribute values first go through
 * setControlProperty and only fall back to the tile-specific switch when that returns false. When
 * the tile becomes visible again it asks RefreshManager whether the component needs a reload. If
 * the component has a repository id, a DataSource is attached to the tile.
 */
package mobile.touch.component.componentmediator;

import android.graphics.Bitmap;
import android.view.View;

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
import zallatia.common.repository.RepositoryIdentity;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.tile.Tile;
import zallatia.datasource.DataSource;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.DataSourceProvider;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;

/**
 * Mediator dla komponentu ComponentTile.
 */
public class ComponentTileMediator extends NeoNComponentObjectMediator
{

    /**
     * Actions that doCommonAction accepts are finished there. Only the rest are mapped from their
     * type id to ActionType, and only Click and Refresh are handled here.
     */
    @Override
    public void doAction(Action action, EntityData actionData) throws Exception
    {
        Tile control = this.getControl();

        if (!this.doCommonAction(action, actionData))
        {
            ActionType actionType = ActionType.getType(action.getActionTypeId());

            switch (actionType)
            {
                case Click:
                    control.performClick();
                    break;

                case Refresh:
                    // The action data is passed to the tile as the context for the refresh.
                    control.refresh(actionData);
                    break;

                default:
                    // Any other action type is rejected with a translated error, so the caller
                    // gets an exception instead of a silent no-op.
                    throw new Exception(Dictionary.getInstance()
                            .translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    @Override
    public Object getObject()
    {
        return _control;
    }

    @Override
    public void setObject(Object value)
    {
        // Casting here means a value that is not a Tile fails with ClassCastException at
        // assignment rather than later in getControl.
        _control = (Tile) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData)
            throws Exception
    {

        Tile control = this.getControl();

        // The base initialization runs before the listeners are attached and before the data
        // source and layout are set up.
        this.initialize();

        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged()
        {
            @Override
            public void windowVisibilityChanged(boolean visible) throws Exception
            {
                // Only the change to visible triggers the reload check; becoming hidden does
                // nothing.
                if (visible)
                    checkRefreshManager();
            }

        });

        control.setOnClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                // onSingleClick cannot throw checked exceptions, so failures are routed to
                // ExceptionHandler here. The refresh callback below lets them propagate to its
                // caller instead.
                try
                {
                    passActionToComponent(ObservableActionType.Click);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        });

        control.setOnRefresh(new OnRefresh()
        {
            @Override
            public void refresh() throws Exception
            {
                passActionToComponent(ObservableActionType.Refresh);
            }

        });

        // The data source is set before the layout properties are applied.
        this.initializeCountRepository();
        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        // Generic control attributes are tried first; the switch below covers only tile-specific
        // ones.
        if (!this.setControlProperty(attribute, value))
        {
            boolean isHandled = true;

            Tile control = this.getControl();

            // A null value skips the switch with isHandled still true, so null is ignored for
            // every attribute and never raises the unsupported-attribute error.
            if (value != null)
            {
                switch (attribute)
                {
                    case TextSize:
                        // A value of "12" is parsed to 12.0f and then scaled for the display
                        // before it is applied as the description size.
                        float scaledFontSize = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
                        control.setDescriptionTextSize(scaledFontSize);
                        break;

                    case TextValue:
                        control.setDescriptionText(value);
                        break;

                    case Image:
                        // The value is an integer id that getBitmap resolves to the bitmap shown
                        // on the tile.
                        Bitmap bitmap = this.getBitmap(Integer.parseInt(value));
                        control.setImage(bitmap);
                        break;

                    case TextStyle:
                        int style = Integer.parseInt(value);
                        control.setDescriptionStyle(style);
                        break;

                    case AmountVisibility:
                        // Only "1" makes the amount visible; "0" or "2" hide it, and non-numeric
                        // text throws NumberFormatException.
                        boolean isVisible = Integer.valueOf(value) == 1;
                        control.setAmountVisibility(isVisible);
                        break;

                    case DescriptionVisibility:
                        boolean isTextVisible = Integer.valueOf(value) == 1;
                        control.setDescriptionVisibility(isTextVisible);
                        break;

                    case AmountText:
                        control.setAmountText(value);
                        break;

                    case AmountTextSize:
                        float newScaledFontSize = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
                        control.setAmountTextSize(newScaledFontSize);
                        break;

                    case AmountGravity:
                        control.setAmountGravity(Integer.parseInt(value));
                        break;

                    case AmountTextStyle:
                        int amountStyle = Integer.parseInt(value);
                        control.setAmountStyle(amountStyle);
                        break;

                    case AmountTypeface:
                        control.setAmountTypeface(value);
                        break;

                    case AmountMapping:
                        control.setAmountMapping(value);
                        break;

                    case HorizontalGravity:
                        control.setDescriptionGravity(Integer.parseInt(value));
                        break;
                    default:
                        isHandled = false;
                        break;
                }
            }

            // This is reached only for a non-null value whose attribute matches no case above.
            if (!isHandled)
            {
                throw new LibraryException(Dictionary.getInstance()
                        .translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    private void checkRefreshManager() throws Exception
    {
        IComponent component = this.getComponent();
        // The reload decision belongs to RefreshManager for this component. When a reload is
        // needed, the tile refreshes with its previous context data instead of new action data.
        boolean isReloadNeeded = RefreshManager.getInstance().componentNeedsReload(component);
        if (isReloadNeeded)
        {
            Tile tile = getControl();
            tile.refreshWithOldContextData();
        }
    }

    private Tile getControl()
    {
        // This relies on setObject having stored a Tile; before that, _control is whatever the
        // base class holds.
        return (Tile) _control;
    }

    private void initializeCountRepository()
    {
        Tile control = this.getControl();
        IComponent component = this.getComponent();
        Integer repositoryId = component.getRepositoryInfo().getRepositoryId();
        // A component without a repository id gets no data source, and the tile keeps whatever it
        // had.
        if (repositoryId != null)
        {
            // The component id serves as the source id, so each component gets its own data source
            // over the shared repository.
            int sourceId = component.getComponentId();
            RepositoryIdentity identity = new RepositoryIdentity(repositoryId);
            DataSource dataSource = new DataSource(identity, sourceId, DataSourceProvider.getInstance());
            control.setDataSource(dataSource);
        }
    }
}
