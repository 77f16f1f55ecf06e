/*
 * Feeds a data source with a fixed two-row table that offers a choice between planned and
 * not-planned visits. Each row pairs a numeric plan id with a translated label. createColumns
 * defines the ActualPlan and Name columns, and createRow builds rows in that same order.
 */
package mobile.touch.repository.rao;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.datasource.IDataSource;

/**
 * Repozytorium filtra na Plan Wizyt dla RAO, dający wybór planu na wizyty zaplanowane i niezaplanowane
 */
public class RAOFilterActualPlanRepository
	implements IRAOFilterRepository
{
  /**
   * Identyfikator wizyt zaplanowanych
   */
  public static final int PlannedId = 1;

  /**
   * Identyfikator wizyt niezaplanowanych
   */
  public static final int NotPlannedId = 2;

  /**
   * Komunikat wizyt niezaplanowanych
   */
  private static final String NotPlannedText = Dictionary.getInstance().translate("d74985d4-fa85-4e5d-ad34-5f760c22f09e", "Niezaplanowani", ContextType.UserMessage);

  /**
   * Komunikat wizyt zaplanowanych
   */
  private static final String PlannedText = Dictionary.getInstance().translate("5f027de7-fbee-4e6e-b56d-9a7e703558c3", "Zaplanowani", ContextType.UserMessage);

  @Override
  public void fillDataSource(IDataSource dataSource, EntityData entityData)
    throws Exception
  {
    // A new table is built on every call, so the data source always receives both rows.
    DataTable table = new DataTable();
    DataColumnCollection columns = this.createColumns();

    // Columns are loaded before rows so that each row array lines up with them: index 0 is
    // ActualPlan and index 1 is Name.
    table.loadColumns(columns);

    // Rows are added planned first, so the table holds PlannedId 1 before NotPlannedId 2.
    Object[] row1 = this.createRow(PlannedId, PlannedText);
    table.loadDataRow(row1);

    Object[] row2 = this.createRow(NotPlannedId, NotPlannedText);
    table.loadDataRow(row2);

    Data result = new Data(table);

    dataSource.setItems(result);
  }

  /**
   * Tworzyc 2 kolumny - identyfikator i nazwa planu dzialan
   */
  private DataColumnCollection createColumns()
  {
    DataColumnCollection columns = new DataColumnCollection();

    DataColumn ActualPlanColumn = new DataColumn("ActualPlan");
    columns.add(ActualPlanColumn);

    DataColumn NameColumn = new DataColumn("Name");
    columns.add(NameColumn);

    return columns;
  }

  private Object[] createRow(Integer actualPlanId, String text)
  {
    // Element order must match createColumns: the plan id first, then the label.
    Object[] result = {actualPlanId, text};
    return result;
  }
}
