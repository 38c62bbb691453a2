package com.sonyericsson.app.settings;

import com.sonyericsson.app.error.StorageException;
import com.sonyericsson.i18n.StringSplitter;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Used for storing settings.
 * The singleton instance is persisted using RecordStore.
 * - Settings are loaded on creation; to save use save()
 * - To add/update a value use one of the typed operations (setInteger etc...)
 * - To read a value use one of the typed operations (getInteger etc....)
 * 
 */
public final class SettingsStore {

    /** The singleton object instance. */
    private static SettingsStore instance;

    /** The settings. */
    private final Hashtable values = new Hashtable();

    /** 
     * Constructor.
     */
    private SettingsStore() {
        load();
    }

    /**
     * Gets the single instance of SettingsStore.
     * @return instance value of type SettingsStore.
     */
    public static SettingsStore getInstance() {
        
        // Created lazily on the first call, which also reads the record store.
        if (instance == null) {
            instance = new SettingsStore();
        }
        
        return instance;
    }

    /**
     * Persists the hash table. The hash table may contain 
     * primitive and none-primitive types.
     * 
     * @throws StorageException if the record store cannot be written.
     */
    public final void save()
        throws StorageException {
        
        
        // An empty table writes nothing and leaves any earlier stored record in place.
        if (values != null && !values.isEmpty()) {
            
            Enumeration enums = values.keys();
            Object key = null;
            Object obj = null;
            StringBuffer string = new StringBuffer();
            StringBuffer eElement = null;
                
            RecordStore store = null;
            while (enums.hasMoreElements()) {
        
                // Each entry is written as "class:key:value#", e.g. key "a" holding Integer 9
                // gives "java.lang.Integer:a:9#". Keys and values must not contain ':' or '#',
                // because load splits on them.
                eElement = new StringBuffer();
        
                key = enums.nextElement();
                obj = values.get(key);
                eElement.append(obj.getClass().getName());
                eElement.append(':');
                eElement.append(String.valueOf(key));
                eElement.append(':');
                eElement.append(String.valueOf(obj));
                eElement.append('#');
    
                string.append(eElement);
            }
            
            try {
        
                try {
                    // Deleting first keeps the store at exactly one record. The ignored exception
                    // covers the first save, when no store exists yet.
                    RecordStore.deleteRecordStore("SETTINGS");
                } catch (final Exception ignored) {
                }
    
                store = RecordStore.openRecordStore("SETTINGS", true);
        
                // Encoded with the platform default charset, the same one load decodes with.
                byte[] data = string.toString().getBytes();
        
                store.addRecord(data, 0, data.length);
    
            } catch (final RecordStoreException e) {
                throw new StorageException();
            
            } finally {
    
                // The store is closed whether or not the record was added.
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (final Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Load the hash table.
     */
    private void load() {
        
        String data = null;
        RecordStore store = null;
        
        /* first empty the hashtable */
        values.clear();
        
        // Opening with create set to true gives an empty store on first run instead of an error.
        try {
            
            // Open the RMS storage
            store = RecordStore.openRecordStore("SETTINGS", true);
        
            RecordEnumeration enums = store.enumerateRecords(
                null,
                null,
                false);
        
            // If there is a record in the RMS load its data
            if (enums.hasNextElement()) {
                // Only the first record is read; save keeps just one.
                final byte[] read = enums.nextRecord();
        
                data = new String(read);
            }
         
        } catch (final RecordStoreException e) {
            // On a storage error data stays null and the table stays empty.
            e.printStackTrace();
            
        } finally {
    
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (final Exception ignored) {
        
                }
            }
        }
        
        // Fill up the hash table with the contents
        if (data != null) {
            
            // The trailing '#' can leave an empty last part; the loop stops at the first null or
            // empty part.
            final String[] parts = StringSplitter.split(data,'#');
                
            String type;
            String key;
            String value;
                
            for (int i = 0; i < parts.length 
                            && parts[i] != null 
                            && !parts[i].equals(""); i++) {
        
                String[] obj = StringSplitter.split(parts[i],':');
                
                // obtain the information of each property
                type = obj[0];
                key = obj[1];
                value = obj[2];
                    
                // Each class is resolved once and cached; its name is compared with the type name
                // that save wrote.
                if ((stringClass == null ? (stringClass = classForName("java.lang.String")) 
                                        : stringClass).getName().equals(type)) {
                    put(key, value);
                    
                } else if ((integerClass == null ? (integerClass = classForName("java.lang.Integer")) 
                                                : integerClass).getName().equals(type)) {
                    put(key, Integer.valueOf(value));                    
                    
                } else if ((booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) 
                                                : booleanClass).getName().equals(type)) {
                    // Any value containing "TRUE" in any case reads as true, e.g. "true" gives
                    // true and "false" gives false.
                    boolean valBool = value.toUpperCase().indexOf("TRUE") != -1; 
                    put(key, new Boolean(valBool));
                    
                } else {
                    // Any other type name comes back as the byte[] of its text, not as its
                    // original type.
                    put(key, value.getBytes());
                }
            }
        }  
    }    

    /**
     * Sets the boolean.
     * @param key to set.
     * @param value to set.
     */
    public final void setBoolean(String key, final Boolean value) {
        put(key, value);
        
        
    }

    /**
     * Sets the integer.
     * @param key to set.
     * @param value to set
     */
    public final void setInteger(String key, final Integer value) {
        put(key, value);
        
    }

    /**
     * Sets the string.
     * @param key to set
     * @param value to set.
     */
    public final void setString(String key, final String value) {
        put(key, value);
        
    }

    /**
     * Puts a key/value pair.
     * @param key insert.
     * @param value to insert.
     */
    public final void put(String key, final Object value) {
        // Hashtable throws NullPointerException on a null key or value, so the setters cannot
        // clear a setting.
        values.put(key, value);
    }
      
    /**
     * Gets the boolean value.
     * @param key to retrieve.
     * @return the stored Boolean, or FALSE if there is none.
     */
    public final Boolean getBoolean(String key) {
        
        // Throws ClassCastException if the key holds a value of another type.
        Boolean obj = (Boolean) lookup(key);        
        
        if (obj == null) {    	
        	// A missing boolean reads as FALSE.
        	obj = Boolean.FALSE;        	
        }
        
        return obj;
    }
    
    /**
     * Gets the integer value.
     * @param key to retrieve.
     * @return the stored Integer.
     */
    public final Integer getInteger(String key) {
        // Returns null when the key was never set.
        return (Integer) lookup(key);
    }
    
    /**
     * Gets the string value.
     * @param key to retrieve.
     * @return the stored String.
     */    
    public final String getString(String key) {
        return (String) lookup(key);
    }
    
    /**
     * Lookup the key.
     * @param key to lookup.
     * @return the Object at the found key.
     */
    private Object lookup(String key) {
        
        // check if empty
        if (values.isEmpty()) { 
        	// An empty table is reloaded from storage, so while nothing is stored, every lookup
        	// reads the record store again.
        	load();
        }
        
        return values.get(key);
    }
    
    
    /**
     * Gets the keys.
     * @return An Enumeration of all keys.
     */
    public final Enumeration keys() { 
        return values.keys();
    }

    // Cached classes used to recognize the stored value types
    private static Class stringClass;
    private static Class integerClass;
    private static Class booleanClass;
    
    /**
     * Gets the class by its name.
     * @param name the class name.
     * @return the class with the given name.
     */
    private static Class classForName(String name) {
        
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException ex) {
            // Turns the checked exception into an error, so callers need no handler for these core
            // classes.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
    
}
