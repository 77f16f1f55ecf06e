/*
 * Recomputes a basic document's header discount whenever a watched attribute value changes. On
 * each change it reads the default discount for the document and sales promotion type and stores
 * it as the default header discount. It then sets the header discount percent to that default
 * alone, or, when a live header discount benefit exists, to the benefit's discount plus the
 * default. The benefit is read directly from the basic document's package-visible field.
 */
package mobile.touch.domain.entity.document;

import zallatia.common.RoundUtils;
import zallatia.common.entity.EntityState;

import java.math.BigDecimal;

import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.attribute.OnAttributeValueChanged;
import mobile.touch.repository.document.DocumentDiscountDefinitionRepository;

/** Listener zmiany wartosci atrybutu przeliczajacy rabat naglowka. */
class HeaderDiscountChangeListener implements OnAttributeValueChanged
{
	final BasicDocument _basicDocument;
	private final DocumentDiscountDefinitionRepository _documentDiscountDefinitionRepository;
	private final Document _document;
	private final Integer _salesPromotionType;
	
	/**
	 * Konstruktor.
	 * @param basicDocument Dokument podstawowy.
	 * @param documentDiscountDefinitionRepository Repozytorium definicji rabatu dokumentu.
	 * @param document Dokument.
	 * @param salesPromotionType Identyfikator typu promocji sprzedazowej.
	 */
	HeaderDiscountChangeListener(BasicDocument basicDocument,
			DocumentDiscountDefinitionRepository documentDiscountDefinitionRepository,
			Document document, Integer salesPromotionType)
	{
		this._basicDocument = basicDocument;
		this._documentDiscountDefinitionRepository = documentDiscountDefinitionRepository;
		this._document = document;
		this._salesPromotionType = salesPromotionType;
	}

	@Override
	public void valueChanged(AttributeValue attributeValue) throws Exception
	{
		BigDecimal discount = _documentDiscountDefinitionRepository.getDefaultDiscount(_document, _salesPromotionType, null);
		_basicDocument.setDefaultHeaderDiscountPercent(discount);
		
		// A missing or deleted benefit counts as no benefit, so the header takes the default value
		// unchanged.
		if ((_basicDocument._headerDiscountBenefit == null) || (_basicDocument._headerDiscountBenefit.getState() == EntityState.Deleted)) 
        {
			_basicDocument.setHeaderDiscountPercent(_basicDocument.getDefaultHeaderDiscountPercent());
		}
        else 
        {
            discount = _basicDocument._headerDiscountBenefit.getDiscount();

            BigDecimal defaultHeaderDiscountPercent = _basicDocument.getDefaultHeaderDiscountPercent();
            
            // A null default is skipped rather than added. For example, default 5 with benefit 3
            // gives a header of 8, and a null default with benefit 3 gives 3.
            if(defaultHeaderDiscountPercent != null)
            {
            	discount = discount.add(defaultHeaderDiscountPercent, RoundUtils.RoundMathContext);
            }

            _basicDocument.setHeaderDiscountPercent(discount);
        }		
	}
}
