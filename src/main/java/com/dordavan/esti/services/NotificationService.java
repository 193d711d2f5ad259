package com.dordavan.esti.services;

/**
 * Interface to a Notification service. The notification service sends
 * mail messages by classifying them according to message type.
 */
public interface NotificationService 
{
	/**
	 * Constants for invalid and inactive message types.
	 */
	public static final int INVALID_MESSAGE = -1;
	/**
	 * sendMessage returns these negative codes: INVALID_MESSAGE when the type is not configured,
	 * NOT_ACTIVE when there is no mail session yet or the service is closed. A positive return is
	 * the last send time of a suppressed message, so callers must tell 0, positive and negative
	 * results apart.
	 */
	public static final int NOT_ACTIVE = -2;
	
	/**
	 * Gets the last time a message of the specified type was sent. The 
	 * time is expressed in milliseconds since January 1, 1970 GMT.
	 * 
	 * @param type A message type
	 * @return The time in milliseconds in UTC format; -1 on error
	 */
	public long getLastMessageTime(String type);
	
	/**
	 * Gets the message notification interval. 
	 * 
	 * @param type A message type
	 * @return The interval in milliseconds; -1 on error
	 */
	public long getMessageInterval(String type);
	
	/**
	 * Indicates if the specified message type can be sent at
	 * the current time. This will check the notification interval.
	 * 
	 * @param type A message type
	 * @return true if accepted, false otherwise
	 */
	public boolean acceptingMessage(String type);

	/**
	 * Sends the specified message. The message will be suppressed if it has
	 * not been longer than the specified interval since the last message of
	 * the same type was sent.
	 * <p>
	 * The message is sent asynchronously. If the time interval elapses
	 * after the send method has returned, then another message will not be sent.
	 * This can lead to the condition in which the time of a message is advanced
	 * is a message could not be sent and the caller has attempted to resend it.
	 * <p>
	 * If the subject is null, then a default subject is used.
	 * 
	 * @param type Message type
	 * @param subject Message subject
	 * @param body Message body
	 * @return The time if the message is not sent, 0 if it has been scheduled, or
	 * 		-1 on invalid message type or -2 if not active
	 */
	public long sendMessage(String type, String subject, String body);
}
