/*
 * Database providers. DbManager rejects None, which leaves SqlLite as the usable choice.
 */
package zallatia.data.sqlclient;

public enum ProviderType
{
	None,

	SqlLite
}
