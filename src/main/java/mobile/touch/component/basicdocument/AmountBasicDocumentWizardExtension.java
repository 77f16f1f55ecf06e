/*
 * Finds, for the basic document wizard variant with amounts, the document line list and its
 * extension inside the step that holds the line list. Each method looks up the step by id in this
 * component's container and takes the container the step has opened. It searches that container
 * for the list with multiplicities before the list without them. A missing step or list throws a
 * translated LibraryException, while a step with no opened container yields null.
 * getProductListExtension also requires the list extension to exist and to be a
 * BasicDocumentProductListExtension.
 */
package mobile.touch.component.basicdocument;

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
 * Rozszerzenie komponentu zestawu dla dokumentów podstawowych w wersji z określaniem ilości,
 * umożliwiające wywoływanie pewnych akcji na komponencie listy pozycji dokumentu.
 */
public class AmountBasicDocumentWizardExtension
    extends BasicDocumentWizardExtension
{
    /** Identyfikator kroku listy pozycji dokumentu. */
    private static final int ProductListStepIdentifier = 27077;
    /** Identyfikator komponentu listy pozycji dokumentu z mnożnościami. */
    private static final int DocumentProductMultiplicityListIdentifier = 26713;
    /** Identyfikator komponentu listy pozycji dokumentu bez mnożności. */
    private static final int DocumentProductWithoutMultiplicityListIdentifier = 27119;

    /**
     * @see BasicDocumentWizardExtension
     */
    public AmountBasicDocumentWizardExtension(IComponent component)
        throws Exception
    {
        super(component);
    }

    /**
     * Returns null with no component attached, or when the step has no opened container. Unlike a
     * missing step or a missing list, those cases do not throw.
     */
    @Override
    protected MultiRowList getProductList()
        throws Exception
    {
        MultiRowList productList = null;

        if (_component != null)
        {
            IContainer container = _component.getContainer();
            IComponent stepComponent =
                container.getOriginalComponent(ProductListStepIdentifier);

            // A missing step is reported with a LibraryException whose message is translated
            // through Dictionary from a fixed key.
            if (stepComponent == null)
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "160bdaaf-c326-41be-9314-a46380bf91c9",
                    "Nie znaleziono komponentu kroku z listą pozycji dokumentu!",
                    ContextType.Error));
            }

            ComponentObjectMediator componentObjectMediator =
                stepComponent.getComponentObjectMediator();

            // Cast to ComponentStepMediator to reach the container the step has opened. A step
            // with any other mediator type fails here with ClassCastException.
            ComponentStepMediator stepComponentObjectMediator =
                (ComponentStepMediator) componentObjectMediator;

            IContainer listContainer = stepComponentObjectMediator.getOpenedContainer();
            if (listContainer != null)
            {
                // The list with multiplicities (26713) is tried first, and the one without (27119)
                // only when it is absent. A container holding both would therefore return the
                // former.
                IComponent listComponent =
                    listContainer.getOriginalComponent(DocumentProductMultiplicityListIdentifier);
                if (listComponent == null)
                {
                    listComponent =
                        listContainer.getOriginalComponent(DocumentProductWithoutMultiplicityListIdentifier);
                }

                if (listComponent == null)
                {
                    throw new LibraryException(Dictionary.getInstance().translate(
                        "23e430d7-3109-47b4-a548-f26894062d90",
                        "Nie znaleziono komponentu listy pozycji dokumentu!",
                        ContextType.Error));
                }

                // The mediator variable is reused for the list component, and its object is cast
                // to MultiRowList.
                componentObjectMediator = listComponent.getComponentObjectMediator();

                productList = (MultiRowList) componentObjectMediator.getObject();
            }
        }

        return productList;
    }

    /**
     * The return type is narrowed to BasicDocumentProductListExtension. This override therefore
     * checks the extension's type instead of passing on whatever the list carries.
     */
    @Override
    protected BasicDocumentProductListExtension getProductListExtension()
        throws Exception
    {
        BasicDocumentProductListExtension result = null;

        if (_component != null)
        {
            IComponent stepComponent =
                _component.getContainer().getOriginalComponent(ProductListStepIdentifier);

            // Uses the same key and message as getProductList, so both methods report a missing
            // step identically.
            if (stepComponent == null)
            {
                throw new LibraryException(Dictionary.getInstance().translate(
                    "160bdaaf-c326-41be-9314-a46380bf91c9",
                    "Nie znaleziono komponentu kroku z listą pozycji dokumentu!",
                    ContextType.Error));
            }

            ComponentStepMediator componentObjectMediator =
                (ComponentStepMediator) stepComponent.getComponentObjectMediator();

            IContainer listContainer = componentObjectMediator.getOpenedContainer();
            // A step with no opened container leaves result null without an error.
            if (listContainer != null)
            {
                IComponent listComponent =
                    listContainer.getOriginalComponent(DocumentProductMultiplicityListIdentifier);
                if (listComponent == null)
                {
                    listComponent =
                        listContainer.getOriginalComponent(DocumentProductWithoutMultiplicityListIdentifier);
                }

                if (listComponent == null)
                {
                    throw new LibraryException(Dictionary.getInstance().translate(
                        "23e430d7-3109-47b4-a548-f26894062d90",
                        "Nie znaleziono komponentu listy pozycji dokumentu!",
                        ContextType.Error));
                }

                IComponentCustomExtension extension = listComponent.getComponentCustomExtension();

                // There are two separate checks, so the messages differ for no extension at all
                // and for an extension of another type. Without the instanceof check, the cast
                // below would throw ClassCastException instead of a translated error.
                if (extension == null)
                {
                    throw new LibraryException(Dictionary.getInstance().translate(
                        "ac45f465-5cb9-4986-bef6-5633680ac4cb",
                        "Nie znaleziono rozszerzenia komponentu listy pozycji dokumentu!",
                        ContextType.Error));
                }

                if (!(extension instanceof BasicDocumentProductListExtension))
                {
                    throw new LibraryException(Dictionary.getInstance().translate(
                        "b71ded02-63b7-4c30-8b2e-5abe5e9ebc40",
                        "Niewłaściwe rozszerzenie komponentu listy pozycji dokumentu!",
                        ContextType.Error));
                }

                result = (BasicDocumentProductListExtension) extension;
            }
        }

        return result;
    }
}
