package com.dordavan.esti.util.bundle;

import com.dordavan.esti.ESTIException;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An internationalization / localization helper class which reduces the
 * cost of looking up a given string by caching the <code>ResourceBoundles</code>.
 * More explicitly, multiple requests to retrieve resources contained in the same
 * package and resource name consume a flyweight <code>StringManager</code> whose construction
 * is expensive, rather than another.  However, the caching mechanism of the static factory
 * method used to retrieve the <code>StringManager</code> will be abandoned if any of the following
 * occur:
 *
 * <ol>
 *    <li> The process has been recycled, e.g., the server has been rebooted.</li>
 *
 *    <li> The server has been stopped and restarted. </li>
 *
 *    <b> After stopping the server, this can be avoided on server startup using {@link #clearManagers() clearManagers()} </b>.
 *
 *    <li> The ClassLoader of the thread instantiating the <code>StringManager</code>
 *    has changed and can open the resource package - perhaps the com.dordavan.esti.server package has been
 *    relocated or the node in the directory server used to store the resource
 *    has been relocated.
 * </ol>
 *
 *
 *
 */
public class StringManager
{
    /** <code>RESOURCE_BUNDLE_NAME</code> is a <code>java.util.ResourceBundle</code> containing some error strings. */

    public static final String RESOURCE_BUNDLE_NAME = "LocalStrings";

    /**
     * <code>NOT_FOUND</code> is the leading character
     * value in a string value returned when the calling program requests a nonexistent key, or <code>null</code> is requested.
     *
     */
    public static final char NOT_FOUND = '!';

    /** <code>NOT_FOUND_TAIL</code> is the trailing character in a string value returned when the calling program requests a nonexistent key. */
    public static final char NOT_FOUND_TAIL = '!';

    // error codes and messages for the StringManagerException class

    /** <code>RESOURCE_BUNDLE_NOT_FOUND</code> appears preconcatenated to the requested resource package / bundle within any exception string. */
    protected static final String RESOURCE_BUNDLE_NOT_FOUND    = "Can't find resource ";

    /** <code>NULL_KEY</code> describes a <code>null</code> key. */
    protected static final String NULL_KEY    = "key is null";

    /** <code>log</code> is the handle to the commons logging implementation used in this class. */
    private static Log log = LogFactory.getLog(StringManager.class);

    //
    // Static variables
    //

    /**
     * This <code>java.util.HashMap</code> provides flyweights of the StringManagers, who have in turn consumed
     * their own flyweights of the intended <code>ResourceBundle</code>.
     *
     * It can be cleared on the server's shutdown or startup using the {@link #clearManagers() clearManagers()} method.
     */
    private static HashMap<String,StringManager> managers = new HashMap<String,StringManager>();

    /**
     * Guards every read and write of managers. getManagers is also declared synchronized, but that
     * class monitor is a separate lock; only this object serializes access to the map.
     */
    private static Object s_lock = new Object();

    //
    // Object properties
    //

    /** The resource bundle represented by this {@link StringManager}. */
    private ResourceBundle m_bundle;

    /** The Java package name containing the resource bundle represented by this {@link StringManager}. */
    private String m_packageName;

    /** The resource bundle name represented by this {@link StringManager}. */
    private String m_bundleName;

    /** The full name of the resource bundle represented by this {@link StringManager}. */
    private String m_resourceName;

    /** The last exception to occur in constructing this <code>StringManager</code>. */
    private ESTIException m_exception;

    /** The <code>Locale</code> for this <code>StringManager</code>.
     * @see ResourceBundle#getBundle(String) getBundle()
     */
    private Locale m_locale;

    //
    // Static methods
    //

    /**
     * Return the full name of the implicitly-constructed resource bundle, including the Java package name qualifier.
     *
     * @param package_name -- the Java package containing the bundle.
     *
     * @param bundle_name -- the <code>ResourceBundle</code> name requested, or null to obtain the default.
     *
     */
    public static final String getResourceName(String package_name, String bundle_name)
    {
        StringBuilder sb = new StringBuilder();

        // A null, empty or whitespace-only package adds no prefix or dot, so ("", "Msgs") yields
        // "Msgs" while ("com.x", null) yields "com.x.LocalStrings".
        if(package_name != null && package_name.length() > 0 && !"".equals(package_name.trim()))
            sb.append(package_name).append( '.' );

        if(StringManager.isUseDefaultBundleName(bundle_name))
        	sb.append(StringManager.getDefaultBundleName());
        else
            sb.append(bundle_name);

        return sb.toString();
    }

    /**
     * Return <code>true</code> if the given bundle name is null or blank, so that the default bundle name should be used.
     *
     * @param bundle_name -- the resource name requested by the calling program.
     */
    public static final boolean isUseDefaultBundleName(String bundle_name)
    {
        // Whitespace-only names count as blank, so "  " falls back to the default bundle just as
        // null does.
        return (bundle_name == null || bundle_name.length() == 0 || "".equals(bundle_name.trim()));
    }

    /**
     * Return the name of the default bundle used by the <code>StringManager</code> class.  This
     * name is used when the StringManager is requested with no resource name.
     */
    public static final String getDefaultBundleName()
    {
        return RESOURCE_BUNDLE_NAME;
    }

    /**
     * Obtain a handle to a <b>flyweight</b> {@link StringManager} object for
     * the specified Java package name, but defaulting the resource bundle name
     * to the {@link #getDefaultBundleName() defaut name}.
     *
     * @param package_name -- the Java package name whose containing <code>StringManager</code>,
     * in turn, will contain handles to any resource bundles intended to be accessed from
     * later {@link #getString(String) getString()} requests.
     */
    public static final StringManager getManager(String package_name)
    {
        return getManager(package_name, null);
    }

    /**
     * Obtain a handle to a <b>flyweight</b> {@link StringManager} object for
     * the specified Java package name, and using the specified resource bundle name.
     *
     * @param package_name -- the Java package name whose containing <code>StringManager</code>,
     * in turn, will contain handles to any resource bundles intended to be accessed from
     * later {@link #getString(String) getString()} requests.
     *
     * @param bundle_name -- the resource name, provided as the second parameter of the {@link ResourceBundle#getBundle(String) getBundle()}
     * method to retrieve the handle to the resource bundle containing the desired resources.  If bundle_name is <code>null</code>,
     * the method will default to the {@link #getDefaultBundleName() default}.
     *
     * @see #isUseDefaultBundleName(String)
     *
     */
    public static final StringManager getManager(String package_name, String bundle_name)
    {
        String name = null;

        // The bundle name is normalized before the key is built, so getManager(p), getManager(p,
        // null) and getManager(p, " ") all share one cached manager.
        if(StringManager.isUseDefaultBundleName(bundle_name))
        	name = StringManager.getDefaultBundleName();
        else
        	name = bundle_name;

        String resource_name = StringManager.getResourceName( package_name, name );

        // The bundle is loaded while the lock is held, so two threads asking for the same new name
        // can never build two managers. The cost is that a slow first load blocks lookups of every
        // other name.
        synchronized( s_lock )
        {
            // try to get it from the HashMap
            StringManager mgr = managers.get( resource_name );

            // it isn't there, put it there
            if (mgr == null)
            {
                // A manager whose bundle failed to load is cached too. Later requests get the same
                // failed instance until clearManagers empties the cache.
                mgr = new StringManager(package_name, name, resource_name);
                managers.put(resource_name, mgr);
            }

            return mgr;
        }
    }

    /**
     * Obtain a reference to the map of extant StringManager objects.
     *
     * @return the map.
     */
    public static final synchronized HashMap<String,StringManager> getManagers()
    {
        synchronized( s_lock )
        {
            // This is the cache itself, not a copy; entries added or removed through it change
            // what getManager returns.
            return managers;
        }
    }

    /**
     * Obtain an <code>ArrayList<String></code> containing the <b>sorted</b> names of extant <code>StringManager</code> resources.
     *
     * @return sorted ArrayList of StringManager resource names.
     *
     */
    public static final List<String> getResourceNames()
    {
        // create array to hold results.
        ArrayList<String> resource_names = new ArrayList<String>();

        synchronized( s_lock )
        {
            // An empty cache yields an empty list, never null.
            if( (managers == null) || (managers.size() == 0))
            {
                return resource_names;
            }

            // Copying the keys into a TreeSet gives natural String order. The returned list is new
            // on each call and is not backed by the cache.
            TreeSet<String> sorted = new TreeSet<String>( managers.keySet() );

            for( String name : sorted )
            {
                resource_names.add( name );
            }

            return resource_names;
        }
    }


    /**
     * Clear the data structure that stores flyweighted StringManager objects.
     *
     */
    public static final void clearManagers()
    {
        synchronized( s_lock )
        {
            // Managers already handed out stay usable; only later getManager calls build fresh
            // ones and retry the bundle lookup.
            managers.clear();
        }
    }

    /**
     * Replace every null argument value with the string "null", copying the array only if
     * a replacement is needed, or return null if the input array is null.
     */
    protected static final Object[] getNonNullArgs(Object[] args)
    {
        if(args == null)
        {
            return null;
        }

        // Copy-on-write: the caller's array is never modified. {"a", null} yields a new array
        // {"a", "null"}, while {"a"} comes back as the same instance.
        Object[] nonNullArgs = args;

        for(int i=0; i < args.length; i++)
        {
            if(args[i] == null)
            {
                if(nonNullArgs == args)
                {
                    nonNullArgs = args.clone();
                }

                nonNullArgs[i] = "null";
            }
        }
        return nonNullArgs;
    }
    /**
     * Special output of initially requested string if either the pattern or any argument values
     * generate an {@link IllegalArgumentException}.
     */
    public static final String getStringWithIllegalArgs(String value, Object[] args)
    {
        return internalGetStringWithIllegalArgs(value, getNonNullArgs(args));
    }

    /**
     * Special output of initially requested string if either the pattern or any argument values
     * generate an {@link IllegalArgumentException}.
     */
    protected static final String internalGetStringWithIllegalArgs(String value, Object[] args)
    {
        StringBuilder sb = new StringBuilder();

        // The pattern is kept raw and each argument is appended after it, e.g. value "Hi {0" with
        // args {"x"} gives "Hi {0 arg[0]=x". A null args array leaves just the value.
        sb.append(value);

        if(args != null)
        {
            for(int i=0; i < args.length; i++)
            {
                sb.append(" arg[" + i + "]=" + args[i]);
            }
        }
        return sb.toString();
    }

    /**
     * This method records an exception in storing the <code>StringManager</code> as a member variable.
     *
     */
    protected final void fail(String msg, Throwable t)
    {
        // Replaces any exception recorded earlier.
        m_exception = new StringManagerException(msg, t);
    }

    //
    // Member functions
    //

    /**
     * If an error occured in constructing this <code>StringManaager</code>'s {@link ResourceBundle},
     * getBundle() returns <code>null</code>.
     *
     */
    public final ResourceBundle getBundle()
    {
        return m_bundle;
    }

    /**
     * Obtain the name of the requested <code>java.util.ResourceBundle</code>, regardless
     * of whether it has been successfully retrieved.
     *
     */
    public final String getBundleName()
    {
        return m_bundleName;
    }

    /**
     * Obtain the <code>Locale</code> for this <code>StringManager</code>.
     *
     * @see ResourceBundle#getBundle(String) getBundle()
     *
     */
    public final Locale getLocale()
    {
        if(m_bundle != null)
            return m_bundle.getLocale();
        else
            return Locale.getDefault();
    }

    /**
     * Obtain the package name of the requested <code>java.util.ResourceBundle</code>, regardless
     * of whether it has been successfully retrieved.
     *
     */
    public final String getPackageName()
    {
        return m_packageName;
    }

    /**
     * Obtain the requested <code>java.util.ResourceBundle</code> name, regardless
     * of whether it has been successfully retrieved.
     *
     */
    public final String getResourceName()
    {
        return m_resourceName;
    }

    /**
     * This constructor associates the specified resource
     * name with the <code>ResourceBundle</code> name as prescribed
     * by Java.
     *
     * @param package_name -- The Java package name qualifying the resource
     * to be retrieved.
     *
     * @param bundle_name -- the <code>ResourceBundle</code> name to be loaded.
     *
     * @param resource_name -- the full Java resource name (package-qualified) to be loaded
     * at the static factory level (see the {@link #getManager(String, String) getManager()}
     * method) to prevent redundant processing.
     *
     */
    private StringManager(String package_name, String bundle_name, String resource_name)
    {
        m_bundleName   = bundle_name;
        m_packageName  = package_name;
        m_resourceName = resource_name;

        try
        {
            // The single-argument form uses the default locale and the class loader of this class.
            m_bundle = ResourceBundle.getBundle(m_resourceName);
        }
        catch(MissingResourceException ex)
        {

            // Only a missing bundle is retried with the thread's context class loader. Any other
            // Throwable from the first lookup goes straight to the outer handler.
            ClassLoader cl = null;

            cl = Thread.currentThread().getContextClassLoader();
            if(cl != null)
            {
                try
                {
                    m_bundle = ResourceBundle.getBundle(m_resourceName, Locale.getDefault(), cl);
                }
                catch(MissingResourceException ex2)
                {
                    m_exception = StringManager.getESTIException(ex2, cl,
                                                               " using Thread.currentThread().getContextClassLoader() = ",
                                                               m_resourceName);
                }
                catch(Throwable t)
                {
                    m_exception = StringManager.getESTIException(t, cl,
                                                               " using Thread.currentThread().getContextClassLoader() = ",
                                                               m_resourceName);
                }
            }

            // When both lookups fail, the recorded exception describes the first failure with this
            // class's loader and replaces the one just built for the context loader. Each
            // getESTIException call logs its own warning, so this path can log twice.
            if(m_bundle == null)
            {
                cl = getClass().getClassLoader();
                m_exception = StringManager.getESTIException(ex, cl, " using this.getClass().getClassLoader() = ", m_resourceName);
            }
        }
        catch(Throwable t)
        {
            ClassLoader cl = getClass().getClassLoader();
            m_exception = StringManager.getESTIException(t, cl, " using this.getClass().getClassLoader() = ", m_resourceName);
        }

        // Without a bundle the default locale is used, so MessageFormat still receives a locale.
        m_locale = (m_bundle == null) ? Locale.getDefault() : m_bundle.getLocale();


        // This records an exception even when m_bundle is loaded, so isAvailable and isException
        // can both return true.
        if(m_locale == null)
        {
            m_exception = new StringManagerException( "Error loading resource bundle " + m_resourceName,
                                                      "locale for bundle is null.", null );
        }
    }

    /**
     * Builds, logs at warn level and returns an exception for a failed lookup; it never throws it.
     * The user message is ERROR_DESC plus the name, e.g. "Error loading resource bundle
     * com.x.LocalStrings". t must not be null, since its message is read.
     */
    protected static final ESTIException getESTIException(Throwable t, ClassLoader cl, String cl_desc, String name)
    {
        String desc = null;
        String log_msg = null;

        desc = StringManagerException.ERROR_DESC + name;
        log_msg = cl_desc + cl + " : cause : " + t.getLocalizedMessage();

        // For a URLClassLoader the log message lists every URL on its search path, one per line,
        // and ends with a marker holding the error code, so the log shows where the bundle was
        // sought.
        if(cl instanceof URLClassLoader)
        {
            URL[] urls = ((URLClassLoader)cl).getURLs();

            if(urls != null && urls.length > 0)
            {
                StringBuilder sb = new StringBuilder();

                sb.append(log_msg).append('\n');
                sb.append(" using URLClassLoader : url search path is ").append('\n');
                int len = urls.length;
                for(int i=0; i < len; i++)
                    sb.append("  ").append(urls[i]).append('\n');
                sb.append("  ---- END of ").append(StringManagerException.ERROR_CODE).append(" ---- \n");
                log_msg = sb.toString();
            }
        }

        StringManagerException sme = new StringManagerException(desc, log_msg, t);

        if(StringManager.log.isWarnEnabled())
        {
            StringManager.log.warn(sme);
        }

        return sme;
    }
    /**
     * If an exception occurred during the retrieval of the
     * {@link ResourceBundle}, the calling program can use this method
     * to produce an {@link ESTIException}.  Otherwise, the method
     * returns <code>null</code>, signifying the retrieval is a success.
     * @return {@link StringManagerException}
     */
    public final ESTIException getException()
    {
        return m_exception;
    }

    /**
     * Obtain the specified {@link java.text.MessageFormat} string, substituting a loggable
     * but indicative string if
     * a retrieval error occurs.
     * @param key -- the message string key to identify
     * using ResourceBundle.
     *
     * @see ResourceBundle#getString(String)
     * @see #getFormattedString(String, Object[])
     *
     * @return java.lang.String -- the MessageFormat'd string, in any case
     *
     */
    public final String getFormattedString(String key)
    {
        // Even without arguments the string goes through MessageFormat. Doubled quotes collapse
        // ("it''s" becomes "it's") and placeholders such as {0} are printed unchanged. Unlike the
        // Object[] overload, this one does not catch an IllegalArgumentException from a malformed
        // pattern.
        MessageFormat mf = new MessageFormat( getString( key ), m_locale );

        return mf.format((Object[]) null);
    }
    /**
     * This method provides the key values which are used in the {@link #getString(String) getString()} method.
     *
     * @return java.util.List containing String instances, or <code>null</code> if the ResourceBundle
     * failed to be retrieved in this <code>StringManager</code>.
     */
    public final List<String> getKeys(boolean sort)
    {
        List<String> keys = new ArrayList<String>();

        // A null return, not an empty list, signals that no bundle was loaded. A loaded bundle
        // with no keys gives an empty list.
        if(m_bundle == null)
        {
            return null;
        }

        // ResourceBundle.getKeys includes keys inherited from parent bundles.
        Enumeration<String> e = m_bundle.getKeys();

        while(e.hasMoreElements())
        {
            keys.add(e.nextElement());
        }

        if(! sort)
        {
            return keys;
        }

        // Sorting goes through a TreeSet, so duplicate keys collapse to one.
        TreeSet<String> ts = new TreeSet<String>();

        for(String s : keys)
        {
            ts.add(s);
        }

        keys.clear();

        for(String s : ts)
        {
            keys.add(s);
        }

        return keys;
    }
    /**
     * Obtain the specified string, substituting a loggable
     * but indicative string if
     * a retrieval error occurs.
     *
     * The string value obtained has a good chance of containing information that can
     * be parsed by calling programs to distinguish errors.
     *
     * @param key -- the message string key to identify
     * using ResourceBundle.
     *
     * @see ResourceBundle#getString(String)
     *
     * @return java.lang.String -- the requested string, or the not-found value.
     *
     */
    public final String getString(String key)
    {
        // A null key and a key spelled "null" produce the same not-found text, so the text alone
        // cannot tell them apart.
        if(key  == null)
            return getNotFoundValue(null);

        String str = null; // the requested string
        if(m_bundle == null) // The ResourceBundle resource was not retrieved.
            return getNotFoundValue(key);

        try
        {
            str = m_bundle.getString(key);
        }
        catch(MissingResourceException mre)
        {
            // With resource "com.x.LocalStrings" and key "a.b" this gives
            // "!com.x.LocalStrings.a.b!".
            str = getNotFoundValue(key);
        }

        return str;
    }

    /**
     * Obtain the specified string from the flyweighted
     * resource bundle, but with the hint as to whether the string
     * was discovered or not.
     *
     * @param key -- the message string key to identify
     * using ResourceBundle.
     *
     * @see ResourceBundle#getString(String)
     *
     * @return ValidatedString
     *
     */
    public final ValidatedString getValidatedString(String key)
    {
        final boolean valid = true;
        final boolean invalid = false;

        // The flag comes from whether the lookup succeeded, not from the text. A real value
        // starting with '!' is reported valid here, even though isInvalid would call it invalid.
        if(key  == null)
            return new ValidatedString(getNotFoundValue(null), invalid);

        else if(m_bundle == null)
            return new ValidatedString(getNotFoundValue(key),invalid);

        else
        {
            try
            {
                return new ValidatedString(m_bundle.getString(key), valid);
            }
            catch(MissingResourceException mre)
            {
                return new ValidatedString(getNotFoundValue(key), invalid);
            }
        }
    }
    /**
     * This method is used when the {@link ResourceBundle} or the requested Java string is not found.
     */
    public static final String getNotFoundValue(String name, String key)
    {
        StringBuilder sb = new StringBuilder();

        // A null name prints as "null", e.g. (null, "k") gives "!null.k!".
        sb.append(StringManager.NOT_FOUND).append(name).append('.');

        if(key == null)
        {
            sb.append("null");
        }
        else
        {
            sb.append(key);
        }

        sb.append(StringManager.NOT_FOUND_TAIL);
        return sb.toString();
    }
    /**
     * This method is a shortcut for the {@link #getNotFoundValue(String name, String key)} static
     * method which must substantiate the resource name whose value is being sought.
     */
    public final String getNotFoundValue(String key)
    {
        return StringManager.getNotFoundValue(getResourceName(), key);
    }

    /**
     * Obtain the {@link java.text.MessageFormat} string in which
     * substitution of the <code>value</code>s in the
     * <code>args</code> array may be effected.  The "nth" value
     * in the <code>args</code> array will be substituted for
     * the `nth' substitution marker in the <code>String</code>
     * retrieved from the <code>ResourceBundle</code>.
     *
     * @param key -- The property String retrieved
     * from the specified resource package.
     *
     * @param args -- An array of objects to substitute
     * for the substitution markers in the preMessageFormat'd string.
     * Null arguments are replaced by the string "null" before processing.
     * If the key is not found, the not-found value is returned unformatted; if the
     * pattern or arguments are illegal, the original string followed by the arguments is returned.
     *
     * @see java.text.MessageFormat
     *
     * @return java.lang.String -- the MessageFormat'd string, in any case.
     */
    public final String getFormattedString(String key, Object[] args)
    {
        String iString = null;

        // isInvalid only tests the leading '!', so a real resource value that starts with '!' is
        // also returned unformatted.
        String value = getString(key);

        // key not found in resource
        if(isInvalid(value))
        {
            return value;
        }


        // The same null-free array feeds both the formatter and the fallback, so both show "null"
        // for null arguments.
        Object[] nonNullArgs = getNonNullArgs(args);

        try
        {
            MessageFormat mf = new MessageFormat(value, m_locale);
            iString = mf.format(nonNullArgs);
        }
        catch(IllegalArgumentException iae)
        {
            // A malformed pattern, or an argument the format cannot take, falls back to the raw
            // value plus arguments instead of throwing.
            iString = internalGetStringWithIllegalArgs(value, nonNullArgs);
        }

        return iString;
    }

    /**
     * Obtain the {@link java.text.MessageFormat} string in which
     * substitution of the <code>value</code> in the
     * <code>arg</code> object may be effected.
     *
     * @request key -- The property String retrieved
     * from the specified resource package.
     *
     * @param arg -- The Object to substitute
     * for the substitution marker
     * in the preMessageFormat'd string.
     *
     * @see java.text.MessageFormat
     *
     * @see #getFormattedString(String, Object[])
     *
     * @return java.lang.String -- the MessageFormat'd string, in any case.
     */
    public final String getFormattedString(String key, Object arg)
    {
        // Wrapping the single argument means a null arg prints as "null" in {0}. A literal
        // getFormattedString(key, null) instead selects the Object[] overload, whose null array
        // leaves {0} unreplaced.
        Object[] args = {arg};
        return getFormattedString(key, args);
    }
    /**
     * Obtain the {@link java.text.MessageFormat} string in which
     * substitution of the <code>value</code>s in the first and second
     * <code>arg</code> objects may be effected.
     *
     * @request key -- The property String retrieved
     * from the specified resource package.
     *
     * @param arg1 -- The Object to substitute
     * for the first substitution marker
     * in the preMessageFormat'd string.
     *
     * @param arg2 -- The Object to substitute
     * for the second substitution marker
     * in the preMessageFormat'd string.
     *
     * @see java.text.MessageFormat
     *
     * @see #getFormattedString(String, Object[])
     *
     * @return java.lang.String -- the MessageFormat'd string, in any case.
     */
    public final String getFormattedString(String key, Object arg1, Object arg2)
    {
        Object[] args = {arg1, arg2};
        return getFormattedString(key, args);
    }

    /**
     * Obtain the {@link java.text.MessageFormat} string in which
     * substitution of the <code>value</code>s in the first, second, and third
     * <code>arg</code> objects may be effected.
     *
     * @request key -- The property String retrieved
     * from the specified resource package.
     *
     * @param arg1 -- The Object to substitute
     * for the first substitution marker
     * in the preMessageFormat'd string.
     *
     * @param arg2 -- The Object to substitute
     * for the second substitution marker
     * in the preMessageFormat'd string.
     *
     * @param arg3 -- The Object to substitute
     * for the third substitution marker
     * in the preMessageFormat'd string.
     *
     * @see java.text.MessageFormat
     *
     * @see #getFormattedString(String, Object[])
     *
     * @return java.lang.String -- the MessageFormat'd string, in any case.
     */
    public final String getFormattedString(String key, Object arg1, Object arg2, Object arg3)
    {
        Object[] args = {arg1, arg2, arg3};
        return getFormattedString(key, args);
    }

    /**
     * Obtain the {@link java.text.MessageFormat} string in which
     * substitution of the <code>value</code>s in the first, second, third,
     * and fourth
     * <code>arg</code> objects may be effected.
     *
     * @request key -- The property String retrieved
     * from the specified resource package.
     *
     * @param arg1 -- The Object to substitute
     * for the first substitution marker
     * in the preMessageFormat'd string.
     *
     * @param arg2 -- The Object to substitute
     * for the second substitution marker
     * in the preMessageFormat'd string.
     *
     * @param arg3 -- The Object to substitute
     * for the third substitution marker
     * in the preMessageFormat'd string.
     *
     * @param arg4 -- The Object to substitute
     * for the fourth substitution marker
     * in the preMessageFormat'd string.
     *
     * @see java.text.MessageFormat
     *
     * @see #getFormattedString(String, Object[])
     *
     * @return java.lang.String -- the MessageFormat'd string, in any case.
     */
    public final String getFormattedString(String key, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        Object[] args = {arg1, arg2, arg3, arg4};
        return getFormattedString(key, args);
    }

    /**
     * Return <code>true</code> if the requested {@link ResourceBundle} was loaded successfully.
     *
     */
    public final boolean isAvailable()
    {
        return this.m_bundle != null;
    }

    /**
     * Return <code>true</code> if an error occurred in loading the requested {@link ResourceBundle}
     * during the time the StringManager instance was constructed.
     *
     */
    public final boolean isException()
    {
        // Can be true together with isAvailable when the bundle loaded but reported a null locale.
        return this.m_exception != null;
    }

    /**
     * Return <code>true</code> if the given string starts with the {@link #NOT_FOUND} character,
     * i.e. looks like a synthesized not-found value.
     *
     */
    public static final boolean isInvalid(String value)
    {
        // Null and empty strings are never treated as not-found values.
        if(value == null)
        {
            return false;
        }

        else if(value.length() == 0)
        {
            return false;
        }

        else
        {
            return value.charAt(0) == StringManager.NOT_FOUND;
        }
    }

}
