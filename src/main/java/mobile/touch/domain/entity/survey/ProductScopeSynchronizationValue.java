/*
 * Plain mutable holder for three values: a kpi value of any type, a BigDecimal standard value and
 * an Integer threshold id. Each field has a getter and a setter with no checks, and all three
 * start out null.
 */
package mobile.touch.domain.entity.survey;

import java.math.BigDecimal;

public class ProductScopeSynchronizationValue
{
    private Object _kpiValue;
    private BigDecimal _standardValue;
    private Integer _thresholdId;

    public Object getKpiValue()
    {
        return _kpiValue;
    }

    public void setKpiValue(Object kpiValue)
    {
        _kpiValue = kpiValue;
    }

    public BigDecimal getStandardValue()
    {
        return _standardValue;
    }

    public void setStandardValue(BigDecimal standardValue)
    {
        _standardValue = standardValue;
    }

    public Integer getThresholdId()
    {
        return _thresholdId;
    }

    public void setThresholdId(Integer thresholdId)
    {
        _thresholdId = thresholdId;
    }
}
