/*
 * Holds an X and a Y string value together with a mutable color and item id.
 */
package zallatia.controls.chart;

public class Axis {
    public final String _xAxis;
    public final String _yAxis;
    public Integer _color;
    public Integer _itemId;

    public Axis(String x, String y, Integer color, Integer itemId) {
        _xAxis = x;
        _yAxis = y;
        _color = color;
        _itemId = itemId;
    }
}
