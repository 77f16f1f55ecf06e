/*
 * Contract for an entry in a reorderable list: an id, display texts, a settable ordinal, and
 * deleted and primary flags.
 */
package zallatia.controls.ordercontrol;

public interface IOrderItem {

    Integer getId();

    String getName();

    String getValue();

    Integer getOrdinal();

    void setOrdinal(Integer ordinal) throws Exception;

    boolean isDeleted();

    boolean isPrimary();
}
