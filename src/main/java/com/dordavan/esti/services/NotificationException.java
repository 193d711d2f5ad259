package com.dordavan.esti.services;

/**
 * Thrown by the notification service when its configuration or a message
 * can not be handled.
 */
public class NotificationException extends Exception
{
	public NotificationException(String message)
	{
		super(message);
	}

	public NotificationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
