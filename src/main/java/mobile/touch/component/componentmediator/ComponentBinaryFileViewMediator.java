/*
 * Connects a BinaryFileView control to the component framework by turning entity data into a list
 * of binary files for the view. Actions arrive through doAction; a SetAttribute action sends the
 * entity data through prepareDataSource. prepareDataSource picks a createDataSource overload for
 * each attribute value by its type and joins the results into one list. initialize must run before
 * the control is used: it installs a click listener that reports clicks back to the component,
 * then applies layout. Property updates go through setObjectProperty, which tries the shared
 * control properties first.
 */
package mobile.touch.component.componentmediator;

import android.view.View;

import zallatia.common.IActivity;
import zallatia.common.IControlContainer;
import zallatia.common.component.Action;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.IBinaryFile;
import zallatia.common.layout.LayoutData;
import zallatia.controls.binaryfile.BinaryFileView;
import zallatia.controls.events.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mobile.touch.domain.entity.attribute.AttributeBinaryCollectionValue;
import mobile.touch.domain.entity.attribute.AttributeBinaryValue;
import mobile.touch.domain.entity.attribute.AttributeHTMLValue;
import mobile.touch.domain.entity.attribute.AttributePhotoCollectionValue;
import mobile.touch.domain.entity.attribute.AttributePhotoValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.ObservableActionType;
import neon.core.component.componentmediator.ComponentControlContainerObjectMediator;

/**
 * Component binary file view mediator.
 */
public class ComponentBinaryFileViewMediator
        extends ComponentControlContainerObjectMediator {

    @Override
    public void doAction(Action action, EntityData data)
            throws Exception {
        // The control is fetched before the common actions are tried, so it is cast to
        // BinaryFileView even when doCommonAction handles the action.
        BinaryFileView control = this.getControl();

        if (this.doCommonAction(action, data)) {
            return;
        }

        switch (ActionType.getType(action.getActionTypeId())) {
            // The whole list is rebuilt from the given data on every call. Null data gives an
            // empty list, which clears the view.
            case SetAttribute:

                List<IBinaryFile> dataSource = this.prepareDataSource(data);
                control.setDataSource(dataSource);

                break;

            case ActionTypeSetAlgorithmDefaultValue:

                this.calculateDefaultValue();

                break;


            // Any action that is neither a common action nor one of these two cases throws a
            // translated error.
            default:

                throw new Exception(Dictionary.getInstance()
                        .translate("6e326e1b-3e88-4f9b-b641-6b729733f8b5",
                                "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    @Override
    public Object getObject() {
        return this._control;
    }

    @Override
    public void setObject(Object control) {
        // The cast happens here, so passing anything other than a BinaryFileView fails at once
        // rather than at a later getControl call.
        this._control = (BinaryFileView) control;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData)
            throws Exception {
        BinaryFileView control = this.getControl();

        // The base initialization runs before the listener is attached and before layout is
        // applied.
        this.initialize();

        control.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {

                // The listener cannot throw checked exceptions, so a failure in the component is
                // caught here and passed to the handler.
                try {
                    ComponentBinaryFileViewMediator.this.passActionToComponent(ObservableActionType.Click);
                } catch (Exception exception) {
                    ExceptionHandler.handleException(exception);
                }
            }
        });

        this.setLayoutProperties(controlContainer, layoutData);
    }

    @Override
    public void setObjectProperty(int propertyId, String value)
            throws LibraryException {
        Attribute attribute = Attribute.getType(propertyId);

        // The shared control properties take priority; only attributes they reject reach the
        // switch below.
        if (this.setControlProperty(attribute, value)) {
            return;
        }

        boolean handled = true;

        BinaryFileView control = this.getControl();

        // A null value leaves handled true, so a null is ignored quietly for every attribute,
        // including unsupported ones.
        if (value != null) {

            switch (attribute) {
                case Title:
                    ((IActivity) this._activity).setWindowTitle(value);
                    break;

                case EmptyInfoText:
                    control.setEmptyInfoText(value);
                    break;

                // A non-null value for any other attribute ends in the LibraryException below.
                default:
                    handled = false;
                    break;
            }
        }

        if (!handled) {
            throw new LibraryException(Dictionary.getInstance()
                    .translate("36bad410-3d56-4c8a-ab3d-1d60c5c44f44",
                            "Nieobsługiwany atrybut kontrolki.", ContextType.Error));
        }
    }

    private List<IBinaryFile> createDataSource(AttributeBinaryCollectionValue binaryCollectionValue) {
        List<AttributeBinaryValue> values = binaryCollectionValue.getValue();

        // Copies the values into a new list typed as IBinaryFile, so the view gets its own list
        // and not the attribute's list.
        List<IBinaryFile> result = new ArrayList<>(values);

        return result;
    }

    private List<IBinaryFile> createDataSource(AttributePhotoCollectionValue photoCollectionValue) {
        List<AttributePhotoValue> values = photoCollectionValue.getValue();

        List<IBinaryFile> result = new ArrayList<>(values);

        return result;
    }

    private List<IBinaryFile> createDataSource(AttributeBinaryValue binaryValue) {
        // A single file becomes a list of one, so single and collection attributes feed the view
        // the same way.
        List<IBinaryFile> result = new ArrayList<>(1);
        result.add(binaryValue);

        return result;
    }

    private List<IBinaryFile> createDataSource(AttributeHTMLValue htmlValue) {
        // An HTML presentation value contributes its embedded binary values, each shown as a file.
        List<AttributeBinaryValue> values = htmlValue.getValue();

        List<IBinaryFile> result = new ArrayList<>(values);

        return result;
    }

    private BinaryFileView getControl() {
        return (BinaryFileView) this._control;
    }

    private List<IBinaryFile> prepareDataSource(EntityData data) {
        List<IBinaryFile> result = new ArrayList<>();

        if (data == null) {
            return result;
        }

        // Every element is cast to AttributeValue and switched on its attribute type.
        Collection<IEntityElement> elementCollection = data.getEntityElementEntryIterator();

        for (IEntityElement element : elementCollection) {
            List<IBinaryFile> list = null;

            AttributeValue attributeValue = (AttributeValue) element;

            AttributeValueType type = attributeValue.getAttributeType();

            switch (type) {
                case Binary: {
                    AttributeBinaryValue binaryValue = (AttributeBinaryValue) element;
                    list = this.createDataSource(binaryValue);
                    break;
                }
                case BinaryCollection: {
                    AttributeBinaryCollectionValue binaryCollection = (AttributeBinaryCollectionValue) element;
                    list = this.createDataSource(binaryCollection);
                    break;
                }
                case Photo:
                {
                    AttributePhotoValue photoValue = (AttributePhotoValue) element;
                    // No overload takes AttributePhotoValue directly, so this call binds to
                    // whichever listed overload accepts its type.
                    list = this.createDataSource(photoValue);
                    break;
                }
                case PhotoCollection:
                {
                    AttributePhotoCollectionValue photoCollection = (AttributePhotoCollectionValue) element;
                    list = this.createDataSource(photoCollection);
                    break;
                }
                case HTMLPresentation: {
                    AttributeHTMLValue htmlValue = (AttributeHTMLValue) element;
                    list = this.createDataSource(htmlValue);
                    break;
                }
                // Other attribute types leave list null and add nothing.
                default:
                    break;
            }

            if (list != null) {
                // Results are added in iteration order. For example, a Binary element followed by
                // a PhotoCollection of three photos gives a list of four: the binary file first,
                // then the three photos.
                result.addAll(list);
            }
        }

        return result;
    }
}
