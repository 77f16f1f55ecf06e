package mobile.touch.domain.entity.document;

import zallatia.common.RoundUtils;

import java.math.BigDecimal;

/**
 * Klasa do prostych obliczen na dokumentach.
 */
public class DocumentMath
{
	/// <summary>
	/// Sto.
	/// </summary>
	public final static BigDecimal Hundred = new BigDecimal("100.0");
	
	/// <summary>
	/// Jeden.
	/// </summary>
	public final static BigDecimal One = new BigDecimal("1");

	/// <summary>
	/// Jedna setna.
	/// </summary>
	public final static BigDecimal OneHundredth = new BigDecimal("0.01");
	
	/**
	 * Small negative tolerance, -0.0001.
	 */
	public final static BigDecimal EPSILON_NEGATIVE = new BigDecimal("-0.0001");
	
	/**
	 * Metoda sluzaca do wyliczenia kwoty brutto na podstawie stawki vat.
	 * @param netto Wartosc netto.
	 * @param taxationRate Stawka vat.
	 * @return Wartosc brutto
	 */
	public static BigDecimal calculateGross(BigDecimal netto, BigDecimal taxationRate)
	{
		BigDecimal vat = taxationRate.multiply(OneHundredth);
		BigDecimal vatValue = vat.add(One);
		return netto.multiply(vatValue).setScale(2, RoundUtils.Round);
	}
	
	/**
	 * Metoda sluzaca do wyliczenia kwoty netto na podstawie stawki vat.
	 * @param gross Wartosc brutto.
	 * @param taxationRate Stawka vat.
	 * @return Wartosc netto.
	 */
	public static BigDecimal calculateNetto(BigDecimal gross, BigDecimal taxationRate)
	{
		BigDecimal vat = taxationRate.add(Hundred);
		BigDecimal vatValue = Hundred.divide(vat, RoundUtils.RoundMathContext);
		return gross.multiply(vatValue).setScale(2, RoundUtils.Round);
	}
}
