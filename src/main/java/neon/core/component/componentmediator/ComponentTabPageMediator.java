/*
 * Connects a TabPage control to its component. It wires the control's refresh, visibility and
 * window-visibility events to component actions, applies designer attributes to the control, and
 * runs actions the component queued before the control was ready. setObject must store the TabPage
 * before anything else runs, because every method reaches the control by casting the shared
 * _control field. initialize attaches the counter data source, then registers the listeners, then
 * applies layout properties, and only then replays queued actions through doAction, so those
 * actions see a fully configured control. Beyond the common actions, only Refresh and Selected are
 * supported.
 */
package neon.core.component.componentmediator;

import android.graphics.Bitmap;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.Logger;
import zallatia.common.component.Action;
import zallatia.common.component.CollectingDataRelation;
import zallatia.common.component.Component;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.component.ObservationRelation;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.tab.TabPage;
import zallatia.controls.tab.TabsStyle;
import zallatia.datasource.IDataSource;

import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

/**
 * Mapowanie kontrolki TabPage
 */
public class ComponentTabPageMediator extends ComponentControlContainerObjectMediator
{
    /**
     * Wykonaj akcji
     *
     * @param action        Akcja
     * @param componentData Dane komponentu
     * @throws Exception Błąd
     */
    @Override
    public void doAction(Action action, EntityData componentData) throws Exception
    {
        // When doCommonAction returns true the action has been handled by the base class and stops
        // here; only the remaining ones are mapped to TabPage calls below.
        if (doCommonAction(action, componentData))
            return;
        TabPage control = getControl();
        // Any action type other than Refresh and Selected reaches the default branch and raises a
        // translated error, so a new action type needs its own case here.
        switch (ActionType.getType(action.getActionTypeId())) {
            case Refresh:
                control.refresh(componentData);
                break;
            case Selected:
                control.selectPage();
                break;
            default:
                throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    /**
     * Pobieranie kontrolki w mapperze
     *
     * @return Kontrolka
     */
    @Override
    public Object getObject() {
        return _control;
    }

    /**
     * Ustawianie kontrolki
     *
     * @param value Kontrolka
     */
    @Override
    public void setObject(Object value) {
        // The cast throws ClassCastException for anything but a TabPage, which lets every later
        // getControl() call assume the type.
        _control = (TabPage) value;
    }

    /**
     * Inicjalizacja właściwości kontrolki
     *
     * @param controlContainer Kontener kontrolek
     * @param layoutData       Parametry z projektanta widoków
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        // Base initialization runs first, then the counter data source is attached, and both
        // happen before any event handler is registered on the control.
        initialize();
        initializeCountRepository();
        final TabPage control = getControl();
        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {
            /**
             *
             * @param value wartość boolean (true - widoczny/ false - niewidoczny)
             * @throws Exception
             */
            @Override
            public void windowVisibilityChanged(boolean value) throws Exception {
               // The page reloads with its previous context data only when showAmount() is true,
               // so pages without a counter skip the reload on every change of window visibility.
               if(control.showAmount()){
                   control.refreshWithOldContextData();
               }
            }
        });
        control.setOnRefresh(new OnRefresh() {
            /**
             * Zdarzenie zostanie wywołane przy odświeżaniu kontrolki
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void refresh() throws Exception {
                // The refresh event is not handled locally; it is passed on as an observable
                // Refresh action for the component to process.
                passActionToComponent(ObservableActionType.Refresh);
            }
        });
        control.setOnVisibleChanged(new IControl.OnVisibleChanged() {
            /**
             * Zdarzenie zostanie wywołane przy zmianie widoczności kontrolki
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void visibleChanged(boolean value) throws Exception {
                // The comparison stops repeated notifications with the same visibility from
                // re-activating the component or sending Selected twice. For example, a hidden
                // page being shown (value true while the component is inactive) activates the
                // component and sends Selected once; a second true changes nothing.
                if (getComponent().isActive() != value) {
                    // uaktywnienie komponentu
                    componentActive(value);
                    // wykonanie akcji
                    passActionToComponent(ObservableActionType.Selected);

                    Logger.logMessage(Logger.LogType.Debug, "Zakładka aktywowana: " + getComponent().getComponentId());
                }
            }
        });
        setLayoutProperties(controlContainer, layoutData);
        // Queued actions are replayed last, after layout properties are set, so they act on a
        // control that has its listeners and layout.
        runWaitingActions();
    }

    /**
     * The override has an empty body, so a change in the parent's active state does not affect
     * this page; the page changes its own active state only through the visibility listener above.
     */
    @Override
    public void parentActive(boolean value) {
        // nie obsługujemy tego
    }

    /**
     * Ustawianie atrybutów kontrolki
     *
     * @param attributeId Id atrybutu
     * @param value       Wartość atrybutu
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception
    {
        // Invisible skips setControlProperty entirely because the first condition short-circuits,
        // since a page's visibility may belong to a drop-down menu item. Every other attribute
        // goes to the shared handler first and reaches the switch only when that returns false.
        Attribute attribute = Attribute.getType(attributeId);

        // atrybut Invisible jest zawsze obsługiwany przez zakładkę
        if (attribute.equals(Attribute.Invisible) || !setControlProperty(attribute, value)) {
            // processed starts as true, so a null value, which skips the switch, is accepted
            // silently. Only a non-null value for an attribute without a case sets it to false and
            // leads to the exception below.
            boolean processed = true;
            TabPage control = getControl();
            if (value != null) {
                switch (attribute) {
                    case Invisible:
                        // flaga widoczności
                        Boolean invisible = BooleanTools.getBooleanValue(value);
                        TabsStyle pageStyle = control.getPageStyle();
                        // With the DropDownListOnActionBar style the page appears as a menu item,
                        // so visibility is set on that item; for any other style, or none, the
                        // control itself is shown or hidden. For example, "true" hides the item or
                        // the control.
                        if (pageStyle != null && pageStyle.equals(TabsStyle.DropDownListOnActionBar)) {
                            // widoczność elementu z listy rozwijanej
                            MenuItem item = control.getDropDownIndicatorMenuItem();
                            item.setVisible(!invisible);
                        } else
                            control.setVisible(!invisible); // widoczność zwykłego tabu
                        break;
                    case Image:
                        // obrazek zakładki
                        int imageId = Integer.parseInt(value);
                        // The value is parsed as a decimal image id, so non-numeric text throws
                        // NumberFormatException before getBitmap is called; the same holds for
                        // ImageSelected and IconInActionBar.
                        Bitmap bitmap = getBitmap(imageId);
                        control.setImage(bitmap);
                        break;
                    case ImageSelected:
                        // obrazek zaznaczonej zakładki
                        int imageSelectedId = Integer.parseInt(value);
                        Bitmap bitmapSelected = getBitmap(imageSelectedId);
                        control.setImageSelected(bitmapSelected);
                        break;
                    case TextValue:
                        // TextValue sets both the indicator and the display title to the same
                        // text, while Title below sets only the title.
                        control.setIndicator(value);
                        control.setDisplayTitle(value);
                        break;
                    case Title:
                        control.setTitle(value);
                        break;
                    case Orientation:
                        // kierunek ustawiania listy elementów
                        int val = Integer.decode(value);
                        control.setOrientation(val);
                        break;
                    case DisableSweep:
                        boolean disableSweep = BooleanTools.getBooleanValue(value);
                        control.setSweepDisabled(disableSweep);
                        break;
                    case ViewGone:
                        boolean viewGone = BooleanTools.getBooleanValue(value);
                        control.setViewGone(viewGone);
                        break;
                    case HorizontalGravity:
                        control.setHorizontalGravity(Integer.parseInt(value));
                        break;
                    case VerticalGravity:
                        control.setVerticalGravity(Integer.parseInt(value));
                        break;
                    case AmountMapping:
                        control.setAmountMapping(value);
                        break;
                    case AmountVisibility:
                        control.setAmountVisibility(BooleanTools.getBooleanValue(value));
                        break;
                    case IconInActionBar:
                        int imageResId = Integer.parseInt(value);
                        Bitmap actionBarIco = getBitmap(imageResId);
                        control.setActionBarIcon(actionBarIco);
                        break;
                    default:
                        processed = false;
                        break;
                }
            }
            if (!processed) {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    @Override
    protected void doAutoBinding(IEntityElement entityElement, String valueBindProperty, String descriptionBindProperty) throws Exception {
        // The control must implement IBindingSupport for the cast. A null property name skips its
        // binding, so either binding or both may be absent.
        IBindingSupport control = (IBindingSupport) _control;
        if (valueBindProperty != null) {
            //Binding pomiędzy polem elementu binding a widocznością zakładki
            Binding binding = new Binding(entityElement, _control, valueBindProperty, "Visible");
            control.addBinding(binding);
        }
        if (descriptionBindProperty != null) {
            //Binding pomiędzy polem description elementu binding a tytułem zakładki
            Binding binding = new Binding(entityElement, _control, descriptionBindProperty, "Title");
            control.addBinding(binding);
        }
    }

    //region Metody prywatne

    /**
     * Rzutowanie kontrolki do docelowego typu
     *
     * @return Kontrolka
     */
    private TabPage getControl() {
        return (TabPage) _control;
    }

    private void initializeCountRepository() {
        // A counter data source is attached only when createDataSource returns one; otherwise the
        // control's data source is not touched.
        final TabPage control = getControl();
        IDataSource counterDataSource = createDataSource();
        if (null != counterDataSource) {
            control.setDataSource(counterDataSource);
        }
    }

    /**
     * Wykonanie akcji oczekujących na wykonanie po inicjalizacji
     *
     * @throws Exception
     */
    private void runWaitingActions() throws Exception {
        // The queue is drained from its front with remove(0), so actions run in the order they
        // were queued and the list is empty when the loop ends. An exception in any step stops the
        // loop and leaves the actions not yet removed in the queue.
        List<ObservationRelation> waitingActions = getComponent().getWaitingActions();
        IContainer container = getComponent().getContainer();
        Component component = (Component) getComponent();

        while (!waitingActions.isEmpty()) {
            ObservationRelation observationRelation = waitingActions.remove(0);
            Action action = observationRelation.getAction();

            CollectingDataRelation collectingDataRelation = observationRelation.getCollectingDataRelation();
            // Each action goes through the same steps: the entity field is appended, the container
            // collects data for the relation, the component processes that data, the optional
            // extension sees the result, and doAction applies it.
            component.appendEntityField(observationRelation, collectingDataRelation, action);
            EntityData entityData = container.getData(collectingDataRelation, action);
            entityData = component.processComponentData(entityData, action, collectingDataRelation);

            IComponentCustomExtension componentCustomExtension = component.getComponentCustomExtension();
            if (componentCustomExtension != null) {
                componentCustomExtension.afterProcessComponentData(action, entityData);
            }
            doAction(action, entityData);
        }
    }
    //endregion
}
