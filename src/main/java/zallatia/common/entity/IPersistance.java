/*
 * Single-method contract for objects that can persist themselves and may throw on failure.
 */
package zallatia.common.entity;

public interface IPersistance {
    
    void persist() throws Exception;
}
