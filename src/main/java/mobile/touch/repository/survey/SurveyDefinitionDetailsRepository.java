/*
 * Builds a name–value detail table for the survey definition found in the request. It holds the
 * start and end date under a duration heading and the customer profile under its own heading.
 * Labels come from the dictionary, and the base class's createColumns and createRow lay out the
 * columns and add each row.
 */
package mobile.touch.repository.survey;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.ValueFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataTable;
import zallatia.data.IData;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.survey.SurveyDefinition;
import mobile.touch.repository.BaseNameValueRepository;

public class SurveyDefinitionDetailsRepository
        extends BaseNameValueRepository
{
    /**
     * Translated once, when the class initializes, and reused by every later call.
     */
    private static final String BeginDate = Dictionary.getInstance().translate("51da2cd0-61cb-4157-a673-663568fbabdc", "Data rozpoczęcia", ContextType.UserMessage);
    private static final String Duration = Dictionary.getInstance().translate("45a2f145-215a-4ed7-aa61-d4267659a47f", "Czas trwania", ContextType.UserMessage);
    private static final String EndDate = Dictionary.getInstance().translate("4a941485-5318-486a-9368-e74c4ed3ce4b", "Data zakończenia", ContextType.UserMessage);
    private static final String Name = Dictionary.getInstance().translate("64781e8d-f40a-4f15-b089-7f4050af9233", "Nazwa", ContextType.UserMessage);
    private static final String NoRestrictionMessage = Dictionary.getInstance().translate("007c78fc-cfc3-4c32-bee9-29c97163314a", "brak ograniczeń", ContextType.UserMessage);
    private static final String ProfileOfCustomers = Dictionary.getInstance().translate("156e474e-b0bd-4ddb-a02c-077ce442e01b", "Profil odbiorców", ContextType.UserMessage);

    public SurveyDefinitionDetailsRepository(RepositoryIdentity identity)
    {
        super(identity);
    }

    @Override
    public IData getData(
            ClientRequestInfo clientInformation,
            EntityData entityData, SortManager orders, FilterManager filterManager)
            throws Exception
    {
        // Stays null when the request holds no SurveyDefinition, so callers get null rather than
        // an empty table.
        IData result = null;

        Entity entity = EntityType.SurveyDefinition.getEntity();
        SurveyDefinition surveyDefinition = (SurveyDefinition) entityData.getFirstElement(entity);

        if (surveyDefinition != null)
        {
            DataTable dataTable = new DataTable();

            this.createColumns(dataTable, true);

            // Start and end date share group 1 with the duration label. groupId++ below moves the
            // profile row into group 2 with its own label.
            int groupId = 1;

            this.createRow(dataTable,
                    surveyDefinition,
                    "StartDate",
                    BeginDate,
                    ValueFormatter.formatDateValue(surveyDefinition.getStartDate(), "DS"),
                    null,
                    groupId,
                    Duration);

            // A missing end date shows the no-restriction text instead of a formatted date. The
            // start date is formatted without such a check.
            String endDateValue =
                    surveyDefinition.getEndDate() == null
                            ? NoRestrictionMessage
                            : ValueFormatter.formatDateValue(surveyDefinition.getEndDate(), "DS");

            this.createRow(dataTable,
                    surveyDefinition,
                    "EndDate",
                    EndDate,
                    endDateValue,
                    null,
                    groupId,
                    Duration);

            groupId++;

            this.createRow(dataTable,
                    surveyDefinition,
                    "ProfileOfCustomers",
                    Name,
                    surveyDefinition.getProfileOfCustomers(),
                    null,
                    groupId,
                    ProfileOfCustomers);

            Data data = new Data(dataTable);
            result = data;
        }

        return result;
    }
}
