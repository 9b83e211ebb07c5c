/*
 * Contract the controller queues: duplicate policy, execution, result delivery, plus priority and
 * age ordering.
 */
package net.midario.khtoolbox.webservices.requests;

public interface KHInternetRequest 
{
	boolean canDuplicate();
	
	void executeRequest();
	void processResults();
	
	long getCreationTime();
	KHRequestBuilder.RequestPriority getPriority();
	
	String getDescription();
}
