package com.sonyericsson.framework.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * This class is a wrapper around RMS. It is used to store key/value pairs in
 * persistent memory. The class supports saving String, String[], Integer, Long
 * and Boolean values. All values are stored together in a single record of a
 * RecordStore, so they are saved and restored in one write or read operation.
 * 
 */
public final class SettingsStore {
  private RecordStore store;
  private Hashtable values;
  private int recordId;

  /**
   * Opens and returns a record store, if not opened, creates and returns a new
   * record store associated with the given name.
   * 
   * @param name String the name of the Store.
   * @param create boolean not used; the Store is always created if it does not
   *        exist.
   * @return SettingsStore the created SettingsStore.
   */
  public static SettingsStore open(String name, boolean create)
      throws RecordStoreException {
    // The store is always opened with create set to true, so the create argument has no effect.
    SettingsStore store = new SettingsStore(RecordStore.openRecordStore(
        name, true));
    // Stored values are read back only when the store holds exactly one record. Otherwise the
    // values start empty.
    if (store.store.getNumRecords() == 1) {
      RecordEnumeration re = store.store.enumerateRecords(null, null, false);
      // save() overwrites this record id.
      store.recordId = re.nextRecordId();
      byte[] data = store.store.getRecord(store.recordId);
      String[] strArray = null;
      DataInputStream din = null;
      din = new DataInputStream(new ByteArrayInputStream(data));
      try {
        String key;
        // Record layout is a repeated key, type tag and value, all terminated by the key "eof".
        while (!(key = din.readUTF()).equals("eof")) {
          String flag = din.readUTF();
          if (flag.equals("string")) {
            store.values.put(key, din.readUTF());
          }
          else if (flag.equals("string[]")) {
            // An array is stored as an int count followed by that many UTF strings.
            strArray = new String[din.readInt()];
            for (int i = 0; i < strArray.length; i++) {
              strArray[i] = din.readUTF();
            }
            store.values.put(key, strArray);
          }
          else if (flag.equals("integer")) {
            store.values.put(key, new Integer(din.readInt()));
          }
          else if (flag.equals("long")) {
            store.values.put(key, new Long(din.readLong()));
          }
          else if (flag.equals("boolean")) {
            store.values.put(key, new Boolean(din.readBoolean()));
          }
        }
      }
      catch (IOException e) {
        // A read error, including truncated data, stops parsing. Entries read before it are kept.
        e.printStackTrace();
      }
      finally {
        re.destroy();
      }
    }
    return store;
  }

  private SettingsStore(RecordStore store) {
    this.store = store;
    values = new Hashtable(5);
  }

  /**
   * Saves all values in the PersistenStore to the RecordStore.
   */
  public final void save() throws RecordStoreException {
    Enumeration e = values.keys();
    Object o = null;
    String[] strArray;
    byte[] data = null;
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2048);
    DataOutputStream out = new DataOutputStream(byteOut);
    while (e.hasMoreElements()) {
      // Hashtable order is arbitrary. This is harmless because open() looks values up by key.
      String key = e.nextElement().toString();
      o = values.get(key);
      try {
        out.writeUTF(key.toString());
        if (o instanceof String) {
          out.writeUTF("string");
          out.writeUTF(o.toString());
        }
        else if (o instanceof String[]) {
          strArray = (String[])o;
          out.writeUTF("string[]");
          out.writeInt(strArray.length);
          for (int i = 0; i < strArray.length; i++) {
            out.writeUTF(strArray[i]);
          }
        }
        else if (o instanceof Integer) {
          out.writeUTF("integer");
          out.writeInt(((Integer)o).intValue());
        }
        else if (o instanceof Long) {
          out.writeUTF("long");
          out.writeLong(((Long)o).longValue());
        }
        else if (o instanceof Boolean) {
          out.writeUTF("boolean");
          out.writeBoolean(((Boolean)o).booleanValue());
        }
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    try {
      // This terminator must match the one open() looks for.
      out.writeUTF("eof");
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
    data = byteOut.toByteArray();
    // The first save adds the record and keeps its id. Later saves overwrite it, so the store
    // keeps the single record open() requires.
    if (store.getNumRecords() == 0) {
      recordId = store.addRecord(data, 0, data.length);
    }
    else {
      store.setRecord(recordId, data, 0, data.length);
    }
  }

  /**
   * Put the Key and Value
   * 
   * @param key name of the value.
   * @param value value to store.
   */
  public final void putBoolean(String key, Boolean value) {
    // Hashtable rejects a null key or value with NullPointerException.
    values.put(key, value);
  }

  /**
   * Returns a Boolean mapped by key passed in
   * 
   * @param key name of the value.
   * @return Boolean - value mapped by key.
   */
  public final Boolean getBoolean(String key) {
    // Returns null for a missing key. Throws ClassCastException if another type is stored under
    // the key.
    return (Boolean)values.get(key);
  }

}
