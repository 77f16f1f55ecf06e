/*
 * Sums the default discount of a document from the discount definitions configured for its
 * document definition. getDefaultDiscount runs one query, checks each row's availability rule, and
 * then reads the discount value either from an attribute of the party role filling a document role
 * or from an attribute held on the document itself. Every non-null value is added to the total
 * through addValue. The document passed in is kept in a field that checkRule and
 * calculateEntityElementId read, so it is set before the loop that calls them. find and modify are
 * not backed by queries and return null.
 */
package mobile.touch.repository.document;

import zallatia.common.RoundUtils;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.DbType;
import zallatia.data.IDataReader;
import zallatia.data.sqlclient.DbExecuteSingleQuery;
import zallatia.data.sqlclient.DbParameter;
import zallatia.data.sqlclient.DbParameterSingleValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.AttributeValueType;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;
import mobile.touch.domain.entity.document.DiscountSource;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;

import neon.core.repository.GenericBaseDbEntityRepository;
import neon.core.rules.RulesManager;

public class DocumentDiscountDefinitionRepository
    extends GenericBaseDbEntityRepository<EntityElement>
  {
    /*
     *  PRIVATE CONSTANTS
     */
    private static final String SelectDocumentDiscountDefinitionQuery = "select ddd.DiscountAttributeId, ddd.DiscountValueAttributeId, ddd.AvailabilityRuleSetId, atr.AttributeValueTypeId, drd.DocumentRoleTypeId,"
        + "ddd.DiscountSourceId "
        + "from dbo_DocumentDiscountDefinition ddd "
        + "inner join dbo_Attribute atr on atr.AttributeId = ddd.DiscountAttributeId "
        + "left outer join dbo_DocumentRoleDefinition drd on drd.DocumentRoleDefinitionId = ddd.EntityElementId "
            + "left outer join dbo_DocumentDiscountSalesPromotionTypeDefinition ddsptd on ddsptd.DocumentDiscountDefinitionId = ddd.DocumentDiscountDefinitionId and ddsptd.SalesPromotionTypeId = @SalesPromotionTypeId "
        + "where ddd.DocumentDefinitionId = @DocumentDefinitionId "
            + "and ((drd.DocumentRoleDefinitionId is not null and ddd.DiscountSourceId = 1) or (ddd.DiscountSourceId = 2))"
            + "and case when @SalesPromotionTypeId IS NULL then 1=1 else ddsptd.SalesPromotionTypeId is not null end";
    
    /*
     * 	PRIVATE CONSTANTS
     */
    private static final Integer DocumentEntityId = EntityType.Document.getValue();
    /**
     * Entity id under which role-based discount attributes are looked up.
     */
    private static final Integer PartyRoleEntityId = EntityType.PartyRole.getValue();
    
    /* 
     *	PRIVATE FIELDS
     */
    private Document _document;
    /**
     * Fetched on the first rule check and reused by later checks.
     */
    private RulesManager rulesManager;
    
    /*
     * 	PUBLIC CONSTRUCTORS 
     */
    public DocumentDiscountDefinitionRepository(RepositoryIdentity identity)
        throws Exception
      {
        super(identity);
      }

    /* 
     *	PUBLIC METHODS
     */
    @Override
    public EntityElement find(EntityIdentity entityIdentity)
        throws Exception
      {
        // Lookup by identity is not supported here and returns null.
        return null;
      }

    /**
     * Method returns the default discount.
     * 
     * @param document Document.
     * @param salesPromotionTypeId SalesPromotionTypeId.
     * @return Sum of the available discount values.
     * @throws Exception
     */
    public BigDecimal getDefaultDiscount(Document document, Integer salesPromotionTypeId, OnAttributeValueChanged onAttributeValueForDiscountChanged)
            throws Exception
    {
        // Stays null until some row contributes a value, so a document with no applicable discount
        // yields null rather than zero.
        BigDecimal result = null;
        // Stored for checkRule and calculateEntityElementId, which run inside the loop below; each
        // call replaces the document kept from the previous call.
        this._document = document;

        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        List<DbParameter> parameterList = new ArrayList<DbParameter>();

        DbParameterSingleValue documentDefinitionIdParameter = this.createParameter("@DocumentDefinitionId",
                DbType.Integer, document.getDocumentDefinitionId());
        parameterList.add(documentDefinitionIdParameter);

        // A null promotion type is bound as SQL null, which turns the promotion filter in the
        // query off.
        DbParameterSingleValue salesPromotionTypeIdParameter = this.createParameter("@SalesPromotionTypeId",
                DbType.Integer, salesPromotionTypeId);

        parameterList.add(salesPromotionTypeIdParameter);

        query.setQueryTemplate(SelectDocumentDiscountDefinitionQuery);
        query.setParameterList(parameterList);

        IDataReader reader = _connector.executeReader(query);
        try
        {

        // Column ordinals are resolved once and reused for every row.
        int discountAttributeIdOrdinal = reader.getOrdinal("DiscountAttributeId");
        int discountValueAttributeIdOrdinal = reader.getOrdinal("DiscountValueAttributeId");
        int availabilityRuleSetIdOrdinal = reader.getOrdinal("AvailabilityRuleSetId");
        int attributeValueTypeIdOrdinal = reader.getOrdinal("AttributeValueTypeId");
        int documentRoleTypeIdOrdinal = reader.getOrdinal("DocumentRoleTypeId");
        int discountSourceIdOrdinal = reader.getOrdinal("DiscountSourceId");

        AttributeValueRepository attributeValueRepository = (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
        
        // Each row is one discount definition; nextResult moves to the next row and returns false
        // when none remain.
        while (reader.nextResult())
        {
            Object value = null;

            Integer discountAttributeId = reader.getInt32(discountAttributeIdOrdinal);
            // The value attribute, the rule set and the role type may be null; the role type is
            // null for rows without a matching role definition in the outer join.
            Integer discountValueAttributeId = reader.getNInt32(discountValueAttributeIdOrdinal);
            Integer availabilityRuleSetId = reader.getNInt32(availabilityRuleSetIdOrdinal);
            Integer attributeValueTypeId = reader.getInt32(attributeValueTypeIdOrdinal);
            Integer documentRoleTypeId = reader.getNInt32(documentRoleTypeIdOrdinal);
            Integer discountSourceId = reader.getInt32(discountSourceIdOrdinal);

            // A row whose rule set id is null or whose rule evaluates to false adds nothing,
            // because value stays null.
            boolean available = checkRule(availabilityRuleSetId);
            if (available)
            {
                DiscountSource discountSource = DiscountSource.getType(discountSourceId);
                switch (discountSource)
                {
                    case DocumentRoleAttribute:
                    {
                        Integer entityId = PartyRoleEntityId;
                        // Looks up the party role that fills this role type on the document; the
                        // discount is read from that party role's attributes.
                        Integer entityElementId = calculateEntityElementId(documentRoleTypeId);

                        // For a one-of-many attribute with a value attribute configured, the
                        // discount is an attribute of the selected entry rather than the attribute
                        // itself; otherwise the attribute's own value is used.
                        if (attributeValueTypeId.equals(AttributeValueType.OneOfMany.getValue()) &&
                                discountValueAttributeId != null)
                        {
                            value = attributeValueRepository.getAttributeAttributeValue(entityId, entityElementId, discountAttributeId, discountValueAttributeId);
                        }
                        else
                        {
                            value = attributeValueRepository.findAttributeValue(discountAttributeId, entityId, entityElementId);
                        }
                    }
                    break;

                    case DocumentAttribute:
                    {
                        Map<Integer, AttributeValue> attributeValueMap = document.getAllAttributes();
                        AttributeValue attributeValue = attributeValueMap.get(discountAttributeId);
                        // The caller's listener is attached to the document attribute so it hears
                        // when the value behind the discount changes; nothing is attached when the
                        // document lacks the attribute.
                        if (attributeValue != null && onAttributeValueForDiscountChanged != null)
                            attributeValue.addOnAttributeValueChanged(onAttributeValueForDiscountChanged);
                        if (attributeValueTypeId.equals(AttributeValueType.OneOfMany.getValue()) && discountValueAttributeId != null)
                        {
                            // Without a selected entry no value is read and the row adds nothing.
                            Integer attributeEntryId = attributeValue != null ? attributeValue.getAttributeEntryId() : null;

                            if (attributeEntryId != null)
                                value = attributeValueRepository.getAttributeEntryAttributeValue(attributeEntryId, discountValueAttributeId);
                        }
                        else
                        {
                            if (attributeValue != null)
                                value = attributeValue.getValue();
                        }
                    }
                    break;
                }
            }

            if (value != null)
                result = addValue(result, value);
        }

        }
        finally
        {
            reader.close();
        }

        return result;
    }

    @Override
    public EntityElement modify(EntityElement item)
        throws Exception
      {
        return null;
      }

    /*
     * 	PRIVATE METHODS
     */
    /**
     * Metoda dodaje wartość atrybutu do result.
     * @param result Wynik
     * @param attributeValue Wartość którą należy dodać do result
     * @return Suma
     */
      private BigDecimal addValue(BigDecimal result, Object attributeValue)
      {
          // A null value leaves result as it was, including a null result.
          if (attributeValue != null)
          {
              if (result == null)
                  result = BigDecimal.ZERO;

                // The value passes through its string form, so any numeric type works: a running
                // total of 7 plus an Integer 5 gives 12, and a further Double 2.5 gives 14.5. Text
                // that is not a number makes the BigDecimal constructor throw.
                BigDecimal atrVal = new BigDecimal(String.valueOf(attributeValue));
                // The sum is formed with the shared rounding context from RoundUtils.
                result = result.add(atrVal,RoundUtils.RoundMathContext);
          }
          
          return result;
      }

      /**
       * Method calculates the identifier of the entity element.
       *
       * @param documentRoleTypeId Document role type identifier.
       * @return Entity element identifier.
       */
      private Integer calculateEntityElementId(Integer documentRoleTypeId)
      {
          // Depends on _document having been set by getDefaultDiscount; the result is whatever
          // party role id the document holds for that role type.
          return _document.getDocumentRolePartyRoleId(documentRoleTypeId);
      }

      /**
       * Method checks the availability rule.
       *
       * @param availabilityRuleSetId Availability rule identifier.
       * @return True - available, otherwise false.
       * @throws Exception
       */
      private boolean checkRule(Integer availabilityRuleSetId)
              throws Exception
      {
          // Defaults to unavailable, so a definition with no rule set id is skipped.
          boolean result = false;

          if (availabilityRuleSetId != null)
          {
              if (rulesManager == null)
                  rulesManager = RulesManager.getInstance();

              // Evaluates the rule set against the document stored by getDefaultDiscount.
              result = rulesManager.calculateFromRule(availabilityRuleSetId, true, this._document);
          }

          return result;
      }
  }
