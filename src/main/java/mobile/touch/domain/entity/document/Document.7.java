package mobile.touch.domain.entity.document;

import android.annotation.SuppressLint;
import zallatia.common.print.IPrintSupport;
import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.entity.addresscollection.IAddressCollectionSupport;
import mobile.touch.domain.entity.budget.BudgetAttributeSupport;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.communication.IActivityExecution;
import mobile.touch.domain.entity.document.deriveddocument.DerivedDocumentSupport;
import neon.core.component.CommandMultiplicationProvider;
import neon.core.component.CommandMultiplicationSupport;
import neon.core.entity.IDocumentRoleSupport;

/**
 * Silences Android lint's advice to swap Integer-keyed HashMaps for SparseArray. The class
 * declares no members, so any interface methods not inherited from BudgetAttributeSupport must
 * come from concrete subclasses.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document
    extends BudgetAttributeSupport
    implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
}
