package mobile.touch.domain.entity.document.deriveddocument;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import mobile.touch.domain.EntityType;

/**
 * Interface representing entity which can participate in automatic document generation based on status change.
 */

public interface DerivedDocumentSupport
{
    /**
     * Returns information whether any derived document can be generated upon request.
     * @return Integer signifying whether any document can be derived upon request.
     * @exception Exception Default exception.
     */
    int getIsAnyDerivedDocumentToGenerateUponRequest() throws Exception;

    /**
     * Returns information whether current entity is in given status.
     *
     * @param statusId Id of given status.
     * @return True if entity is in given status. False otherwise.
     * @exception Exception Default exception.
     */
    boolean isInStatus(@Nullable Integer statusId) throws Exception;

    /**
     * Returns information whether status of current entity changed to given status id.
     *
     * @param statusId Id of given status.
     * @return True if status of entity changed to given status. False otherwise.
     * @exception Exception Default exception.
     */
    boolean isStatusChangedToStatus(@Nullable Integer statusId) throws Exception;

    /**
     * Returns collection of document derivation definitions for automatic generation of derived documents.
     *
     * @return Collection of document derivation definitions.
     * @exception Exception Default exception.
     */
    @NonNull
    List<DocumentDerivationDefinition> getDocumentDerivationDefinitionCollection() throws Exception;

    /**
     * Returns main entity associated with implementing entity.
     * @return Entity which describes master entity for current one.
     */
    EntityType getMasterEntity();

    /**
     * Method called in order to pass generated derived documents.
     * @param derivedDocumentCollection Object encapsulating generated derived documents.
     */
    public void setDerivedDocumentCollection(@NonNull DerivedDocumentCollection derivedDocumentCollection);
}
