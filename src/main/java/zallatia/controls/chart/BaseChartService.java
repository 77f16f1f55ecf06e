/*
 * Base for chart services, supplying a helper that rounds an axis maximum upward.
 */
package zallatia.controls.chart;

public abstract class BaseChartService
{
    /**
     * Rounds up to one significant digit. For 347 the exponent is 2 and 3.47 becomes 4, giving
     * 400; an exact value such as 300 stays unchanged.
     */
    protected double round(double maxValue)
    {
        double maxV = maxValue;
        {
            double logValue = Math.log10(maxValue);
            int exp10 = (int)logValue;

            double divMax = (maxValue / Math.pow(10,exp10));
            int divMaxInt  = (int)divMax;

            if (divMaxInt != divMax)
            {
                divMaxInt++;
            }

            maxV = divMaxInt * Math.pow(10,exp10);
        }

        return maxV;
    }
}
