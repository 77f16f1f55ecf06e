/*
 * Immutable pair of a consumer promotion role definition and a document role type id. Both are
 * stored as passed, and either may be null.
 */
package mobile.touch.domain.entity.consumerpromotion;

public class ConsumerPromotionDocumentRoleLinkDefinition
{
    private final ConsumerPromotionRoleDefinition _consumerPromotionRoleDefinition;
    private final Integer _documentRoleTypeId;

    public ConsumerPromotionDocumentRoleLinkDefinition(ConsumerPromotionRoleDefinition consumerPromotionRoleDefinition, Integer documentRoleTypeId)
    {
        _consumerPromotionRoleDefinition = consumerPromotionRoleDefinition;
        _documentRoleTypeId = documentRoleTypeId;
    }

    public ConsumerPromotionRoleDefinition getConsumerPromotionRoleDefinition()
    {
        return _consumerPromotionRoleDefinition;
    }

    public Integer getDocumentRoleTypeId()
    {
        return _documentRoleTypeId;
    }
}
