/*
 * Sets up the document card's main panel. It links the document to the current communication step,
 * decides from the document stereotype whether the panel title is shown, and hides the card's
 * bottom buttons for amount documents. afterInitialization finds the document, copies the current
 * step of any CommunicationExecution in the container's data onto it, and computes the
 * amount-document flag. afterObjectPropertiesSet recomputes that flag and sets the panel's
 * show-title attribute. afterInitializeChildren uses the flag to hide the bottom buttons
 * component. The panel control is fetched once from the component mediator and kept in _control.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.Panel;
import zallatia.controls.buttons.bottom.BottomButtons;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.communication.CommunicationExecution;
import mobile.touch.domain.entity.communication.CommunicationStep;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentStereotype;

import neon.core.component.componentmediator.ComponentPanelMediator;

public class DocumentCardMainPanelExtension
        extends BaseComponentCustomExtension
{
    /**
     * Identifier of the bottom buttons component, looked up through the container in
     * afterInitializeChildren.
     */
    private static final int DocumentCardBottomButtonsIdentifier = 20995;
    private static final Entity AmountDocumentEntity = EntityType.AmountDocument.getEntity();
    private static final Entity AvailabilityCheckDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
    private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    private static final Entity CommunicationExecutionEntity = EntityType.CommunicationExecution.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();
    private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();
    private static final Entity SettlementDocumentEntity = EntityType.SettlementDocument.getEntity();

    /**
     * Set by findCommunicationExecutionEntity; null when the container component's data holds no
     * communication execution.
     */
    private CommunicationExecution _communicationExecution;
    /**
     * Panel control, filled on the first setupControl call and reused afterwards.
     */
    private Panel _control;
    /**
     * True when the document definition has the AmountDocument stereotype. It is written by
     * afterInitialization and afterObjectPropertiesSet and read by afterInitializeChildren; if
     * neither writer has run, it is false and the bottom buttons stay visible.
     */
    private boolean _isAmountDocument;

    public DocumentCardMainPanelExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // findDocumentEntity throws when no document is found, so the rest of this method uses
        // document without null checks.
        Document document = findDocumentEntity();
        findCommunicationExecutionEntity();

        // Without a communication execution, the document's current step is left as it was.
        if (_communicationExecution != null)
        {
            CommunicationStep currentStep = _communicationExecution.getCurrentStep();
            document.setCurrentStep(currentStep);
        }

        DocumentDefinition documentDefinition = document.getDocumentDefinition();

        // The id is unboxed with intValue, so both the definition and its stereotype id must be
        // present.
        Integer documentStereotypeId = documentDefinition.getDocumentStereotypeId();

        // Example: a definition whose stereotype id equals DocumentStereotype.AmountDocument's
        // value sets the flag to true, which later hides the bottom buttons.
        _isAmountDocument = (documentStereotypeId.intValue() == DocumentStereotype.AmountDocument.getValue());

        // Caches the panel control now so it is ready for the later hooks.
        setupControl();
    }

    @Override
    public void afterAction(EntityData data, int actionType)
            throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
    {
        return null;
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData data, int actionTypeId)
    {

    }

    @Override
    public void beforeAction(EntityData data, Action userAction)
        throws Exception
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {

    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
        Document document = findDocumentEntity();
        boolean showHeader = true;

        if (document != null)
        {
            DocumentDefinition documentDefinition = document.getDocumentDefinition();

            Integer documentStereotypeId = documentDefinition.getDocumentStereotypeId();

            // The flag is recomputed from the same definition, so it holds whichever of the two
            // hooks ran last.
            _isAmountDocument = (documentStereotypeId.intValue() == DocumentStereotype.AmountDocument.getValue());

            // The title is hidden only for an amount document whose IsReview is not 1. Example: an
            // amount document with IsReview 0 hides the title, while the same document with
            // IsReview 1, or any non-amount document, shows it.
            if (_isAmountDocument && document.getIsReview() != 1)
            {
                showHeader = false;
            }
            else
            {
                showHeader = true;
            }
        }

        // The control is cached before it is passed to the mediator below, so the mediator does
        // not receive a null panel when afterInitialization has not run.
        setupControl();

        // The mediator is cast directly, so the component must use a ComponentPanelMediator.
        ComponentPanelMediator mediator = (ComponentPanelMediator) _component.getComponentObjectMediator();
        mediator.setShowTitleAttribute(showHeader, _control);
    }

    @Override
    public void afterInitializeChildren()
    {
        // Only amount documents hide the bottom buttons; other documents leave them as configured.
        if (_isAmountDocument)
        {
            // Looked up through the container by identifier; a missing component, or a component
            // without a control, is skipped silently.
            IComponent component = _component.getContainer().getOriginalComponent(DocumentCardBottomButtonsIdentifier);
            if (component != null)
            {
                ComponentObjectMediator componentObjectMediator = component.getComponentObjectMediator();
                BottomButtons bottomButtons = (BottomButtons) componentObjectMediator.getObject();

                if (bottomButtons != null)
                {
                    bottomButtons.setHardVisible(false);
                }
            }
        }
    }

    //region Rozne funkcje

    /**
     * Szuka w danych statycznych kontenera wykonania komunikacji.
     */
    private void findCommunicationExecutionEntity()
            throws LibraryException
    {
        // Read from the container component's static data, unlike the document, which comes from
        // this component's own data.
        EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();
        _communicationExecution = (CommunicationExecution) entityData.getFirstElement(CommunicationExecutionEntity);
    }

    /**
     * Odnajduje w danych statycznych komponentu encje typu Document. Jesli nie potrafi jej odnalezc to
     * rzuca wyjatkiem.
     *
     * @return Encja Document
     * @throws LibraryException
     */
    private Document findDocumentEntity()
            throws LibraryException
    {
        EntityData entityData = _component.getStaticComponentData();

        // Same lookup chain as in the header panel extension, with one extra fallback at the end.
        Document document = (Document) entityData.getFirstElement(DocumentEntity);
        if (document == null)
        {
            document = (Document) entityData.getFirstElement(BasicDocumentEntity);
            if (document == null)
            {
                document = (Document) entityData.getFirstElement(AvailabilityCheckDocumentEntity);
                if (document == null)
                {
                    document = (Document) entityData.getFirstElement(PriceReductionDocumentEntity);
                    if (document == null)
                    {
                        document = (Document) entityData.getFirstElement(AmountDocumentEntity);
                        if (document == null)
                        {
                            document = (Document) entityData.getFirstElement(SettlementDocumentEntity);
                            if (document == null)
                            {
                                // Last fallback: the SettledDocument value of a
                                // SettlementDocumentLine entity in the same data; only when that
                                // is also missing is the exception raised.
                                document = (Document) entityData.getValue(EntityType.SettlementDocumentLine.getEntity(), "SettledDocument");

                                if (document == null)
                                {
                                    throw new LibraryException(Dictionary.getInstance().translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa",
                                            "Nie odnaleziono encji Document w żądanych danych", ContextType.Error));
                                }
                            }
                        }
                    }
                }
            }

            // Storing the document under the Document entity means one found through any fallback,
            // including the settlement line, is returned by the first lookup next time.
            entityData.addEntityElement(DocumentEntity, document);
        }

        return document;
    }

    private void setupControl()
    {
        // Fetches the panel only once and keeps that first object on later calls; without a
        // component nothing is done and _control stays null.
        if (_component != null && _control == null)
        {
            ComponentObjectMediator mediator = _component.getComponentObjectMediator();
            _control = (Panel) mediator.getObject();
        }
    }

    //endregion
}
