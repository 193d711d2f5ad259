package com.dordavan.esti.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Class that contains utility methods to assist with XML document processing.
 *
 */
public class XMLUtilities
{
    /**
     * Both cache arrays are sized from this, and release compares the count against it, so the two
     * must stay in step. At most 30 idle parsers of each kind are held.
     */
    public static final int MAX_CACHE_SIZE = 30;


    /**
     * Obtain node pointed to by xpath expression in the given node or throw an exception.
     *
     * @param node The node from which the specified node hierarchy is to be extracted
     * @param xpath Path to the desired node in the xml document.
     */
    public static Element retrieveNode(Element node, String xpath) throws Exception
    {
        // selectSingleNode returns the first match as a Node. The cast throws ClassCastException
        // if the path selects an attribute or text node rather than an element.
        Element retNode = (Element)XPathAPI.selectSingleNode(node, xpath);
        if (retNode == null)
        {
            String errMsg = "retrieveNode cannot locate node " + xpath + ".";
            throw new Exception(errMsg);
        }
        return(retNode);
    }

    /**
     * Given an element node, returns the concatenated text and CDATA content of its direct children.
     */
    public static String getText(Element node)
    {
        StringBuilder sb = new StringBuilder();
        NodeList nodes = node.getChildNodes();
        if (nodes != null)
        {
            // Only direct children are read: for <a>x<b>y</b>z</a> the result is "xz". An element
            // with no text children gives "".
            for (int i = 0; i < nodes.getLength(); i++)
            {
                if ( nodes.item(i).getNodeType ()== Node.TEXT_NODE ||
                     nodes.item(i).getNodeType()== Node.CDATA_SECTION_NODE )
                {
                    sb.append(nodes.item(i).getNodeValue());
                }
            }
        }
        return(new String(sb));
    }

    /**
     * Create an xml node in the form &lt;nodeName&gt;nodeValue&lt;/nodeName&gt;, or &lt;nodeName/&gt; if the value is null.
     * @param nodeName name of node to create.
     */
    public static String createNode(String nodeName, String nodeValue)
    {
        String ret_val;

        // ("a", null) gives "<a/>" and ("a", "b") gives "<a>b</a>".
        if (nodeValue == null)
        {
            ret_val = "<" + nodeName + "/>";
        }
        else
        {
            ret_val = "<" + nodeName + ">" + nodeValue + "</" + nodeName + ">";
        }
        return(ret_val);
    }

    /**
     * Create an xml node in the following form: &lt;key_name /&gt;, or an empty string if the value is not true.
     * @param nodeName name of node to create.
     */
    public static String createNode(String nodeName, Boolean nodeValue)
    {
        // A null Boolean is treated as false, giving "" rather than an element.
        if (nodeValue==null || nodeValue.booleanValue() == false)
        {
            return("");
        }
        return("<" + nodeName + "/>");
    }

    /**
     * Create an xml node in the following form: &lt;key_name /&gt;, or an empty string if the value is false.
     * @param nodeName name of node to create.
     */
    public static String createNode(String nodeName, boolean nodeValue)
    {
        if (nodeValue == false)
        {
            return("");
        }
        return("<" + nodeName + "/>");
    }

    /**
     * Create an xml node in the form &lt;nodeName&gt;nodeValue&lt;/nodeName&gt;, or &lt;nodeName/&gt; if the value is null.
     * @param nodeName name of node to create.
     */
    public static String createNode(String nodeName, Integer nodeValue)
    {
        String ret_val;
        if (nodeValue == null)
        {
            ret_val = "<" + nodeName + "/>";
        }
        else
        {
            ret_val = "<" + nodeName + ">" + nodeValue.toString() + "</" + nodeName + ">";
        }
        return(ret_val);
    }

    /**
     * Create an xml node in the form &lt;nodeName&gt;nodeValue&lt;/nodeName&gt;.
     * @param nodeName name of node to create.
     */
    public static String createNode(String nodeName, int nodeValue)
    {
        // ("n", 5) gives "<n>5</n>". An int cannot be null, so there is no empty-element form.
        return("<" + nodeName + ">" + Integer.toString(nodeValue) + "</" + nodeName + ">");
    }

    /**
     * Create a set of nested &lt;val name="key_name"&gt; xml nodes inside a parent node &lt;nodeName&gt...
     */
    public static String createNode(String nodeName, Map nodes) throws Exception
    {
        StringBuilder ret_val = new StringBuilder("<").append(nodeName).append(">");

        String key_name;
        String key_value;

        for (Iterator i = nodes.keySet().iterator(); i.hasNext(); )
        {
            // Keys must be Strings, and values Strings or null, or the cast throws
            // ClassCastException. Elements follow the map's iteration order, and a null value
            // gives <val name="k"></val>.
            key_name = (String)i.next();
            key_value = (String)nodes.get(key_name);
            if (key_value == null)
            {
                key_value="";
            }
            ret_val.append("<val name=\"").append(key_name).append("\">").append(key_value).append("</val>");
        }

        ret_val.append("</").append(nodeName).append(">");
        return(new String(ret_val));
    }

    /**
     * Create a set of nested &lt;val&gt; xml nodes inside a parent node &lt;nodeName&gt...
     */
    public static String createNode(String nodeName, String[] nodes) throws Exception
    {
        StringBuilder ret_val = new StringBuilder("<").append(nodeName).append(">");

        for (int i = 0; i < nodes.length; i++)
        {
            // A null array element is appended as the text "null".
            ret_val.append("<val>").append(nodes[i]).append("</val>");
        }

        ret_val.append("</").append(nodeName).append(">");
        return(new String(ret_val));
    }

    /**
     * Returns a SAXParser instance from the cache, or a new one if the cache is empty.
     * @return SAXParser Initialized SAXParser instance.
     */
    public static final SAXParser getSAXParser() throws ParserConfigurationException, SAXException
    {
        synchronized(s_saxLock)
        {
            // The cache is a stack: the most recently released parser is handed out first. Its
            // slot is cleared so the cache holds no reference to a parser in use.
            if(s_saxCount > 0)
            {
                --s_saxCount;
                SAXParser cached = s_saxParsers[s_saxCount];
                s_saxParsers[s_saxCount] = null;                            // clear element
                return cached;
            }

            // The factory is built once, lazily, and every use of it happens while s_saxLock is
            // held.
            if(s_saxFactory == null)
            {
                s_saxFactory = SAXParserFactory.newInstance();
                s_saxFactory.setValidating(false);
                s_saxFactory.setNamespaceAware(true);
                // One rejected feature ends this block, so the features after it are not set
                // either; parser creation still goes ahead.
                try
                {
                    // keep external entities and DTDs from being fetched
                    s_saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    s_saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    s_saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch(Exception e)
                {
                    // feature not supported by this parser implementation
                }
            }

            // Counts only parsers built anew, not ones taken from the cache.
            ++s_saxCreated;

            return s_saxFactory.newSAXParser();
        }
    }


    /**
     * Add the given SAXParser to a private cache.  If it is already present it will not be added
     * a second time.  If the cache has grown to its maximum size, it will not be added.
     *
     * @param parser SAXParser instance to add to the cache.
     */
    public static final void releaseSAXParser(SAXParser parser)
    {
        if(parser == null)
        {
            return;                                 // don't cache NULL object
        }

        // reset parser outside of synchronization

        try
        {
            // Resetting before taking the lock keeps a slow reset from blocking other threads' get
            // and release calls. The parser is not in the cache yet, so no other thread can reach
            // it through the cache.
            parser.reset();
        }
        catch(ThreadDeath td)
        {
            // ThreadDeath is recorded and rethrown so that a stopped thread still terminates.
            s_saxResetErr = td.toString();
            throw td;
        }
        catch(Throwable e)
        {
            s_saxResetErr = e.toString();
            /*
            ** If the SAXParser cannot be reset, then we will not attempt to cache it.  It is more
            ** important that XML processing complete normally (with a new parser being created if
            ** necessary) than for the cache to be managed properly.
            */
            return;                                 // don't cache damaged parser object
        }

        synchronized(s_saxLock)
        {
            // A full cache drops the parser, leaving it to the garbage collector, and counts the
            // rejection.
            if(s_saxCount == MAX_CACHE_SIZE)
            {
                ++s_saxRejected;
                return;
            }

            // verify that the parser is not already in the cache.

            for(int i=s_saxCount; --i >= 0;)
            {
                // Identity comparison. Without it, a parser released twice would sit in two slots
                // and could be handed to two callers at once.
                if(parser == s_saxParsers[i])
                {
                    return;                                 // don't add twice
                }
            }

            s_saxParsers[s_saxCount++] = parser;
        }
    }


    /**
     * Clear private cache of SAXParser objects.
     */
    public static final void clearSAXParsers()
    {
        synchronized(s_saxLock)
        {
            // The statistics are zeroed too, so Created and Rejected count from the last clear.
            for(int i=s_saxCount; --i >= 0; ) s_saxParsers[i] = null;

            s_saxCount = 0; s_saxRejected = 0; s_saxCreated = 0; s_saxResetErr = "";
        }
    }


    /**
     * Return a lit of internal statistics related to the SAXParser cache.
     *
     * @param prefix Optional string prepended to each HashMap key.
     * @return HashMap containing key/value pairs with cache statistics.
     */
    public static final Map getSAXCacheStatus(String prefix)
    {
        if(prefix == null)
        {
            prefix = "";
        }
        HashMap stats = new HashMap();

        // MaxSize reports the array length, which equals MAX_CACHE_SIZE.
        stats.put(prefix + "MaxSize", Integer.toString(s_saxParsers.length));
        stats.put(prefix + "Size", Integer.toString(s_saxCount));
        stats.put(prefix + "Rejected", Integer.toString(s_saxRejected));
        stats.put(prefix + "Created", Integer.toString(s_saxCreated));
        stats.put(prefix + "ResetErr", s_saxResetErr);

        return stats;
    }


    /**
     * Factory method to return a new DocumentBuilder from within the flyweight cache or a
     * new instance if none are available in the cache.
     *
     * @return Initialized DocumentBuilder instance.
     */
    public static final DocumentBuilder getDOMParser() throws ParserConfigurationException
    {
        synchronized(s_domLock)
        {

            // Same stack discipline as the SAX cache: last released, first reused, with the slot
            // cleared.
            if(s_domCount > 0)
            {
                --s_domCount;
                DocumentBuilder cached = s_domParsers[s_domCount];
                s_domParsers[s_domCount] = null;                    // clear element
                return cached;
            }

            if(s_domFactory == null)
            {
                s_domFactory = DocumentBuilderFactory.newInstance();
                s_domFactory.setValidating(false);
                s_domFactory.setNamespaceAware(true);
                // One rejected feature ends this block, so later features are skipped; builder
                // creation still goes ahead.
                try
                {
                    // keep external entities and DTDs from being fetched
                    s_domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    s_domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    s_domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                }
                catch(Exception e)
                {
                    // feature not supported by this parser implementation
                }
            }

            ++s_domCreated;

            return s_domFactory.newDocumentBuilder();
        }
    }


    /**
     * Add the given DocumentBuilder to the internal flyweight cache, if there is space.
     *
     * @param parser DocumentBuilder instance to add to the cache.
     */
    public static final void releaseDOMParser(DocumentBuilder parser)
    {
        if(parser == null)
        {
            return;                                 // don't cache null object
        }

        // reset parser outside of synchronization

        try
        {
            // Reset outside the lock for the same reason as releaseSAXParser. A builder that fails
            // to reset is dropped rather than cached.
            parser.reset();
        }
        catch(ThreadDeath td)
        {
            s_domResetErr = td.toString();
            throw td;
        }
        catch(Throwable e)
        {
            /*
            ** If the DocumentBuilder cannot be reset, then we will not attempt to cache it.  It is more
            ** important that XML processing complete normally (with a new parser being created if
            ** necessary) than for the cache to be managed properly.
            */

            s_domResetErr = e.toString();
            return;                                 // don't cache damaged parser object
        }


        synchronized(s_domLock)
        {
            // A full cache drops the builder and counts the rejection.
            if(s_domCount == MAX_CACHE_SIZE)
            {
                ++s_domRejected;
                return;
            }

            // verify that the parser is not already in the cache. This check is performed to
            // prevent the DocumentBuilder from being 'freed' more than once.

            for(int i=s_domCount; --i >= 0; )
            {
                if(parser == s_domParsers[i])
                {
                    return;                         // don't add twice
                }
            }

            s_domParsers[s_domCount++] = parser;
        }
    }


    /**
     * Clear private cache of DocumentBuilder objects.
     */
    public static final void clearDOMParsers()
    {
        synchronized(s_domLock)
        {
            for(int i=s_domCount; --i >= 0; )
            {
                s_domParsers[i] = null;
            }

            s_domCount = 0; s_domRejected = 0; s_domCreated = 0; s_domResetErr = "";
        }
    }


    /**
     * Return internal information about the parser cache.
     *
     * @param prefix Optional string prepended to each HashMap key.
     * @return HashMap containing key/value pairs with cache information.
     */
    public static final Map getDOMCacheStatus(String prefix)
    {
        if(prefix == null)
        {
            prefix = "";
        }
        HashMap stats = new HashMap();

        stats.put(prefix + "MaxSize", Integer.toString(s_domParsers.length));
        stats.put(prefix + "Size", Integer.toString(s_domCount));
        stats.put(prefix + "Rejected", Integer.toString(s_domRejected));
        stats.put(prefix + "Created", Integer.toString(s_domCreated));
        stats.put(prefix + "ResetErr", s_domResetErr);

        return stats;
    }


    //
    // General (static) properties
    //

    private static Object s_saxLock = new Object();
    private static SAXParser[] s_saxParsers = new SAXParser[MAX_CACHE_SIZE];
    private static int s_saxCount = 0;
    private static int s_saxRejected = 0;
    private static int s_saxCreated = 0;
    private static String s_saxResetErr = "";
    private static SAXParserFactory s_saxFactory = null;

    private static Object s_domLock = new Object();
    private static DocumentBuilder[] s_domParsers = new DocumentBuilder[MAX_CACHE_SIZE];
    private static int s_domCount = 0;
    private static int s_domRejected = 0;
    private static int s_domCreated = 0;
    private static String s_domResetErr = "";
    private static DocumentBuilderFactory s_domFactory = null;


    //
    // Static Initializer
    //

    static
    {
        // create one SAX parser and one DOM document builder and put each into its cache

        try
        {
            // Static initializers run in textual order, so this block must stay below the cache
            // fields. Above them the locks would still be null, the NullPointerException would be
            // swallowed, and the later field initializers would reset the cache anyway. Each pool
            // starts with one parser; an Exception here leaves that pool empty.
            XMLUtilities.releaseSAXParser(XMLUtilities.getSAXParser());
        }
        catch(Exception e)
        {}

        try
        {
            XMLUtilities.releaseDOMParser(XMLUtilities.getDOMParser());
        }
        catch(Exception e)
        {}
    }

}
