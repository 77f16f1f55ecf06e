/*
 * Reads inventory data through the shared database connector: a value from a view, whether an
 * inventory type is assigned to a party role type, an inventory type's document detail level, and
 * the available quantity of one inventory item. Each instance method builds a list of named
 * parameters and sets it, with a query template, on a DbExecuteSingleQuery. It then takes the
 * connector from DataBaseManager and reads either a scalar or the first row of a reader. Both
 * static methods need no instance: one builds its SQL by string concatenation, the other only maps
 * an action type to a translated label. No state is kept between calls.
 */
package mobile.touch.repository.document.inventory;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;

public class InventoryRepository
{
    private final static String SelectValueInventoryStateQuery =
            "select \tifnull(ie.Value, 0) + \t" +
                    "case when (@DecrementingAction = 1) \t" +
                    "then\t\t\tround(sum(case when ldoc.DocumentId is not null or ifnull(iel.Value, 0) < 0 then ifnull(iel.Value, 0) else 0 end),2) \t" +
                    "else        round( sum(ifnull(iel.Value, 0)), 2 ) \t" +
                    "end as Value " +
                    "from \tdbo_InventoryEntry ie \t" +
                    "left outer join ( \t\t" +
                    "select  \t\t\t" +
                    "*  \t\t" +
                    "from dbo_InventoryEntryLog iel_w  \t\t\t" +
                    "left outer join dbo_Document doc on doc.DocumentId = iel_w.LockingDocumentId  \t\t\t" +
                    "left outer join dbo_DocumentDefinitionInventoryUseStatus ddius  \t\t\t\t" +
                    "on ddius.DocumentDefinitionId = doc.DocumentDefinitionId  \t\t\t\t" +
                    "and ddius.InventoryTypeId = iel_w.InventoryTypeId and ddius.StatusId = doc.StatusId  \t\t" +
                    "where  \t\t\t" +
                    "(  \t\t\t\t" +
                    "(@DocumentId is null or iel_w.LockingDocumentId <> @DocumentId) \t\t\t\t" +
                    "and  \t\t\t\t" +
                    "(  \t\t\t\t\t" +
                    "iel_w.InventoryEntryLogId is null  \t\t\t\t\t" +
                    "or  \t\t\t\t\t" +
                    "ddius.DocumentDefinitionInventoryUseStatusId is not null  \t\t\t\t\t" +
                    "or \t\t\t\t\t" +
                    "not exists \t\t\t\t\t" +
                    "(  \t\t\t\t\t\t" +
                    "select 1  \t\t\t\t\t\t" +
                    "from dbo_DocumentDefinitionInventoryUseStatus  \t\t\t\t\t\t" +
                    "where DocumentDefinitionId = doc.DocumentDefinitionId  \t\t\t\t\t\t" +
                    "and InventoryTypeId = iel_w.InventoryTypeId  \t\t\t\t\t" +
                    "    limit 1  \t\t\t\t\t" +
                    ") \t\t\t\t" +
                    ") \t\t\t" +
                    ") \t" +
                    ") as iel on \t\t" +
                    "iel.EntryEntityId = ie.EntryEntityId  \t\t" +
                    "and iel.EntryEntityElementId = ie.EntryEntityElementId  \t\t" +
                    "and iel.InventoryTypeId = ie.InventoryTypeId  \t\t" +
                    "and iel.InventoryEntityId = ie.InventoryEntityId  \t\t" +
                    "and iel.InventoryEntityElementId = ie.InventoryEntityElementId  \t\t" +
                    "and ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0)  \t\t" +
                    "and ie.SerialNumber is null  \t" +
                    "left outer join dbo_LockedDocumentVV ldoc ON iel.LockingDocumentId = ldoc.DocumentId " +
                    "where \tie.EntryEntityId = -1 \t" +
                    "and ie.EntryEntityElementId = -1 \t" +
                    "and ifnull(iel.IsIncluded, 0) = 0 \t" +
                    "and IFNULL(ie.ExitIsReserved,0) = 0 \t" +
                    "and ie.InventoryTypeId = @InventoryTypeId \t" +
                    "and ie.InventoryEntityId = @InventoryEntityId \t" +
                    "and ie.InventoryEntityElementId = @InventoryEntityElementId " +
                    "group by \tie.EntryEntityElementId, \tiel.EntryEntityElementId, \tie.InventoryTypeId, \tiel.InventoryTypeId, \tie.InventoryEntityId, \tiel.InventoryEntityId, \tie.InventoryEntityElementId, \tiel.InventoryEntityElementId, \tiel.IsIncluded, \tie.SerialNumber, \tie.BatchId, \tie.EntryDate, \tie.Value " +
                    "union all " +
                    "select \tifnull(ie.Value, 0) as Value " +
                    "from \tdbo_InventoryEntry ie " +
                    "where \tie.EntryEntityId = -1 \t" +
                    "and ie.EntryEntityElementId = -1 \t" +
                    "and ie.InventoryTypeId = @InventoryTypeId \t" +
                    "and ie.InventoryEntityId = @InventoryEntityId \t" +
                    "and ie.InventoryEntityElementId = @InventoryEntityElementId \t" +
                    "and not exists (\t\t" +
                    "select \t\t\tiel.InventoryEntryLogId \t\t" +
                    "from \t\t\tdbo_InventoryEntryLog iel \t\t" +
                    "where \t\t\tiel.EntryEntityId = ie.EntryEntityId \t\t\t" +
                    "and iel.EntryEntityElementId = ie.EntryEntityElementId \t\t\t" +
                    "and iel.InventoryTypeId = ie.InventoryTypeId \t\t\t" +
                    "and iel.InventoryEntityId = ie.InventoryEntityId \t\t\t" +
                    "and iel.InventoryEntityElementId = ie.InventoryEntityElementId \t\t\t" +
                    "and (@DocumentId is null or iel.LockingDocumentId <> @DocumentId) \t\t\t" +
                    "and ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0)\t" +
                    ") \t" +
                    "and ie.ExitDate is null " +
                    "union all " +
                    "select\t" +
                    "case when (@DecrementingAction = 1) \t" +
                    "then \t\t" +
                    "round(sum(case when ldoc.DocumentId is not null or ifnull(iel.Value, 0) < 0 then ifnull(iel.Value, 0) else 0 end),2) \t" +
                    "else        round( sum(ifnull(iel.Value, 0)), 2 ) \t" +
                    "end as Value " +
                    "from \t" +
                    "dbo_InventoryEntryLog iel \t" +
                    "left outer join dbo_LockedDocumentVV ldoc ON iel.LockingDocumentId = ldoc.DocumentId " +
                    "where \t" +
                    "(@DocumentId is null or iel.LockingDocumentId <> @DocumentId) \t" +
                    "and iel.EntryEntityId = -1 \t" +
                    "and iel.EntryEntityElementId = -1 \t" +
                    "and iel.InventoryTypeId = @InventoryTypeId \t" +
                    "and iel.InventoryEntityId = @InventoryEntityId \t" +
                    "and iel.InventoryEntityElementId = @InventoryEntityElementId \t" +
                    "and not exists (\t\t" +
                    "select \t\t\tie.InventoryEntryId \t\t" +
                    "from \t\t\tdbo_InventoryEntry ie \t\t" +
                    "where \t\t\tiel.EntryEntityId = ie.EntryEntityId \t\t\t" +
                    "and iel.EntryEntityElementId = ie.EntryEntityElementId \t\t\t" +
                    "and iel.InventoryTypeId = ie.InventoryTypeId \t\t\t" +
                    "and iel.InventoryEntityId = ie.InventoryEntityId \t\t\t" +
                    "and iel.InventoryEntityElementId = ie.InventoryEntityElementId \t\t\t" +
                    "and ifnull(iel.BatchId,0) = ifnull(ie.BatchId,0) \t\t\t" +
                    "and ifnull(iel.IsIncluded, 0) = 0) " +
                    "group by \tiel.EntryEntityElementId, \tiel.InventoryTypeId, \tiel.InventoryEntityId, \tiel.InventoryEntityElementId, \tiel.BatchId ";

    private static final String SelectQuery =
    		"select " + 
    		"\t1 " +
    		"from " +
    		"\tdbo_InventoryTypePartyRoleAssignment invtpra " +
    		"where " +
    		"\tinvtpra.InventoryTypeId = @InventoryTypeId " +
    		"\tand invtpra.PartyRoleTypeId = @PartyRoleTypeId";

    /**
     * Yields the DocumentDetailLevelId of a single inventory type, or no row when no type has that
     * id.
     */
    private static final String SelectInventoryTypeDetailLevelQuery =
            "select " +
            "\tDocumentDetailLevelId " +
            "from " +
            "\tdbo_InventoryType " +
            "where " +
            "\tInventoryTypeId = @InventoryTypeId ";

    /**
     * Reads Value from dbo_InventoryValueVV for the given inventory type, with InventoryEntityId
     * fixed at 29 and partyRoleId as the element id. The ids are joined into the SQL text, so type
     * 3 and role 7 give "... InventoryTypeId = 3 AND InventoryEntityId = 29 AND
     * InventoryEntityElementID = 7". The scalar is cast straight to BigDecimal, so a column of any
     * other Java type throws ClassCastException.
     */
    public static BigDecimal getInventoryValue(int inventoryTypeId, int partyRoleId) throws Exception
    {
        IDbConnector dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        BigDecimal value = (BigDecimal)dbConnector.executeScalar(
                                         "SELECT Value FROM dbo_InventoryValueVV WHERE InventoryTypeId = " +
                                         inventoryTypeId + " AND InventoryEntityId = 29" +
                                         " AND InventoryEntityElementID = " + partyRoleId);
        return value;
    }

    /**
     * Maps an action type to a translated label. NoAction, IncrementState and DecrementState each
     * resolve their own Dictionary key, passed with a Polish text and the UserMessage context.
     */
    public static String inventoryActionToSectionName(
        InventoryDocumentActionType actionType)
        throws Exception
    {
        // All four texts, including the error message, are looked up before the switch, so every
        // call performs four translations whatever the action type is.
        String unknownActionTypeErrorMessage = Dictionary.getInstance()
            .translate("eeae9f49-04b6-4392-9cbf-8f4865ed1ec8",
                "Nieobsługiwany typ akcji do wykonania na magazynie przez dokument",
                    ContextType.UserMessage);

        String incrementingInventoryActionMessage = Dictionary.getInstance().translate(
            "e4ac4326-bddf-4852-baec-6a00d4b97e2c", "Magazyn przyjmujący", ContextType.UserMessage);
        String decrementingInventoryActionMessage = Dictionary.getInstance().translate(
            "dc504806-ecbf-4cd5-bc07-afe791db2d4b", "Magazyn wydający", ContextType.UserMessage);
        String notChangingInventoryActionMessage =
            Dictionary.getInstance().translate("c060911f-91ef-4ec0-9164-03cf2febc1f1",
                "Magazyn", ContextType.UserMessage);

        String result;

        // A null actionType makes the switch itself throw NullPointerException before any case is
        // tested.
        switch (actionType)
        {
            case NoAction:
            {
                result = notChangingInventoryActionMessage;
                break;
            }
            case IncrementState:
            {
                result = incrementingInventoryActionMessage;
                break;
            }
            case DecrementState:
            {
                result = decrementingInventoryActionMessage;
                break;
            }
            // Any enum constant other than the three handled above ends here with a
            // LibraryException carrying the translated message.
            default:
            {
                throw new LibraryException(unknownActionTypeErrorMessage);
            }
        }

        return result;
    }
    
    /**
     * Runs SelectQuery with both ids bound as Integer parameters. The result is true only when a
     * first row exists and its column is not NULL. When no row comes back, the initial false is
     * returned.
     */
    public boolean checkIfAssignmentExists(
    		Integer inventoryTypeId,
    		Integer partyRoleTypeId)
    		throws Exception
    {
    	boolean result = false;
		IDbConnector dbConnector;
        IDataReader reader;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue(
        	"@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);
        
        DbParameterSingleValue partyRoleTypeIdParam = new DbParameterSingleValue(
            	"@PartyRoleTypeId", DbType.Integer, partyRoleTypeId);
        parameterList.add(partyRoleTypeIdParam);

        query.setQueryTemplate(SelectQuery);
        query.setParameterList(parameterList);
        
        dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        reader = dbConnector.executeReader(query);
        
        // Only the first row is inspected, so several matching assignment rows give the same
        // answer as one.
        if (reader.nextResult())
        {
        	if (!reader.isDBNull(0))
        	{
        		result = true;
        	}
        	else
        	{
        		result = false;
        	}        		
        }
        
        // The reader is closed after reading, before the result is returned.
        reader.close();
    	
    	return result;
    }

    /**
     * Looks up the detail level id of an inventory type with a single scalar query and converts it
     * through DocumentDetailLevel.getType.
     */
    public DocumentDetailLevel getInventoryTypeDetailLevel(Integer inventoryTypeId)
        throws Exception
    {
        IDbConnector dbConnector;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue(
            "@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);

        query.setQueryTemplate(SelectInventoryTypeDetailLevelQuery);
        query.setParameterList(parameterList);

        dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        // The scalar is cast to Integer, so the column must arrive as an Integer or null.
        Integer value = (Integer)dbConnector.executeScalar(query);

        // A null scalar is replaced by 0 before conversion, so getType always receives a number.
        return DocumentDetailLevel.getType(value == null ? 0 : value);
    }
    
	/**
	 * Binds the five parameters used by SelectValueInventoryStateQuery and reads the resulting
	 * Value. The result is zero when no row comes back or when the first row's value is NULL.
	 */
	public BigDecimal getValueInventoryState(Integer inventoryTypeId, Integer inventoryEntityId, 
			Integer inventoryEntityElementId, boolean isDecrementingAction, Integer documentId) throws Exception
	{
		IDbConnector dbConnector;
        IDataReader reader;
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue inventoryTypeIdParam = new DbParameterSingleValue(
        	"@InventoryTypeId", DbType.Integer, inventoryTypeId);
        parameterList.add(inventoryTypeIdParam);

        DbParameterSingleValue inventoryEntityIdParam = new DbParameterSingleValue(
            	"@InventoryEntityId", DbType.Integer, inventoryEntityId);
        parameterList.add(inventoryEntityIdParam);
        
        DbParameterSingleValue inventoryEntityElementIdParam = new DbParameterSingleValue(
            	"@InventoryEntityElementId", DbType.Integer, inventoryEntityElementId);
        parameterList.add(inventoryEntityElementIdParam);
        
        // Sent as a Boolean; the SQL compares it with 1, so true selects the narrower decrementing
        // sum in the first and third union parts.
        DbParameterSingleValue isDecrementingActionParam = new DbParameterSingleValue(
            	"@DecrementingAction", DbType.Boolean, isDecrementingAction);
        parameterList.add(isDecrementingActionParam);
        
        // A null documentId makes every "@DocumentId is null" test true, so logs locked by any
        // document are considered. A set id drops the logs locked by that document from all three
        // union parts.
        DbParameterSingleValue documentIdParam = new DbParameterSingleValue(
            	"@DocumentId", DbType.Integer, documentId);
        parameterList.add(documentIdParam);

        query.setQueryTemplate(SelectValueInventoryStateQuery);
        query.setParameterList(parameterList);

        dbConnector = DataBaseManager.getInstance().getDbManager().getDbConnector();
        reader = dbConnector.executeReader(query);
        
        // Starting at zero covers the case where the query returns no row at all.
        BigDecimal result = BigDecimal.ZERO;
        
        // The query can yield several rows, one per union part and group; only the first row
        // returned is read here.
        if (reader.nextResult())
        {
        	if (reader.isDBNull(0))
        	{
        		result = BigDecimal.ZERO;
        	}
        	else
        	{
        		result = reader.getReal(0);
        	}
        }
        
        reader.close();

        return result;
	}
}
