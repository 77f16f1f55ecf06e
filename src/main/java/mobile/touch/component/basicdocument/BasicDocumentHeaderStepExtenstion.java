/*
 * Hooks into the wizard step that shows a basic document's header, so that entering and leaving
 * the step switches the document's supplier behaviour. The constructor finds the document in the
 * container component's static data, as a BasicDocument or else as a Document. It also turns on
 * attribute synchronization for new documents and builds a step selection handler.
 * afterInitialization installs that handler on the Step control once and keeps the previous
 * handler, which is still called after this one. Selecting the step makes the supplier required
 * and passes on a static data refresh; leaving it turns that requirement off.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.controls.wizard.OnStepSelectionChanged;
import zallatia.controls.wizard.Step;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;

/**
 * Rozszerzenie kroku z nagłówkiem dokumentu. Zdarzenie na aktywowaniu kroku nagłówka dokumentu
 * zmienia sposób działania kontrolki dostawcy.
 */
public class BasicDocumentHeaderStepExtenstion
    extends BaseComponentCustomExtension
{
    /** Encja dokumentu podstawowego. */
    private static final Entity BasicDocumentEntity = EntityType.BasicDocument.getEntity();
    /** Encja dokumentu.*/
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    /** Dokument podstawowy. */
    private BasicDocument _document;
    /** Zdarzenie na zmianę przejścia kroku. */
    private OnStepSelectionChanged _stepSelectionChanged;
    /** Stary handler zdarzenia na zmianę przejścia kroku. */
    private OnStepSelectionChanged _oldStepSelectionChanged;
    /** Czy inicjalizacja rozszerzenia komponentu została wykonana. */
    private boolean _didInitialized;

    /**
     * @see BaseComponentCustomExtension
     */
    public BasicDocumentHeaderStepExtenstion(IComponent component)
        throws LibraryException
    {
        super(component);

        // The handler runs only after afterInitialization installs it, and by then the constructor
        // below has already set _document.
        _stepSelectionChanged = new OnStepSelectionChanged()
        {
            @Override
            public void selectionChanged(boolean isSelected)
                throws Exception
            {
                // Selecting the step marks the supplier as required and asks the mediator to pass
                // on a static data refresh action. Deselecting only clears the requirement,
                // without a refresh.
                if (isSelected)
                {
                    _document.setSupplierIsRequiredBehaviorForStep(true);
                    _component.getComponentObjectMediator().passRefreshStaticDataAction();
                }
                else
                {
                    _document.setSupplierIsRequiredBehaviorForStep(false);
                }

                // Jeżeli dokument ma określony kontekst dostawcy lub bazuje na stanie magazynowym dostawcy
                if (_document.hasSupplierScope() || _document.isSupplierInventoryStateAndNarrowingOrStateVerification())
                {
                    // When either supplier check on the document holds, the supplier is read-only
                    // exactly while the step is selected and editable again once it is left.
                    _document.setSupplierReadOnly(isSelected);
                }

                // The previous handler is chained after this one, so a handler installed earlier
                // still runs; it is null when the step had none.
                if (_oldStepSelectionChanged != null)
                {
                    _oldStepSelectionChanged.selectionChanged(isSelected);
                }
            }
        };

        findDocumentEntity();

        // Attribute synchronization is switched on only for new documents.
        if (_document.isNew())
        {
            _document.setSynchronizeAttributes(true);
        }
    }

    /**
     * This override and the remaining ones add no behaviour to the base hooks.
     * afterProcessComponentData returns null and isReplaceAction returns false, so no action is
     * replaced.
     */
    @Override
    public void afterAction(EntityData componentData, int actionId)
        throws Exception
    {
    }

    @Override
    public void afterInitialization()
        throws Exception
    {
        // _didInitialized makes this run once. A second run would store this extension's own
        // handler as the old one, and the handler would then call itself.
        if (_component != null && _didInitialized == false)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
            // The mediator's object is cast to Step, so the extension must sit on a wizard step
            // component.
            Step step = (Step) componentObjectMediator.getObject();

            _oldStepSelectionChanged = step.getOnStepSelectionChanged();
            step.setOnStepSelectionChanged(_stepSelectionChanged);

            _didInitialized = true;
        }
    }

    @Override
    public void afterInitializeChildren()
        throws Exception
    {
    }

    @Override
    public void afterObjectPropertiesSet()
        throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action)
        throws Exception
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId)
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> executedActions)
        throws Exception
    {
    }

    /**
     * Wyszukuje encję dokumentu.
     * @throws LibraryException - wyjątek biblioteczny.
     */
    private void findDocumentEntity()
        throws LibraryException
    {
        // The document is read from the container component's static data, not from this step's
        // own data.
        EntityData componentData =
            _component.getContainer().getContainerComponent().getStaticComponentData();
        _document = (BasicDocument) componentData.getFirstElement(BasicDocumentEntity);
        // If no BasicDocument element is present, the first Document element is used and cast to
        // BasicDocument.
        if (_document == null)
        {
            _document = (BasicDocument) componentData.getFirstElement(DocumentEntity);
        }
    }
}
