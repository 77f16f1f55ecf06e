/*
 * Mediates an ExpandablePanel that hosts containers. It forwards clicks and back presses to the
 * component, opens child containers inside itself or inside another component's view group, and
 * maps string attributes onto header, background, expansion and action-bar icon settings.
 * handleAutoBinding chooses the expansion state and keeps it in _expanded, which initialize then
 * applies. openContainer records opened containers in the inherited cache, so a container reopened
 * by id is shown again rather than added a second time.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import zallatia.common.BooleanTools;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.OpenedContainerInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ExpandablePanel;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnSingleClickListener;

import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;

public class ComponentExpandablePanelMediator extends ComponentContainerOpenerMediator {

    /**
     * Expansion chosen by auto-binding. It is false until handleAutoBinding sets it, and
     * initialize applies whatever value it holds at that moment.
     */
    private boolean _expanded;

    /**
     * The panel has no actions of its own, so anything doCommonAction does not handle throws.
     */
    @Override
    public void doAction(Action action, EntityData autoBindingEntityData) throws Exception {
        if (!doCommonAction(action, autoBindingEntityData)) {
            throw new Exception(Dictionary.getInstance().translate("dcabf2b3-eee2-4439-ac26-4e4bfc1bb3c4", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    @Override
    public Object getObject() {
        return _control;
    }

    @Override
    public void setObject(Object control) {
        _control = (ExpandablePanel) control;

    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData parentLayoutData) throws Exception {
        ExpandablePanel panel = getControl();

        initialize();

        // The click listener is attached only if the panel is clickable at this point; this
        // mediator adds none if the panel becomes clickable later.
        if (panel.isClickable()) {
            panel.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // onSingleClick cannot throw checked exceptions, so failures go to
                    // ExceptionHandler instead of leaving the click handler.
                    try {
                        passActionToComponent(ObservableActionType.Click);
                    } catch (Exception ex) {
                        ExceptionHandler.handleException(ex);
                    }
                }
            });
        }

        attachBackClickListener();

        panel.setExpanded(_expanded);

        setLayoutProperties(controlContainer, parentLayoutData);

        // A panel with no parent view hides the title of its container window.
        if (getControl().getParent() == null) {
            showTitle(false);
        }
    }

    @Override
    public void openContainer(int containerId, int containerComponentId, IControlContainer containerControl) {
        OpenedContainerInfo openedContainerInfo = findContainerInCache(containerId);
        IComponent container = getComponent().getContainer().getComponent(containerComponentId);
        ViewGroup viewGroup = (ViewGroup) container.getComponentObjectMediator().getObject();
        // ukrycie wszystkich kontenerów
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);

            child.setVisibility(View.GONE);
        }

        if (openedContainerInfo != null) {
            ((IControl) openedContainerInfo.getContainerControl()).setVisible(true);
        } else {
            openedContainerInfo = new OpenedContainerInfo(containerControl, containerId, (IControlContainer) viewGroup);

            _containerCollection.add(openedContainerInfo);
            viewGroup.addView((View) containerControl);
        }

        // A relayout is requested so the visibility changes and any added view take effect.
        viewGroup.requestLayout();
    }

    @Override
    public void openNewContainer(int containerId, int containerComponentId, IControlContainer containerControl) {
        ViewGroup container = (ViewGroup) this.getObject();

        container.removeAllViews();
        container.addView((View) containerControl);
    }

    @Override
    public void openNewContainerAndDuplicate(int containerId, int containerComponentId, IControlContainer containerControl) {
        openNewContainer(containerId, containerComponentId, containerControl);
    }

    @Override
    public void setObjectProperty(int attribute, String attributeValue) throws Exception {
        Attribute objectAttribute = Attribute.getType(attribute);

        if (!setControlProperty(objectAttribute, attributeValue)) {
            boolean isDone = true;
            ExpandablePanel panel = getControl();

            if (attributeValue != null) {
                switch (objectAttribute) {
                    case TextColor:
                        // Color and size go through Integer.decode, so decimal, 0x and # hex forms
                        // are accepted; for instance #FF0000 gives 16711680. The value must fit a
                        // signed int.
                        panel.setHeaderTextColor(Integer.decode(attributeValue));
                        break;
                    case TextSize:
                        panel.setHeaderTextSize(Integer.decode(attributeValue));
                        break;
                    case TextValue:
                        panel.setHeaderText(attributeValue);
                        break;
                    case BackgroundStyle:
                        // The style arrives as an integer code and is turned into a drawable built
                        // for the panel's context.
                        BackgroundStyle backgroundStyle = BackgroundStyle.getType(Integer.parseInt(attributeValue));
                        Drawable backgroundDrawable = BackgroundFactory.createBackgroundDrawable(panel.getContext(), backgroundStyle, 0);
                        panel.setBackground(backgroundDrawable);
                        break;
                    case Expanded:
                        panel.setExpanded(BooleanTools.getBooleanValue(attributeValue));
                        break;
                    case IconInActionBar:
                        // Sets the icon in the activity's action bar, whose custom view must
                        // implement IActionBarCustomView. The value is an image id resolved
                        // through getDrawable.
                        ActionBar actionBar = getActivity().getActionBar();
                        IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
                        int imageId = Integer.parseInt(attributeValue);
                        Drawable actionBarImage = getDrawable(imageId);
                        actionBarCustomView.setIcoImage(actionBarImage);
                        break;
                    default:
                        isDone = false;
                        break;
                }
            }

            if (!isDone) {
                throw new LibraryException(Dictionary.getInstance().translate("af6f5974-0f4d-40d7-a112-d034d58b472c", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    @Override
    protected void handleAutoBinding(IComponent component, IEntityElement entity) throws Exception {
        EntityState entityState = entity.getState();
        _expanded = (entityState != EntityState.New);

        ExpandablePanel expandablePanel = getControl();
        if (expandablePanel != null) {
            expandablePanel.setExpanded(_expanded);
        }
    }

    /**
     * Registers a back handler on the hosting activity, whose context must implement IActivity.
     * The handler forwards BackClick and reports the press as handled only when the component has
     * a command for that action; otherwise it returns false.
     */
    private void attachBackClickListener() {
        ExpandablePanel expandablePanel = getControl();
        Context context = expandablePanel.getContext();
        IActivity iActivity = (IActivity) context;
        iActivity.setOnBackButtonPressed(new OnBackButtonPressed() {
            @Override
            public boolean pressed() throws Exception {
                IComponent component = getComponent();
                boolean isActionAvailable = component.isCommandForAction(ObservableActionType.BackClick.getValue());
                if (isActionAvailable) {
                    passActionToComponent(ObservableActionType.BackClick);
                }
                return isActionAvailable;
            }
        });
    }

    private ExpandablePanel getControl() {
        return (ExpandablePanel) _control;
    }

    /**
     * Shows or hides the title of the window that holds this component's container.
     */
    private void showTitle(Boolean shouldShow) {
        IContainerWindow containerWindow = getComponent().getContainer().getContainerWindow();
        containerWindow.showTitle(shouldShow);
    }
}
