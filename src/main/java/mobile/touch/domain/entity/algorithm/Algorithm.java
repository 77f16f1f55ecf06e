/*
 * Base for numbered algorithms whose subclasses compute a value in evaluate from an input and
 * their parameters. Parameters arrive as attribute values keyed by attribute id through
 * addAllAlgoritmParameters. That method stores them and then calls the subclass's loadParameters,
 * which reads them with getParameter. A missing required parameter raises a LibraryException
 * naming both ids.
 */
package mobile.touch.domain.entity.algorithm;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.exception.LibraryException;

import java.util.HashMap;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;

/**
 * Algorytm zdefiniowany w bazie (dbo_Algorithm) wraz z parametrami w postaci wartości atrybutów.
 */
public abstract class Algorithm extends TouchEntityElement
{
    /**
     * Entity metadata shared by all algorithms and passed to the superclass.
     */
    private static final Entity _entity = EntityType.Algorithm.getEntity();

    private final int _algorithmId;
    private final AlgorithmDefinition _algorithmDefinition;
    private final String _message;
    /**
     * Keyed by attribute id; filled only through addAllAlgoritmParameters.
     */
    private final Map<Integer, AttributeValue> _algorithmParameters = new HashMap<Integer, AttributeValue>();

    public Algorithm(int algorithmId, AlgorithmDefinition algorithmDefinition, String message, AttributeValueType returnValueType)
    {
        super(_entity);

        this._algorithmId = algorithmId;
        this._algorithmDefinition = algorithmDefinition;
        this._message = message;
    }

    public abstract Object evaluate(Object evaluatedValue) throws Exception;

    /**
     * Odczytuje parametry algorytmu po ich wczytaniu.
     */
    protected abstract void loadParameters() throws Exception;

    /**
     * Dodaje parametry algorytmu i odczytuje je.
     */
    public void addAllAlgoritmParameters(Map<Integer, AttributeValue> algorithmParameters) throws Exception
    {
        // Merges into earlier parameters: an id given again replaces its old value, and ids not
        // given stay.
        this._algorithmParameters.putAll(algorithmParameters);

        // Called after the merge so the subclass reads the complete set; each call re-runs
        // loadParameters on the merged set.
        this.loadParameters();
    }

    public int getAlgorithmId()
    {
        return this._algorithmId;
    }

    public AlgorithmDefinition getAlgorithmDefinition()
    {
        return this._algorithmDefinition;
    }

    /**
     * Komunikat wyświetlany, gdy walidacja algorytmem się nie powiedzie.
     */
    public String getMessage()
    {
        return this._message;
    }

    /**
     * Zwraca wymagany parametr algorytmu.
     */
    protected <T extends AttributeValue> T getParameter(int attributeId) throws LibraryException
    {
        return this.<T>getParameter(attributeId, true);
    }

    /**
     * Zwraca parametr algorytmu; brak wymaganego parametru kończy się wyjątkiem, brak opcjonalnego zwraca null.
     */
    @SuppressWarnings("unchecked")
    protected <T extends AttributeValue> T getParameter(int attributeId, boolean isRequired) throws LibraryException
    {
        AttributeValue result = this._algorithmParameters.get(attributeId);

        // A missing optional parameter returns null, so callers must check it.
        if (result == null && isRequired)
        {
            throw new LibraryException(Dictionary.getInstance().translate("e6f80893-2c40-4137-9124-f358211a922b", "Brak wymaganego parametru algorytmu!", ContextType.Error),
                    "Algorytm " + this._algorithmId + " nie ma parametru " + attributeId + ".");
        }

        // Unchecked cast: if T does not match the stored value's class, the ClassCastException
        // appears at the caller's assignment, not here.
        return (T) result;
    }
}
