/*
 * Lists the communication types: Unknown and Socket.
 */
package zallatia.replication;

public enum CommunicationType
{
	Unknown,
	Socket
}
