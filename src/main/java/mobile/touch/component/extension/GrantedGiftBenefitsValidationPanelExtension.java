/*
 * Intercepts the save and end buttons of a validation panel that edits a document's granted gift
 * benefits. The constructor finds the BasicDocument in the container's static data.
 * afterInitialization swaps in the two listeners defined here, and afterInitializeChildren finds
 * the gift benefits list extension. Saving re-checks the benefit restriction against the
 * document's benefit copy and keeps the panel open while the same restriction still fails;
 * otherwise the copy is applied and the panel persisted. Ending drops the copy, then calls the
 * panel's previous end listener.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.ValidationPanel;
import zallatia.controls.wizard.OnEndClicked;
import zallatia.controls.wizard.OnSaveClicked;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.salespromotion.SalesPromotionBenefitRestrictionDefinition;

public class GrantedGiftBenefitsValidationPanelExtension extends BaseComponentCustomExtension
{
    /**
     * Identifier that afterInitializeChildren looks up in the container; the component found there
     * must carry a GrantedGiftBenefitsListExtension, since its extension is cast to that type.
     */
    private final static int GrantedGiftBenefitsListIdentifier = 6849;

    private final static Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    private final static Entity DocumentEntity = EntityType.Document.getEntity();

    private OnSaveClicked _onSaveClicked;
    private OnEndClicked _onEndClicked;
    private ValidationPanel _control;
    private BasicDocument _document;
    private GrantedGiftBenefitsListExtension _grantedGiftBenefitsListExtension;
    /**
     * The panel's end listener from before the swap; endClicked calls it last so the panel's own
     * end handling still runs.
     */
    private OnEndClicked _originalEndListener;
    private boolean _extensionInitialized;

    /**
     * Set to true when a save is refused and never reset here, so a later save that passes still
     * applies the copy and marks the restriction dialog as opened.
     */
    boolean _wasInvalidRestriction;

    public GrantedGiftBenefitsValidationPanelExtension(IComponent component)
    {
        super(component);

        _onSaveClicked = new OnSaveClicked()
        {
            @Override
            public void saveClicked()
                    throws Exception
            {
                // Saving re-checks only when a restriction was already invalid and the list
                // extension is known.
                if (_document != null)
                {
                    SalesPromotionBenefitRestrictionDefinition salesPromotionBenefitRestrictionDefinition = _document.getInvalidRestrictionDefinition();
                    boolean wasInvalidRestriction = salesPromotionBenefitRestrictionDefinition != null;

                    if (wasInvalidRestriction && _grantedGiftBenefitsListExtension != null)
                    {
                        // The check runs on the edited copy of the gift benefits; a non-zero
                        // result is handed to the list as the message to show.
                        int benefitRestriction = _document.checkBenefitRestriction(_document.getGiftBenefitsCopy(), true);
                        // Saving is refused only if the definition read after the check equals the
                        // one read before it. The early return skips persisted, so the panel stays
                        // open.
                        if (benefitRestriction != 0 && salesPromotionBenefitRestrictionDefinition.equals(_document.getInvalidRestrictionDefinition()))
                        {
                            _wasInvalidRestriction = true;
                            _grantedGiftBenefitsListExtension.setupMessage(benefitRestriction);
                            _grantedGiftBenefitsListExtension.setupColumns();
                            _document.onGiftBenefitsChanged();

                            return;
                        }
                    }

                    // The copy replaces the applied benefits if a restriction was invalid on this
                    // save or any earlier save was refused; otherwise it is left unapplied.
                    if (_wasInvalidRestriction || wasInvalidRestriction)
                    {
                        _document.useGiftBenefitsFromCopy();
                    }

                    _document.onGiftBenefitsChanged();
                    _document.setWasSalesPromotionRestrictionDialogOpened(_wasInvalidRestriction || wasInvalidRestriction);
                    _document.setShowModifiedMessage(false);
                    _control.persisted();
                }
                else
                {
                    _control.persisted();
                }
            }
        };

        _onEndClicked = new OnEndClicked()
        {
            @Override
            public void endClicked(boolean successful)
                    throws Exception
            {
                if (_document != null)
                {
                    // The copy is dropped on every end, and on failure the dialog-opened flag
                    // written by a save is cleared.
                    _document.clearBenefitsCopy();
                    if (!successful)
                    {
                        _document.setWasSalesPromotionRestrictionDialogOpened(false);
                    }
                }

                if (_originalEndListener != null)
                {
                    _originalEndListener.endClicked(successful);
                }
            }
        };

        try
        {
            // A Document entity is kept only if it is a BasicDocument; any exception leaves the
            // document null, and then save just persists.
            EntityData entityData = component.getContainer().getContainerComponent().getStaticComponentData();
            _document = ((BasicDocument) entityData.getFirstElement(BasicDocumentEntity));
            if (_document == null)
            {
                Document document = (Document) entityData.getFirstElement(DocumentEntity);
                if (document instanceof BasicDocument)
                {
                    _document = (BasicDocument) document;
                }
            }
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }
    }

    @Override
    public void afterAction(EntityData entityData, int actionTypeId)
            throws Exception
    {
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // The guard makes the swap happen once, so the saved original is the listener the panel
        // had before this extension's own.
        if (!_extensionInitialized)
        {
            ComponentObjectMediator mediator = _component.getComponentObjectMediator();
            _control = (ValidationPanel) mediator.getObject();
            _originalEndListener = _control.getOnEndClicked();
            _control.setOnEndClicked(_onEndClicked);
            _control.setOnSaveClicked(_onSaveClicked);

            _extensionInitialized = true;
        }
    }

    @Override
    public void afterInitializeChildren()
            throws Exception
    {
        IComponent component = _component.getContainer().getOriginalComponent(GrantedGiftBenefitsListIdentifier);
        // The field stays null until this runs, and until then save skips the restriction
        // re-check.
        _grantedGiftBenefitsListExtension = (GrantedGiftBenefitsListExtension) component.getComponentCustomExtension();
    }

    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData entityData)
            throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
            throws Exception
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> list)
            throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {
    }
}
