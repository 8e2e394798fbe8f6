package epic.mychart.utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Session is a key string dictionary used for a "session". The class contains key-based additions, checks, removal, and retrieval.
 * All objects stored into the session are stored as their parent object and can be retrieved as such.
 * <p>
 * For example, all values stored into a Boolean wrapper will be returned as a Boolean object.
 * <p>
 *  Example use:
 *	<pre>Session.get(Session.KEY_IS_PATIENT) != null;</pre>
 *	Would retrieve if the key KEY_IS_PATIENT is in the session; In other words, if an object was already placed in the session, this code
 *	would return true.
 *  All keys are handled as non-case sensitive. Keys starting with "keep_" survive a context switch.
 * 
 */
public abstract class Session{

	/************************************
     * Key Definitions                  *
     ************************************/
    public static final String KEY_SELECTED_METHOD 	= "keep_selectedMethod";
    public static final String KEY_AUTH_TICKET 		= "keep_sTicket";

    public static final String KEY_PATIENT_NAME		= "sPatientName";
    public static final String KEY_PATIENT_ACCESS	= "keep_sPatientAccess";
    public static final String KEY_USERNAME			= "keep_sPatientUsername";
    public static final String KEY_USER_INDEX 		= "iLocalUserIndex";
    public static final String KEY_LOCALE 			= "keep_locale";

    public static final String KEY_FEATURES_2012 	= "keep_features2012";;
    public static final String KEY_FEATURES_2013 	= "keep_features2013";
	public static final String KEY_FEATURES_2014 	= "keep_features2014";;

    /**
     * This key's case differs from the others, but it still survives switchContext because keys
     * are compared upper-cased.
     */
    public static final String KEY_IS_PATIENT 		= "Keep_isPatient";
    public static final String KEY_USER 			= "keep_user";
    public static final String KEY_AUDIT_LOG 		= "keep_auditLog";
	public static final String KEY_ACCESS_CLASS  	= "AccessClass";
	public static final String KEY_DEFAULTPTCOLOR   = "keep_defaultcolor";
	public static final String KEY_CUSTOMAPPNAME	= "keep_appname";
	public static final String KEY_TERMSCONDITIONS 	= "keep_login_termsconditions";
	
	public static final String KEY_ALLOWRXREFILL 	= "Keep_allowRxRefill";
	
	public static final String KEY_CUSTOMAPPPACKAGE	= "keep_apppackage";

    /**
     * The class is abstract and its constructor private, so it is never instantiated. All state is
     * static and shared across the process.
     */
    private Session() { }

    //Dictionary of all key-string pairs in session
    private static Map<String, WPSessionItem> dictionary = new HashMap<String, WPSessionItem>();

    /**
     * Add an object of any type to the session.
     * @param key The key to identify the object
     * @param obj The object to add into the session
     * @return True if an object is already in the session, false otherwise
     */
    public static boolean add( String key, Object obj )
    {
        WPSessionItem item= new WPSessionItem(obj);
        // Keys are upper-cased with Locale.US, so lookups ignore case and do not change under
        // locales with other casing rules, such as Turkish. key must not be null. Adding to an
        // existing key replaces its entry.
        return dictionary.put( key.toUpperCase(Locale.US), item) != null;
    }

    /**
     * Check for an existing key in the session.
     * @param key The key to search for
     * @return True if the key is already in the session, false otherwise
     */
    public static boolean exists( String key )
    {
        return dictionary.containsKey( key.toUpperCase(Locale.US) );
    }

    /**
     * Remove an object from the session
     * @param key The key of the object to remove
     * @return True if the object was previously in the session and was successfully removed, false otherwise
     */
    public static boolean remove( String key )
    {
        return dictionary.remove( key.toUpperCase(Locale.US) ) != null;
    }

    /**
     * Get an object from the session
     * @param key The key of the object to be retrieved
     * @return Return the parent object of the actual object in the session. This requires casting to access the implementation methods. If the key does not exist, returns null.
     */
    public static Object get( String key )
    {
        Object returnValue = null;

        if( exists( key ) )
        {
            WPSessionItem item = dictionary.get( key.toUpperCase(Locale.US) );
            if(item != null)
            {
                returnValue = item.getItem();
            }
        }

        return returnValue;
    }

    /**
     * Clear the entire session
     */
    public static void clear()
    {
        dictionary.clear();
    }

    /**
     * Switch session context, removing every entry whose key does not start with "KEEP_"
     */
    public static void switchContext()
    {
        String key;
        // Removal goes through the iterator. Removing via the map inside this loop would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, WPSessionItem>> iter = dictionary.entrySet().iterator();
        while(iter.hasNext())
        {
            Map.Entry<String, WPSessionItem> entry = (Map.Entry<String, WPSessionItem>) iter.next();
            key = entry.getKey().toUpperCase(Locale.US);
            // Stored keys are already upper-case, so a key that began with "keep_" in any case
            // matches "KEEP_".
            if(!key.startsWith("KEEP_"))
            {
                iter.remove();
            }
        }
    }

    public static boolean isEmpty()
    {
        return dictionary.isEmpty();
    }
}
