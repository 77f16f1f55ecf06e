/*
 * Empty interface that declares no methods for implementers to provide.
 */
package zallatia.controls.signature;

public interface ISignatureEdit {

}
