/*
 * Keeps one shared instance that caches validation rule lists per rule set id, loading a missing
 * list from ValidationRuleRepository on the first request and returning that same list object on
 * later requests until clearCache empties the cache.
 */
package mobile.touch.domain.entity.validationrule;

import android.util.SparseArray;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.List;

import mobile.touch.repository.validationrule.ValidationRuleRepository;

/** Singleton przechowujacy reguly walidacji w cache. */
public class ValidationRuleManager
{
    /**
     * Volatile together with the double-checked lock in getInstance, so one instance is created
     * and other threads see it fully built.
     */
    private static volatile ValidationRuleManager _instance;
    /**
     * Keyed by rule set id; callers get the cached list object itself, so changing a returned list
     * changes what later calls return.
     */
    private SparseArray<List<ValidationRule>> _validationRuleCache = new SparseArray<>();

    private ValidationRuleRepository _validationRuleRepository = new ValidationRuleRepository();

    public static ValidationRuleManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (ValidationRuleManager.class)
            {
                if (_instance == null)
                {
                    _instance = new ValidationRuleManager();
                }
            }
        }

        return _instance;
    }

    /** Czysci cache. */
    public void clearCache()
    {
        _validationRuleCache.clear();
    }

    /** Zwraca reguly walidacji.
     * @param validationRuleSetId Identyfikator grupy reguł walidacyjnych. */
    public List<ValidationRule> getValidationRules(Integer validationRuleSetId) throws Exception
    {
        // A null id throws LibraryException with a translated message. A null list from the
        // repository is not cached, so the next call asks the repository again.
        if (validationRuleSetId == null)
        {
            throw new LibraryException(Dictionary.getInstance().translate("b710a34f-1cdd-4c8b-9b40-4005be54f82f", "Brak identyfikatora reguły poprawności danych!", ContextType.Error));
        }
        List<ValidationRule> validationRule = this._validationRuleCache.get(validationRuleSetId);
        if (validationRule == null)
        {
            validationRule = loadValidationRule(validationRuleSetId);
            if (validationRule != null)
            {
                this._validationRuleCache.put(validationRuleSetId, validationRule);
            }
        }
        return validationRule;
    }

    /** Ładuje reguly walidacji na podstawie identyfikatora grupy. */
    private List<ValidationRule> loadValidationRule(Integer validationRuleSetId) throws Exception
    {
        return _validationRuleRepository.getValidationRules(validationRuleSetId);
    }
}
