package zallatia.common;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.IEntityElement;

import java.util.Collection;
import java.util.HashSet;

/**
 * Provider aktualnego statusu przetwarzania wizarda
 */
public class WizardInProgressInfoProvider
{
    /**
     * Instancja singletonu.
     */
    private static volatile WizardInProgressInfoProvider _instance;

    /**
     * Informacja o procesowaniu wizard w danym momencie.
     */
    private int _isWizardContext;

    /**
     * Lista encji, które biorą udział w procesie
     */
    private Collection<Entity> _entityInWizardCollection;

    // Lista encjiElement, które są w trakcie edycji
    private Collection<IEntityElement> _factsInEditing;

    private WizardInProgressInfoProvider()
    {
        _entityInWizardCollection = new HashSet<>();
        _factsInEditing = new HashSet<>();
    }

    /**
     * Pobierz instancję singletona.
     */
    public static WizardInProgressInfoProvider getInstance()
    {
        if (_instance == null)
        {
            synchronized (WizardInProgressInfoProvider.class)
            {
                if (_instance == null)
                    _instance = new WizardInProgressInfoProvider();
            }
        }

        return _instance;
    }

    /**
     * Dodaj listę encji do listy encji uczestniczących w danym procesie
     */
    public void addEntityCollectionInWizard(Collection<Entity> entityCollection)
    {
        _entityInWizardCollection.addAll(entityCollection);
    }

    /**
     * Dodaj encję do listy uczestniczących w wizardzie
     *
     * @param entity Encja uczestnicząca w procesie
     */
    public void addEntityInWizard(Entity entity)
    {
        // The entities form a set: adding one twice keeps a single entry, and one remove call
        // drops it.
        _entityInWizardCollection.add(entity);
    }

    /**
     * Czy jakikolwiek fact jest w trakcie edycji
     */
    public boolean hasAnyFactInEditing(@NonNull EntityElement fact)
    {
        return hasAnyFactInEditing(fact.getEntity(), fact);
    }

    /**
     * True when a different fact of the same entity is being edited; the passed fact itself is
     * ignored. With only fact a of entity E in editing, asking for a gives false and asking for
     * null gives true.
     */
    public boolean hasAnyFactInEditing(@NonNull Entity factEntity, @Nullable EntityElement fact)
    {
        boolean result = false;
        // Jesli lista nie jest null i nie jest pusta
        if (_factsInEditing != null && !_factsInEditing.isEmpty())
        {
            // Sprawdz czy istnieje jakikolwiek element, poza przekazanym
            for (IEntityElement otherFact : _factsInEditing)
            {
                if (factEntity.equals(otherFact.getEntity()))
                {
                    if (fact != null)
                    {
                        if (!fact.equals(otherFact)) // Inny obiekt
                        {
                            result = true;
                            break;
                        }
                    }
                    else // Nie jest podana konkretna instancja
                    {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Czy dana encja jest na liście encji wykorzystywanych w wizardzie
     *
     * @param entity Encja do sprawdzenia
     * @return Czy dana encja jest na liście encji wykorzystywanych w wizardzie
     */
    public boolean isEntityInWizard(Entity entity)
    {
        return _entityInWizardCollection.contains(entity);
    }

    /**
     * Czy jest jest w trakcie procesu wizard GUI.
     *
     * @return Czy jest jest w trakcie procesu wizard.
     */
    public boolean isWizardInProgress()
    {
        return _isWizardContext > 0;
    }

    /**
     * Ustaw informację o procesowaniu wizarda lub zakończeniu procesowania.
     *
     * @param isWizardInProgress Aktualny wynik procesowania.
     */
    public void setWizardInProgress(boolean isWizardInProgress)
    {
        // This is a nesting counter, not a flag, so each true must be matched by a false. It is
        // not clamped: an extra false drives it below zero, and a following true then still leaves
        // the wizard reported as not running.
        if (isWizardInProgress)
            _isWizardContext = _isWizardContext + 1;
        else
            _isWizardContext = _isWizardContext - 1;
    }

    /**
     * Czy jest w procesie wicarda ale poza procesem komunikacji.
     *
     * @return Czy jest w procesie wicarda ale poza procesem komunikacji.
     */
    public boolean isWizardInProgressExcludingCommmunicationExecution()
    {
        // True only while the counter is at least 2, one level deeper than isWizardInProgress()
        // requires.
        return _isWizardContext - 1 > 0;
    }

    /**
     * Usuń listę encji z listy encji z wizarda
     */
    public void removeEntityCollectionInWizard(Collection<Entity> entityCollection)
    {
        _entityInWizardCollection.removeAll(entityCollection);
    }

    /**
     * Usuń daną encję z listy encji w wizardzie
     *
     * @param entity Encja do usunięcia
     */
    public void removeEntityInWizard(Entity entity)
    {
        _entityInWizardCollection.remove(entity);
    }

    /**
     * Zresetuj status wizarda.
     */
    public void reset()
    {
        // Entities registered for the wizard are kept; only the counter and the facts in editing
        // are cleared.
        _isWizardContext = 0;
        _factsInEditing.clear();
    }

    /**
     * Rozpocznij edycję Faktu.
     *
     * @param fact Fakt.
     */
    public boolean startEditingFact(@NonNull IEntityElement fact)
    {
        boolean wasAdded = false;

        // Facts are held in a hash set, so a fact equal to one already in editing is not added
        // again and false is returned.
        boolean isInList = _factsInEditing.contains(fact);
        if (!isInList)
        {
            _factsInEditing.add(fact);
            wasAdded = true;
        }

        return wasAdded;
    }

    /**
     * Zakończ edycję Faktu.
     *
     * @param fact Fakt.
     */
    public boolean stopEditingFact(@NonNull IEntityElement fact)
    {
        // Returns false when the fact was not in editing.
        return _factsInEditing.remove(fact);
    }
}
