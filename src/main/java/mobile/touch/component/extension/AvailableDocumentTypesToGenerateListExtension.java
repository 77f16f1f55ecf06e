/*
 * Lets the user pick one document derivation from a multi-row list, then generates the derived
 * document from the source entity shown in the container. A Refresh action, or the first Click
 * when nothing is cached, finds the source through findDerivedDocumentSupportEntity and keeps it
 * in _derivedDocumentSupport. On Click, afterProcessComponentData takes the first selected row's
 * derivation definition and builds the document through the factory for that source. It stores the
 * document in the row, adds it to the component data under Document and under its stereotype's
 * entity type, and finishes the activity as successful. afterInitialization must run before any
 * Click, because it fetches the list control that the click handler reads.
 */
package mobile.touch.component.extension;

import zallatia.common.IActivity;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentStereotype;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentFactory;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import mobile.touch.domain.entity.document.deriveddocument.DocumentDerivationDefinition;
import mobile.touch.domain.entity.document.inventory.InventoryType;

import neon.core.component.ObservableActionType;

public class AvailableDocumentTypesToGenerateListExtension
    extends BaseComponentCustomExtension
{

    /**
     * Set in afterInitialization; the component must have an object mediator whose object is a
     * MultiRowList, or the cast there fails.
     */
    private MultiRowList _control;

    /**
     * Komunikat blokady generowania dokumentu pochodnego z powodu nie przypisania magazynu.
     */
    private static final String NO_INVENTORY_ASSIGNMENT_MESSAGE =
        Dictionary.getInstance().translate("4e4051fc-e8c7-4db1-8675-cc6abdd92813",
            "Brak przypisania podmiotu do magazynu.\nRealizacja zadania nie jest możliwa.\nSkontaktuj się z administratorem.",
            ContextType.UserMessage);

    /**
     * Obiekt, z którego generowane są dokumenty pochodne.
     */
    private DerivedDocumentSupport _derivedDocumentSupport;

    /**
     * Konstruktor.
     * 
     * @param component
     *            Component implementujący interfejs IComponent.
     * @throws LibraryException 
     */
    public AvailableDocumentTypesToGenerateListExtension(IComponent component) throws LibraryException
    {
        super(component);
    }

    @Override
    public void beforeAction(EntityData actionData, Action action)
        throws Exception
    {

        // Only Refresh re-reads the source, and it replaces any cached one. The lookup throws
        // LibraryException when the action data holds no source entity.
        if (action.getActionTypeId() == ObservableActionType.Refresh.getValue())
        {
            _derivedDocumentSupport = findDerivedDocumentSupportEntity(actionData);
        }

    }

    @Override
    public void afterAction(EntityData actionData, int typeId)
        throws Exception
    {

    }

    @Override
    public void afterInitialization()
        throws Exception
    {
        ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
        _control = (MultiRowList)componentObjectMediator.getObject();
    }

    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
        throws Exception
    {
        if (action.getActionTypeId() == ObservableActionType.Click.getValue())
        {
            // Falls back to the container's static data when no Refresh has cached a source. The
            // lookup throws if that data has no source either.
            if (_derivedDocumentSupport == null)
            {
                EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();
                _derivedDocumentSupport = findDerivedDocumentSupportEntity(entityData);
            }

            List<DataRow> selectedItems = _control.getSelectedItems();
            // With no source or an empty selection the click does nothing and the activity stays
            // open. Otherwise only the first selected row is used.
            if (_derivedDocumentSupport != null && !selectedItems.isEmpty())
            {
                DataRow dataRow = selectedItems.get(0);
                DocumentDerivationDefinition documentDerivationDefinition =
                    (DocumentDerivationDefinition)dataRow.getValueAsObject("DocumentDerivationDefinition");

                // A row without a derivation definition also leaves the activity open, because
                // finishing happens inside this branch.
                if (documentDerivationDefinition != null)
                {
                    DocumentDefinition derivedDocumentDefinition =
                        documentDerivationDefinition.getDerivedDocumentDefinition();
                    Integer inventoryTypeId = derivedDocumentDefinition.getInventoryTypeId();
                    // A null id on the definition means no source inventory type, so
                    // InventoryType.find is called only with a non-null id.
                    InventoryType inventoryType = inventoryTypeId == null ? null : InventoryType.find(inventoryTypeId);

                    Integer destinationInventoryTypeId = derivedDocumentDefinition.getValueInventoryTypeId();
                    // The destination type comes from the definition's value inventory type id,
                    // with the same null rule.
                    InventoryType destinationInventoryType =
                        destinationInventoryTypeId == null ? null : InventoryType.find(destinationInventoryTypeId);
                    DerivedDocumentFactory derivedDocumentFactory =
                        DerivedDocumentFactory.getDerivedDocumentFactory(_derivedDocumentSupport);
                    // A null result means no document was produced; the else branch below decides
                    // whether to warn.
                    Document derivedDocument =
                        derivedDocumentFactory.generateDerivedDocument(_derivedDocumentSupport,
                            documentDerivationDefinition, inventoryType, destinationInventoryType, null);

                    if (derivedDocument != null)
                    {
                        boolean isPreviewAvailable;

                        isPreviewAvailable =
                            derivedDocumentFactory.isPreviewAvailable(_derivedDocumentSupport,
                                documentDerivationDefinition);

                        dataRow.setValue("DerivedDocument", derivedDocument);
                        // The document is marked Unchanged while the force-editable flag is set,
                        // and only afterwards switched to New. The flag is therefore set while the
                        // entity is not in the New state.
                        derivedDocument.setState(EntityState.Unchanged);

                        Integer editionLevel = derivedDocument.getUIEditionLevel();

                        // Any non-zero edition level forces the document to be editable.
                        // getUIEditionLevel must not return null, because equals is called on its
                        // result.
                        if (!editionLevel.equals(0))
                        {
                            derivedDocument.setForceEditableDocument(true);
                        }

                        derivedDocument.setState(EntityState.New);

                        // isEditable is 0 whenever no preview is available, whatever the document
                        // reports. Example: a preview is available and getIsEditable() returns 1,
                        // so the result is 1 and the document is not persisted here. With no
                        // preview the result is 0 and the document is persisted at once.
                        int isEditable = isPreviewAvailable ? derivedDocument.getIsEditable() : 0;
                        if (isEditable == 0)
                        {
                            derivedDocument.persist();
                        }

                        componentData.addEntityElement(EntityType.Document.getEntity(), derivedDocument);

                        DocumentStereotype documentStereotype = derivedDocumentDefinition.getDocumentStereotype();
                        // A stereotype outside these five cases adds only the Document entry. A
                        // null stereotype makes the switch throw NullPointerException.
                        switch (documentStereotype)
                        {
                            case BasicDocument:
                                componentData
                                    .addEntityElement(EntityType.BasicDocument.getEntity(), derivedDocument);
                                break;
                            case PriceReduction:
                                componentData.addEntityElement(EntityType.PriceReductionDocument.getEntity(),
                                    derivedDocument);
                                break;
                            case AvailabilityCheckDocument:
                                componentData.addEntityElement(EntityType.AvailabilityCheckDocument.getEntity(),
                                    derivedDocument);
                                break;
                            case AmountDocument:
                                componentData.addEntityElement(EntityType.AmountDocument.getEntity(),
                                    derivedDocument);
                                break;
                            case SettlementDocument:
                                componentData.addEntityElement(EntityType.SettlementDocument.getEntity(),
                                    derivedDocument);
                                break;
                        }

                        // Stores the computed editable flag, the document's generated-message text
                        // and its definition id in the component data, next to the document
                        // entries.
                        componentData.setValue(EntityType.Document.getEntity(), "IsEditable", isEditable);
                        componentData.setValue(EntityType.InfoForUser.getEntity(), "InfoText",
                            derivedDocument.getUIGeneratedDerivedDocumentMessage());
                        componentData.setValue(EntityType.DocumentDefinition.getEntity(), "DocumentDefinitionId",
                            derivedDocument.getDocumentDefinitionId());
                    }
                    else if (inventoryType != null || destinationInventoryType != null)
                    {
                        // The warning is shown only when generation failed and the definition
                        // names a source or destination inventory type. With neither type, a null
                        // document passes without a message.
                        _component.showMessage(NO_INVENTORY_ASSIGNMENT_MESSAGE);
                    }

                    // Runs whether or not a document was produced, so the activity closes in both
                    // cases; the list control's context must be an IActivity.
                    IActivity activity = (IActivity)_control.getContext();
                    activity.setSuccess(true);
                    activity.finish();
                }
            }
        }

        return null;
    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
        throws Exception
    {

    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {

    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    /**
     * Metoda pobierająca z EntityData obiekt, z którego generowane są dokumenty pochodne.
     * 
     * @param entityData
     *            Dane pobierane dla komponentu.
     * @return Obiekt, z którego generowane są dokumenty pochodne.
     * @throws LibraryException
     *             Wyjątek.
     */
    private DerivedDocumentSupport findDerivedDocumentSupportEntity(EntityData entityData)
        throws LibraryException
    {
        // Searches in a fixed order and keeps the first non-null hit: Document, then
        // ConsumerPromotion, then BasicDocument, AvailabilityCheckDocument,
        // PriceReductionDocument, AmountDocument and SettlementDocument, then the SettledDocument
        // value of a settlement document line.
        DerivedDocumentSupport derivedDocumentSupport =
            (DerivedDocumentSupport)entityData.getFirstElement(EntityType.Document.getEntity());
        if (derivedDocumentSupport == null)
        {
            derivedDocumentSupport =
                (DerivedDocumentSupport)entityData.getFirstElement(EntityType.ConsumerPromotion.getEntity());
        }

        if (derivedDocumentSupport == null)
        {
            // These results are cast to Document, so entries under these entity types must hold
            // Document instances.
            derivedDocumentSupport = (Document)entityData.getFirstElement(EntityType.BasicDocument.getEntity());
            if (derivedDocumentSupport == null)
                derivedDocumentSupport =
                    (Document)entityData.getFirstElement(EntityType.AvailabilityCheckDocument.getEntity());
            if (derivedDocumentSupport == null)
                derivedDocumentSupport =
                    (Document)entityData.getFirstElement(EntityType.PriceReductionDocument.getEntity());
            if (derivedDocumentSupport == null)
                derivedDocumentSupport =
                    (Document)entityData.getFirstElement(EntityType.AmountDocument.getEntity());
            if (derivedDocumentSupport == null)
                derivedDocumentSupport =
                    (Document)entityData.getFirstElement(EntityType.SettlementDocument.getEntity());

            if (derivedDocumentSupport == null)
            {
                derivedDocumentSupport =
                    (Document)entityData.getValue(EntityType.SettlementDocumentLine.getEntity(), "SettledDocument");
            }
        }

        if (derivedDocumentSupport == null)
        {
            // Throwing here aborts both the Refresh handling and the Click handling that called
            // this lookup.
            throw new LibraryException(Dictionary.getInstance().translate("0524989f-d48a-4cd1-9223-f5a16305b4ed",
                "Nie odnaleziono encji Document ani ConsumerPromotion w żądanych danych", ContextType.Error));
        }

        // Uzupełnienie EntityData o encję Document.
        if (derivedDocumentSupport instanceof Document)
        {
            // Adds the found document under the Document entity as well. A ConsumerPromotion
            // source is not added.
            entityData.addEntityElement(EntityType.Document.getEntity(), (Document)derivedDocumentSupport);
        }

        boolean readFromRelatedDocument = false;
        Object value =
            entityData.getEntityValueFromDataCollection("DocumentDefinitionId",
                EntityType.DocumentDefinition.getEntity());

        // When DocumentDefinition carries no DocumentDefinitionId, or the source is not a
        // BasicDocument, the found entity is returned unchanged.
        if (value != null)
        {
            if (derivedDocumentSupport instanceof BasicDocument)
            {
                Integer documentDefinitionId = (Integer)value;
                Integer documentDefinitionIdFromEntity =
                    ((BasicDocument)derivedDocumentSupport).getDocumentDefinitionId();

                // Example: a data id of 7 and a document definition id of 7 keep the document,
                // while a data id of 9 switches to its related availability check document. The
                // value must be an Integer and the document's own id must be non-null.
                readFromRelatedDocument = !documentDefinitionIdFromEntity.equals(documentDefinitionId);
            }
        }

        if (readFromRelatedDocument)
        {
            // The returned entity can differ from the one added under Document above.
            derivedDocumentSupport = ((BasicDocument)derivedDocumentSupport).getRelatedAvailabilityCheckDocument();
        }

        return derivedDocumentSupport;
    }
}
