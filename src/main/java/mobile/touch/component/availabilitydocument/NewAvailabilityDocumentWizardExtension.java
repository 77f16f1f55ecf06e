/*
 * Locates, for the new availability check document wizard, the document line list inside the step
 * that holds it, and that list's custom extension. Both methods take the same path. They find the
 * step component by id in this component's container and take the container the step has opened.
 * In it they look first for the list used with multiplication and then for the list without it, so
 * whichever variant was opened is found. getProductList reports each missing piece with a
 * translated LibraryException, whereas getProductListExtension returns null instead of failing.
 */
package mobile.touch.component.availabilitydocument;

import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;

import neon.core.component.componentmediator.ComponentStepMediator;

/**
 * Rozszerzenie komponentu zestawu dla dodawania nowych dokumentów badania dostępności. 
 * Rozszerzenie pozwala na wywołanie pewnych metod z komponentu listy pozycji, który 
 * jest otwierany uwarunkowaniu od tego, czy dokument wymagający określenia mnożności, czy
 * dokument niewymagający określenia mnożności.
 */
public class NewAvailabilityDocumentWizardExtension
    extends AvailabilityDocumentWizardExtension
{
    /** Identyfikator komponentu listy pozycji dokumentu badania dostępności wymaganymi mnożnościami. */
    private static final int DocumentProductListWithMultiplicationIdentifier = 28376;
    /** Identyfikator komponentu listy pozycji dokumentu badania dostępności bez wymaganych mnożności. */
    private static final int DocumentProductListWithoutMultiplicationIdentifier = 28757;
    /** Identyfikator kroku z listą pozycji dokumentu. */
    private static final int ProductListStepIdentifier = 28746;

    /**
     * Konstruktor.
     * @param component Komponent.
     * @throws LibraryException Wyjątek biblioteczny.
     */
    public NewAvailabilityDocumentWizardExtension(IComponent component)
        throws LibraryException
    {
        super(component);
    }

    /**
     * Returns the MultiRowList control of the line list. With no component attached it returns
     * null without searching.
     */
    @Override
    protected MultiRowList getProductList()
        throws Exception
    {
        MultiRowList productList = null;

        if (_component != null)
        {
            IComponent stepComponent =
                _component.getContainer().getOriginalComponent(ProductListStepIdentifier);

            // A missing step ends the lookup with a LibraryException. Its message is translated
            // through Dictionary from a fixed key with a Polish fallback text.
            if (stepComponent == null)
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "f093393c-daf2-45e0-9f93-5c719a7d5358",
                    "Nie znaleziono komponentu kroku z listą pozycji dokumentu badania!",
                    ContextType.Error));
            }

            // The step's mediator is cast to ComponentStepMediator, because that type gives access
            // to the container the step has opened.
            ComponentStepMediator stepComponentObjectMediator =
                (ComponentStepMediator) stepComponent.getComponentObjectMediator();

            IContainer listContainer = stepComponentObjectMediator.getOpenedContainer();
            // When the step reports no opened container, the else branch below throws instead of
            // returning null.
            if (listContainer != null)
            {
                IComponent listComponent =
                    listContainer.getOriginalComponent(DocumentProductListWithMultiplicationIdentifier);
                // The two list ids are tried in a fixed order: 28376 (with multiplication) first,
                // then 28757 (without). If a container held both, the first would be returned.
                if (listComponent == null)
                {
                    listComponent =
                        listContainer.getOriginalComponent(DocumentProductListWithoutMultiplicationIdentifier);
                }

                // Reached only when neither list id is present in the opened container.
                if (listComponent == null)
                {
                    throw new LibraryException(Dictionary.getInstance().translate(
                        "d09eeadb-d2f4-4454-8735-2067ecfd9b88",
                        "Nie znaleziono komponentu listy pozycji dokumentu badania!",
                        ContextType.Error));
                }

                ComponentObjectMediator componentObjectMediator = listComponent.getComponentObjectMediator();

                productList = (MultiRowList) componentObjectMediator.getObject();
            }
            else
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "8bc5953e-1fc2-4958-bea7-b6e4d34f8788",
                    "Nie znaleziono zawartości kroku z listą pozycji dokumentu badania!",
                    ContextType.Error));
            }
        }

        return productList;
    }

    /**
     * Follows the same path as getProductList but never throws. A missing step, opened container
     * or list leaves the result null, and callers have to allow for that.
     */
    @Override
    protected IComponentCustomExtension getProductListExtension()
    {
        IComponentCustomExtension productListExtension = null;

        if (_component != null)
        {
            IContainer container = _component.getContainer();
            IComponent stepComponent =
                container.getOriginalComponent(ProductListStepIdentifier);
            if (stepComponent != null)
            {
                ComponentObjectMediator componentObjectMediator =
                    stepComponent.getComponentObjectMediator();
                // This cast assumes the step's mediator is a ComponentStepMediator; any other
                // mediator type raises ClassCastException here.
                ComponentStepMediator stepComponentObjectMediator =
                    (ComponentStepMediator) componentObjectMediator;

                IContainer listContainer = stepComponentObjectMediator.getOpenedContainer();
                if (listContainer != null)
                {
                    // Same lookup order as in getProductList: the multiplication list first, then
                    // the list without multiplication.
                    IComponent listComponent =
                        listContainer.getOriginalComponent(DocumentProductListWithMultiplicationIdentifier);
                    if (listComponent == null)
                    {
                        listComponent =
                            listContainer.getOriginalComponent(DocumentProductListWithoutMultiplicationIdentifier);
                    }

                    if (listComponent != null)
                    {
                        // The list's extension is returned as the generic interface, without
                        // checking its concrete type; it may itself be null.
                        productListExtension = listComponent.getComponentCustomExtension();
                    }
                }
            }
        }

        return productListExtension;
    }
}
