/*
 * Writes and deletes rows of the dbo_ConsumerPromotionLog table, where each row records one status
 * change of a promotion: the change date, the current user as modifier, the initial and final
 * status ids, and the comment. storeConsumerPromotionLog inserts one row inside a transaction and
 * takes a new log id from the table pool. deleteLogsForPromotion removes every row of one
 * promotion. find and modify return null.
 */
package mobile.touch.repository.consumerpromotion;

import zallatia.common.ApplicationContext;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.sqlclient.DataBaseManager;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbManager;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;
import zallatia.data.sqlclient.IDbConnector;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;

import neon.core.entity.TablePool;
import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.repository.TablePoolRepository;

/**
 * Repozytorium logu kart promocji.
 */
public class ConsumerPromotionLogRepository extends GenericBaseDbEntityRepository<EntityElement>
{
	/**
	 * Name passed to the table pool to draw log ids; it is the same table that both queries write
	 * to.
	 */
	private static final String TableName = "dbo_ConsumerPromotionLog";

	private static final String DeleteQuery =
		"delete from dbo_ConsumerPromotionLog where ConsumerPromotionId = @ConsumerPromotionId";

	/**
	 * Each @ placeholder must match a parameter name built in createParams, because values are
	 * bound as parameters and never concatenated into the text.
	 */
	private static final String InsertQuery =
		"insert into dbo_ConsumerPromotionLog ( " +
		"\tConsumerPromotionLogId, " +
		"\tConsumerPromotionId, " +
		"\tChangeDate, " +
		"\tModifierPartyRoleId, " +
		"\tInitialStatusId, " +
		"\tFinalStatusId, " +
		"\tComment ) " +
		"values ( " +
		"\t@ConsumerPromotionLogId, " +
		"\t@ConsumerPromotionId, " +
		"\t@ChangeDate, " +
		"\t@ModifierPartyRoleId, " +
		"\t@InitialStatusId, " +
		"\t@FinalStatusId, " +
		"\t@Comment )";

	/**
	 * Konstruktor repozytorium logu karty promocji.
	 * @param identity Identyfikator repozytorium.
	 * @throws Exception
	 */
	public ConsumerPromotionLogRepository(RepositoryIdentity identity) throws Exception
	{
		super(identity);
	}
	
	/**
	 * Usuwa logi karty promocji.
	 * @param promotion Karta promocji.
	 * @throws Exception
	 */
	public void deleteLogsForPromotion(ConsumerPromotion promotion) throws Exception
	{
		// Runs without an explicit transaction, unlike storeConsumerPromotionLog, and removes all
		// log rows of the promotion; a promotion with no logs deletes nothing.
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		
		DbExecuteSingleQuery query = new DbExecuteSingleQuery();

		List<DbParameter> parameterList = new ArrayList<DbParameter>();

		Integer consumerPromotionId = promotion.getConsumerPromotionId();
		DbParameterSingleValue identifier = new DbParameterSingleValue("@ConsumerPromotionId", DbType.Integer, consumerPromotionId);
		parameterList.add(identifier);

		query.setParameterList(parameterList);

		query.setQueryTemplate(DeleteQuery);

		connector.executeNonQuery(query);
	}

	/**
	 * Metoda nie zawiera implementacji (sciezka nie ma zastosowania).
	 */
	@Override
	public EntityElement find(EntityIdentity entityIdentity) throws Exception
	{
		// Returns null for every identity, so log entries cannot be read back through this
		// repository.
		return null;
	}

	/**
	 * Pobiera kolejne informacje uniquId.
	 * @return Kolejne unikalne id.
	 * @throws Exception
	 */
	public int getNextId() throws Exception
	{
		// The log id comes from the table pool keyed by TableName rather than from the insert
		// itself, and it is used as ConsumerPromotionLogId.
		TablePoolRepository repository = new TablePoolRepository(null);
		TablePool pool = repository.getNextUniqueId(TableName);
		int result = pool.getTableUniqueId();
		return result;
	}

	/**
	 * Metoda nie zawiera implementacji (sciezka nie ma zastosowania).
	 */
	@Override
	public EntityElement modify(EntityElement item) throws Exception
	{
		return null;
	}

	/**
	 * Zapisuje wpis logu karty promocji.
	 * @param consumerPromotion Karta promocji.
	 * @throws Exception
	 */
	public void storeConsumerPromotionLog(ConsumerPromotion consumerPromotion) throws Exception
	{
		DbManager dbManager = DataBaseManager.getInstance().getDbManager();
		IDbConnector connector = dbManager.getDbConnector();
		
		try
		{
			// createParams, and with it the getNextId call, runs only after the transaction has
			// begun, so a failure while building the parameters also leads to a rollback.
			connector.beginTransaction();

			DbExecuteSingleQuery query = new DbExecuteSingleQuery();

			List<DbParameter> parameterList = createParams(consumerPromotion);

			query.setQueryTemplate(InsertQuery);

			query.setParameterList(parameterList);

			connector.executeNonQuery(query);

			connector.commitTransaction();
		}
		catch (Exception ex)
		{
			// Any failure is rolled back and then rethrown unchanged to the caller.
			connector.rollbackTransaction();
			throw ex;
		}
	}

	/**
	 * Tworzy parametry sql na podstawie karty promocji.
	 * @param consumerPromotion Karta promocji.
	 * @return Lista parametrów sql.
	 * @throws Exception
	 */
	private List<DbParameter> createParams(ConsumerPromotion consumerPromotion) throws Exception
	{
		List<DbParameter> paramsList = new ArrayList<DbParameter>();

		// A new log id is drawn every time parameters are built, so building them twice uses up
		// two ids.
		int consumerPromotionLogId = this.getNextId();
		DbParameterSingleValue logIdParam = new DbParameterSingleValue("@ConsumerPromotionLogId", DbType.Integer, consumerPromotionLogId);
		paramsList.add(logIdParam);

		Integer promotionId = consumerPromotion.getConsumerPromotionId();
		DbParameterSingleValue promotionIdParam = new DbParameterSingleValue("@ConsumerPromotionId", DbType.Integer, promotionId);
		paramsList.add(promotionIdParam);

		// The change date is the promotion's status change date, not the time of the insert.
		DbParameterSingleValue changeDateParam = new DbParameterSingleValue("@ChangeDate", DbType.DateTime, consumerPromotion.getStatusChangeDate());
		paramsList.add(changeDateParam);

		// The modifier is the id of the current application user, not a value read from the
		// promotion.
		Integer modifierPartyRoleId = ApplicationContext.getInstance().getApplicationInfo().getUserId();
		DbParameterSingleValue modifierPartyRoleIdParam = new DbParameterSingleValue("@ModifierPartyRoleId", DbType.Integer, modifierPartyRoleId);
		paramsList.add(modifierPartyRoleIdParam);

		// Initial and final status together record the transition; the final status is the
		// promotion's current status id.
		DbParameterSingleValue initialStatusParam = new DbParameterSingleValue("@InitialStatusId", DbType.Integer, consumerPromotion.getInitialStatusId());
		paramsList.add(initialStatusParam);

		DbParameterSingleValue finalStatusParam = new DbParameterSingleValue("@FinalStatusId", DbType.Integer, consumerPromotion.getStatusId());
		paramsList.add(finalStatusParam);

		DbParameterSingleValue commentParam = new DbParameterSingleValue("@Comment", DbType.Text, consumerPromotion.getComments());
		paramsList.add(commentParam);

		return paramsList;
	}
}
