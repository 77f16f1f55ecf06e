package mobile.touch.repository.document;

import zallatia.common.repository.RepositoryIdentity;
import mobile.touch.domain.entity.consumerpromotion.ConsumerPromotionSettlement;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.IMultiplicitySupport;
import mobile.touch.repository.communication.ActivityExecutionBaseRepository;

public class DocumentRepository extends ActivityExecutionBaseRepository implements IMultiplicitySupport
{
    private void settleConsumerPromotion(Document document) throws Exception
    {
        // Documents not linked to a consumer promotion are skipped before any settlement is
        // fetched.
        if (document.isConsumerPromotionLinked() == false)
        {
            return;
        }

        ConsumerPromotionSettlement settlement = document.getConsumerPromotionSettlement();
        // A linked document may still have no settlement, and then nothing is settled.
        if (settlement != null)
        {
            settlement.settlePromotionWithDocument();
        }

    }

    private void updateOriginalDocumentStatusIfNeeded(Document item) throws Exception
    {
        // The original document's status is touched only when this document's status changed.
        if (item.didStatusChanged() == true)
        {
            item.updateOriginalDocumentStatus();
        }
    }

    //#region Builder

    public static class Builder
    {
        public static DocumentRepository build(RepositoryIdentity repositoryIdentity) throws Exception
        {
            return new DocumentRepository(repositoryIdentity);
        }
    }

    //#endregion
}
