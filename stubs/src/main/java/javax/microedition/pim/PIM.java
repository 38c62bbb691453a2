/*
 * Builds a contact list from a text file read anew on each openPIMList, not from the device's
 * address book; the list is read-only and close does nothing.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for JSR-75 PIM: a read-only contact list read, on each open, from the file named by the
 * system property pim.contacts, else from contacts.txt beside this class. One contact per line,
 * fields split by ';': FN=formatted name, N=family,given,other,prefix,suffix, TEL.mobile=,
 * TEL.work=, TEL.home= numbers; '#' starts a comment line.
 */
public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final String[] ATTR_NAMES = { "mobile", "work", "home" };
    private static final int[] ATTRS = { Contact.ATTR_MOBILE, Contact.ATTR_WORK, Contact.ATTR_HOME };

    private static final PIM instance = new PIM();

    public static PIM getInstance() {
        return instance;
    }

    public PIMList openPIMList(int listType, int mode) throws PIMException {
        // Any other list type or mode throws PIMException here, whereas JSR-75 opens event, to-do
        // and writable lists where the device supports them.
        if (listType != CONTACT_LIST || mode != READ_ONLY) {
            throw new PIMException("only the contact list, read only");
        }
        final Vector items = new Vector();
        final Hashtable fields = new Hashtable();
        try {
            String file = System.getProperty("pim.contacts");
            InputStream in = file != null ? new FileInputStream(file) : PIM.class.getResourceAsStream("contacts.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = reader.readLine()) != null;) {
                if (line.trim().length() > 0 && !line.startsWith("#")) {
                    Entry entry = new Entry(line);
                    items.addElement(entry);
                    fields.putAll(entry.values);
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        return new PIMList() {
            public boolean isSupportedField(int field) {
                // True only for fields some contact in the file has a value for; JSR-75 answers by
                // what the list supports, values or not.
                return fields.containsKey(new Integer(field));
            }

            public Enumeration items() {
                return items.elements();
            }

            public void close() {
            }
        };
    }

    /** One contact: for each field a list of {value, attributes}. */
    private static final class Entry implements Contact {
        final Hashtable values = new Hashtable();

        Entry(String line) {
            String[] parts = line.split(";");
            for (int i = 0; i < parts.length; i++) {
                String key = parts[i].substring(0, parts[i].indexOf('=')).trim();
                String value = parts[i].substring(parts[i].indexOf('=') + 1).trim();
                if (key.equals("FN")) {
                    add(FORMATTED_NAME, value, 0);
                } else if (key.equals("N")) {
                    String[] name = (value + ",,,,").split(",", -1);
                    String[] array = new String[5];
                    for (int j = 0; j < 5; j++) {
                        array[j] = name[j].trim().length() > 0 ? name[j].trim() : null;
                    }
                    add(NAME, array, 0);
                } else {
                    for (int j = 0; j < ATTRS.length; j++) {
                        if (key.equals("TEL." + ATTR_NAMES[j])) {
                            add(TEL, value, ATTRS[j]);
                        }
                    }
                }
            }
        }

        private void add(int field, Object value, int attributes) {
            Vector list = (Vector) values.get(new Integer(field));
            if (list == null) {
                values.put(new Integer(field), list = new Vector());
            }
            list.addElement(new Object[] { value, new Integer(attributes) });
        }

        private Object[] value(int field, int index) {
            Vector list = (Vector) values.get(new Integer(field));
            if (list == null) {
                throw new IndexOutOfBoundsException("no value for field " + field);
            }
            return (Object[]) list.elementAt(index);
        }

        public String getString(int field, int index) {
            return (String) value(field, index)[0];
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) value(field, index)[0];
        }

        public int countValues(int field) {
            Vector list = (Vector) values.get(new Integer(field));
            return list == null ? 0 : list.size();
        }

        public int getAttributes(int field, int index) {
            return ((Integer) value(field, index)[1]).intValue();
        }
    }
}
