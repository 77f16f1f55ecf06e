/*
 * Stages of one emergency dispatch, as reported in progress updates.
 */
package mobile.touch.service.emergencydispatch;

public enum EmergencyDispatchStep
{
	None,
	FileGeneration,
	ConnectionCheck,
	Connecting,
	Sending,
	Finished,
	Disconnecting,
	Error,
	Cancelled
}
