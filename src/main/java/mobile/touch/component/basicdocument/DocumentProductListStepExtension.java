/*
 * Prepares a document product-list step. After its children are initialized, it sets the clear
 * option on the supplier and sales-promotion combo boxes. On the first such call, if the document
 * has no pre-header step, it also loads product scope and budget data and fires refresh
 * observations at related components. The document is found at construction from the container
 * component's static data. It tries a basic document first, then an availability-check document,
 * then a plain document, and may stay null.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.combobox.ComboBox;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

/**
 * This class contains implementation of DocumentProductListStepExtension
 */
public class DocumentProductListStepExtension
        extends BaseComponentCustomExtension
{
    /**
     * Original ids of components that refreshStepIfNeeded sends value-changed observations to.
     */
    private static final int BUTTON_DOCUMENT_AVAILABILITY_COMPONENT_IDENTIFIER = 14182;
    private static final int MENU_ITEM_GRANTED_BENEFITS_COMPONENT_IDENTIFIER = 6742;
    private static final int MENU_ITEM_IN_PROMOTION_COMPONENT_IDENTIFIER = 6743;
    private static final int MENU_ITEM_PROMOTION_CARD_COMPONENT_IDENTIFIER = 6748;

    /**
     * Original ids of combo boxes in this container. The second sales-promotion id is tried only
     * when the first is not found.
     */
    private static final int SUPPLIER_FROM_LIST_POSITION_IDENTIFIER = 17749;
    private static final int SALES_PROMOTIONLIST_FROM_LIST_POSITION_IDENTIFIER = 135769;
    private static final int SALES_PROMOTIONLIST2_FROM_LIST_POSITION_IDENTIFIER = 135906;

    /**
     * The document may be null. Every use checks for that first.
     */
    protected Document _document;

    /**
     * Keeps the data load and refresh to one run per instance, even when afterInitializeChildren
     * is called again.
     */
    private boolean _didInvokeAfterInitializeChildren;

    /**
     * Creates instance of <code>DocumentProductListStepExtension</code>.
     *
     * @param component Component object.
     */
    public DocumentProductListStepExtension(IComponent component) throws LibraryException
    {
        super(component);

        // The container component's static data must exist when the extension is created.
        this.findDocumentEntity();
    }

    //region BaseComponentCustomExtension

    @Override
    public void afterAction(EntityData contextData, int actionTypeId) throws Exception
    {
    }

    @Override
    public void afterInitialization() throws Exception
    {
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        if (this._component != null)
        {
            IContainer container = this._component.getContainer();
            IComponent supplierOriginalFromListPositionComponent = container.getOriginalComponent(DocumentProductListStepExtension.SUPPLIER_FROM_LIST_POSITION_IDENTIFIER);

            if (supplierOriginalFromListPositionComponent != null)
            {
                ComboBox supplierFromListPositionComboBox = (ComboBox) supplierOriginalFromListPositionComponent
                        .getComponentObjectMediator().getObject();
                if (supplierFromListPositionComboBox != null && this._document != null)
                {
                    // Clearing the supplier stays allowed only while
                    // isSupplierInventoryStateAndNarrowingOrStateVerification returns false.
                    boolean enableClear = !this._document.isSupplierInventoryStateAndNarrowingOrStateVerification();
                    supplierFromListPositionComboBox.setEnableClear(enableClear);
                }
            }

            IComponent salesPromotionFromListPositionComponent = container.getOriginalComponent(DocumentProductListStepExtension.SALES_PROMOTIONLIST_FROM_LIST_POSITION_IDENTIFIER);
            if (salesPromotionFromListPositionComponent == null)
            {
                salesPromotionFromListPositionComponent = container.getOriginalComponent(DocumentProductListStepExtension.SALES_PROMOTIONLIST2_FROM_LIST_POSITION_IDENTIFIER);
            }

            if (salesPromotionFromListPositionComponent != null)
            {
                ComboBox salesPromotionListComboBox = (ComboBox) salesPromotionFromListPositionComponent
                        .getComponentObjectMediator().getObject();
                if (salesPromotionListComboBox != null)
                {
                    // Clearing the sales promotion is always disabled, whichever of the two ids
                    // was found.
                    salesPromotionListComboBox.setEnableClear(false);
                }
            }
        }

        if (!this._didInvokeAfterInitializeChildren)
        {
            // The flag is set before the refresh, so a nested call made during the refresh cannot
            // start a second one.
            this._didInvokeAfterInitializeChildren = true;
            this.refreshStepIfNeeded();
        }
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData contextData, Action action) throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> observation) throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData contextData, int actionTypeId)
    {
    }

    //endregion

    //region Other methods

    /**
     * Find document in static data of container component.
     *
     * @throws LibraryException
     */
    protected void findDocumentEntity() throws LibraryException
    {
        EntityData componentData = _component.getContainer().getContainerComponent().getStaticComponentData();
        // Lookup order: basic document, then availability-check document, then plain document.
        this._document = (Document) componentData.getFirstElement(EntityType.BasicDocument.getEntity());
        if (this._document == null)
        {
            this._document = (Document) componentData.getFirstElement(EntityType.AvailabilityCheckDocument.getEntity());
            if (this._document == null)
            {
                this._document = (Document) componentData.getFirstElement(EntityType.Document.getEntity());
            }
        }
    }

    /**
     * Loads document data and refreshes the step and its related components when the document has no pre-header step.
     */
    private void refreshStepIfNeeded() throws Exception
    {
        if (this._document != null)
        {
            // A document with a pre-header step skips all loading and refreshing here.
            boolean hasFirstStep = this._document.shouldShowPreHeader();

            if (!hasFirstStep)
            {
                // Scope and budget data are prepared before the observations below fire.
                this._document.determineProductScope();
                this._document.loadAllBudgetData();

                // The result of this observation decides whether the position list is refreshed
                // directly later on.
                boolean executed = executeObservation(_component, ObservableActionType.RefreshSharedData.getValue(),
                        ActionType.RefreshStaticData.getValue());

                // The same value-changed / assign-value pair is sent to the availability button
                // and to each of the three menu items.
                executeObservation(BUTTON_DOCUMENT_AVAILABILITY_COMPONENT_IDENTIFIER,
                        ObservableActionType.ValueChanged.getValue(), ActionType.AssignValueTo.getValue());

                executeObservation(MENU_ITEM_GRANTED_BENEFITS_COMPONENT_IDENTIFIER,
                        ObservableActionType.ValueChanged.getValue(), ActionType.AssignValueTo.getValue());
                executeObservation(MENU_ITEM_IN_PROMOTION_COMPONENT_IDENTIFIER,
                        ObservableActionType.ValueChanged.getValue(), ActionType.AssignValueTo.getValue());
                executeObservation(MENU_ITEM_PROMOTION_CARD_COMPONENT_IDENTIFIER,
                        ObservableActionType.ValueChanged.getValue(), ActionType.AssignValueTo.getValue());

                // Refresh the position list only if no observation was executed for this step.
                if (!executed && this._component.getOriginalId() == 2560)
                {
                    // Applies only to the step with original id 2560. Its position list is looked
                    // up in the same container and refreshed only if found.
                    IComponent positionListComponent = this._component.getContainer().getOriginalComponent(2561);

                    if (positionListComponent != null)
                    {
                        positionListComponent.executeAction(ObservableActionType.Refresh.getValue());
                    }
                }
            }
        }
    }

    //endregion
}
