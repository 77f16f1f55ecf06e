/*
 * Builds the rows of a budget type choice list from the budgets attached to the request's consumer
 * promotion or, failing that, its document. getData picks the source entity, createData collects
 * one budget type per budget, sorts them and marks each type that occurs more than once, and
 * createRow turns each type into one positional row. The column layout from createColumns and the
 * value order in createRow must stay in step, because rows are loaded by position rather than by
 * column name.
 */
package mobile.touch.repository.budget;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetType;
import mobile.touch.domain.entity.budget.IBudgetFactSupport;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.service.BudgetTypeService;

import neon.core.repository.GenericDataDbRepository;

public class BudgetTypeChoiceRepository extends GenericDataDbRepository
{
  public BudgetTypeChoiceRepository(RepositoryIdentity repositoryIdentity)
  {
    super(repositoryIdentity);
  }

  /**
   * Zwraca interfejs <b>IData</b> na podstawie zadanych kryteriów.
   *
   * @param clientRequestInfo - informacje o kliencie mobilnym wysyłającym żądanie,
   * @param entityData        - żądanie nałożone na dane,
   * @param sortManager       - obiekt sortujący,
   * @param filterManager     - obiekt filtrujący,
   * @return interfejs <b>IData</b>.
   * @throws Exception
   */
  @Override
  public IData getData(ClientRequestInfo clientRequestInfo, EntityData entityData, SortManager sortManager, FilterManager filterManager) throws Exception
  {
    // Stays null when the request carries neither a consumer promotion nor a document, so callers
    // can receive null instead of an empty table.
    IData resultData = null;

    Entity consumerPromotionEntity = EntityType.ConsumerPromotion.getEntity();
    ConsumerPromotion consumerPromotion = (ConsumerPromotion) entityData.getFirstElement(consumerPromotionEntity);
    Entity documentEntity = EntityType.Document.getEntity();
    Document document = (Document) entityData.getFirstElement(documentEntity);

    // A consumer promotion takes precedence over a document when both are present, so only one
    // source is ever turned into rows.
    if (consumerPromotion != null)
    {
      resultData = this.createData(consumerPromotion);
    }
    else if (document != null)
    {
      resultData = this.createData(document);
    }

    return resultData;
  }

  /**
   * Zwraca obiekt danych.
   *
   * @param clientInformation - informacje identyfikacyjne klienta,
   * @param entityData        - zestaw szczegółowych informacji o danych,
   * @return obiekt danych.
   * @throws Exception
   */
  @Override
  public IData getData(ClientRequestInfo clientInformation, EntityData entityData) throws Exception
  {
    // Delegates with no sort or filter manager; the four-argument overload never reads either of
    // them.
    return this.getData(clientInformation, entityData, null, null);
  }

  /**
   * Column order is positional and must match createRow: four budget type fields, GroupingLevel,
   * seven dimension names, then the entity type and entity element id.
   */
  protected DataColumnCollection createColumns()
  {
    DataColumnCollection columns = new DataColumnCollection();

    //Id
    DataColumn budgetUseDefinitionIdColumn = new DataColumn("BudgetUseDefinitionId");
    columns.add(budgetUseDefinitionIdColumn);

    //Id
    DataColumn budgetTypeIdColumn = new DataColumn("BudgetTypeId");
    columns.add(budgetTypeIdColumn);

    //Name
    DataColumn budgetTypeNameColumn = new DataColumn("BudgetTypeName");
    columns.add(budgetTypeNameColumn);

    //BudgetUseTypeId
    DataColumn budgetUseTypeIdColumn = new DataColumn("BudgetUseTypeId");
    columns.add(budgetUseTypeIdColumn);

    //GroupingLevel
    DataColumn groupingLevelColumn = new DataColumn("GroupingLevel");
    columns.add(groupingLevelColumn);

    //DimensionElementName1
    DataColumn dimensionElementName1Column = new DataColumn("DimensionElementName1");
    columns.add(dimensionElementName1Column);

    //DimensionElementName2
    DataColumn dimensionElementName2Column = new DataColumn("DimensionElementName2");
    columns.add(dimensionElementName2Column);

    //DimensionElementName3
    DataColumn dimensionElementName3Column = new DataColumn("DimensionElementName3");
    columns.add(dimensionElementName3Column);

    //DimensionElementName4
    DataColumn dimensionElementName4Column = new DataColumn("DimensionElementName4");
    columns.add(dimensionElementName4Column);

    //DimensionElementName5
    DataColumn dimensionElementName5Column = new DataColumn("DimensionElementName5");
    columns.add(dimensionElementName5Column);

    //DimensionElementName6
    DataColumn dimensionElementName6Column = new DataColumn("DimensionElementName6");
    columns.add(dimensionElementName6Column);

    //DimensionElementName7
    DataColumn dimensionElementName7Column = new DataColumn("DimensionElementName7");
    columns.add(dimensionElementName7Column);

    //__ParamEntityId
    DataColumn paramEntityIdColumn = new DataColumn("__ParamEntityId");
    columns.add(paramEntityIdColumn);

    //__ParamEntityElementId
    DataColumn paramEntityElementIdColumn = new DataColumn("__ParamEntityElementId");
    columns.add(paramEntityElementIdColumn);

    return columns;
  }

  /**
   * Tworzy obiekt danych.
   *
   * @param budgetFactObject - obiekt dostarczający listę budżetów,
   *                         na podstawie której tworzone są wiersze typów budżetów,
   * @return obiekt danych.
   */
  protected Data createData(IBudgetFactSupport budgetFactObject) throws Exception
  {
    DataTable dataTable = new DataTable();

    DataColumnCollection columns = this.createColumns();
    dataTable.loadColumns(columns);

    // A null source or a null budget list still yields a table with all columns but no rows.
    if (budgetFactObject != null)
    {
      List<Budget> budgetList = budgetFactObject.getBudgetsList();
      List<BudgetType> budgetTypesList = new ArrayList<BudgetType>();

      if (budgetList != null)
      {
        // One entry is added per budget, so a type used by several budgets appears several times,
        // and each occurrence later becomes its own row.
        for (Budget budget : budgetList)
        {
          BudgetType budgetTypeOfBudget = budget.getBudgetType();

          budgetTypesList.add(budgetTypeOfBudget);
        }

        if (!budgetTypesList.isEmpty())
        {
          // Uses BudgetType's natural ordering, which also places equal types next to each other
          // in the resulting rows.
          Collections.sort(budgetTypesList);

          for (BudgetType budgetType : budgetTypesList)
          {
            // Counts the occurrences of this type id across the whole list, including the type
            // itself. For ids 5, 5, 7 the two rows for 5 get a count of 2 and are flagged, while 7
            // gets 1 and is not.
            int count = 0;

            for (BudgetType otherBudgetType : budgetTypesList)
            {
              if (budgetType.getBudgetTypeId().equals(otherBudgetType.getBudgetTypeId()))
                count++;
            }

            // The flag becomes GroupingLevel 1 or 0 and also controls how the dimension names are
            // prepared.
            this.createRow(dataTable, budgetType, (count > 1));
          }
        }
      }
    }

    Data data = new Data(dataTable);

    return data;
  }

  private void createRow(DataTable dataTable, BudgetType line, boolean isCollection)
      throws Exception
  {
    // Values are appended in exactly the order of createColumns, since loadDataRow receives them
    // as a plain array.
    List<Object> entityValues = new ArrayList<Object>();

    Integer budgetUseDefinitionId = line.getBudgetUseDefinitionId();
    entityValues.add(budgetUseDefinitionId);

    Integer budgetTypeId = line.getBudgetTypeId();
    entityValues.add(budgetTypeId);

    String budgetTypeName = line.getName();
    entityValues.add(budgetTypeName);

    Integer budgetUseTypeId = line.getBudgetUseTypeId();
    entityValues.add(budgetUseTypeId);

    // GroupingLevel column: 1 for a type that occurs more than once, otherwise 0.
    entityValues.add(isCollection ? 1 : 0);

    BudgetTypeService budgetTypeService = new BudgetTypeService();
    // Appends the values that fill the DimensionElementName columns; whatever it adds must leave
    // the next two values in the last two columns.
    budgetTypeService.prepareDimensionElementName(line, isCollection, entityValues);

    // The entity type value and the budget type id fill __ParamEntityId and
    // __ParamEntityElementId, so the row refers back to the budget type it shows.
    entityValues.add(EntityType.BudgetType.getValue());
    entityValues.add(budgetTypeId);

    dataTable.loadDataRow(entityValues.toArray());
  }
}
