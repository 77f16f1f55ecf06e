/*
 * Describes one unit of a product with its id, base and default flags, real and displayed
 * multipliers, multiplication mode, optional barcode and marker definition ids. Marker checks
 * decide the digit precision, 3 or 0. Only the barcode can change after construction.
 */
package mobile.touch.domain.entity.document;

import android.support.annotation.NonNull;

import java.math.BigDecimal;
import java.util.List;

public class ProductUnit 
{
	private final int _unitId;
	private final boolean _isBaseUnit;
	/**
	 * Getters are annotated NonNull but the constructor does not check, so callers must pass
	 * non-null multipliers.
	 */
	private final BigDecimal _multiplier;
	private final String _name;
	private final boolean _isDefaultUnit;
	private final BigDecimal _displayedMultiplier;
	private final UnitMultiplicationMode _unitMultiplicationMode;
	/**
	 * Null until setBarcode is called.
	 */
	private String _barcode;
	/**
	 * Stored and returned by reference, so changes to the caller's list show through here.
	 */
	private final List<Integer> _unitMarkers;

	public ProductUnit(int i_unitId, boolean i_isBaseUnit, BigDecimal i_multiplier, String i_name, boolean i_isDefaultUnit, BigDecimal i_displayedMultiplier, UnitMultiplicationMode i_unitMultiplicationMode, List<Integer> i_unitMarkers )
	{
		_unitId = i_unitId;
		_isBaseUnit = i_isBaseUnit;
		_multiplier = i_multiplier;
		_name = i_name;
		_isDefaultUnit = i_isDefaultUnit;
		_displayedMultiplier = i_displayedMultiplier;
		_unitMultiplicationMode = i_unitMultiplicationMode;
		_unitMarkers = i_unitMarkers;
	}

	public boolean containsMarkerDefinition(int i_markerDefinitionId)
	{
		boolean result = false;

		// A null or empty marker list means no marker is present.
		if (_unitMarkers != null && !_unitMarkers.isEmpty()) {
			result = _unitMarkers.contains(i_markerDefinitionId);
		}

		return result;
	}

	public String getBarcode()
	{
		return _barcode;
	}

	public void setBarcode(String i_barcode)
	{
		_barcode = i_barcode;
	}

	@NonNull
	public BigDecimal getDisplayedMultiplier()
	{
		return _displayedMultiplier;
	}

	/**
	 * Example: with markers [5, 7], getMaxDigitPrecision(7) returns 3 and getMaxDigitPrecision(9)
	 * returns 0, and a null list always gives 0.
	 */
	public int getMaxDigitPrecision(int i_markerDefinitionId)
	{
		int result = 0;

		// Units carrying the given marker allow three fractional digits
		if (_unitMarkers != null && !_unitMarkers.isEmpty() && _unitMarkers.contains(i_markerDefinitionId)) {
			result = 3;
		}

		return result;
	}
	
	@NonNull
	public BigDecimal getMultiplier()
	{
		return _multiplier;
	}

	public String getName()
	{
		return _name;
	}
	
	public int getUnitId() 
	{
		return _unitId;
	}
	
	public List<Integer> getUnitMarkers() 
	{
		return _unitMarkers;
	}
	
	public UnitMultiplicationMode getUnitMultiplicationMode()
	{
		return _unitMultiplicationMode;
	}

	public boolean isBaseUnit()
	{
		return _isBaseUnit;
	}

	public boolean isDefaultUnit()
	{
		return _isDefaultUnit;
	}
}
