/*
 * Decides, once the component is initialized, whether a barcode text box for a serial number may
 * be edited. It finds the BasicDocument in the container component's static data and checks
 * whether the code currently scanned for that document is a QR code that carries a pattern. It
 * combines that with a boolean application parameter looked up for the document definition and
 * client party role. When both hold, the text box and its scan button are disabled, and the
 * selected document line is flagged to lock serial number editing if it is a BasicDocumentLineEx.
 * The other lifecycle hooks do nothing.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.BooleanTools;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityData;
import zallatia.controls.barcode.BarcodeTextBox;
import zallatia.controls.barcodescanner.util.ScannedCode;

import java.util.List;

import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentLine;

public class BasicDocumentSerialNumberExtension
        extends BaseComponentCustomExtension
{
    public BasicDocumentSerialNumberExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterInitialization()
            throws Exception
    {
        // With no component there is no control to configure, so the whole setup is skipped.
        if (_component != null)
        {
            ComponentObjectMediator mediator = _component.getComponentObjectMediator();
            // The mediator's object is cast directly, so this extension only works on a component
            // whose control is a BarcodeTextBox; any other control raises a ClassCastException
            // here.
            BarcodeTextBox control = (BarcodeTextBox) mediator.getObject();

            Integer documentDefinitionId = null;
            String barCodeScannerPattern = null;
            BasicDocument document = null;
            // The document is read from the container component's data, not from this component's
            // own static data.
            EntityData entityData = _component.getContainer().getContainerComponent().getStaticComponentData();
            if (entityData != null)
            {
                document = (BasicDocument) entityData.getFirstElement(EntityType.BasicDocument.getEntity());
                if (document != null)
                {
                    documentDefinitionId = document.getDocumentDefinitionId();
                }

                if (document != null)
                {
                    ScannedCode scannedCode = document.getCurrentlyScannedBarCode();
                    // Only a QR code yields a pattern; an ordinary barcode or no scan at all
                    // leaves the pattern null, which keeps the field editable below.
                    if (scannedCode != null && scannedCode.isQrCode())
                    {
                        barCodeScannerPattern = scannedCode.getQrCodePattern();
                    }
                    else
                    {
                        barCodeScannerPattern = null;
                    }
                }
            }
            // App parameter 22: lock serial number input when filled from a scanned QR code
            IAppParameterValue paramValue = AppParameterValueManager.getInstance().getAppParameterValue(
                    Integer.valueOf(22),
                    documentDefinitionId, document != null ? document.getClientPartyRoleId() : null);
            // With no document, the parameter lookup above is made with null definition and client
            // party role ids.
            String value = paramValue.getValue();
            boolean lockEditFieldsFromScannerParameter = BooleanTools.getBooleanValue(value);

            boolean lockEditFieldsFromScanner = false;

            // Example: the parameter is true and a QR code with a pattern was scanned, so the
            // field locks; the parameter is true with a plain barcode, or false with a QR code, so
            // both controls stay enabled.
            if (lockEditFieldsFromScannerParameter && barCodeScannerPattern != null)
            {
                lockEditFieldsFromScanner = true;
            }

            // Both setters receive the negated flag, so an unlocked field is actively re-enabled
            // rather than left in whatever state it had before.
            control.setEnableScanButton(!lockEditFieldsFromScanner);
            control.setEnabled(!lockEditFieldsFromScanner);

            if (lockEditFieldsFromScanner && document != null)
            {
                DocumentLine selectedLine = document.getSelectedDocumentLine();
                // Only the extended line type carries the lock flag; other line types, or no
                // selected line, are left untouched.
                if (selectedLine instanceof BasicDocumentLineEx)
                {
                    ((BasicDocumentLineEx) selectedLine).setLockSerialNumberEdit(true);
                }
            }
        }
    }

    @Override
    public void afterAction(EntityData data, int actionType)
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
    public void afterObjectPropertiesSet()
            throws Exception
    {

    }

    @Override
    public void beforeAction(EntityData data, Action userAction)
    {

    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
    {

    }

    @Override
    public void afterInitializeChildren()
    {

    }
}
