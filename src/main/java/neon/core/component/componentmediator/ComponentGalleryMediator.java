/*
 * Connects a GalleryView control to the component framework. It sets gallery-specific attributes
 * from string values and loads images into the gallery when an assign-value action targets the
 * image collection. It also opens a photo-history screen when the control's history button is
 * clicked. The no-argument initialize attaches two listeners: the history click listener, and a
 * visibility listener that refreshes the gallery whenever its window becomes visible. Actions go
 * first to the shared common handler, and any action it does not take is rejected with a
 * translated error.
 */
package neon.core.component.componentmediator;

import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.common.service.binary.BinaryFileCollection;
import zallatia.controls.IApplication;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.gallery.GalleryView;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.action.ActionAssignValue;
import neon.core.entity.PhotoHistoryContext;

public class ComponentGalleryMediator extends NeoNComponentObjectMediator {
    /**
     * Container id under which the history data is stored and the matching activity is started;
     * both calls in the click listener use this same id, so the started container can look up its
     * data.
     */
    public static final int HistoryPhotoListContainerId = 1354;

    public void doAction(Action action, EntityData data) throws Exception {
        // The gallery defines no actions of its own, so every action the common handler does not
        // consume reaches the default branch and throws.
        if (!doCommonAction(action, data)) {
            switch (ActionType.getType(action.getActionTypeId())) {
                default:
                    throw new Exception(Dictionary.getInstance().translate("12b45737-bf6b-48db-9cb0-a8f642daf750", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }
    }

    final OnSingleClickListener _historyButtonClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            final IApplication applicationContext = (IApplication) _control.getContext().getApplicationContext();
            // The data is registered with the application before startActivity, so it is already
            // in place under HistoryPhotoListContainerId when the history container starts.
            EntityData n2PhotoHistoryContextData = prepareData();
            applicationContext.addContainerData(HistoryPhotoListContainerId, n2PhotoHistoryContextData);
            applicationContext.startActivity(HistoryPhotoListContainerId, null, false);
        }
    };

    public Object getObject() {
        return _control;
    }

    public void setObject(Object value) {
        _control = (GalleryView) value;
    }

    public void initialize(IControlContainer container, LayoutData layoutData) throws Exception {
        // The no-argument initialize runs first, so the listeners are attached before the layout
        // properties are applied.
        initialize();
        setLayoutProperties(container, layoutData);
    }

    public void setObjectProperty(int attributeTypeId, String value) throws LibraryException {
        Attribute type = Attribute.getType(attributeTypeId);

        // Only attributes the shared control handler does not accept reach the gallery switch; an
        // attribute unknown to both ends in a LibraryException.
        if (!setControlProperty(type, value)) {

            GalleryView control = (GalleryView) _control;

            switch (type) {
                case GalleryImageHeight:
                    // Non-numeric text makes parseInt throw NumberFormatException, so "120" sets
                    // an item height of 120 while "120px" fails.
                    int height = Integer.parseInt(value);
                    control.setItemHeight(height);
                    break;
                case EmptyInfoText:
                    control.setEmptyInfoText(value);
                    break;
                case VisibileWhenEmpty:
                    boolean v = BooleanTools.getBooleanValue(value);
                    if (v)
                        control.showEmptyMessage();
                    else
                        control.hideEmptyMessage();
                    break;
                case HideHistoricalPicturesButton:
                    // Only a true value changes anything: it hides the history button, while false
                    // leaves the current visibility as it is.
                    boolean hide = BooleanTools.getBooleanValue(value);
                    if (hide)
                        control.setPhotoHistoryVisibility(false);
                    break;
                default:
                    throw new LibraryException(Dictionary.getInstance().translate("f5f6404a-d3e7-4294-9c29-863efcc08c4d", "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
            }
        }
    }

    @Override
    protected void assignValue(ActionAssignValue action, EntityData data) throws Exception {
        // Only the image-collection element is handled here; every other element goes to the base
        // implementation.
        if (action.getElementId() == Attribute.ImageCollection.getValue()) {
            //  wykonywane przenoszenie obrazów do kontrolki
            if (data != null) {
                Object value = data.getFirstDataValue();
                // Null data, or a first value that is not a BinaryFileCollection, is ignored
                // without error and leaves the current images in place.
                if (value instanceof BinaryFileCollection) {
                    GalleryView control = getControl();
                    control.setImageData((BinaryFileCollection) value);
                }
            }
        }
        else
            super.assignValue(action, data);
    }

    @Override
    protected void initialize() throws Exception {
        super.initialize();

        final GalleryView control = getControl();

        // With no control set, neither the history listener nor the visibility listener is
        // attached.
        if (control != null) {
            control.setOnHistoryButtonClickListener(_historyButtonClickListener);

            control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {
                @Override
                public void windowVisibilityChanged(boolean visibility) throws Exception {
                    if (visibility)
                        control.refresh();
                }
            });
        }
    }

    private GalleryView getControl() {
        return (GalleryView) _control;
    }

    private EntityData prepareData() {
        EntityData data = new EntityData();

        // When the control has no history context, the returned EntityData stays empty but is
        // still passed on to the history screen.
        PhotoHistoryContext photoHistoryContext = (PhotoHistoryContext) getControl().getPhotoHistoryContext();
        if (photoHistoryContext != null)
            photoHistoryContext.fillEntityData(data);

        return data;
    }
}
