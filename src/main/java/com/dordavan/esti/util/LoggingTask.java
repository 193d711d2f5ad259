package com.dordavan.esti.util;

import com.dordavan.esti.ESTIServerException;
import com.dordavan.esti.services.AsyncTask;

import org.apache.log4j.Logger;

/**
 * An asynchronous task that logs data.
 */
public class LoggingTask implements AsyncTask
{
	/**
	 * True if this task has been cancelled, false otherwise.
	 */
	private boolean m_cancelled;

	/**
	 * The logger to use.
	 */
	private Logger m_logger;

	/**
	 * The level to use.
	 */
	private int m_logLevel;

	/**
	 * The message to log.
	 */
	private String m_message;

	/**
	 * The optional exception data to log.
	 */
	private Exception m_exception;

	/**
	 * The fatal level.
	 */
	public static final int LOG_LEVEL_FATAL = 0;

	/**
	 * The error level.
	 */
	public static final int LOG_LEVEL_ERROR = 1;

	/**
	 * The warning level.
	 */
	public static final int LOG_LEVEL_WARN = 2;

	/**
	 * The information level.
	 */
	public static final int LOG_LEVEL_INFO = 3;

	/**
	 * The debug level.
	 */
	public static final int LOG_LEVEL_DEBUG = 4;

	/**
	 * Creates a new logging task.
	 * 
	 * @param logger
	 *            the logger to use.
	 * @param level
	 *            the logging level to use.
	 * @param message
	 *            the message to log.
	 * @param ex
	 *            the optional exception data to log, specify null if this is
	 *            not required.
	 */
	public LoggingTask(Logger logger, int level, String message, Exception ex) throws ESTIServerException
	{
		if (logger == null)
			throw new ESTIServerException("logger cannot be null");

		if ((message == null) || (message.length() == 0))
			throw new ESTIServerException("Message cannot be null or empty string");

		if ((level < LOG_LEVEL_FATAL) || (level > LOG_LEVEL_DEBUG))
			throw new ESTIServerException("Invalid log level - " + level);

		m_logger = logger;
		m_logLevel = level;
		m_message = message;
		m_exception = ex;
	}

	/**
	 * Runs this task.
	 *
	 * @param started_ms
	 *            the time the task started.
	 */
	@Override
	public void run(long started_ms)
	{
		if (m_exception == null)
		{
			switch (m_logLevel)
			{
			case LOG_LEVEL_FATAL:
				m_logger.fatal(m_message);
				break;

			case LOG_LEVEL_ERROR:
				m_logger.error(m_message);
				break;

			case LOG_LEVEL_WARN:
				m_logger.warn(m_message);
				break;

			case LOG_LEVEL_INFO:
				m_logger.info(m_message);
				break;

			case LOG_LEVEL_DEBUG:
				m_logger.debug(m_message);
				break;
			}
		}
		else
		{
			switch (m_logLevel)
			{
			case LOG_LEVEL_FATAL:
				m_logger.fatal(m_message, m_exception);
				break;

			case LOG_LEVEL_ERROR:
				m_logger.error(m_message, m_exception);
				break;

			case LOG_LEVEL_WARN:
				m_logger.warn(m_message, m_exception);
				break;

			case LOG_LEVEL_INFO:
				m_logger.info(m_message, m_exception);
				break;

			case LOG_LEVEL_DEBUG:
				m_logger.debug(m_message, m_exception);
				break;
			}
		}
	}

	/**
	 * Tests if this task is cancelled.
	 * 
	 * @return true if this task is cancelled, false otherwise.
	 */
	@Override
	public boolean isCancelled()
	{
		return m_cancelled;
	}

	/**
	 * Cancels this task (task will not be run).
	 */
	@Override
	public void cancel()
	{
		m_cancelled = true;
	}
}
