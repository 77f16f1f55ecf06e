/*
 * Marker interface with no members, extended by IBinaryFile.
 */
package zallatia.common.files;

public interface IContentItem {
}
