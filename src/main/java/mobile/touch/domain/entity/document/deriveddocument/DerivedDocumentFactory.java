package mobile.touch.domain.entity.document.deriveddocument;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.inventory.InventoryType;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.budget.BudgetTypeRepository;
import mobile.touch.repository.document.DocumentRepository;

import neon.core.rules.RulesChecker;

/**
 * Base for derived-document generation. The static factory chooses the subclass from the master
 * entity type. Subclasses share one rules checker, which is created lazily.
 */
public abstract class DerivedDocumentFactory
{
    /* Komunikat o niepoprawnej konfiguracji typów dokumentów; po nim dopisywane są nazwy definicji dokumentów. */
    static final String INVALID_CONFIGURATION_FOR_DOCUMENT_TYPES_MESSAGE = Dictionary.getInstance().translate("2595a497-36c4-48f5-8983-efb0f0541f45", "Nie można stworzyć dokumentu pochodnego.\nNieprawidłowa konfiguracja następujących typów dokumentów:\n\n", ContextType.UserMessage);

    /**
     * Sprawdzanie reguł używanych w definicji derywacji.
     */
    private RulesChecker _rulesChecker;

    /**
     * Zwraca DokumentPochodnyFactory dla zadanej encji.
     * @param derivedDocumentSupport Obsługa dokumentu pochodnego.
     * @return DokumentPochodnyFactory.
     */
    @NonNull
    public static DerivedDocumentFactory getDerivedDocumentFactory(@NonNull DerivedDocumentSupport derivedDocumentSupport)
    {
        EntityType entityType = derivedDocumentSupport.getMasterEntity();
        DerivedDocumentFactory derivedDocumentFactory;

        // Every entity type other than DocumentDefinition and ConsumerPromotionType gets
        // NullDerivedDocumentFactory, so this method never returns null.
        switch (entityType)
        {
            case DocumentDefinition:
                derivedDocumentFactory = new DerivedDocumentFromDocumentFactory();
                break;

            case ConsumerPromotionType:
                derivedDocumentFactory = new DerivedDocumentFromConsumerPromotionFactory();
                break;

            default:
                derivedDocumentFactory = new NullDerivedDocumentFactory();
                break;
        }

        return derivedDocumentFactory;
    }

    /**
     * Czy podgląd dokumentu pochodnego jest dostępny.
     * @param derivedDocumentSupport Wymagana obsługa dokumentu pochodnego.
     * @param documentDerivationDefinition Definicja derywacji.
     * @return Wartość TRUE - jeżeli podgląd dokumentu pochodnego jest dostępny.
     * @throws Exception Exception
     */
    public boolean isPreviewAvailable(@NonNull DerivedDocumentSupport derivedDocumentSupport, @NonNull DocumentDerivationDefinition documentDerivationDefinition)
        throws Exception
    {
        // The checker is built from the support passed on first use and then kept. Later calls,
        // including those from checkDocumentDerivationDefinition, reuse it even if they pass a
        // different support.
        if (this._rulesChecker == null)
        {
            this._rulesChecker = new RulesChecker(derivedDocumentSupport);
        }

        return this._rulesChecker.getSingleRuleResult(documentDerivationDefinition.getDerivedDocumentPreviewRuleSetId());
    }

    /**
     * Zwraca kolekcję dokumentów pochodnych typu dokumentu, na podstawie którego odbywa się generowanie.
     * @param derivedDocumentSupport Obsługa generownia dokumentu pochodngo.
     * @return Kolekcja dokumentów pochodnych typu dokumentu, na podstawie którego odbywa się generowanie.
     * @throws Exception Rzutowanie wyjątku.
     */
    @NonNull
    public abstract DerivedDocumentCollection generateDerivedDocuments(@NonNull DerivedDocumentSupport derivedDocumentSupport)
        throws Exception;

    /**
     * Zwraca dokument pochodny.
     * @param derivedDocumentSupport Obsługa generownia dokumentu pochodnego.
     * @param documentDerivation Definicja derywacji.
     * @param sourceInventoryDefinition Typ magazynu źródłowego.
     * @param derivedInventoryDefinition Typ magazynu pochodnego.
     * @param invalidDocumentTypeNamesMessageBuilder Komunikat o nieprawidłowych typach dokumentów.
     * @return Dokument pochodny.
     * @throws Exception Wyjątek.
     */
    @Nullable
    public abstract Document generateDerivedDocument(@NonNull DerivedDocumentSupport derivedDocumentSupport,
                                                     @NonNull DocumentDerivationDefinition documentDerivation,
                                                     @Nullable InventoryType sourceInventoryDefinition,
                                                     @Nullable InventoryType derivedInventoryDefinition,
                                                     @Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder)
        throws Exception;

    /**
     * Zwraca kolekcję definicji dokumentu na żądanie.
     * @param derivedDocumentSupport Obsługa generownia dokumentu pochodnego.
     * @param documentEditMode Flaga trybu.
     * @return Kolekcja definicji dokumentu na żądanie.
     * @throws Exception Rzutowanie wyjątku.
     */
    @NonNull
    public abstract Collection<DocumentDerivationDefinition> getAvailableDocumentTypesToGenerateUponRequestCollection(@NonNull DerivedDocumentSupport derivedDocumentSupport,
                                                                                                                      boolean documentEditMode)
        throws Exception;

    /**
     * Sprawdza, czy można wygenerować dokument pochodny na podstawie definicji derywacji.
     * @param derivedDocumentSupport Obsługa generownia dokumentu pochodnego.
     * @param documentDerivationDefinition Definicja derywacji.
     * @param documentEditMode Czy generowanie na żądanie.
     * @return Wartość TRUE - jeżeli dokument pochodny może być wygenerowany.
     * @throws Exception Rzutowanie wyjątku.
     */
    boolean checkDocumentDerivationDefinition(@NonNull DerivedDocumentSupport derivedDocumentSupport, @NonNull DocumentDerivationDefinition documentDerivationDefinition,
                                              boolean documentEditMode)
        throws Exception
    {
        boolean result = false;

        List<DocumentDerivationInitiationDefinition> documentDerivationInitiationDefinitionCollection =
            documentDerivationDefinition.getDocumentDerivationInitiationDefinition();

        // With no initiation definitions, derivation is allowed only outside edit mode, and only
        // when isStatusChangedToStatus(null) reports true.
        if (documentDerivationInitiationDefinitionCollection == null)
        {
            if (documentEditMode || !derivedDocumentSupport.isStatusChangedToStatus(null))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        else
        {
            // The loop stops at the first initiation definition that passes every check. An empty
            // list leaves the result false.
            for (Iterator<DocumentDerivationInitiationDefinition> documentDerivationInitiationDefinitionIterator =
                 documentDerivationInitiationDefinitionCollection.iterator();
                 !result && documentDerivationInitiationDefinitionIterator.hasNext();)
            {
                // Outside edit mode only mode 1 definitions count. In edit mode only mode 2
                // definitions count. Definitions with any other mode are always skipped.
                DocumentDerivationInitiationDefinition initiationDefinition = documentDerivationInitiationDefinitionIterator.next();

                // Tryb 1 - przy zmianie statusu, tryb 2 - na żądanie.
                if ((!documentEditMode && initiationDefinition.getDocumentDerivationInitiationModeId() == 1) ||
                    (documentEditMode && initiationDefinition.getDocumentDerivationInitiationModeId() == 2))
                {
                    Integer sourceDocumentStatusId = initiationDefinition.getSourceDocumentStatusId();

                    // Because && binds tighter than ||, a change to the source status qualifies in
                    // both modes. Being already in that status qualifies only in edit mode.
                    if (derivedDocumentSupport.isStatusChangedToStatus(sourceDocumentStatusId) ||
                        documentEditMode && derivedDocumentSupport.isInStatus(sourceDocumentStatusId))
                    {
                        Integer availabilityRuleSetId = initiationDefinition.getAvailabilityRuleSetId();

                        if (this._rulesChecker == null)
                        {
                            this._rulesChecker = new RulesChecker(derivedDocumentSupport);
                        }

                        // The availability rule set has the final say. A definition that matches
                        // on mode and status but fails its rule does not end the loop.
                        if (this._rulesChecker.getSingleRuleResult(availabilityRuleSetId))
                        {
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Zwraca repozytorium typu budżetu.
     * @return Repozytorium typu budżetu.
     * @throws Exception Rzutowanie wyjątku.
     */
    BudgetTypeRepository getBudgetTypeRepository()
        throws Exception
    {
        // The repository is looked up by the entity type's numeric value, and the cast assumes the
        // registered repository for that value is a BudgetTypeRepository.
        return (BudgetTypeRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.BudgetType.getValue());
    }

    /**
     * Zwraca repozytorium dokumentów.
     * @return Repozytorium dokumentów.
     * @throws Exception Rzutowanie wyjątku.
     */
    DocumentRepository getDocumentRepository()
        throws Exception
    {
        // The cast assumes the repository registered for the Document entity type is a
        // DocumentRepository.
        return (DocumentRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.Document.getValue());
    }

    /**
     * Tworzy komunikat o niepoprawnej konfiguracji typów dokumentu.
     * @param invalidDocumentTypeNamesMessageBuilder Komunikat o niepoprawnych typach dokumentów pochodnych.
     * @param derivedDocumentDefinition Definicja dokumentu pochodnego.
     */
    void createErrorMessage(@Nullable StringBuilder invalidDocumentTypeNamesMessageBuilder, @NonNull DocumentDefinition derivedDocumentDefinition)
    {
        // A null builder means the caller does not collect configuration errors, so nothing is
        // recorded. The header is appended only while the builder is empty, so it appears once.
        // Each definition name then follows on its own line. For two invalid definitions A and B
        // the result is header + "A\n" + "B\n".
        if (invalidDocumentTypeNamesMessageBuilder != null)
        {
            if (invalidDocumentTypeNamesMessageBuilder.length() == 0)
            {
                invalidDocumentTypeNamesMessageBuilder.append(INVALID_CONFIGURATION_FOR_DOCUMENT_TYPES_MESSAGE);
            }

            invalidDocumentTypeNamesMessageBuilder.append(derivedDocumentDefinition.getName());
            invalidDocumentTypeNamesMessageBuilder.append("\n");
        }
    }
}
