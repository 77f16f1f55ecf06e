/*
 * On an AssignValueTo action, formats the container's Budget value and writes the text into
 * Budget.DisplayBudgetValue of the component data. The format is chosen by the budget's measure,
 * which BudgetRepository looks up from the BudgetId in the same static data. Other actions pass
 * the data through unchanged, and the remaining hooks do nothing.
 */
package mobile.touch.component.extension;

import zallatia.common.ValueFormatter;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.budget.BudgetMeasure;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetRepository;

import neon.core.component.ActionType;

public class BudgetValueLabelExtension extends BaseComponentCustomExtension
{
  public BudgetValueLabelExtension(IComponent component)
  {
    super(component);
  }

  @Override
  public void afterAction(EntityData data, int actionId) throws Exception
  {
  }

  @Override
  public void afterInitialization() throws Exception
  {

  }

  @Override
  public void afterInitializeChildren() throws Exception
  {
  }

  @Override
  public void afterObjectPropertiesSet() throws Exception
  {
  }

  @Override
  public EntityData afterProcessComponentData(Action action,
                                              EntityData componentData) throws Exception
  {
    int actionTypeId = action.getActionTypeId();

    if (actionTypeId == ActionType.AssignValueTo.getValue())
    {
      Entity budgetEntity = EntityType.Budget.getEntity();

      EntityField sourceEntityField = new EntityField(budgetEntity, "Budget");

      IComponent containerComponent = _component.getContainer().getContainerComponent();
      EntityData staticComponentData = containerComponent.getStaticComponentData();
      // Raw budget value to display. Both it and BudgetId are read from the container component's
      // static data, not from componentData.
      Object value = staticComponentData.getValue(sourceEntityField);

      EntityField destEntityField = new EntityField(budgetEntity, "DisplayBudgetValue");

      Integer budgetId = (Integer)staticComponentData.getEntityValueFromDataCollection("BudgetId", budgetEntity);

      // The repository comes from the factory by the Budget entity type value and is cast to
      // BudgetRepository to reach getBudgetMeasureId.
      BudgetRepository budgetRepository = (BudgetRepository) RepositoryFactory.getInstance().getEntityRepository(EntityType.Budget.getValue());

      Integer budgetMeasureId = budgetRepository.getBudgetMeasureId(budgetId);

      String stringValue = this.findFormattedValueForBudgetMeasureId(value, budgetMeasureId);

      componentData.setValue(destEntityField, stringValue);
    }

    return componentData;
  }

  @Override
  public void beforeAction(EntityData entityData,
                           Action action) throws Exception
  {
  }

  @Override
  public void beforeOnActionsDone(List<Integer> actionTypeList)
    throws Exception
  {
  }

  @Override
  public boolean isReplaceAction(int action)
  {
    return false;
  }

  @Override
  public void replacedDoAction(EntityData entityData, int actionId)
  {
  }

  /**
   * Amount measure uses format "NF" and Value measure uses "C". A null id, or one matching neither
   * measure, passes a null format to ValueFormatter.
   */
  private String findFormattedValueForBudgetMeasureId(Object value, Integer budgetMeasureId) throws Exception
  {
    String stringValue;

    // The null check must come first, because comparing the Integer with an int unboxes it and
    // would throw on null.
    boolean existsMeasure = budgetMeasureId != null;

    if (existsMeasure && (budgetMeasureId == BudgetMeasure.Amount.getValue()))
    {
      stringValue = ValueFormatter.getStringValue(value, "NF");
    }
    else if (existsMeasure && (budgetMeasureId == BudgetMeasure.Value.getValue()))
    {
      stringValue = ValueFormatter.getStringValue(value, "C");
    }
    else
    {
      stringValue = ValueFormatter.getStringValue(value, null);
    }

    return stringValue;
  }
}
