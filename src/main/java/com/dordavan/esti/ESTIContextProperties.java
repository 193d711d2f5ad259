package com.dordavan.esti;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * ESTIContextProperties is a container used to store arbitrary name/value pairs, on behalf of some backend logic component.
 * It is attached to the service context.
 *
 *
 */

public class ESTIContextProperties
{

        public ESTIContextProperties()
        {
                m_elements = new HashMap<String, Object>();
        }

        public ESTIContextProperties(ESTIContextProperties that)
        {
                // Copies the map, so later puts and removes on either object are not seen by the
                // other. The values themselves are shared.
                this.m_elements = new HashMap<String, Object>(that.m_elements);
        }

        /**
         * Assigns a value to a name in the properties object.
         *
         * @param name is the name of the value being stored.
         * @param value is the value being stored.
         * @return The oldValue associated with the name or null.
         */

        public Object setProperty(String name, Object value)
        {
                if (name != null)
                {
                        // A null name is rejected, but a null value is stored as given.
                        return m_elements.put(name, value);
                }
                else
                {
                        throw new IllegalArgumentException("Name = null");
                }
        }

        /**
         * Returns the object associated with the name.
         *
         * @param name the name to be searched for.
         * @return The object associated with the name or null.
         */

        public Object getProperty(String name)
        {
                if (name != null)
                {
                        return m_elements.get(name);
                }
                else
                {
                        throw new IllegalArgumentException("Name = null");
                }
        }

        /**
         * Returns the object associated with the name.
         *
         * @param name the name to be searched for.
         * @param defval default value if no value is found for name.
         * @return The object associated with the name or defval.
         */

        public Object getProperty(String name, Object defval)
        {
                if (name != null)
                {
                        Object curr = m_elements.get(name);
                        // A stored null value and a missing name look the same here; both return
                        // defval.
                        return curr != null ? curr : defval;
                }
                else
                {
                        throw new IllegalArgumentException("Name = null");
                }
        }

        /**
         * Removes the name/value pair from the context
         *
         * @param name is the name associated with the object to remove.
         * @return The object associated with the name or null.
         */

        public Object removeProperty(String name)
        {
                if (name != null)
                {
                        return m_elements.remove(name);
                }
                else
                {
                        throw new IllegalArgumentException("Name = null");
                }
        }

        /**
         * Returns an iterator over the Name/Value pairs.
         *
         * @return an iterator over the Name/Value entries.
         */

        public Iterator<Map.Entry<String, Object>> iterator()
        {
                // A live view of the map. Iterator.remove deletes the property, and changing the
                // map otherwise while iterating makes HashMap's iterator throw
                // ConcurrentModificationException.
                return m_elements.entrySet().iterator();
        }

        /**
         * Subclasses can reach this map directly, without the null-name checks above.
         */
        protected HashMap<String, Object> m_elements;

}
