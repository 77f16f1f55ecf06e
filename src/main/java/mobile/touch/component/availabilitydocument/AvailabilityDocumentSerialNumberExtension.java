/*
 * Decides, once the serial-number component is initialized, whether its barcode text box may be
 * edited or scanned into. It reads the first availability check document line from the container
 * component's static data and takes that line's document. It then looks up an application
 * parameter for the document's definition and client party role. Editing and the scan button are
 * turned off only when that parameter is true and the document has a QR code pattern; in that case
 * the selected line, if it is an AvailabilityCheckDocumentLineEx, is also marked to lock serial
 * number edits.
 */
package mobile.touch.component.availabilitydocument;

import zallatia.common.BooleanTools;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.barcode.BarcodeTextBox;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;

/**
 * Rozszerzenie komponentu edycji numeru seryjnego dla dokumentu badania dostępności.
 */
public class AvailabilityDocumentSerialNumberExtension
        extends BaseComponentCustomExtension
{
    /**
     * Konstruktor.
     * @param component Komponent, do którego podpięte będzie to rozszerzenie.
     */
    public AvailabilityDocumentSerialNumberExtension(IComponent component)
    {
        super(component);
    }

    /**
     * Runs after the component is initialized. With no component attached nothing happens, and the
     * text box keeps its own enabled state.
     */
    @Override
    public void afterInitialization() throws Exception
    {
        if (_component != null)
        {
            ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();
            // The mediator's object is cast to BarcodeTextBox, so this extension works only on a
            // component whose control is a barcode text box.
            BarcodeTextBox barcodeTextBox = (BarcodeTextBox) componentObjectMediator.getObject();

            EntityData element;
            Integer documentDefinitionId = null; 
            String barCodeScannerPattern = null;
            AvailabilityCheckDocument document = null;

            // The document is found through the container component's static data, not through
            // this component's own data. With no data or no matching line, document stays null,
            // both flags stay false and the box stays editable.
            element = _component.getContainer().getContainerComponent().getStaticComponentData();
            if (element != null)
            {
                AvailabilityCheckDocumentLine line = (AvailabilityCheckDocumentLine)
                        element.getFirstElement(EntityType.AvailabilityCheckDocumentLine.getEntity());
                if(line != null)
                {
                    document = line.getAvailabilityCheckDocument();
                    documentDefinitionId = document.getDocumentDefinitionId();
                }
                if(document != null)
                {
                    barCodeScannerPattern = document.getQrCodePattern();
                }

            }

            // Defaults to false, so a missing document never locks the field.
            boolean lockEditFieldsFromScannerParameter = false;
            if (document != null)
            {
                AppParameterValueManager appParamMan = AppParameterValueManager.getInstance();
                IAppParameterValue appParamValue =
                    appParamMan.getAppParameterValue(Integer.valueOf(22) , documentDefinitionId, document.getClientPartyRoleId());

                String value = appParamValue.getValue();
                lockEditFieldsFromScannerParameter = BooleanTools.getBooleanValue(value);
            }

            // Both conditions must hold. For example, a true parameter with no QR pattern gives
            // false, so the box stays editable and scannable.
            boolean lockEditFieldsFromScanner = (lockEditFieldsFromScannerParameter && barCodeScannerPattern != null);

            // The scan button and text entry are switched together: both off when locked, both on
            // otherwise.
            barcodeTextBox.setEnableScanButton(!lockEditFieldsFromScanner);
            barcodeTextBox.setEnabled(!lockEditFieldsFromScanner);

            if(lockEditFieldsFromScanner)
            {
                if(document != null)
                {
                    DocumentLine selectedLine = document.getSelectedDocumentLine();
                    // Only the extended line type carries the lock flag. Other selected line
                    // types, or no selected line, are left unchanged.
                    if(selectedLine instanceof AvailabilityCheckDocumentLineEx)
                    {
                        AvailabilityCheckDocumentLineEx availLine = (AvailabilityCheckDocumentLineEx) selectedLine;
                        availLine.setLockSerialNumberEdit(lockEditFieldsFromScanner);
                    }
                }
            }
        }
    }

    /**
     * This override and the ones below add no behaviour to the base hooks.
     */
    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        // Returns null instead of new component data.
        return null;
    }

    @Override
    public void beforeAction(EntityData componentData, Action action)
    {
    }

    /**
     * Returns false for every action id, so this extension replaces no action.
     */
    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    @Override
    public void afterAction(EntityData componentData, int actionId)
    {
    }

    @Override
    public void replacedDoAction(EntityData componentData, int actionId)
    {
    }

    @Override
    public void afterInitializeChildren()
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> executedActions)
    {
    }
}
