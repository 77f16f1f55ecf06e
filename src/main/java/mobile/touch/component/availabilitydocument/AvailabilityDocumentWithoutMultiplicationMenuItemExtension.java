package mobile.touch.component.availabilitydocument;

import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;

/**
 * Rozszerzenie komponentu listy menu pozycji dokumentu badania dostępności dla listy 
 * zawierającej dokumenty badania dostępności niewymagające określenia mnożności.
 */
public class AvailabilityDocumentWithoutMultiplicationMenuItemExtension
    extends AvailabilityDocumentMenuItemExtension
{
    /** Identyfikator komponentu listy linii dokumentu. */
    private static final int DocumentProductList = 28757;

    /**
     * Konstruktor.
     * @param component Komponent.
     * @throws LibraryException Wyjątek biblioteczny.
     */
    public AvailabilityDocumentWithoutMultiplicationMenuItemExtension(IComponent component)
        throws LibraryException
    {
        super(component);
    }

    /**
     * 28757 is the without-multiplication list id, the same value as
     * DocumentProductListWithoutMultiplicationIdentifier in
     * NewAvailabilityDocumentWizardExtension. Change both together. The list is looked up in this
     * component's own container.
     */
    @Override
    protected MultiRowList getProductList()
    {
        IComponent listComponent =
            _component.getContainer().getOriginalComponent(DocumentProductList);

        ComponentObjectMediator listComponentObjectMediator =
            listComponent.getComponentObjectMediator();

        MultiRowList result = (MultiRowList) listComponentObjectMediator.getObject();

        return result;
    }
}
