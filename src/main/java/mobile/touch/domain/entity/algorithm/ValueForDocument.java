/*
 * Resolves one field of the document that a given document was derived from, as the result of an
 * algorithm. loadParameters reads a field selector from the algorithm's parameter into
 * _documentFieldType. evaluate then switches on that selector to choose one private getter. Until
 * loadParameters has stored a selector, evaluate returns null. Each getter reads from the source
 * document, never from the object passed to evaluate.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.Date;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.salespromotion.SalesPromotionContent;

/**
 * Algorytm zwracający pole dokumentu.
 */
public class ValueForDocument
        extends Algorithm
{
    /**
     * Parameter key passed to getParameter in loadParameters; the attribute entry id stored under
     * this key selects which field evaluate returns.
     */
    private static final int DocumentFieldAttribute = -162;

    /**
     * Attribute entry id copied in loadParameters; it stays null until then, and a null value
     * makes evaluate return null for any input.
     */
    private Integer _documentFieldType;

    public ValueForDocument(int algorithmId, AlgorithmDefinition algorithmDefinition, String message, AttributeValueType valueType)
    {
        super(algorithmId, algorithmDefinition, message, valueType);
    }

    @Override
    public Object evaluate(Object object)
            throws Exception
    {
        Object result = null;

        // A null input, an input that is not a Document, or a document with no derived-from
        // document all give a null result rather than an error.
        if ((this._documentFieldType != null) && (object != null))
        {
            Document document = null;

            if (object instanceof Document)
            {
                // The field comes from the document this one was derived from, not from the passed
                // document itself.
                document = ((Document)object).getDerivedFromDocument();
            }

            if (document != null)
            {
                // Each known entry id maps to exactly one getter; for example, -2942 returns the
                // source document's number.
                switch (this._documentFieldType){
                    case -2945:
                    {
                        result = this.getDocumentTypeName(document);
                        break;
                    }
                    case -2944:
                    {
                        result = this.getDocumentDate(document);
                        break;
                    }
                    case -2942:
                    {
                        result = this.getDocumentNumber(document);
                        break;
                    }
                    case -2943:
                    {
                        result = this.getSalesPromotionName(document);
                        break;
                    }
                    default:
                    {
                        // Reached only once a source document exists, so an unknown selector goes
                        // unreported while inputs yield no source document.
                        throw new LibraryException(
                                Dictionary.getInstance().translate("b9e60ebd-b854-4f1e-969b-4eeead00665f", "Brak parametru dla algorytmu!", ContextType.Error),
                                "Nieznany typ cechy dokumentu.");
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void loadParameters()
            throws LibraryException
    {
        AttributeValue documentFieldTypeAttribute = this.getParameter(ValueForDocument.DocumentFieldAttribute);
        Integer attributeEntryId = documentFieldTypeAttribute.getAttributeEntryId();

        // An empty entry id fails here at load time, so evaluate never runs with a parameter that
        // names no field.
        if (attributeEntryId == null)
        {
            throw new LibraryException(
                    Dictionary.getInstance().translate("20674972-0536-4448-af0d-f6b4a6f48a3c", "Brak parametru dla algorytmu!", ContextType.Error),
                    "Nie określono cechy dokumentu, której wartość mamy zwrócić.");
        }

        this._documentFieldType = attributeEntryId;
    }

    private Object getDocumentDate(Document document){
        // Returns the creation date, not any other date the document may hold.
        return document.getCreateDate();
    }

    private Object getDocumentNumber(Document document){
       return document.getDocumentNumber();
    }

    private Object getDocumentTypeName(Document document){
        DocumentDefinition definition = document.getDocumentDefinition();
        // Returns the definition's name, so documents that share a definition give the same text.
        return definition.getName();
    }

    private Object getSalesPromotionName(Document document)
            throws Exception
    {
        Object result = null;

        // Only a BasicDocument carries a sales promotion. Any other document type, a missing
        // promotion or missing promotion content yields null.
        if (document instanceof BasicDocument)
        {
            BasicDocument basicDocument = (BasicDocument)document;

            SalesPromotion salesPromotion = basicDocument.getSalesPromotion();

            if (salesPromotion != null)
            {
                SalesPromotionContent content = salesPromotion.getContent();

                if (content != null)
                {
                    result = content.getName();
                }
            }
        }

        return result;
    }
}
