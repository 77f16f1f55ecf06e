/*
 * Stores and looks up party summaries. A summary is a dbo_PartySummary row that holds a party role
 * and an address geo id. A dbo_DocumentPartySummary link row ties a summary, by its
 * PartySummaryId, to an entity, an entity element and a document role type. Each method builds a
 * DbExecuteSingleQuery from one of the static SQL templates, binds named integer parameters and
 * runs it on the one connector fetched in the constructor, which every call on an instance shares.
 * The two create methods draw a fresh id from the table pool and run inside a transaction on that
 * connector. The lookups return one scalar, and update and delete run as plain non-queries.
 */
package mobile.touch.repository.document;

import zallatia.common.CSVUtil;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import neon.core.entity.TablePool;
import neon.core.repository.TablePoolRepository;

public class PartySummaryRepository {

    /**
     * Table names passed to the table pool to draw the next unique id; each must name the table
     * its insert template writes to.
     */
    private static final String TableDocumentPartySummaryName = "dbo_DocumentPartySummary";
    private static final String TablePartySummaryName = "dbo_PartySummary";

    private static final String CreateDocumentPartySummary
            = "insert into dbo_DocumentPartySummary ( " +
                "DocumentPartySummaryId, " +
                "EntityId, " +
                "EntityElementId, " +
                "DocumentRoleTypeId, " +
                "PartySummaryId " +
            ") values ( " +
                "@DocumentPartySummaryId, " +
                "@EntityId, " +
                "@EntityElementId, " +
                "@DocumentRoleTypeId, " +
                "@PartySummaryId " +
            ")";

    private static final String CreatePartySummary
            = "insert into dbo_PartySummary ( " +
                "PartySummaryId, " +
                "PartyRoleId, " +
                "AddressGeoId " +
            ") values ( " +
                "@PartySummaryId, " +
                "@PartyRoleId, " +
                "@AddressGeoId " +
            ")";

    /**
     * Finds the summary linked to one entity, entity element and document role type;
     * getPartyDocumentSummaryId takes the single scalar this yields.
     */
    private static final String SelectDocumentPartySummary
            = "select " +
                "\tdocps.PartySummaryId " +
            "from " +
                "\tdbo_DocumentPartySummary docps " +
            "where " +
                "\tdocps.EntityId = @EntityId " +
                "\tand docps.EntityElementId = @EntityElementId " +
                "\tand docps.DocumentRoleTypeId = @DocumentRoleTypeId";

    private static final String SelectPartyRole
            = "select " +
                    "pars.PartyRoleId " +
              "from " +
                    "dbo_PartySummary pars " +
              "where " +
                    "pars.PartySummaryId = @DocumentPartySummaryId";

    /**
     * Returns a summary id only when the summary carries the given role and also has a link row
     * for the given entity, element and role type; the inner join drops summaries with no such
     * link.
     */
    private static final String SelectPartySummary
            = "select " +
                    "\tpars.PartySummaryId " +
              "from " +
                    "\tdbo_PartySummary pars " +
                    "\tinner join dbo_DocumentPartySummary docps on docps.PartySummaryId = pars.PartySummaryId " +
                        "\t\tand docps.EntityId = @EntityId and docps.EntityElementId = @EntityElementId " +
                        "\t\tand docps.DocumentRoleTypeId = @DocumentRoleTypeId " +
                "where " +
                    "\tpars.PartyRoleId = @PartyRoleId";

    /**
     * Uses the same join but filters by summary id and returns its role, so a summary that exists
     * but is linked to a different triple yields no row.
     */
    private static final String SelectPartyRoleForPartySummary
            = "select " +
                "\tpars.PartyRoleId " +
            "from " +
                "\tdbo_PartySummary pars " +
                "\tinner join dbo_DocumentPartySummary docps on docps.PartySummaryId = pars.PartySummaryId " +
                    "\t\tand docps.EntityId = @EntityId and docps.EntityElementId = @EntityElementId " +
                    "\t\tand docps.DocumentRoleTypeId = @DocumentRoleTypeId " +
            "where " +
                "\tpars.PartySummaryId = @PartySummaryId";

    /**
     * Resolves the primary geo address of the party that owns the given role by joining the role
     * to its party.
     */
    private static final String SelectPartyAddressGeoId
            = "select " +
                "    p.PrimaryGeoAddressId " +
                "from " +
                "    dbo_Party p " +
                "    inner join dbo_PartyRole pr on pr.PartyId = p.PartyId and pr.PartyRoleId = @PartyRoleId";

    /**
     * Overwrites role and address of the summary matched by id; if no row has that id, nothing
     * changes and no error is raised here.
     */
    private static final String UpdatePartySummary
            = "update dbo_PartySummary set " +
            "PartyRoleId = @PartyRoleId, " +
            "AddressGeoId = @AddressGeoId " +
            "where PartySummaryId = @PartySummaryId";

    /**
     * The distinct collapses repeated definition rows that carry the same algorithm id;
     * getDefaultValueAlgorithm reads at most one value from the result.
     */
    private static final String SelectDefaultValueAlgorithmId =
            "select distinct DefaultValueAlgorithmId from dbo_DocumentRoleDefinition " +
                     "where DocumentRoleTypeId = @DocumentRoleTypeId and DocumentDefinitionId = @DocumentDefinitionId";

    private static final String SelectName
            = "select " +
                    " pr.Name " +
            " from " +
                    " dbo_PartyRole pr where pr.PartyRoleId = @PartyRoleId";

    private static final String DeletePartySummaryForDocumentsQuery =
            "DELETE FROM " +
                    "\tdbo_PartySummary WHERE " +
                    "\tPartySummaryId IN (SELECT PartySummaryId FROM dbo_DocumentPartySummary WHERE EntityElementId IN (@DocumentIds) AND EntityId = 114) ";

    /**
     * Shared by all methods; the transactions begun in the create methods are opened and closed on
     * this connector.
     */
    private IDbConnector _connector;

    /**
     * Gets the connector from the database manager singleton; any failure while getting it is
     * thrown from the constructor.
     */
    public PartySummaryRepository() throws Exception {
        this._connector = DataBaseManager.getInstance().getDbManager().getDbConnector();
    }

    /**
     * Inserts a link row that ties partySummaryId to the entity, element and role type, and
     * returns the new link id drawn from the table pool. On any failure it rolls back and
     * rethrows.
     */
    public Integer createPartyDocumentSummary(Integer partySummaryId, int entityId, int entityElementId, int documentRoleTypeId) throws Exception {

        try {

            // Begins before the id is drawn, so a failure anywhere from here to the commit reaches
            // the rollback in the catch.
            this._connector.beginTransaction();

            TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
            TablePool tablePool = tablePoolRepository.getNextUniqueId(PartySummaryRepository.TableDocumentPartySummaryName);
            // The pool value becomes both the new row's key and the return value; e.g. a pool
            // value of 57 inserts DocumentPartySummaryId 57 and returns 57.
            int nextId = tablePool.getTableUniqueId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(PartySummaryRepository.CreateDocumentPartySummary);

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue documentPartySummaryIdParam = new DbParameterSingleValue();
            documentPartySummaryIdParam.setName("@DocumentPartySummaryId");
            documentPartySummaryIdParam.setType(DbType.Integer);
            documentPartySummaryIdParam.addValue(nextId);

            DbParameterSingleValue entityIdParam = new DbParameterSingleValue();
            entityIdParam.setName("@EntityId");
            entityIdParam.setType(DbType.Integer);
            entityIdParam.addValue(entityId);

            DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue();
            entityElementIdParam.setName("@EntityElementId");
            entityElementIdParam.setType(DbType.Integer);
            entityElementIdParam.addValue(entityElementId);

            DbParameterSingleValue documentRoleTypeIdParam = new DbParameterSingleValue();
            documentRoleTypeIdParam.setName("@DocumentRoleTypeId");
            documentRoleTypeIdParam.setType(DbType.Integer);
            documentRoleTypeIdParam.addValue(documentRoleTypeId);

            DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
            partySummaryIdParam.setName("@PartySummaryId");
            partySummaryIdParam.setType(DbType.Integer);
            // partySummaryId is an Integer and is handed to addValue unchecked, so a null reaches
            // the insert as is.
            partySummaryIdParam.addValue(partySummaryId);

            parameterList.add(documentPartySummaryIdParam);
            parameterList.add(entityIdParam);
            parameterList.add(entityElementIdParam);
            parameterList.add(documentRoleTypeIdParam);
            parameterList.add(partySummaryIdParam);

            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            // Captured before the commit, but returned only after the commit succeeds; a throwing
            // commit goes to the catch instead.
            Integer result = nextId;

            this._connector.commitTransaction();

            return result;
        }
        catch (Exception ex) {
            // Undoes the work since beginTransaction, then rethrows the same exception so the
            // caller sees the real cause. If the rollback itself throws, that exception propagates
            // in its place.
            this._connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Inserts a summary row with the given role and address and returns its new id from the table
     * pool, in its own transaction. The result is the PartySummaryId that link rows refer to.
     */
    public Integer createPartySummaryId(int documentPartyRoleId, Integer addressGeoId) throws Exception {

        try {

            this._connector.beginTransaction();

            TablePoolRepository tablePoolRepository = new TablePoolRepository(null);
            TablePool tablePool = tablePoolRepository.getNextUniqueId(PartySummaryRepository.TablePartySummaryName);
            int nextId = tablePool.getTableUniqueId();

            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            query.setQueryTemplate(PartySummaryRepository.CreatePartySummary);

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
            partySummaryIdParam.setName("@PartySummaryId");
            partySummaryIdParam.setType(DbType.Integer);
            partySummaryIdParam.addValue(nextId);

            DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue();
            partyRoleIdParam.setName("@PartyRoleId");
            partyRoleIdParam.setType(DbType.Integer);
            partyRoleIdParam.addValue(documentPartyRoleId);

            DbParameterSingleValue addressGeoIdParam = new DbParameterSingleValue();
            addressGeoIdParam.setName("@AddressGeoId");
            addressGeoIdParam.setType(DbType.Integer);
            // addressGeoId may be null, for instance when getPartyAddressGeoId finds no address,
            // and is bound without a check.
            addressGeoIdParam.addValue(addressGeoId);

            parameterList.add(partySummaryIdParam);
            parameterList.add(partyRoleIdParam);
            parameterList.add(addressGeoIdParam);

            query.setParameterList(parameterList);

            this._connector.executeNonQuery(query);

            Integer result = nextId;

            this._connector.commitTransaction();

            return result;
        }
        catch (Exception ex) {
            // Same rollback-then-rethrow as in createPartyDocumentSummary, so a failed insert
            // leaves no partial row behind.
            this._connector.rollbackTransaction();

            throw ex;
        }
    }

    /**
     * Wraps one id in a list for the batch delete; a null id returns without touching the
     * database.
     */
    public void deletePartySummaryForDocument(Integer documentId)
            throws LibraryException
    {
        if (documentId != null)
        {
            List<Integer> documentIdsList = new ArrayList<Integer>();
            documentIdsList.add(documentId);

            this.deletePartySummaryForDocuments(documentIdsList);
        }
    }

    /**
     * Removes the summaries linked to any of the given documents in one statement, with no
     * transaction of its own.
     */
    public void deletePartySummaryForDocuments(List<Integer> documentsIds)
        throws LibraryException
    {
        // A null or empty list returns at once; an empty list would otherwise leave nothing
        // between the parentheses of IN.
        if (documentsIds != null && !documentsIds.isEmpty())
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
			
            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            // The ids are joined into one text by CSVUtil, and that text is spliced into the SQL
            // in place of @DocumentIds.
            String documentIdText = CSVUtil.arrayListToString(documentsIds);
			
            String queryText = DeletePartySummaryForDocumentsQuery;
            queryText = queryText.replace("@DocumentIds", documentIdText);
			
            query.setQueryTemplate(queryText);
            // The list stays empty because the ids are already part of the query text.
            query.setParameterList(parameterList);
			
            this._connector.executeNonQuery(query);
        }
    }

    /**
     * Returns the default value algorithm id set for a document definition and role type. It
     * returns null when either argument is null or no row matches.
     */
    public Integer getDefaultValueAlgorithm(Integer documentDefinitionId, Integer documentRoleTypeId) throws LibraryException {
        Integer result = null;

        if (documentDefinitionId != null && documentRoleTypeId != null) {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId", DbType.Integer, documentDefinitionId);
            DbParameterSingleValue documentRoleTypeIdParam = new DbParameterSingleValue("@DocumentRoleTypeId", DbType.Integer, documentRoleTypeId);

            parameterList.add(documentDefinitionIdParam);
            parameterList.add(documentRoleTypeIdParam);

            query.setQueryTemplate(PartySummaryRepository.SelectDefaultValueAlgorithmId);
            query.setParameterList(parameterList);

            // The reader is closed only on the path that reaches close below; an exception thrown
            // between here and there skips it.
            IDataReader reader = this._connector.executeReader(query);

            // The column ordinal is resolved once before any row is read, then reused for the
            // read.
            Integer defaultValueAlgorithmIdx = reader.getOrdinal("DefaultValueAlgorithmId");

            // At most one value is taken; when no row is available, result stays null.
            if (reader.nextResult()) {
                result = reader.getNInt32(defaultValueAlgorithmIdx);
            }

            reader.close();
        }

        return result;
    }

    /**
     * Returns the primary geo address id of the party that owns the role, or null for a null role
     * id without querying. The scalar is cast to Integer, so any other column type would throw
     * ClassCastException.
     */
    public Integer getPartyAddressGeoId(Integer documentPartyRoleId) throws LibraryException
    {
        Integer result = null;

        if (documentPartyRoleId != null)
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            // Despite its name, this parameter carries the role id under @PartyRoleId, which is
            // what SelectPartyAddressGeoId filters on.
            DbParameterSingleValue documentPartySummaryIdParam = new DbParameterSingleValue();
            documentPartySummaryIdParam.setName("@PartyRoleId");
            documentPartySummaryIdParam.setType(DbType.Integer);
            documentPartySummaryIdParam.addValue(documentPartyRoleId);

            parameterList.add(documentPartySummaryIdParam);

            query.setQueryTemplate(PartySummaryRepository.SelectPartyAddressGeoId);
            query.setParameterList(parameterList);

            result = (Integer) this._connector.executeScalar(query);
        }
		
        return result;
    }

    /**
     * Looks up the summary linked to the entity, element and role type. All three arguments are
     * primitives, so there is no null guard here.
     */
    public Integer getPartyDocumentSummaryId(int entityId, int entityElementId, int documentRoleTypeId) throws LibraryException {
     
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue entityIdParam = new DbParameterSingleValue();
        entityIdParam.setName("@EntityId");
        entityIdParam.setType(DbType.Integer);
        entityIdParam.addValue(entityId);

        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue();
        entityElementIdParam.setName("@EntityElementId");
        entityElementIdParam.setType(DbType.Integer);
        entityElementIdParam.addValue(entityElementId);

        DbParameterSingleValue documentRoleTypeIdParam = new DbParameterSingleValue();
        documentRoleTypeIdParam.setName("@DocumentRoleTypeId");
        documentRoleTypeIdParam.setType(DbType.Integer);
        documentRoleTypeIdParam.addValue(documentRoleTypeId);

        parameterList.add(entityIdParam);
        parameterList.add(entityElementIdParam);
        parameterList.add(documentRoleTypeIdParam);

        query.setQueryTemplate(PartySummaryRepository.SelectDocumentPartySummary);
        query.setParameterList(parameterList);

        // Cast straight to Integer; the caller gets whatever executeScalar yields when no link row
        // matches.
        Integer result = (Integer) this._connector.executeScalar(query);

        return result;
    }

    public String getPartyName(Integer partySummaryId) throws LibraryException {
        String result = null;

        if (partySummaryId != null) {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
            partySummaryIdParam.setName("@PartyRoleId");
            partySummaryIdParam.setType(DbType.Integer);
            partySummaryIdParam.addValue(partySummaryId);

            parameterList.add(partySummaryIdParam);

            query.setQueryTemplate(PartySummaryRepository.SelectName);
            query.setParameterList(parameterList);

            Object scalar = this._connector.executeScalar(query);

            // A null scalar leaves result null; otherwise the value must be a String or the cast
            // throws.
            if (scalar != null) {
                result = (String) scalar;
            }
        }

        return result;
    }

    /**
     * Returns the role stored on the summary whose id is given. A null id returns null without
     * querying.
     */
    public Integer getPartyRoleId(Integer documentPartySummaryId) throws LibraryException {

        Integer result = null;

        if (documentPartySummaryId != null) {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue documentPartySummaryIdParam = new DbParameterSingleValue();
            documentPartySummaryIdParam.setName("@DocumentPartySummaryId");
            documentPartySummaryIdParam.setType(DbType.Integer);
            documentPartySummaryIdParam.addValue(documentPartySummaryId);

            parameterList.add(documentPartySummaryIdParam);

            query.setQueryTemplate(PartySummaryRepository.SelectPartyRole);
            query.setParameterList(parameterList);

            result = (Integer) this._connector.executeScalar(query);
        }

        return result;
    }

    /**
     * Returns the role of the given summary only if that summary is linked to the given entity,
     * element and role type, via the join in SelectPartyRoleForPartySummary. A null partySummaryId
     * is not guarded and is bound as is.
     */
    public Integer getPartyRoleIdForPartySummary(Integer partySummaryId, int entityId, int entityElementId, int documentRoleTypeId) throws LibraryException {

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@PartySummaryId");
        partySummaryIdParam.setType(DbType.Integer);
        partySummaryIdParam.addValue(partySummaryId);

        DbParameterSingleValue entityIdParam = new DbParameterSingleValue();
        entityIdParam.setName("@EntityId");
        entityIdParam.setType(DbType.Integer);
        entityIdParam.addValue(entityId);

        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue();
        entityElementIdParam.setName("@EntityElementId");
        entityElementIdParam.setType(DbType.Integer);
        entityElementIdParam.addValue(entityElementId);

        DbParameterSingleValue documentRoleTypeIdParam = new DbParameterSingleValue();
        documentRoleTypeIdParam.setName("@DocumentRoleTypeId");
        documentRoleTypeIdParam.setType(DbType.Integer);
        documentRoleTypeIdParam.addValue(documentRoleTypeId);

        parameterList.add(partySummaryIdParam);
        parameterList.add(entityIdParam);
        parameterList.add(entityElementIdParam);
        parameterList.add(documentRoleTypeIdParam);

        query.setQueryTemplate(PartySummaryRepository.SelectPartyRoleForPartySummary);
        query.setParameterList(parameterList);

        // An unlinked or unknown summary yields no row, so the result is whatever executeScalar
        // gives for an empty result.
        Integer result = (Integer) this._connector.executeScalar(query);

        return result;
    }

    /**
     * Finds the summary that carries partyRoleId and is linked to the entity, element and role
     * type. It can be used to check for an existing summary before creating one.
     */
    public Integer getPartySummaryId(Integer partyRoleId, int entityId, int entityElementId, int documentRoleTypeId) throws LibraryException {

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();

        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        // Named for the summary id but bound as @PartyRoleId, matching the WHERE clause of
        // SelectPartySummary.
        DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
        partySummaryIdParam.setName("@PartyRoleId");
        partySummaryIdParam.setType(DbType.Integer);
        partySummaryIdParam.addValue(partyRoleId);

        DbParameterSingleValue entityIdParam = new DbParameterSingleValue();
        entityIdParam.setName("@EntityId");
        entityIdParam.setType(DbType.Integer);
        entityIdParam.addValue(entityId);

        DbParameterSingleValue entityElementIdParam = new DbParameterSingleValue();
        entityElementIdParam.setName("@EntityElementId");
        entityElementIdParam.setType(DbType.Integer);
        entityElementIdParam.addValue(entityElementId);

        DbParameterSingleValue documentRoleTypeIdParam = new DbParameterSingleValue();
        documentRoleTypeIdParam.setName("@DocumentRoleTypeId");
        documentRoleTypeIdParam.setType(DbType.Integer);
        documentRoleTypeIdParam.addValue(documentRoleTypeId);

        parameterList.add(partySummaryIdParam);
        parameterList.add(entityIdParam);
        parameterList.add(entityElementIdParam);
        parameterList.add(documentRoleTypeIdParam);

        query.setQueryTemplate(PartySummaryRepository.SelectPartySummary);
        query.setParameterList(parameterList);

        Integer result = (Integer) this._connector.executeScalar(query);

        return result;
    }

    /**
     * Rewrites role and address on the summary with id partySummaryId. A null documentPartyRoleId
     * skips the update entirely, while partySummaryId and addressGeoId are bound without checks.
     */
    public void updatePartySummaryId(Integer documentPartyRoleId, Integer partySummaryId, Integer addressGeoId) throws LibraryException {

        if (documentPartyRoleId != null) {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();

            List<DbParameter> parameterList = new ArrayList<DbParameter>();

            DbParameterSingleValue partyRoleIdParam = new DbParameterSingleValue();
            partyRoleIdParam.setName("@PartyRoleId");
            partyRoleIdParam.setType(DbType.Integer);
            partyRoleIdParam.addValue(documentPartyRoleId);

            DbParameterSingleValue partySummaryIdParam = new DbParameterSingleValue();
            partySummaryIdParam.setName("@PartySummaryId");
            partySummaryIdParam.setType(DbType.Integer);
            partySummaryIdParam.addValue(partySummaryId);

            DbParameterSingleValue addressGeoIdParam = new DbParameterSingleValue();
            addressGeoIdParam.setName("@AddressGeoId");
            addressGeoIdParam.setType(DbType.Integer);
            addressGeoIdParam.addValue(addressGeoId);

            parameterList.add(partyRoleIdParam);
            parameterList.add(partySummaryIdParam);
            parameterList.add(addressGeoIdParam);

            query.setQueryTemplate(PartySummaryRepository.UpdatePartySummary);
            query.setParameterList(parameterList);

            // Runs without a transaction of its own, unlike the create methods, so it commits
            // under the connector's current state.
            this._connector.executeNonQuery(query);
        }
    }
}
