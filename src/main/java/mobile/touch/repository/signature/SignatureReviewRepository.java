/*
 * Loads the signature review rows for one signable object. getData picks the signature-supporting
 * element out of the supplied entity data, binds its assignment and object identifiers into one
 * fixed SQL query, and wraps the returned table as IData. The result holds one row per recorded
 * signature of each collection definition assigned to that assignment, with a computed row type
 * and lack reason. The database connector is taken once in the constructor and shared by every
 * call.
 */
package mobile.touch.repository.signature;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.DbType;
import zallatia.data.IData;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.controls.signaturebag.ISignatureSupport;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;

import neon.core.repository.GenericDataDbRepository;

public class SignatureReviewRepository
    extends GenericDataDbRepository
{
    /**
     * RowTypeId is 3 whenever a lack reason exists, either as free text or from the lack-reason
     * table, and otherwise 1 for origins 3 and 4 or 2 for origins 1, 2 and 5. For example, an
     * origin-3 signature with no lack reason gets RowTypeId 1 and a PartyRoleName, but gets 3 once
     * LackReason is set. LackReason prefers the signature's own text over the lookup name. The
     * thumbnail is reached through attribute values keyed by the signature id with entity id 464.
     * Rows are ordered by collection definition id, then signature definition id.
     */
    private static final String SelectQuery = "SELECT scd.SignatureCollectionDefinitionId, scd.DisplayName as CollectionDefinitionDisplayName, sd.SignatureDefinitionId, sd.Name as DefinitionName, sd.SignatureOriginId, " +
            "CASE WHEN sd.SignatureOriginId IN (3,4) THEN pr.Name ELSE null END as PartyRoleName, avb.Thumbnail as SignatureImage, " +
            "CASE WHEN s.LackReason IS NOT NULL OR slr.Name IS NOT NULL THEN 3 " +
                "WHEN sd.SignatureOriginId IN (3,4) THEN 1 " +
                "WHEN sd.SignatureOriginId IN (1,2,5) THEN 2 END as RowTypeId, " +
            "CASE WHEN s.LackReason IS NOT NULL THEN s.LackReason " +
                "WHEN slr.Name IS NOT NULL THEN slr.Name END as LackReason " +
            "FROM dbo_SignatureCollectionDefinition scd " +
            "JOIN dbo_SignatureDefinition sd ON sd.SignatureCollectionDefinitionId = scd.SignatureCollectionDefinitionId " +
            "JOIN dbo_SignatureCollectionAssignment sca ON sca.SignatureCollectionDefinitionId = scd.SignatureCollectionDefinitionId " +
            "JOIN dbo_SignatureCollection sc ON sc.SignatureCollectionDefinitionId = scd.SignatureCollectionDefinitionId AND sc.EntityId = @EntityId AND sc.EntityElementId = @EntityElementId " +
            "JOIN dbo_Signature s ON s.SignatureCollectionId = sc.SignatureCollectionId AND s.SignatureDefinitionId = sd.SignatureDefinitionId " +
            "LEFT OUTER JOIN dbo_PartyRole pr ON s.SignedByPartyRoleId = pr.PartyRoleId " +
            "LEFT OUTER JOIN dbo_AttributeValue av ON av.EntityElementId = s.SignatureId AND av.EntityId = 464 " +
            "LEFT OUTER JOIN dbo_AttributeValueBinary avb ON av.AttributeValueId = avb.AttributeValueId " +
            "LEFT OUTER JOIN dbo_SignatureLackReason slr ON slr.SignatureLackReasonId = s.SignatureLackReasonId " +
            "WHERE sca.EntityId = @AssignmentEntityId AND sca.EntityElementId = @AssignmentEntityElementId " +
            "ORDER BY 1, 3 ";

    /**
     * Resolved once when the class loads; used as the entity key when reading DocumentDefinitionId
     * from the request's data collection.
     */
    private static final Entity DocumentDefinitionEntity = EntityType.DocumentDefinition.getEntity();

    private final IDbConnector _connector;

    public SignatureReviewRepository(RepositoryIdentity repositoryIdentity)
            throws Exception
    {
        super(repositoryIdentity);

        // Fetched once per repository instance, so every getData call on this instance runs
        // through the same connector.
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    /**
     * The sort and filter managers are never read; row order comes only from the query's ORDER BY.
     */
    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        ISignatureSupport signatureSupport = this.getSignatureSupportEntity(entityData);

        DbExecuteSingleQuery query = this.prepareQuery(signatureSupport);

        DataTable dataTable = this._connector.executeDataTable(query);
        IData result = new Data(dataTable);
        return result;
    }

    @Override
    public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
            throws Exception
    {
        // Passes null sort and filter managers, which the full overload never reads.
        return this.getData(clientInformation, entityData, null, null);
    }

    //region PrivateMethods

    private DbParameterSingleValue createParameter(String name, DbType type, Object value)
    {
        DbParameterSingleValue parameter = new DbParameterSingleValue(name, type, value);
        return parameter;
    }

    /**
     * Walks the elements in iteration order and keeps the first ISignatureSupport. Throws
     * LibraryException when none qualifies.
     */
    private ISignatureSupport getSignatureSupportEntity(EntityData entityData)
            throws LibraryException
    {
        ISignatureSupport signatureSupport = null;
        Iterator<IEntityElement> entityElementIterator = entityData.getEntityElementEntryIterator().iterator();

        // The loop ends as soon as a candidate is held, so any later elements are not inspected.
        while (signatureSupport == null && entityElementIterator.hasNext() == true)
        {
            IEntityElement entityElement = entityElementIterator.next();

            if (entityElement instanceof ISignatureSupport)
            {
                signatureSupport = (ISignatureSupport)entityElement;

                // Only elements whose object entity is a Document go through the definition check;
                // any other signature support is used as found.
                if (signatureSupport.getObjectEntityId().intValue() == EntityType.Document.getValue())
                {
                    Object documentDefinitionId = entityData.getEntityValueFromDataCollection("DocumentDefinitionId", DocumentDefinitionEntity);
                    // The value read from the data collection must be an Integer, because it is
                    // cast to Integer when compared.
                    if (documentDefinitionId != null && signatureSupport instanceof BasicDocument)
                    {
                        BasicDocument document = (BasicDocument) signatureSupport;
                        Integer documentDefinitionIdFromEntity = document.getDocumentDefinitionId();

                        // Example: the document has definition 5 but the data collection says 7,
                        // so the related availability-check document is used instead of this one.
                        if (documentDefinitionIdFromEntity.equals((Integer) documentDefinitionId) == false)
                        {
                            // If this returns null, signatureSupport is null again and the loop
                            // goes on to the next element.
                            signatureSupport = document.getRelatedAvailabilityCheckDocument();
                        }
                    }
                }
            }
        }

        // The error text goes through the dictionary, using the given key and the built-in default
        // message.
        if (signatureSupport == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("b00731e0-d205-4eb2-ad4d-9c68d8432614", "Nie odnaleziono wymaganych danych w dostarczonych danych", ContextType.Error));
        }

        return signatureSupport;
    }

    private DbExecuteSingleQuery prepareQuery(ISignatureSupport signatureSupport)
    {
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(SelectQuery);

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Values are bound by the parameter name string, not by the local variable name. The
        // assignment placeholders take the signature entity ids, which select the collection
        // assignment in the WHERE clause.
        DbParameterSingleValue entityId = this.createParameter("@AssignmentEntityId", DbType.Integer, signatureSupport.getSignatureEntityId());
        parameterList.add(entityId);

        DbParameterSingleValue entityElementId = this.createParameter("@AssignmentEntityElementId", DbType.Integer, signatureSupport.getSignatureEntityElementId());
        parameterList.add(entityElementId);

        // The object placeholders take the object ids, which limit the signature collections to
        // this one object.
        DbParameterSingleValue assignmentEntityId = this.createParameter("@EntityId", DbType.Integer, signatureSupport.getObjectEntityId());
        parameterList.add(assignmentEntityId);

        DbParameterSingleValue assignmentEntityElementId = this.createParameter("@EntityElementId", DbType.Integer, signatureSupport.getObjectEntityElementId());
        parameterList.add(assignmentEntityElementId);

        query.setParameterList(parameterList);

        return query;
    }

    //endregion
}
