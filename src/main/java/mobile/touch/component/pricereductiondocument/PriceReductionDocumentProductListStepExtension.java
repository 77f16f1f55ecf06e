/*
 * Overrides the base step extension's document lookup. It reads the static data of the container
 * component and stores the first element found into the inherited _document, preferring the
 * PriceReductionDocument entity.
 */
package mobile.touch.component.pricereductiondocument;

import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;

import mobile.touch.component.basicdocument.DocumentProductListStepExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;

public class PriceReductionDocumentProductListStepExtension
	extends DocumentProductListStepExtension
{
	private static final Entity DocumentEntity = EntityType.Document.getEntity();
	private static final Entity PriceReductionDocumentEntity = EntityType.PriceReductionDocument.getEntity();

	// ======== PUBLIC SECTION ========

	public PriceReductionDocumentProductListStepExtension(IComponent component) throws LibraryException
	{
		super(component);
	}
	
	// ======= PROTECTED METHODS SECTION ========

	// Finds current document in the static data of the container component.
	@Override
	protected void findDocumentEntity() throws LibraryException
	{
		IComponent modal = this.getComponent().getContainer().getContainerComponent();
		EntityData modalData = modal.getStaticComponentData();

		_document = (Document)modalData.getFirstElement(PriceReductionDocumentEntity);

		// Falls back to the generic Document entity when no PriceReductionDocument element is
		// present; if neither is found, _document stays null.
		if (_document == null)
		{
			_document = (Document)modalData.getFirstElement(DocumentEntity);
		}
	}
}
