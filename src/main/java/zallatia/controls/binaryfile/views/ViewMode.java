/*
 * The two display layouts that Footer buttons report.
 */
package zallatia.controls.binaryfile.views;

public enum ViewMode {
	ListView,
	GridView
}
