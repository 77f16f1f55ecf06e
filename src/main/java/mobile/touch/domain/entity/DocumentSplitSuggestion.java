/*
 * Entity element holding one split suggestion for a document: the document id, a party role, a
 * product catalog entry, a quantity, and its own id. New instances start with every field at zero.
 * find loads a stored one by its DocumentSplitSuggestionId.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class DocumentSplitSuggestion extends TouchEntityElement {

    /**
     * One Entity built from the DocumentSplitSuggestion type value, shared by the constructor and
     * find.
     */
    private static final Entity ENTITY = new Entity(EntityType.DocumentSplitSuggestion.getValue());
    /**
     * Primitive ints, so an unset field reads as 0 rather than null.
     */
    private int _documentId;
    private int _documentSplitSuggestionId;
    private int _partyRoleId;
    private int _productCatalogEntryId;
    private int _quantity;

    public DocumentSplitSuggestion() {
        super(ENTITY);
    }

    /**
     * Wraps the id in a single-key identity and casts the finder's result. A result of another
     * type throws ClassCastException, while null passes through as null.
     */
    public static DocumentSplitSuggestion find(int identifier) throws Exception {
        EntityIdentity entityIdentity = new EntityIdentity("DocumentSplitSuggestionId", identifier);
        return (DocumentSplitSuggestion) EntityElementFinder.find(entityIdentity, ENTITY);
    }

    public int getDocumentId() {
        return _documentId;
    }

    public void setDocumentId(int value) {
        _documentId = value;
    }

    public int getDocumentSplitSuggestionId() {
        return _documentSplitSuggestionId;
    }

    public void setDocumentSplitSuggestionId(int value) {
        _documentSplitSuggestionId = value;
    }

    public int getPartyRoleId() {
        return _partyRoleId;
    }

    public void setPartyRoleId(int value) {
        _partyRoleId = value;
    }

    public int getProductCatalogEntryId() {
        return _productCatalogEntryId;
    }

    public void setProductCatalogEntryId(int value) {
        _productCatalogEntryId = value;
    }

    public int getQuantity() {
        return _quantity;
    }

    public void setQuantity(int value) {
        _quantity = value;
    }

}
