package com.sonyericsson.app.game3d.honeycave;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The class manages a number of persistent record stores used by the game.
 * A record store is a collection of byte arrays, identified by a numeric id.
 * It also serves as the comparator used for sorting the high scores.
 */
public final class SaveData implements RecordComparator {
	
	/** The currently opened record store, or null. */
	private RecordStore store = null;
	
	/**
	 * Records are ordered best first: higher score, then higher points, then shorter time, then
	 * lower store version. Returning -1 means a precedes b.
	 */
	public final int compare(byte[] a, byte[] b) {
		DataInputStream aDis;
		DataInputStream bDis;
		aDis = new DataInputStream(new ByteArrayInputStream(a));
		bDis = new DataInputStream(new ByteArrayInputStream(b));
		
		int aScore = 0;
		int aVersion = 0;
		int aPoints = 0;
		int aTime = 0;
		int bScore = 0;
		int bVersion = 0;
		int bPoints = 0;
		int bTime = 0;
		// Both records share the layout int score, int version, boolean synced, int points, int
		// time, UTF name. If reading fails, unread fields stay 0 and are compared as 0.
		try {
			aScore = aDis.readInt();
			aVersion = aDis.readInt();
			aDis.readBoolean(); // unused sync boolean
			aPoints = aDis.readInt();
			aTime = aDis.readInt();
			bScore = bDis.readInt();
			bVersion = bDis.readInt();
			bDis.readBoolean(); // unused sync boolean
			bPoints = bDis.readInt();
			bTime = bDis.readInt();
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (aScore > bScore) return RecordComparator.PRECEDES;				// High score
		if (aScore < bScore) return RecordComparator.FOLLOWS;
		
		if (aPoints > bPoints) return RecordComparator.PRECEDES;			// High points
		if (aPoints < bPoints) return RecordComparator.FOLLOWS;
		
		if (aTime < bTime) return RecordComparator.PRECEDES;				// Fast time
		if (aTime > bTime) return RecordComparator.FOLLOWS;
		
		// The version is the store version when the entry was written, so among otherwise equal
		// results the older entry ranks first.
		if (aVersion < bVersion) return RecordComparator.PRECEDES;	
		if (aVersion > bVersion) return RecordComparator.FOLLOWS;	
		
		return RecordComparator.EQUIVALENT;			// Completely same score
	}
	
	/**
	 * Checks whether there are any record stores at all available.
	 * @return True if there are no stores available.
	 */
	public static boolean isFirstRun() {
		// MIDP returns null, not an empty array, when the suite owns no stores. Any getter also
		// counts, because openStore creates the store it opens.
		if (RecordStore.listRecordStores() == null) return true;
		return false;
	}
	
	/**
	 * Retrieves an int setting from the settings record store.
	 * @param id Setting identifier.
	 * @return Setting value or -1 for failure.
	 */
	public final int readInt(int id) {
		// Open the record store
		if (!openStore("settings")) return -1;
		// A stored value of -1 cannot be told apart from a missing setting or a read failure.
		int result = -1;
		
		try {
			// Find the requested setting record (if any)
			int record = findSettingRecord(id);
			// Settings records are int id followed by the value. Int and String settings share one
			// id space, so each id must be used with one type only.
			if (record != -1) {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(record)));
				dis.readInt(); // unused id
				result = dis.readInt();
			}
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
		return result;
	}
	
	/**
	 * Retrieves a String setting from the settings record store.
	 * @param id Setting identifier.
	 * @return Setting value, or null for failure.
	 */
	public final String readString(int id) {
		// Open the record store
		if (!openStore("settings")) return null;
		String result = null;
		
		try {
			// Find the requested setting record (if any)
			int record = findSettingRecord(id);
			if (record != -1) {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(record)));
				dis.readInt(); // unused id
				result = dis.readUTF();
			}
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
		return result;
	}
	
	/**
	 * Saves an integer setting into the persistent settings record store.
	 * @param id Setting identifier.
	 * @param value The value to update the settings record with.
	 */
	public final void writeInt(int id, int value) {
		// Open the record store
		if (!openStore("settings")) return;
		
		// An existing record for the id is overwritten in place, so each id keeps a single record.
		try {
			// Find the requested setting record (if any)
			int record = findSettingRecord(id);
			
			// Write new data into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(id);
			dos.writeInt(value);
			byte[] data = baos.toByteArray();
			
			// Store the data
			if (record != -1) store.setRecord(record, data, 0, data.length);
			else store.addRecord(data, 0, data.length);
			
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
	}
	
	/**
	 * Saves an String setting into the persistent settings record store.
	 * @param id Setting identifier.
	 * @param value The value to update the settings record with.
	 */
	public final void writeString(int id, String value) {
		// Open the record store
		if (!openStore("settings")) return;
		
		try {
			// Find the requested setting record (if any)
			int record = findSettingRecord(id);
			
			// Write new data into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(id);
			dos.writeUTF(value);
			byte[] data = baos.toByteArray();
			
			// Store the data
			if (record != -1) store.setRecord(record, data, 0, data.length);
			else store.addRecord(data, 0, data.length);
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
	}
	
	/**
	 * Finds the record index of a setting inside the persistent record store.
	 * @param id Setting identifier.
	 * @return Record index or -1 if not found.
	 */
	private int findSettingRecord(int id) {
		// List over the records in the opened store
		RecordEnumeration re = null;
		// Linear scan in unspecified record order that returns the first match. The caller must
		// already have the settings store open.
		int result = -1;
		boolean found = false;
		
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(index)));
				int storedId = dis.readInt();
				
				if (storedId == id) {
					result = index;
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (re != null) re.destroy();
		if (!found) result = -1;
		return result;
	}
	
	/**
	 * Retrieves the five top records stored in the high scores record store.
	 * @return Array of locally highest score entries.
	 */
	public final RankEntry[] loadRecords() {
		// Open the record store
		if (!openStore("highscores")) return null;
		// Always five slots, best first, because the enumeration is sorted by this class. Missing
		// entries are filled as "---" with zero time and score. If reading fails partway, later
		// slots stay null.
		RankEntry[] result = new RankEntry[5];
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, this, false);
			for (int i = 0; i < 5; i++) {
				int score = 0;
				int time = 0;
				String name = "---";
				if (re.hasNextElement()) {
					int index = re.nextRecordId();
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(store.getRecord(index)));
					
					score = dis.readInt();
					dis.readInt(); // unused version
					dis.readBoolean(); // unused sync boolean
					dis.readInt(); // unused points
					time = dis.readInt();
					name = dis.readUTF();
				}
				result[i] = new RankEntry(name, time, score);
			}
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		// Destroy the record enumeration object
		if (re != null) re.destroy();
		closeStore();
		return result;
	}
	
	/**
	 * Checks whether a candidate score qualifies to be saved as a high score.
	 * @param score Score from a played game.
	 * @param points Total points accumulated in the game.
	 * @param time Time elapsed in the game.
	 * @return The score value qualifies to be saved as a high score.
	 */
	public final boolean isHighScore(
			int score, int points, int time) {
		// Sanity check
		if (score <= 0) return false;
		if (!openStore("highscores")) return false;
		
		// List over the records in the opened store
		RecordEnumeration re = null;
		boolean result = false;
		try {
			re = store.enumerateRecords(null, null, false);
			// Fewer than five entries means any positive score qualifies.
			if (re.numRecords() >= 5) {
				// addHighScore keeps at most five records, so beating any of them is the same as
				// beating the lowest one. The scan order does not matter.
				while (re.hasNextElement()) {
					int index = re.nextRecordId();
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(store.getRecord(index)));
					
					int highScore = dis.readInt();
					dis.readInt(); // unused version
					dis.readBoolean(); // unused sync boolean
					int highPoints = dis.readInt();
					int highTime = dis.readInt();
					
					// Higher score
					if (score > highScore) { result = true; break; }
					if (score < highScore) continue;
					
					// Higher points
					if (points > highPoints) { result = true; break; }
					if (points < highPoints) continue;
					
					// Using less time
					if (time < highTime) { result = true; break; }
					if (time > highTime) continue;
					
					// Completely same score, check the next record
				}
				
			} else result = true; // 5 records not yet saved
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (re != null) re.destroy();
		closeStore();
		return result;
	}
	
	/**
	 * Adds a new high score to the opened high score record store.
	 * @param name Player name belonging to this score.
	 * @param score Player score.
	 * @param points Total points accumulated in this game.
	 * @param time Total time elapsed in this game.
	 * @return Position it justed reached in the high score list (1:st..5:th).
	 */
	public final int addHighScore(String name, int score, int points, int time) {
		// Opens the high scores record store
		if (!openStore("highscores")) return 0;
		// 0 means the score was not stored, either because it did not qualify or because of an
		// error. Otherwise the result is the 1-based rank.
		int result = 0;
		boolean internalResult = false;
		// Holds the record id of the new entry: the replaced fifth record, or the id returned by
		// addRecord.
		int buggedRecord = -1;
		RecordEnumeration re = null;
		int lastRecord = -1;
		
		try {
			re = store.enumerateRecords(null, this, false);
			if (re.numRecords() < 5) internalResult = true; // 5 records not yet saved
			else {
				// Retrieve the fifth record in the sorted RMS list
				// If it has a lower score, this new one should replace it
				if (re.hasNextElement()) {
					re.nextRecordId();
					re.nextRecordId();
					re.nextRecordId();
					re.nextRecordId();
					int fifthRecord = re.nextRecordId();
					buggedRecord = fifthRecord;
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(
									store.getRecord(fifthRecord)));
					
					int highScore = dis.readInt();
					dis.readInt(); // unused version
					dis.readBoolean(); // unused sync boolean
					int highPoints = dis.readInt();
					int highTime = dis.readInt();
					
					// Higher score
					if (score > highScore) internalResult = true;
					
					// Higher points
					else if (score < highScore) {}
					else if (points > highPoints) internalResult = true;
					
					// Using less time
					else if (points < highPoints) {}
					else if (time < highTime) internalResult = true;
					
					// As in isHighScore, a full tie with the fifth entry is not stored.
					if (internalResult) {
						// To be overwritten in the store further on
						lastRecord = fifthRecord;
					}
				}
			}
			
			// Write new data into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			if (internalResult) {
				// Store a new entry in the given record store
				dos.writeInt(score);
				// The version is read before the write changes it. A newer entry therefore gets a
				// higher version and ranks below an older equal entry.
				dos.writeInt(store.getVersion());
				dos.writeBoolean(false); // unsynced entry 
				dos.writeInt(points);
				dos.writeInt(time);
				dos.writeUTF(name);
				byte[] data = baos.toByteArray();
				
				// Store the data
				if (lastRecord == -1) buggedRecord = store.addRecord(
						data, 0, data.length);
				else store.setRecord(lastRecord, data, 0, data.length);
				
				// Re-sort the enumeration and find the new entry's position
				re.rebuild();
				int i = 1;
				while (re.hasNextElement()) {
					if (buggedRecord == re.nextRecordId()) {
						result = i; // set non-zero result
						break;
					}
					i++;
				}
			}
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (re != null) re.destroy();
		closeStore();
		return result;
	}
	
	/**
	 * Checks whether any of the high scores in the high score record store
	 * has not yet been marked as synced.
	 * @return True if at least one high score is not synced.
	 */
	public final boolean hasUnsyncedScores() {
		// Open the record store
		if (!openStore("highscores")) return false;
		
		// List over the records in the opened store
		RecordEnumeration re = null;
		// Returns true when at least one entry is unsynced. Returns false when all are synced, the
		// store is empty, or it cannot be opened.
		boolean result = false;
		
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(index)));
				dis.readInt(); // unused score value
				dis.readInt(); // unused version
				boolean synced = dis.readBoolean();
				
				if (!synced) {
					result = true;
					break;
				}
			}
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (re != null) re.destroy();
		closeStore();
		return result;
	}
	
	/**
	 * Marks every high score in the high score record store as synced.
	 * @return True on success, false if an error occurred.
	 */
	public final boolean markScoresSynced() {
		// Open the record store
		if (!openStore("highscores")) return false;
		
		// List over the records in the opened store
		RecordEnumeration re = null;
		boolean result = false;
		
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(index)));
				
				// The version is written back unchanged, so rewriting a record does not alter its
				// sort position.
				int score = dis.readInt();
				int version = dis.readInt();
				boolean synced = dis.readBoolean();
				
				// Unsynced entry, store a synced entry
				if (!synced) {
					int points = dis.readInt();
					int time = dis.readInt();
					String name = dis.readUTF();
					synced = true;
					
					// Write new data into a byte array
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					
					dos.writeInt(score);
					dos.writeInt(version);
					dos.writeBoolean(synced);
					dos.writeInt(points);
					dos.writeInt(time);
					dos.writeUTF(name);
					byte[] data = baos.toByteArray();
					
					// Store the data
					store.setRecord(index, data, 0, data.length);
				}
			}
			result = true;
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (re != null) re.destroy();
		closeStore();
		return result;
	}
	
	/**
	 * Deletes the high scores record store. If it does not exist, does nothing.
	 */
	public static void deleteHighScores() {
		try {
			// Retrieves a list of available record stores
			String[] rsList = RecordStore.listRecordStores();
			// The existence check is needed because deleteRecordStore throws for a store that does
			// not exist.
			if (rsList == null) return; // no record stores at all
			
			// Deletes the high scores store if it exists
			boolean exists = false;
			for (int i = 0; i < rsList.length; i++) {
				if (rsList[i].equals("highscores")) exists = true;
			}
			if (!exists) return;
			
			// Delete the high scores record store
			RecordStore.deleteRecordStore("highscores");
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the current game state into the saved game record store.
	 * @param game HoneyCaveCanvas object in possession of the save information.
	 */
	public final boolean saveGame(HoneyCaveCanvas game) {
		// Clears any existing saved game
		clearSavedGame();
		
		// Open the record store
		if (!openStore("savedgame")) return false; 
		boolean result = true;
		
		try {
			// Write data into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			game.saveState(dos);
			byte[] data = baos.toByteArray();
			
			// Store the data
			store.addRecord(data, 0, data.length);
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			result = false;
		}
		
		closeStore();
		return result;
	}
	
	/**
	 * Loads the currently saved game from the saved game record store.
	 * @param game HoneyCaveCanvas object in need of loading this information.
	 */
	public final void restore(HoneyCaveCanvas game) {
		// Open the record store
		if (!openStore("savedgame")) return;
		
		try {
			// Read the first record in the opened store
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			// Only the first record is read. With no records this throws, the exception is logged,
			// and the game is not loaded.
			int index = re.nextRecordId();
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(store.getRecord(index)));
			
			game.loadState(dis);
			re.destroy();
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
	}
	
	/**
	 * Checks if a saved game exists.
	 * @return True if and only if the record store has any records.
	 */
	public final boolean hasSavedGame() {
		// Open the record store
		if (!openStore("savedgame")) return false;
		
		boolean result = false;
		try {
			result = store.getNumRecords() > 0;
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
		return result;
	}
	
	/**
	 * Clears or deletes any saved game that has been saved.
	 */
	public final void clearSavedGame() {
		// Open the record store
		if (!openStore("savedgame")) return;
		
		try {
			// List over the records in the opened store
			RecordEnumeration re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				store.deleteRecord(index);
			}
			re.destroy();
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
	}
	
	/**
	 * Retrieves a text from the info texts record store.
	 * @param id Text indentifier.
	 * @param lan Text language.
	 * @return Text, or null for failure.
	 */
	public final String readString(int id, String lan) {
		// Open the record store
		if (!openStore("infotexts")) return null;
		String result = null;
		
		try {
			// Find the requested text record (if any)
			int record = findInfoRecord(id, lan);
			// Info records are int id, UTF language, UTF text. A text is identified by the pair of
			// id and language.
			if (record != -1) {
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(record)));
				dis.readInt(); // unused id
				dis.readUTF(); // unused language
				result = dis.readUTF();
			}
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
		return result;
	}
	
	/**
	 * Saves a text into the persistent info texts record store.
	 * @param id Text identifier.
	 * @param lan Text language.
	 * @param text The text value to update the record with.
	 */
	public final void writeString(int id, String lan, String text) {
		// Open the record store
		if (!openStore("infotexts")) return;
		
		try {
			// Find the requested text record (if any)
			int record = findInfoRecord(id, lan);
			
			// Write new data into a byte array
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(id);
			dos.writeUTF(lan);
			dos.writeUTF(text);
			byte[] data = baos.toByteArray();
			
			// Store the data
			if (record != -1) store.setRecord(record, data, 0, data.length);
			else store.addRecord(data, 0, data.length);
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		closeStore();
	}
	
	/**
	 * Finds the record index of a text inside the persistent record store.
	 * @param id Text identifier.
	 * @param lan Text language.
	 * @return Record index or -1 if not found.
	 */
	private int findInfoRecord(int id, String lan) {
		// List over the records in the opened store
		RecordEnumeration re = null;
		int result = -1;
		boolean found = false;
		
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(store.getRecord(index)));
				int storedId = dis.readInt();
				String storedLan = dis.readUTF();
				
				// Both the id and the language must match. The same id in another language is a
				// separate record.
				if (storedId == id && storedLan.equals(lan)) {
					result = index;
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		if (re != null) re.destroy();
		if (!found) result = -1;
		return result;
	}
	
	/**
	 * Opens the named record store, and creates it if it does not exist.
	 * @param name Name of the record store to open. 
	 * @return True if successfully opened, false if failed.
	 */
	private boolean openStore(String name) {
		// Only one store is open at a time; opening a store closes any store still open.
		if (store != null) {
			// Someone forgot to close the old store
			closeStore();
			if (store != null) return false;
		}
		
		try {
			// Passing true creates an empty store when missing, so read-only calls can also create
			// stores.
			store = RecordStore.openRecordStore(name, true);
			return true;
			
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Closes the local store, if it was opened previously.
	 * If it wasn't open, does nothing.
	 */
	private void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
				
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
		
		// The reference is cleared even if closing throws, so openStore can continue.
		store = null;
	}
}
