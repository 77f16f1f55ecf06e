/*
 * DerivedDocumentFactory that derives nothing: generating a single document returns null,
 * generating for a support object returns a new empty DerivedDocumentCollection, and the
 * on-request list is a new empty ArrayList. Every argument is ignored, and no method throws
 * despite the throws clauses. Each call returns a fresh collection, so callers can add to it
 * without affecting other callers.
 */
package mobile.touch.domain.entity.document.deriveddocument;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;

import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.inventory.InventoryType;

class NullDerivedDocumentFactory extends DerivedDocumentFactory
{
	@Override
	@Nullable
	public Document generateDerivedDocument(
			@NonNull DerivedDocumentSupport derivedDocumentSupport,
			@NonNull DocumentDerivationDefinition documentDerivationDefinition,
			@Nullable InventoryType inventoryType,
			@Nullable InventoryType valueInventoryType,
			@Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder)
			throws Exception
	{
		// The @Nullable result lets callers treat null as "no document produced".
		return null;
	}

	@Override
	@NonNull
	public DerivedDocumentCollection generateDerivedDocuments(
			@NonNull DerivedDocumentSupport derivedDocumentSupport)
			throws Exception
	{
		return new DerivedDocumentCollection();
	}

	@Override
	@NonNull
	public Collection<DocumentDerivationDefinition>
	getAvailableDocumentTypesToGenerateUponRequestCollection(
			@NonNull DerivedDocumentSupport derivedDocumentSupport,
			boolean onlyFirst)
			throws Exception
	{
		return new ArrayList<>();
	}
}
