/*
 * Builds a name/value table that summarizes a document: one row per party role with the party's
 * name, then its attributes arranged by classification, all under one translated information
 * group. getData takes the Document from the request data; when the request carries a document
 * definition id that differs from the BasicDocument's own, it summarizes the related
 * availability-check document instead. createData adds the columns, the party rows and the
 * attribute rows, in that order.
 */
package mobile.touch.repository.document;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeManyOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeOneOfManyValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentPartySummary;
import mobile.touch.repository.BaseNameValueRepository;

import neon.core.entity.NeonEntityElement;

public class BasicDocumentSummaryRepository
        extends BaseNameValueRepository
{
    private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();
    private static final Entity DocumentEntity = EntityType.Document.getEntity();

    /**
     * The group label is translated once, when the class is loaded.
     */
    private static final String INFORMATION_GROUP = Dictionary.getInstance().translate("3d618c14-6ab3-4858-b601-385d7ecdab0e", "Informacje dodatkowe", ContextType.UserMessage);


    public BasicDocumentSummaryRepository(RepositoryIdentity repositoryIdentity)
    {
        super(repositoryIdentity);
    }


    @Override
    public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager)
            throws Exception
    {
        Document document = (Document)entityData.getFirstElement(DocumentEntity);
        boolean readFromRelatedDocument = false;

        Object documentDefinitionIdentity = entityData.getEntityValueFromDataCollection("DocumentDefinitionId", DocumentDefinitionEntity);
        // For example, a request definition id of 12 on a document with definition 12 summarizes
        // the document itself, while 15 switches to its related availability-check document; a
        // non-BasicDocument or a missing id also summarizes the document itself.
        if (documentDefinitionIdentity != null && document instanceof BasicDocument)
        {
            Integer documentDefinitionId = (Integer) documentDefinitionIdentity;
            Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();

            if (documentDefinitionIdFromEntity.equals(documentDefinitionId))
                readFromRelatedDocument = false;
            else
                readFromRelatedDocument = true;
        }

        Document sourceDocument;

        if (readFromRelatedDocument)
            sourceDocument = ((BasicDocument)document).getRelatedAvailabilityCheckDocument();
        else
            sourceDocument = document;

        // The instanceof test above is false for null, so a missing document reaches this check
        // and raises a translated error.
        if (document == null)
            throw new LibraryException(Dictionary.getInstance().translate("da95eb0e-6bf0-425a-9c2c-617f0c0caafa", "Nie odnaleziono encji Document w żądanych danych"  , ContextType.Error));

        IData result = this.createData(sourceDocument);

        return result;
    }


    /**
     * Attributes are gathered as one-of-many, then simple, then many-of-many values and handed to
     * createRowsByClassification together, with Value as the value column.
     */
    protected Data createData(Document document)
            throws Exception
    {
        DataTable dataTable = new DataTable();

        this.createColumns(dataTable, true);

        this.createDocumentPartySummaryRows(dataTable, document);

        List<AttributeValue> attributes = new ArrayList<AttributeValue>();

        Set<Map.Entry<Integer, AttributeOneOfManyValue>> oneOfManyAttributes = document.getOneOfManyAttributes().entrySet();
        for(Map.Entry<Integer, AttributeOneOfManyValue> item : oneOfManyAttributes)
        {
            attributes.add(item.getValue());
        }

        Set<Map.Entry<Integer, AttributeValue>> simpleAttributes = document.getSimpleAttributes().entrySet();
        for(Map.Entry<Integer, AttributeValue> item : simpleAttributes)
        {
            attributes.add(item.getValue());
        }

        Set<Map.Entry<Integer, AttributeManyOfManyValue>> manyOfManyAttributes = document.getManyOfManyAttributes().entrySet();
        for(Map.Entry<Integer, AttributeManyOfManyValue> item : manyOfManyAttributes)
        {
            attributes.add(item.getValue());
        }

        this.createRowsByClassification(dataTable, document.getAttributeEntityId(), document.getAttributeEntityElementId(), attributes, "Value", 1, 1, INFORMATION_GROUP);

        Data data = new Data(dataTable);

        return data;
    }

    private void createDocumentPartySummaryRows(DataTable dataTable, Document document)
            throws Exception
    {
        List<DocumentPartySummary> documentPartySummaryList = document.getDocumentPartySummaryList();

        // A new PartySummaryRepository looks up each name; the row uses the role type name as its
        // label and carries no entity element.
        for(DocumentPartySummary documentPartySummary : documentPartySummaryList)
        {
            String columnName = documentPartySummary.getDocumentRoleTypeName();
            Integer relatedUserId = documentPartySummary.getPartyRoleId();
            PartySummaryRepository partySummaryRepository = new PartySummaryRepository();
            String relatedUserName = partySummaryRepository.getPartyName(relatedUserId);

            this.createRow(dataTable, (NeonEntityElement) null, null, columnName, relatedUserName, null, 1, INFORMATION_GROUP);
        }
    }
}
