/*
 * Reports whether printing is enabled and updates the print count.
 */
package zallatia.common.print;

public interface IPrintSupport {

    boolean isPrintEnabled() throws Exception ;

    void updatePrintsCount() throws Exception ;
}
