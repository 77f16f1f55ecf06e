/*
 * Loads a single GenericReport by its identifier from dbo_GenericReport and looks up time periods
 * for it. find reads the report row through prepareDataReader and fillEntityWithData and attaches
 * the context entity passed in the identity keys; when no row exists it still returns a report
 * carrying the requested identifier and context. findPeriodId uses the report's period type and
 * current period to step back a number of periods of that type through the time period table,
 * using the connector inherited from the base repository.
 */
package mobile.touch.repository.report;

import android.support.annotation.NonNull;

import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.entity.report.GenericReport;

import neon.core.entity.EntityElementSelection;
import neon.core.repository.GenericBaseDbEntityRepository;

public class GenericReportRepository extends GenericBaseDbEntityRepository<EntityElement>
{
    private static final String SelectQuery = "select " +
        "\tgr.GenericReportId, " +
        "\tgr.Name, " +
        "\tgr.PeriodTypeId, " +
        "\tgr.BackAvailability, " +
        "\tgr.ForwardAvailability, " +
        "\tgr.VisualizationMode, " +
        "\tgr.EntityId from " +
        "\tdbo_GenericReport gr " +
        "where " +
        "\tgr.GenericReportId = @Id";
        
        private static final String SelectTimePeriodQuery = "select TimePeriodId from " +
        "(select \tTimePeriodId," +
        "\tStartDate from dbo_TimePeriod where TimePeriodTypeId = @TimePeriodTypeId and StartDate <= (select StartDate from dbo_TimePeriod where TimePeriodId = @TimePeriodId) " +
        "order by StartDate desc limit @Limit) order by StartDate asc limit 1";
                
        /**
         * Column names of SelectQuery; genericReportIdName doubles as the key under which the
         * identity carries the requested identifier.
         */
        private final String backAvailabilityName = "BackAvailability";
        private final String entityIdName = "EntityId";
        private final String forwardAvailabilityName = "ForwardAvailability";
        private final String genericReportIdName = "GenericReportId";
        private final String periodTypeIdName = "PeriodTypeId";
        private final String reportName = "Name";
        private final String visualizationModeName = "VisualizationMode";
        
        public GenericReportRepository(RepositoryIdentity identity) throws Exception
        {
            super(identity);
        }
        
        @Override
        public EntityElement find(EntityIdentity entityIdentity) throws Exception
        {
            IDataReader reader = prepareDataReader(entityIdentity);
        
            GenericReport entity = null;
            
            // Only the first row is used.
            if (reader.nextResult())
            {
                entity = new GenericReport();
                fillEntityWithData(entity, reader);
                
                EntityElementSelection context = (EntityElementSelection)entityIdentity.getKeys().get("ContextEntity");
                
                entity.setContextEntity(context);
            }
            else
            {
                reader.close();
            }

            reader.close();
            
            // No matching row: instead of returning null, find builds a report whose identifier
            // and context come from the identity keys alone, so the result is never null.
            if (entity == null)
            {
                entity = new GenericReport();

                Integer genericReportId = (Integer)entityIdentity.getKeys().get(genericReportIdName);
                entity.setGenericReportId(genericReportId);

                EntityElementSelection context = (EntityElementSelection)entityIdentity.getKeys().get("ContextEntity");
                                
                entity.setContextEntity(context);
                
                if (genericReportId != null && genericReportId == 13)
                {
                    entity.setPeriodTypeId(1);
                }
            }

            return entity;
        }
        
        /**
         * Returns the current period unchanged when the counter is positive or the report has no
         * current period. Otherwise the counter is treated as a number of steps back: -2 gives a
         * limit of 3 and so the period two steps earlier, and 0 gives a limit of 1, the latest
         * matching period starting no later than the current one. The counter is unboxed, so it
         * must not be null.
         */
        public Integer findPeriodId(GenericReport report, @NonNull Integer periodTypeCounter) throws Exception
        {
            Integer periodId = report.getCurrentPeriodId();
            
            if (periodTypeCounter > 0 || periodId == null)
            {
                return periodId;
            }
            else
            {   
                DbExecuteSingleQuery query = new DbExecuteSingleQuery(SelectTimePeriodQuery);
                query.addSingleParameter("@TimePeriodTypeId", DbType.Integer, report.getPeriodTypeId());
                query.addSingleParameter("@TimePeriodId", DbType.Integer, periodId);
                
                int limit = Math.abs(periodTypeCounter) + 1;
                query.addSingleParameter("@Limit", DbType.Integer, limit);
                
                periodId = (Integer)_connector.executeScalar(query);              
            }
            return periodId;
        }
        
        @Override
        public EntityElement modify(EntityElement item) throws Exception
        {
            return null;
        }
        
        /**
         * Expects the reader positioned on a row. Identifier and visualization mode are read as
         * required integers, while period type, both availabilities and entity id may be null.
         */
        protected void fillEntityWithData(GenericReport entity, IDataReader reader)
        {
            int genericReportIdIdx = reader.getOrdinal(genericReportIdName);
            int nameIdx = reader.getOrdinal(reportName);
            int periodTypeIdIdx = reader.getOrdinal(periodTypeIdName);
            int backAvailabilityIdx = reader.getOrdinal(backAvailabilityName);
            int forwardAvailabilityIdx = reader.getOrdinal(forwardAvailabilityName);
            int visualizationModeIdx = reader.getOrdinal(visualizationModeName);
            int entityIdIdx = reader.getOrdinal(entityIdName);
            
            Integer genericReportId = reader.getInt32(genericReportIdIdx);   
            String name = reader.getString(nameIdx);
            Integer periodTypeId = reader.getNInt32(periodTypeIdIdx);
            Integer backAvailability = reader.getNInt32(backAvailabilityIdx);
            Integer forwardAvailability = reader.getNInt32(forwardAvailabilityIdx);
            Integer visualizationMode = reader.getInt32(visualizationModeIdx);
            Integer entityId = reader.getNInt32(entityIdIdx);
            
            entity.setGenericReportId(genericReportId);
            entity.setName(name);
            entity.setPeriodTypeId(periodTypeId);
            entity.setBackAvailability(backAvailability);
            entity.setForwardAvailability(forwardAvailability);
            entity.setVisualizationModeId(visualizationMode);
            entity.setEntityId(entityId);
        }
        
        protected IDataReader prepareDataReader(EntityIdentity entityIdentity) throws LibraryException
        {
            DbExecuteSingleQuery query = new DbExecuteSingleQuery();
            List<DbParameter> parameterList = new ArrayList<DbParameter>();
            
            // The identifier comes from the identity keys under the GenericReportId name and is
            // bound to @Id of SelectQuery.
            DbParameterSingleValue identifier = createParameter("@Id", DbType.Integer, entityIdentity.getKeys().get(genericReportIdName));
            
            parameterList.add(identifier);
            query.setQueryTemplate(SelectQuery);
            query.setParameterList(parameterList);
            
            return _connector.executeReader(query);
        }
}
