/*
 * One method takes a Date and route elements, returns int, may throw.
 */
package zallatia.controls.maps;

import zallatia.common.Date;

import java.util.List;

public interface OnMapRouteOptimalization {

    int performOptimalization(Date date, List<MapRouteElement> routePoints) throws Exception;
}
