/*
 * Finds the supplier party role id for a client, taken from the newest matching document created
 * by a given user. Both public methods bind the same three integer parameters and differ only in
 * their query: one checks the status markers of the document's communication, the other those of
 * the document itself. Each reads at most the first row through createResult and returns null when
 * no row comes back.
 */
package mobile.touch.repository.algorithm;

import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

public class DefaultSupplierAlgorithmRepository
{

  private final static String SupplierForClientFromCommunicationQuery = "select pss.PartyRoleId from dbo_Document doc "
      + "inner join dbo_PartySummary psc "
      + "on doc.ClientPartySummaryId = psc.PartySummaryId "
      + "and psc.PartyRoleId = @ClientId "
      + "inner join dbo_PartySummary psu "
      + "on doc.CreatorPartySummaryId = psu.PartySummaryId "
      + "and psu.PartyRoleId = @UserId "
      + "inner join dbo_PartySummary pss on doc.SupplierPartySummaryId = pss.PartySummaryId "
      + "inner join dbo_Communication com on doc.CommunicationId = com.CommunicationId "
      + "inner join dbo_StatusMarker sm on sm.StatusId = com.CommunicationStatusId "
      + "and (sm.StatusMarkerDefinitionId = 5 or sm.StatusMarkerDefinitionId = 4) "
      + "where doc.DocumentDefinitionId = @DocumentDefinitionId "
      + "order by doc.CreateDate desc limit 1";
  /**
   * Uses the same joins and ordering as the communication query, but takes the status markers from
   * the document's own StatusId. No communication row is joined, so documents without a
   * communication can also match.
   */
  private final static String SupplierForClientFromDocument = "select pss.PartyRoleId from dbo_Document doc "
      + "inner join dbo_PartySummary psc "
      + "on doc.ClientPartySummaryId = psc.PartySummaryId "
      + "and psc.PartyRoleId = @ClientId "
      + "inner join dbo_PartySummary psu "
      + "on doc.CreatorPartySummaryId = psu.PartySummaryId "
      + "and psu.PartyRoleId = @UserId "
      + "inner join dbo_PartySummary pss on doc.SupplierPartySummaryId = pss.PartySummaryId "
      + "inner join dbo_StatusMarker sm on sm.StatusId = doc.StatusId "
      + "and (sm.StatusMarkerDefinitionId = 5 or sm.StatusMarkerDefinitionId = 4) "
      + "where doc.DocumentDefinitionId = @DocumentDefinitionId " + "order by doc.CreateDate desc limit 1";

  public Integer getSupplierForClientFromCommunication(Integer clientPartySummaryId, Integer userPartySummaryId,
      Integer documentDefinitionId) throws Exception
  {
    // Stays null when the query returns no row.
    Integer supplierPartyRoleIdId = null;

    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    // Each parameter name must match its placeholder in both query strings, because the values are
    // bound by name.
    DbParameterSingleValue clientPartySummaryIdParam = new DbParameterSingleValue("@ClientId", DbType.Integer,
        clientPartySummaryId);
    DbParameterSingleValue userPartySummaryIdParam = new DbParameterSingleValue("@UserId", DbType.Integer,
        userPartySummaryId);
    DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId",
        DbType.Integer, documentDefinitionId);
    parameterList.add(clientPartySummaryIdParam);
    parameterList.add(userPartySummaryIdParam);
    parameterList.add(documentDefinitionIdParam);

    query.setQueryTemplate(SupplierForClientFromCommunicationQuery);
    query.setParameterList(parameterList);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();

    IDataReader reader = connector.executeReader(query);

    // Only the first row is read, and limit 1 already makes it the only row.
    if (reader.nextResult())
    {
      supplierPartyRoleIdId = this.createResult(reader);
    }

    reader.close();

    return supplierPartyRoleIdId;
  }

  public Integer getSupplierForClientFromDocument(Integer clientPartySummaryId, Integer userPartySummaryId,
      Integer documentDefinitionId) throws Exception
  {
    // As in the communication variant, null is returned when no document qualifies.
    Integer supplierPartyRoleIdId = null;

    DbExecuteSingleQuery query = new DbExecuteSingleQuery();
    List<DbParameter> parameterList = new ArrayList<DbParameter>();

    DbParameterSingleValue clientPartySummaryIdParam = new DbParameterSingleValue("@ClientId", DbType.Integer,
        clientPartySummaryId);
    DbParameterSingleValue userPartySummaryIdParam = new DbParameterSingleValue("@UserId", DbType.Integer,
        userPartySummaryId);
    DbParameterSingleValue documentDefinitionIdParam = new DbParameterSingleValue("@DocumentDefinitionId",
        DbType.Integer, documentDefinitionId);
    parameterList.add(clientPartySummaryIdParam);
    parameterList.add(userPartySummaryIdParam);
    parameterList.add(documentDefinitionIdParam);

    query.setQueryTemplate(SupplierForClientFromDocument);
    query.setParameterList(parameterList);

    DbManager dbManager = DataBaseManager.getInstance().getDbManager();
    IDbConnector connector = dbManager.getDbConnector();

    IDataReader reader = connector.executeReader(query);

    // When a row exists, it is the most recently created qualifying document, as set by the
    // query's ordering.
    if (reader.nextResult())
    {
      supplierPartyRoleIdId = this.createResult(reader);
    }

    reader.close();

    return supplierPartyRoleIdId;
  }

  /**
   * Reads the supplier summary's PartyRoleId column by name through getNInt32 and returns it as an
   * Integer. The reader must already be positioned on a row, and both query strings select this
   * single column.
   */
  private Integer createResult(IDataReader reader)
  {
    int supplierPartyRoleIdIdx = reader.getOrdinal("PartyRoleId");

    Integer supplierPartyRoleIdId = reader.getNInt32(supplierPartyRoleIdIdx);

    return supplierPartyRoleIdId;
  }

}
