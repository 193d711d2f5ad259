package com.dordavan.esti.services;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * All configuration lives in one CF object that updateConfig replaces as a whole. Readers take
 * m_cf once. Per-type send state is guarded by locking its MessageCF.
 */
public class NotificationServiceImpl 
	implements NotificationService
{
	private static Logger s_logger =
		Logger.getLogger(NotificationServiceImpl.class);
	
	/**
	 * Default message interval time
	 */
	private static final int DEFAULT_INTERVAL = 60000;
	
	/**
	 * Default content type and priority
	 */
	private static final String PLAIN_TEXT = "text/plain";
	private static final String PRIORITY_H = "X-Priority";
	private static final String NO_PRIORITY = "0";
	private static final String TRUE = "yes";
	
	/**
	 * Configuration values
	 */
	private static final String TIMEOUT_KEY = "mail.smtp.timeout";
	private static final int DEFAULT_TIMEOUT = 60000;
	
	private String m_nodeID;
	private String m_subject;
	private String m_footer;
	private AsyncTaskQueue m_queue;
	private volatile CF m_cf;
	private boolean m_closed;
	
	/**
	 * Creates a NotificationServiceImpl object.
	 * 
	 * @param name Node name
	 * @param nodeID Node ID
	 * @param location Host location
	 * @param queue An AsyncTaskQueue object
	 */
	public NotificationServiceImpl(String name, String nodeID, String location,
		AsyncTaskQueue queue)
	{
		m_nodeID = nodeID;
		m_queue = queue;
		// The initial CF has no session, so sendMessage returns NOT_ACTIVE until updateConfig
		// succeeds.
		m_cf = new CF();
		m_subject = name + " Alert (" + nodeID + ")";
		m_footer = "\n\nInst: " + location + "\nSent: ";
	}
	
	/**
	 * Updates the service configuration to the specified values. This will
	 * set the SMTP parameters to the values in the properties list. The
	 * message type configurations will be updated to the values in the
	 * NotificationMessageConfig objects. If the process completes
	 * successfully, a new session is created according to the specified
	 * properties and replaces the old one.
	 * 
	 * @param nscf A NotificationServiceConfig object
	 * 
	 * @throws NotificationException on any error
	 */
	public synchronized void updateConfig(NotificationServiceConfig nscf)
		throws NotificationException
	{
		if (nscf == null)
			throw new NotificationException("NotificationServiceConfig = null");
		if (m_closed)
			throw new NotificationException("Service is closed");
		
		// The new CF is built apart from the live one and installed last, so a thrown error leaves
		// the old configuration running. Send times and counts restart, because every MessageCF is
		// new.
		CF conf = new CF();
		Properties props = nscf.getProperties();
		conf.session = Session.getInstance(props, null);
		
		//
		// Save timeout value to add to processing time
		//
		String tv = props.getProperty(TIMEOUT_KEY);
		if (tv != null)
		{
			int timeout = -1;
			try { timeout = Integer.parseInt(tv); }
			catch (NumberFormatException nfe) {}
			// A value that is negative or not a number throws. For example, 5000 gives a task
			// timeout of 15000, and 0 keeps 60000.
			if (timeout < 0)
				throw new NotificationException(
					"Invalid " + TIMEOUT_KEY + " = " + tv);
			//
			// A value of 0 keeps the default timeout
			//
			if (timeout > 0)
				conf.timeout = timeout + 10000;
		}
		
		NotificationMessageConfig def_mcf = nscf.getDefaultMessage();
		MessageCF defaults = null;
		if (def_mcf != null)
		{
			// The default type is built first so other types can inherit from it.
			defaults = new MessageCF(def_mcf, null);
			conf.messages.put(defaults.type, defaults);
		}
		
		Iterator i = nscf.getMessages().values().iterator();
		while (i.hasNext())
		{
			NotificationMessageConfig mcf = (NotificationMessageConfig)i.next();
			// This is an identity check, so the default entry is not built a second time with
			// itself as its parent.
			if (mcf == def_mcf)
				continue;
			MessageCF message = new MessageCF(mcf, defaults);
			conf.messages.put(message.type, message);
		}
		
		m_cf = conf;
	}
	
	/**
	 * Closes this service.
	 */
	public void close()
	{
		// Only new sends and updates are refused; tasks already scheduled are not cancelled here.
		m_closed = true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dordavan.esti.services.NotificationService#getLastMessageTime(java.lang.String)
	 */
	@Override
	public long getLastMessageTime(String type)
	{
		MessageCF message = (MessageCF)m_cf.messages.get(type);
		if (message == null)
			return -1;
		synchronized (message)
		{
			return message.sendTime;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dordavan.esti.services.NotificationService#getMessageInterval(java.lang.String)
	 */
	@Override
	public long getMessageInterval(String type)
	{
		MessageCF message = (MessageCF)m_cf.messages.get(type);
		if (message == null)
			return -1;
		synchronized (message)
		{
			return message.interval;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dordavan.esti.services.NotificationService#acceptingMessage(java.lang.String)
	 */
	@Override
	public boolean acceptingMessage(String type)
	{
		MessageCF message = (MessageCF)m_cf.messages.get(type);
		if (message == null)
			return false;
		long time = System.currentTimeMillis();
		synchronized (message)
		{
			// A sendTime of 0 means the type has never been sent.
			return (message.sendTime == 0L || (time - message.sendTime) >= 
				message.interval);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dordavan.esti.services.NotificationService#sendMessage(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public long sendMessage(String type, String subject, String body)
	{
		// m_cf is read once so the session and message table come from the same configuration.
		CF conf = m_cf;
		if (conf.session == null || m_closed)
			return NOT_ACTIVE;
		
		MessageCF message = (MessageCF)conf.messages.get(type);
		if (message == null)
			return INVALID_MESSAGE;
		
		//
		// Check if notification interval applies
		//
		long time = System.currentTimeMillis();
		// The check and the time stamp happen under one lock, so concurrent callers of the same
		// type get at most one send per interval. The time is recorded before delivery, so a
		// failed send still blocks resends until the interval ends.
		synchronized (message)
		{
			//
			// Check if we cannot send a message now
			//
			if (message.sendTime > 0L && 
				(time - message.sendTime) < message.interval)
			{
				return message.sendTime;
			}
			message.sendTime = time;
			message.sendCount++;
		}
		
		//
		// Format message subject
		//
		int id = 0;
		String title;
		// A null subject uses "<name> Alert (<nodeID>)". The first "$$" is replaced by the node
		// ID: "Disk $$ full" with node N1 becomes "Disk N1 full". Any other subject is prefixed
		// with the default subject and ": ".
		if (subject == null)
			title = m_subject;
		else if ((id = subject.indexOf("$$")) >= 0)
			title = subject.substring(0, id) + m_nodeID + subject.substring(id+2);
		else
			title = m_subject + ": " + subject;
		
		//
		// Append footer if specified
		//
		if (message.footer)
			body = body + m_footer + (new Date(time));
		
		//
		// Schedule message
		//
		if (message.active)
		{
			Task task = new Task(conf.session, message, title, body);
			m_queue.schedule(task, "Alert", time, 0, conf.timeout, false);
		}
		else if (message.warn)
		{
			s_logger.warn("Received message: " + message.type + " (not active)" +
				", To: " + message.toList + ", Subject: " + title + "\n" + body);
		}
		
		return 0;
	}

	/*
	 * Returns the service status and per-message statistics, with keys
	 * prefixed by the given prefix.
	 */
	public Map getStatus(String prefix)
	{
		HashMap map = new HashMap();
		if (prefix == null)
			prefix = "";
		
		CF conf = m_cf;
		map.put(prefix + "Active", String.valueOf(
			conf.session != null && !m_closed));
		
		HashMap messages = new HashMap();
		Iterator i = conf.messages.values().iterator();
		while (i.hasNext())
		{
			MessageCF message = (MessageCF)i.next();
			int count;
			String status;
			long last_time;
			long interval;
			synchronized (message)
			{
				count = message.sendCount;
				last_time = message.sendTime;
				interval = message.interval;
			}
			// last_time 0 means never sent.
			status = last_time > 0L ? new Date(last_time).toString() : "N/A";
			messages.put(message.type, "Interval: " + interval + ", Count: " + 
				count + ", Last: " + status);
		}
		
		map.put(prefix + "Alerts", messages);
		
		return map;
	}

	/*
	 * Mail task
	 */
	public static final class Task implements AsyncTask
	{
		private boolean m_cancelled;
		private Session m_session;
		private MessageCF m_conf;
		private String m_subject;
		private String m_body;
		
		/**
		 * Creates a Task object.
		 * 
		 * @param session A Session object
		 * @param conf A MessageCF object
		 * @param subject Message subject
		 * @param body Message body
		 */
		public Task(Session session, MessageCF conf, String subject, String body)
		{
			m_session = session;
			m_conf = conf;
			m_subject = subject;
			m_body = body;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.dordavan.esti.services.AsyncTask#run(long)
		 */
		@Override
		public void run(long scheduledTime)
		{
			// The delay is the time between the scheduled time and the actual start; it is added
			// only when the footer is on.
			long start = System.currentTimeMillis();
			
			//
			// Also print delay if footer is printed
			//
			String body = m_body;
			if (m_conf.footer)
			{
				body = body + " (delay = " + (start - scheduledTime) + 
					" ms)";
			}
			
			try
			{
				MimeMessage message = new MimeMessage(m_session);
				message.setRecipients(Message.RecipientType.TO, m_conf.to);
				message.setSubject(m_subject);
				message.setContent(body, m_conf.mime);
				//
				// Set priority if specified
				//
				if (!m_conf.priority.equals(NO_PRIORITY))
				{
					message.setHeader(PRIORITY_H, m_conf.priority);
				}
				Transport.send(message);
				if (m_conf.warn)
				{
					long end = System.currentTimeMillis();
					s_logger.warn("Sent message: " + m_conf.type + ", Time: " +
						(end - start) + " ms, To: " + m_conf.toList + 
						", Subject: " + m_subject + "\n" + body);
				}
			}
			catch (Exception ex)
			{
				long end = System.currentTimeMillis();
				s_logger.error("Failed to send message: " + m_conf.type + 
					", Time: " + (end - start) + " ms, To: " + m_conf.toList + 
					", Subject: " + m_subject + "\n" + body, ex);
			}
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.dordavan.esti.services.AsyncTask#cancel()
		 */
		@Override
		public void cancel()
		{
			m_cancelled = true;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.dordavan.esti.services.AsyncTask#isCancelled()
		 */
		@Override
		public boolean isCancelled()
		{
			return m_cancelled;
		}
		
		public String getType()
		{
			return m_conf.type;
		}
		public String getToList()
		{
			return m_conf.toList;
		}
		public int getToListSize()
		{
			return m_conf.to.length;
		}
		public String getPriority()
		{
			return m_conf.priority;
		}
		public String getMime()
		{
			return m_conf.mime;
		}
		public boolean getActive()
		{
			return m_conf.active;
		}
		public boolean getWarn()
		{
			return m_conf.warn;
		}
		public String getSubject()
		{
			return m_subject;
		}
		public String getBody()
		{
			return m_body;
		}
	}
	
	/*
	 * CF object
	 */
	private static final class CF
	{
		public HashMap messages = new HashMap();
		public Session session = null;
		public int timeout = DEFAULT_TIMEOUT;
	}
	
	/*
	 * Message CF object
	 */
	private static final class MessageCF
	{
		public String type;
		public String toList;
		public InternetAddress to[];
		public String priority;
		public String mime;
		public int sendCount;
		public long sendTime;
		public long interval;
		public boolean active;
		public boolean warn;
		public boolean footer;
		
		/**
		 * Creates a MessageCF object.
		 * 
		 * @param conf A NotificationMessageConfig object
		 * @param def Default MessageCF object, may be null
		 * 
		 * @throws NotificationException on any error
		 */
		public MessageCF(NotificationMessageConfig conf, MessageCF def)
			throws NotificationException
		{
			// Each value comes from this type first, then from the default type, then from a
			// built-in value. The recipient list has no built-in value, so it must come from this
			// type or the default.
			type = conf.getType();
			if (type == null)
				throw new NotificationException("Message type = null");
			toList = conf.getTo();
			//
			// If null, try to use default
			//
			if (toList == null)
			{
				if (def == null || def.toList == null)
				{
					throw new NotificationException(
						"Missing recipient address list");
				}
				toList = def.toList;
			}
			//
			// Parse and validate here
			//
			try
			{
				// Addresses are parsed here, so a bad list makes updateConfig fail instead of
				// failing at send time.
				to = InternetAddress.parse(toList);
			}
			catch (AddressException ae)
			{
				throw new NotificationException(
					"Invalid recipient address list: " + toList, ae);
			}
			priority = conf.getPriority();
			if (priority == null && def != null)
				priority = def.priority;
			if (priority == null)
				priority = NO_PRIORITY;
			mime = conf.getMime();
			if (mime == null && def != null)
				mime = def.mime;
			if (mime == null)
				mime = PLAIN_TEXT;
			// Seconds become milliseconds: 30 becomes 30000, and the unset value -1 becomes -1000,
			// which falls through to the default.
			interval = conf.getInterval() * 1000;
			if (interval < 0 && def != null)
				interval = def.interval;
			if (interval < 0)
				interval = DEFAULT_INTERVAL;
			// A flag with no value here and no default stays false.
			String status = conf.getActive();
			if (status != null)
				active = status.equalsIgnoreCase(TRUE);
			else if (def != null)
				active = def.active;
			status = conf.getWarn();
			if (status != null)
				warn = status.equalsIgnoreCase(TRUE);
			else if (def != null)
				warn = def.warn;
			status = conf.getFooter();
			if (status != null)
				footer = status.equalsIgnoreCase(TRUE);
			else if (def != null)
				footer = def.footer;
		}
	}
}
