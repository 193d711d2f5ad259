package com.dordavan.esti.util;

import com.dordavan.esti.ESTIException;

import java.io.Serializable;

/**
 * An Object ID Factory.
 * <p>
 * The methods within this class are synchronized.
 */
public class IDFactory implements Serializable
{
    /**
     * Used as part of Java Serialization/Deserialization.
     */
    private static final long serialVersionUID = 1;

    /**
     * The next ID number.
     */
    private int m_nextID = 1;

    /**
     * The number of deleted IDs returned to this factory.
     */
    private int m_deletedCount = 0;

    /**
     * The ID limit.
     */
    private int m_idLimit;

    /**
     * Creates a new ID factory.
     * 
     * @param id_limit  the ID limit to use.
     */
    public IDFactory(int id_limit)
    {
        if (id_limit <= 0)
            id_limit = 100000;      // default

        m_idLimit = id_limit;
    }

    /**
     * Sets the ID limit.
     * 
     * @param id_limit  the ID limit to use.
     */
    public synchronized void setLimit(int id_limit)
    {
        m_idLimit = id_limit;
    }

    /**
     * Returns the ID limit.
     * 
     * @return  the ID limit.
     */
    public synchronized int getLimit()
    {
        return m_idLimit;
    }

    /**
     * Returns the number of deleted IDs.
     *
     * @return  the number of deleted IDs.
     */
    public synchronized int getDeletedCount()
    {
        return m_deletedCount;
    }

    /**
     * Returns the number of active IDs in the factory. The active IDs is 
     * DEFINED here to be the number of IDs handed out by the factory, minus the
     * number of deleted IDs returned to the factory by the client.
     * 
     * @return  the number of active IDs in the factory.
     */
    public synchronized int getActiveCount()
    {
        return m_nextID - 1 - m_deletedCount;
    }

    /**
     * This function must be called to increment the number of deleted IDs
     * returned by client objects to the factory.
     * 
     * @return  the new deleted count value, after incrementing it.
     * 
     * @throws  IDLimitException  if the deleted count exceeds the number of active IDs.
     */
    public synchronized int incrementDeletedCount() throws ESTIException
    {
        if ((m_deletedCount + 1) >= m_nextID)
            throw new IDLimitException("Cannot delete beyond active ids - " + (m_nextID - 1));

        return ++m_deletedCount;
    }

    /**
     * Gets the next available ID in the factory.
     * 
     * @return  the next available ID in the factory, as a string.
     */
    public synchronized String getNextID() throws ESTIException
    {
        int nextid = m_nextID++;

        if ((nextid - m_deletedCount) > m_idLimit)
        {
            m_nextID--;     // restore state for retry
            throw new IDLimitException("ID limit " + m_idLimit + " exceeded");
        }

        return Integer.toString(nextid);
    }

    /**
     * Gets the next group of available IDs from the factory.
     * <p>
     * Either all of the requested IDs will be generated, or none if an error occurs.
     * 
     * @param num_ids  the number of IDs to return.
     */
    public synchronized String[] getNextIDs(int num_ids) throws ESTIException
    {
        if (num_ids < 1)
            return null;

        int reset = m_nextID;
        String ids[] = new String[num_ids];
        boolean error = true;

        try
        {
            for (int i = 0; i < ids.length ; i++)
                ids[i] = getNextID();

            error = false;
        }
        finally
        {
            if (error)                          // reset state for retry
                m_nextID = reset;
        }

        return ids;
    }

    /**
     * Returns the string representation of the object.
     * 
     * @return  the string representation of the object.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("{ NextID=").append(m_nextID).append(", ");
        sb.append("DeletedCount=").append(m_deletedCount).append(", ");
        sb.append("IDLimit=").append(m_idLimit);

        return sb.toString();
    }
}
