/*
 * Checks whether a consumer promotion's budgets allow an activity or a promotion object. It adds a
 * message to a caller-supplied list for each failing pass and returns the outcome. Both public
 * entry points gather the relevant budgets from the promotion and pass them to one shared check.
 * That check runs Lock-mode budgets first, as errors, and Information-mode budgets second, as
 * warnings. One BudgetManager, built from the promotion, lives for the whole instance and is
 * reused by every call.
 */
package mobile.touch.service;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.validation.PropertyValidation;
import zallatia.common.validation.ValidationType;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.EntityValidationHelper;
import mobile.touch.domain.entity.budget.Budget;
import mobile.touch.domain.entity.budget.BudgetVerificationMode;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotion;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionObject;

public class ConsumerPromotionBudgetsValidationService
{
    /**
     * Resolved once in the static block at the end of the class, and used as the message text for
     * both the error and the warning results.
     */
    private static final String InvalidBudgetText;

    final ConsumerPromotion _consumerPromotion;

    /**
     * Created in the constructor and shared by every validation through this instance, so any
     * verification it has started carries over between passes and calls.
     */
    final BudgetManager _budgetManager;

    public ConsumerPromotionBudgetsValidationService(@NonNull ConsumerPromotion consumerPromotion)
    {
        _consumerPromotion = consumerPromotion;
        _budgetManager = new BudgetManager(_consumerPromotion);
    }

    public ValidationType validateBudgetsForActivity(int consumerPromotionActivityId, @NonNull List<PropertyValidation> validationResult)
            throws Exception
    {
        List<Budget> budgetsForActivity = _consumerPromotion.getBudgetsForActivity(consumerPromotionActivityId);
        return validateBudgetsForFact(budgetsForActivity, validationResult);
    }

    public ValidationType validateBudgetsForObject(ConsumerPromotionObject consumerPromotionObject, @NonNull List<PropertyValidation> validationResult)
            throws Exception
    {
        // Budgets are looked up only for attribute-entry and product objects; every other entity
        // type gives null, which the shared check treats as Ok.
        EntityType objectEntityType = EntityType.getType(consumerPromotionObject.getObjectEntityId());
        List<Budget> budgetsForObject;

        switch (objectEntityType)
        {
            case AttributeEntry:
            case Product:
                budgetsForObject = _consumerPromotion.getBudgetsForObject(consumerPromotionObject.getConsumerPromotionObjectId());
                break;
            default:
                budgetsForObject = null;
                break;
        }

        return validateBudgetsForFact(budgetsForObject, validationResult);
    }

    /**
     * A null or empty list returns Ok without touching the manager. The Information pass runs only
     * when the Lock pass returned Ok, so a Lock failure adds one Error message and no warning.
     */
    private ValidationType validateBudgetsForFact(@Nullable List<Budget> budgetsList, @NonNull List<PropertyValidation> validationResult)
            throws Exception
    {
        ValidationType validationType;

        if (budgetsList == null || budgetsList.isEmpty())
            validationType = ValidationType.Ok;
        else
        {
            //walidacja budżetów w typoe Lock
            validationType = validateBudgetsForVerificationMode(budgetsList, validationResult, BudgetVerificationMode.Lock, ValidationType.Error);

            //walidacja budżetów w typoe Information
            if (validationType == ValidationType.Ok)
                validationType = validateBudgetsForVerificationMode(budgetsList, validationResult, BudgetVerificationMode.Information, ValidationType.Warning);
        }

        return validationType;
    }

    private ValidationType validateBudgetsForVerificationMode(@NonNull List<Budget> budgetsList, @NonNull List<PropertyValidation> validationResult, @NonNull BudgetVerificationMode budgetVerificationMode, @NonNull ValidationType validationTypeToSet)
            throws Exception
    {
        ValidationType validationType = ValidationType.Ok;

        // If no budget has this mode, the method returns Ok and adds nothing.
        List<Budget> budgetsListNarrowed = _budgetManager.getBudgetNarrowedToVerificationMode(budgetsList, budgetVerificationMode);

        if (!budgetsListNarrowed.isEmpty())
        {
            // Initialisation with the narrowed list happens only when the manager is not already
            // processing a verification.
            if (!_budgetManager.isProccessingVerification())
                _budgetManager.initializeValidation(budgetsListNarrowed);

            if (_budgetManager.isProccessingVerification())
                _budgetManager.validateBudgets(null, false, false, false);

            if (!_budgetManager.isValidationOk())
            {
                PropertyValidation propertyValidation = EntityValidationHelper.getErrorValidation("", InvalidBudgetText, validationTypeToSet);
                validationResult.add(propertyValidation);
                // The returned type is whatever the caller passed in, so Lock budgets give Error
                // and Information budgets give Warning.
                validationType = validationTypeToSet;
            }
        }

        return validationType;
    }

    static
    {
        // Translated by its key, with the Polish default text, in the user-message context.
        InvalidBudgetText = Dictionary.getInstance().translate("c8b30836-d3d4-49c7-898d-5815bd7a238b", "Przekroczono bud\u017cet.", ContextType.UserMessage);
    }
}
