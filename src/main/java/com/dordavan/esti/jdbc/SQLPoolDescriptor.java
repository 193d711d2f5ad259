/*
 * Carries the settings for a pooled SQL connection source: size limits, commit and read-only
 * modes, eviction timing, a prepared-statement cap, a validation query, and when connections are
 * tested. Each setter stores its value and logs it at debug level, and the full constructor simply
 * runs every setter in turn, so it shares their checks. The test-when word is the only validated
 * setting, and it also drives three derived flags that have no setters of their own. identical
 * compares two descriptors setting by setting, and toString lists them all, including the derived
 * flags.
 */
package com.dordavan.esti.jdbc;

import com.dordavan.esti.ESTIException;
import com.dordavan.esti.InvalidInputException;

import org.apache.log4j.Logger;

public class SQLPoolDescriptor
{
    /**
     * Shared by all instances; every setter logs the new value through it at debug level.
     */
    private static final Logger s_logger = Logger.getLogger(SQLPoolDescriptor.class);

    // SQL Pool properties
    private int     m_maxActive;
    private int     m_maxIdle;
    private boolean m_autoCommit;
    private boolean m_readOnly;
    private long    m_minEvictIdleTime;
    private long    m_evictDelay;
    private int     m_testPerEvictRun;
    private int     m_maxOpenPreparedStatements;

    /**
     * Holds the word last accepted by setTestWhen. It stays null for an instance made with the
     * no-argument constructor.
     */
    private String  m_testWhen;
    /**
     * Null when no query is set; an empty string is stored as null too.
     */
    private String  m_validationQuery;

    /**
     * Derived from the test-when word. After a successful setTestWhen exactly one of these three
     * is true, and with the default constructor all three stay false.
     */
    private boolean m_testOnBorrow;
    private boolean m_testOnReturn;
    private boolean m_testWhileIdle;

    // internal
    private static final String BORROW = "borrow";
    private static final String RETURN = "return";
    private static final String IDLE   = "idle";


    /**
     * Leaves every number at zero, both modes false, no validation query and no test-when word, so
     * all three test flags are false.
     */
    public SQLPoolDescriptor()
    {
    }

    /**
     * A bad test-when word throws from here after the earlier settings have already been stored.
     * The validation query is set last, after that check.
     */
    public SQLPoolDescriptor(int    maxActive,
                             int    maxIdle,
                             boolean autoCommit,
                             boolean readOnly,
                             long    minEvictIdleTime,
                             long    evictDelay,
                             int     testPerEvictRun,
                             int     maxOpenPreparedStatements,
                             String  testWhen,
                             String  validationQuery)
                             throws ESTIException
    {
        setMaxActive(maxActive);
        setMaxIdle(maxIdle);
        setAutoCommit(autoCommit);
        setReadOnly(readOnly);
        setMinEvictIdleTime(minEvictIdleTime);
        setEvictDelay(evictDelay);
        setTestPerEvictRun(testPerEvictRun);
        setMaxOpenPreparedStatements(maxOpenPreparedStatements);
        setTestWhen(testWhen);
        setValidationQuery(validationQuery);
    }

    public void setMaxActive(int maxActive)
    {
        m_maxActive = maxActive;
        s_logger.debug("SetMaxActive ==> " + m_maxActive);
    }

    public int getMaxActive()
    {
        return m_maxActive;
    }

    public void setMaxIdle(int maxIdle)
    {
        m_maxIdle = maxIdle;
        s_logger.debug("SetMaxIdle ==> " + m_maxIdle);
    }

    public int getMaxIdle()
    {
        return m_maxIdle;
    }

    public void setAutoCommit(boolean autoCommit)
    {
        m_autoCommit = autoCommit;
        s_logger.debug("SetAutoCommit ==> " + m_autoCommit);
    }

    public boolean getAutoCommit()
    {
        return m_autoCommit;
    }

    public void setReadOnly(boolean readOnly)
    {
        m_readOnly = readOnly;
        s_logger.debug("SetReadOnly ==> " + m_readOnly);
    }

    public boolean getReadOnly()
    {
        return m_readOnly;
    }

    public void setMinEvictIdleTime(long minEvictIdleTime)
    {
        m_minEvictIdleTime = minEvictIdleTime;
        s_logger.debug("SetMinEvictIdleTime ==> " + m_minEvictIdleTime);
    }

    public long getMinEvictIdleTime()
    {
        return m_minEvictIdleTime;
    }

    public void setTestPerEvictRun(int testPerEvictRun)
    {
        m_testPerEvictRun = testPerEvictRun;
        s_logger.debug("SetTestPerEvictRun ==> " + m_testPerEvictRun);
    }

    public int getTestPerEvictRun()
    {
        return m_testPerEvictRun;
    }

    public void setEvictDelay(long evictDelay)
    {
        m_evictDelay = evictDelay;
        s_logger.debug("SetEvictDelay ==> " + m_evictDelay);
    }

    public long getEvictDelay()
    {
        return m_evictDelay;
    }

    public void setMaxOpenPreparedStatements(int maxOpenPreparedStatements)
    {
        m_maxOpenPreparedStatements = maxOpenPreparedStatements;
        s_logger.debug("SetMaxOpenPreparedStatements ==> " + m_maxOpenPreparedStatements);
    }

    public int getMaxOpenPreparedStatements()
    {
        return m_maxOpenPreparedStatements;
    }

    /**
     * Folds null and the empty string into null, so getValidationQuery never returns an empty
     * string and callers need to test only for null.
     */
    public void setValidationQuery(String query)
    {
        if ((query == null) || (query.length() == 0))
        {
            m_validationQuery = null;
            s_logger.debug("SetValidationQuery ==> <null>");
        }
        else
        {
            m_validationQuery = query;
            s_logger.debug("SetValidatinoQuery ==> " + m_validationQuery);
        }
    }

    public String getValidationQuery()
    {
        return m_validationQuery;
    }

    /**
     * Rejects null or empty input first. It then matches the word exactly, case-sensitively,
     * against borrow, return or idle, sets that one flag and clears the other two; for example
     * "return" gives testOnReturn true and the other two false. Any other word throws before any
     * field changes, so a failed call keeps the previous word and flags.
     */
    public void setTestWhen(String testWhen) throws InvalidInputException
    {
        if ((testWhen == null) || (testWhen.length() == 0))
            throw new InvalidInputException("TestWhen cannot be null or empty string.");
        if (testWhen.equals(BORROW))
        {
            m_testOnBorrow = true;
            m_testOnReturn = false;
            m_testWhileIdle = false;
        }
        else if (testWhen.equals(RETURN))
        {
            m_testOnBorrow = false;
            m_testOnReturn = true;
            m_testWhileIdle = false;
        }
        else if (testWhen.equals(IDLE))
        {
            m_testOnBorrow = false;
            m_testOnReturn = false;
            m_testWhileIdle = true;
        }
        else
        {
            throw new InvalidInputException("TestWhen must be " + BORROW + "," +
                                            RETURN + ", or " + IDLE);
        }

        // Stored only after a match, which keeps the word and the three flags in step.
        m_testWhen = testWhen;
        s_logger.debug("SetTestWhen ==> " + m_testWhen);
    }

    public String getTestWhen()
    {
        return m_testWhen;
    }

    public boolean getTestOnBorrow()
    {
        return m_testOnBorrow;
    }

    public boolean getTestOnReturn()
    {
        return m_testOnReturn;
    }

    public boolean getTestWhileIdle()
    {
        return m_testWhileIdle;
    }

    /**
     * Compares every stored setting, with null-safe checks for the validation query and the
     * test-when word. The three test flags are not compared directly because they follow from the
     * test-when word. Returns false for null or for an object that is not a descriptor.
     */
    public boolean identical(Object desc)
    {
        if (desc == null) return false;
        if (desc instanceof SQLPoolDescriptor == false) return false;

        SQLPoolDescriptor new_desc = (SQLPoolDescriptor)desc;
        if (new_desc.getMaxActive() != getMaxActive()) return false;
        if (new_desc.getMaxIdle() != getMaxIdle()) return false;
        if (new_desc.getAutoCommit() != getAutoCommit()) return false;
        if (new_desc.getReadOnly() != getReadOnly()) return false;
        if (new_desc.getMinEvictIdleTime() != getMinEvictIdleTime()) return false;
        if (new_desc.getTestPerEvictRun() != getTestPerEvictRun()) return false;
        if (new_desc.getEvictDelay() != getEvictDelay()) return false;
        if (new_desc.getMaxOpenPreparedStatements() != getMaxOpenPreparedStatements()) return false;
        // A null query on the other side matches only a null query here; a non-null one must be
        // equal by string content.
        if ((new_desc.getValidationQuery() == null) && (getValidationQuery() != null)) return false;
        if ((new_desc.getValidationQuery() != null) &&
            !(new_desc.getValidationQuery().equals(getValidationQuery()))) return false;
        if ((new_desc.getTestWhen() == null) ? (getTestWhen() != null)
                : !new_desc.getTestWhen().equals(getTestWhen())) return false;

        return true;
    }

    /**
     * Builds one line per setting, starting with a newline so the block begins on its own line
     * when appended to a message.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("\n");
        sb.append("MaxActive = ").append(m_maxActive).append("\n");
        sb.append("MaxIdle = ").append(m_maxIdle).append("\n");
        sb.append("AutoCommit = ").append(m_autoCommit).append("\n");
        sb.append("ReadOnly = ").append(m_readOnly).append("\n");
        sb.append("EvictIdleTime = ").append(m_minEvictIdleTime).append("\n");
        sb.append("EvictDelay = ").append(m_evictDelay).append("\n");
        sb.append("TestPerEvictRun = ").append(m_testPerEvictRun).append("\n");
        sb.append("MaxOpenPreparedStatements = ").append(m_maxOpenPreparedStatements).append("\n");
        sb.append("TestWhen = ").append(m_testWhen).append("\n");
        sb.append("ValidationQuery = ").append(m_validationQuery).append("\n");
        sb.append("TestOnBorrow = ").append(m_testOnBorrow).append("\n");
        sb.append("TestOnReturn = ").append(m_testOnReturn).append("\n");
        sb.append("TestWhileIdle = ").append(m_testWhileIdle).append("\n");

        return sb.toString();
    }
}
