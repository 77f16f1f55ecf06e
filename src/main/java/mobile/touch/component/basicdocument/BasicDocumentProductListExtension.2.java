package mobile.touch.component.basicdocument;

import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.OnClearQuantityAllVisibleLines;
import zallatia.controls.multirowlist.OnFoundedItem;
import zallatia.controls.multirowlist.OnScannedCode;
import zallatia.data.DataRow;
import zallatia.data.IDataRowChanged;
import java.util.List;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.OnApplySuggestedPromotion;
import mobile.touch.domain.entity.document.OnCalculatePromotion;
import mobile.touch.domain.entity.document.OnClearLine;
import mobile.touch.domain.entity.document.OnValueChanged;

/**
 * Keeps one handler object per document or list event, so each stays referenced for as long as
 * this extension lives.
 */
public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
    private final OnValueChanged _onPositionSupplierChanged;
    /**
     * Not final, unlike most handlers here, so it may be reassigned after construction.
     */
    private OnValueChanged _onAddLine;
    private final OnValueChanged _onAccruedPriceBenefitChanged;

    private final OnValueChanged _onInventoryEntryChanged;

    private List<DataRow> _rowsToRefreshWasInscpectedFilter;

    private final OnFoundedItem _foundedItem;

    private final OnScannedCode _scannedCode;

    private final OnApplySuggestedPromotion _onApplySuggestedPromotion;

    private final IDataRowChanged _dataRowChanged;

    private final OnClearLine _onClearLine;

    private final OnValueChanged _onModifyQuantity;

    /**
     * Not final either, so it may be replaced after construction.
     */
    private OnClearQuantityAllVisibleLines _onClearQuantityAllVisibleLines;

    private final OnCalculatePromotion _onCalculatePromotion;

    private final OnSelectedChanged _selectedChanged;

    private final OnValueChanged _onAccruedGiftBenefitCollectionChanged;

    private final OnValueChanged _onSupplierChanged;

    /**
     * Package-private rather than private, so other classes in this package can read the detail
     * level directly.
     */
    final DocumentDetailLevel _detailLevel;

}
