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
 * Abstract, with an empty body: any interface method the superclass leaves unimplemented must come
 * from concrete subclasses. The annotation only silences Android lint's SparseArray suggestion
 * here.
 */
@SuppressLint("UseSparseArrays")
public abstract class Document
    extends BudgetAttributeSupport implements IActivityExecution, IBudgetFactSupport, ISignatureSupport, IAddressCollectionSupport, 
    IDocumentRoleSupport, IPrintSupport, DerivedDocumentSupport, CommandMultiplicationProvider, CommandMultiplicationSupport
{
    
}
