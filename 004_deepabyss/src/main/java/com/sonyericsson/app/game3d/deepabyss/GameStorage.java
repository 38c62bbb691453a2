/*
 * Stores game data in four MIDP record stores: integer and text settings looked up by an int key,
 * a table of the five best scores, one saved game record, and info texts looked up by an id plus a
 * string key. Most public methods open their named store through openStore, do their work and then
 * call closeStore, so the shared store field is null between calls. High score records hold score,
 * store version, flag, kill, combo and name, and compare ranks them for the sorted enumerations in
 * getHighScores and addHighScore. Exceptions are printed and swallowed, so callers get fallback
 * results such as NONE, null, false or 0.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Class for accessing storage.
 */
public class GameStorage implements RecordComparator {



	/**
	 * Store names passed to openStore, which creates a store on first use because it opens with
	 * createIfNecessary set to true.
	 */
	private static final String SETTINGS_STORE = "settings";
	private static final String HIGHSCORES_STORE = "highscores";
	private static final String SAVED_GAME_STORE = "savedgame";
	private static final String INFO_TEXTS_STORE = "infotexts";


	/**
	 * The currently open record store, or null. findRecordIndex and findInfoTextIndex use it
	 * without opening anything, so the public method that calls them must already have opened the
	 * right store.
	 */
	private RecordStore store;


	public GameStorage() {
		super();
		store = null;
	}

	// Implements RecordComparator for high score records. Sorts by score
	// (highest first), then kill (highest first), then combo (lowest
	// first), then version (lowest first).
	public int compare(byte[] arr1, byte[] arr2) {
		ByteArrayInputStream bais1 = new ByteArrayInputStream(arr1);
		DataInputStream dis1 = new DataInputStream(bais1);
		ByteArrayInputStream bais2 = new ByteArrayInputStream(arr2);
		DataInputStream dis2 = new DataInputStream(bais2);
		int score1 = 0;
		int version1 = 0;
		int kill1 = 0;
		int combo1 = 0;
		int score2 = 0;
		int version2 = 0;
		int kill2 = 0;
		int combo2 = 0;
		// If a record is too short, reading stops at the failing field and every later field keeps
		// its value of 0, so a damaged record is ranked as if those fields were zero.
		try {
			score1 = dis1.readInt();
			version1 = dis1.readInt();
			dis1.readBoolean(); // flag
			kill1 = dis1.readInt();
			combo1 = dis1.readInt();
			score2 = dis2.readInt();
			version2 = dis2.readInt();
			dis2.readBoolean(); // flag
			kill2 = dis2.readInt();
			combo2 = dis2.readInt();
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// Example: records (score 100, kill 3) and (score 100, kill 5) tie on score, so kill
		// decides and the first record FOLLOWS. Because RMS raises the store version on every
		// change, an entry written earlier normally holds the lower version and wins a full tie.
		if (score1 > score2) {
			return RecordComparator.PRECEDES;
		} else if (score1 < score2) {
			return RecordComparator.FOLLOWS;
		} else if (kill1 > kill2 ) {
			return RecordComparator.PRECEDES;
		} else if (kill1 < kill2) {
			return RecordComparator.FOLLOWS;
		} else if (combo1 < combo2 ) {
			return RecordComparator.PRECEDES;
		} else if (combo1 > combo2) {
			return RecordComparator.FOLLOWS;
		} else if (version1 < version2) {
			return RecordComparator.PRECEDES;
		} else if (version1 > version2) {
			return RecordComparator.FOLLOWS;
		}
		return RecordComparator.EQUIVALENT;
	}

	/**
	 * Checks whether the RMS has no record stores.
	 * @return true if the RMS has no stores, otherwise false.
	 */
	public boolean hasNoStores() {
		// listRecordStores returns null when the MIDlet suite owns no record stores, so an empty
		// array is not expected here.
		return RecordStore.listRecordStores() == null;
	}

	// ---------------------------------
	// Settings


	public int getSettingValue(int key) {
		// NONE (-1) is returned both when the store cannot be opened and when the key is missing,
		// so a stored value of -1 looks the same as no value.
		if (!openStore(SETTINGS_STORE )) {
			return NONE;
		}
		int value = NONE;
		try {
			// Integer and text settings share one store and one key space, with records laid out
			// as an int key followed by an int or a UTF string. A key must therefore always be
			// read with the getter that matches how it was written.
			int index = findRecordIndex(key);
			if (index != -1) {
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				dis.readInt(); // key
				value = dis.readInt();
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
		return value;
	}

	public String getSettingText(int key) {
		if (!openStore(SETTINGS_STORE )) {
			return null;
		}
		String text = null;
		try {
			int index = findRecordIndex(key);
			if (index != -1) {
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				dis.readInt(); // key
				text = dis.readUTF();
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
		return text;
	}

	public void setSetting(int key, int value) {
		if (!openStore(SETTINGS_STORE )) {
			return;
		}
		try {
			// The key is looked up before writing so that an existing record is overwritten in
			// place rather than added a second time.
			int index = findRecordIndex(key);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(key);
			dos.writeInt(value);
			byte[] buff = baos.toByteArray();

			if (index != -1) {
				store.setRecord(index, buff, 0, buff.length);
			} else {
				store.addRecord(buff, 0, buff.length);
			}

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
	}

	public void setSettingText(int key, String text) {
		if (!openStore(SETTINGS_STORE )) {
			return;
		}
		try {
			// Same update-or-add logic as setSetting, but the value is written as a UTF string.
			int index = findRecordIndex(key);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(key);
			dos.writeUTF(text);
			byte[] buff = baos.toByteArray();

			if (index != -1) {
				store.setRecord(index, buff, 0, buff.length);
			} else {
				store.addRecord(buff, 0, buff.length);
			}

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
	}


	/**
	 * Scans the open store linearly and returns the RMS record ID of the first record whose
	 * leading int equals key. It returns -1 when the key is absent or a read fails.
	 */
	private int findRecordIndex(int key) {
		RecordEnumeration re = null;
		boolean found = false;
		// index holds the ID of the last record visited, so the found flag is needed. Without it,
		// a scan that finds no match would return the last record's ID instead of -1.
		int index = -1;
		try {
			// With no filter and no comparator the visiting order is not defined, so if the same
			// key was stored twice, which record is found is not fixed.
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				index = re.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				int dkey = dis.readInt();
				if (dkey == key) {
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		// The enumeration is destroyed to free its resources before the caller goes on to use the
		// store.
		if (re != null) {
			re.destroy();
		}

		if (found) {
			return index;
		}
		return -1;
	}

	// ---------------------------------
	// High scores

	public NamedRange[] getHighScores() {
		// Once the store is open, the array always has HIGHSCORE_LIMIT slots. Slots that have no
		// record are filled with name "---", score 0 and combo 0.
		if (!openStore(HIGHSCORES_STORE)) {
			return null;
		}
		NamedRange[] ranges = new NamedRange[HIGHSCORE_LIMIT];

		RecordEnumeration re = null;
		try {
			// Passing this as the comparator makes the enumeration return records best first, in
			// the order defined by compare.
			re = store.enumerateRecords(null, this, false);
			for (int i = 0; i < HIGHSCORE_LIMIT; i++) {
				int score, combo;
				String name;
				if (re.hasNextElement()) {
					int index = re.nextRecordId();
					ByteArrayInputStream bais = new ByteArrayInputStream(store
							.getRecord(index));
					DataInputStream dis = new DataInputStream(bais);
					score = dis.readInt();
					dis.readInt(); // version
					dis.readBoolean(); // flag
					dis.readInt(); // kill
					combo = dis.readInt();
					name = dis.readUTF();
				} else {
					score = 0;
					combo = 0;
					name = "---";
				}

				// NamedRange takes its arguments in the order name, combo, score. If a read throws
				// partway through, this slot and every later slot stay null.
				ranges[i] = new NamedRange(name, combo,
						score);
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		if (re != null) {
			re.destroy();
		}
		closeStore();
		return ranges;
	}

	public boolean isHighScore(int score, int kill, int combo) {
		// A score of zero or less never qualifies, even when the table has free slots.
		if (score <= 0) {
			return false;
		}
		if (!openStore( HIGHSCORES_STORE)) {
			return false;
		}
		boolean isHigh = false;
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, false);
			// With fewer than HIGHSCORE_LIMIT records any positive score qualifies. Otherwise the
			// unsorted records are scanned for one that the new score beats. Example: with stored
			// scores 500, 400, 300, 200, 100, a score of 150 beats 100 and returns true.
			if (re.numRecords() >= HIGHSCORE_LIMIT) {
				while (re.hasNextElement()) {
					int index = re.nextRecordId();
					ByteArrayInputStream bais = new ByteArrayInputStream(store
							.getRecord(index));
					DataInputStream dis = new DataInputStream(bais);
					int rsScore = dis.readInt();
					dis.readInt();
					dis.readBoolean(); // flag
					int rsKill = dis.readInt();
					int rsCombo = dis.readInt();
					// Same rule as compare except for the version step, so a new entry that
					// exactly ties an existing one does not qualify.
					if (score > rsScore
							|| (score == rsScore && kill > rsKill)
							|| (score == rsScore && kill == rsKill && combo < rsCombo)) {
						isHigh = true;
						break;
					}
				}
			} else {
				isHigh = true;
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		if (re != null) {
			re.destroy();
		}
		closeStore();

		return isHigh;
	}

	/**
	 * Returns the 1-based rank of the stored entry, or 0 when the entry is not good enough or the
	 * store cannot be opened.
	 */
	public int addHighScore(String name, int score, int kill, int combo) {
		if (!openStore(HIGHSCORES_STORE)) {
			return 0;
		}
		int position = 0;
		boolean addNew = false;
		int replaceIndex = -1;
		RecordEnumeration re = null;

		int index = -1;
		try {
			re = store.enumerateRecords(null, this, false);

			if (re.numRecords() < HIGHSCORE_LIMIT) {
				addNew = true;
			} else {
				// The table is full, so the sorted enumeration has at least HIGHSCORE_LIMIT
				// records. Skipping four of them reaches the fifth, which is the worst entry when
				// exactly five records are stored.
				if (re.hasNextElement()) {
					re.nextRecordId(); // Skip #1.
					re.nextRecordId(); // Skip #2.
					re.nextRecordId(); // Skip #3.
					re.nextRecordId(); // Skip #4.
					index = re.nextRecordId(); // Find #5.
					// Check if score is better than #5.
					ByteArrayInputStream bais = new ByteArrayInputStream(store
							.getRecord(index));
					DataInputStream dis = new DataInputStream(bais);
					int rsScore = dis.readInt();
					dis.readInt();
					dis.readBoolean(); // flag
					int rsKill = dis.readInt();
					int rsCombo = dis.readInt();
					if (score > rsScore
							|| (score == rsScore && kill > rsKill) || (score == rsScore && kill == rsKill && combo < rsCombo)) {
						addNew = true;
					}
				}

				if (addNew) {
					// The fifth entry is overwritten in place, so the number of records stays at
					// HIGHSCORE_LIMIT.
					replaceIndex = index;
				}
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			if (addNew) {
				dos.writeInt(score);
				// The store version is saved as the final tie-breaker used by compare.
				dos.writeInt(store.getVersion());
				dos.writeBoolean(false); // flag
				dos.writeInt(kill);
				dos.writeInt(combo);
				dos.writeUTF(name);
				byte[] buff = baos.toByteArray();
				if (replaceIndex == -1) {
					// index is updated to the new record ID so that the rank search below can find
					// it.
					index = store.addRecord(buff, 0, buff.length);
				} else {
					store.setRecord(replaceIndex, buff, 0, buff.length);
				}
				// Calculate position. A rebuild may keep the position reached above: start again
				// from the best.
				re.rebuild();
				re.reset();
				// Counts records in sorted order until the new ID appears. Example: if the entry
				// ranks behind two others, pos reaches 3 and 3 is returned.
				int pos = 1;
				{
					while (re.hasNextElement()) {
						int ind = re.nextRecordId();
						if (index == ind) {
							position = pos;
							break;
						}
						pos++;
					}
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		if (re != null) {
			re.destroy();
		}

		closeStore();

		return position;
	}

	/**
	 * Checks whether any high score has not been flagged yet.
	 * @return true if an unflagged high score exists, otherwise false.
	 */
	public boolean verifyHighScores() {
		if (!openStore(HIGHSCORES_STORE)) {
			return false;
		}
		boolean verified = false;
		RecordEnumeration re = null;
		try {
			// Only score, version and the flag are read. Order does not matter, because any one
			// unflagged record ends the scan.
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				dis.readInt();
				dis.readInt();
				if (!dis.readBoolean()) {
					verified = true;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		if (re != null) {
			re.destroy();
		}

		closeStore();

		return verified;
	}

	public boolean markHighScoresFlagged() {
		if (!openStore(HIGHSCORES_STORE)) {
			return false;
		}
		// The result becomes false only when an exception occurs. Records rewritten before the
		// failure keep their flag set to true.
		boolean flagged = true;
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				int score = dis.readInt();
				int version = dis.readInt();
				boolean verified = dis.readBoolean();
				if (!verified) {
					int kill = dis.readInt();
					int combo = dis.readInt();
					String name = dis.readUTF();

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					// Every field except the flag is written back unchanged, including the saved
					// version, so the rewrite does not change how compare ranks the entry.
					dos.writeInt(score);
					dos.writeInt(version);
					dos.writeBoolean(true);
					dos.writeInt(kill);
					dos.writeInt(combo);
					dos.writeUTF(name);
					byte[] buff = baos.toByteArray();
					store.setRecord(index, buff, 0, buff.length);
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			flagged = false;
		}

		if (re != null) {
			re.destroy();
		}

		closeStore();

		return flagged;
	}

	/**
	 * Method for removing the high scores store.
	 */
	public void deleteHighScores() {
		try {
			// deleteRecordStore throws if the store does not exist, so the name is checked first.
			// Because store is null between calls, the store is not left open here.
			String[] stores = RecordStore.listRecordStores();
			if (stores != null) {
				boolean foundStore = false;
				for (int i=0; i<stores.length; i++) {
					if (stores[i].equals(HIGHSCORES_STORE)) {
						foundStore = true;
					}
				}
				if (foundStore) {
					RecordStore.deleteRecordStore(HIGHSCORES_STORE);
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}

	// ---------------------------------
	// Saved game

	/**
	 * Saves the game.
	 * @param gs Game state to save.
	 * @return true if saving succeeded, otherwise false.
	 */
	public boolean saveGame(GameScreen gs) {
		boolean saved = true;
		// Clearing first leaves exactly one record in the store, which is the record loadGame
		// reads back.
		clearSavedGame();
		if (!openStore(SAVED_GAME_STORE )) {
			return false;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// The byte layout is decided entirely by GameScreen.saveState and must match what
			// loadState reads.
			gs.saveState(dos);
			byte[] buff = baos.toByteArray();
			store.addRecord(buff, 0, buff.length);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
			saved = false;
		}
		closeStore();
		return saved;
	}

	/**
	 * Loads the saved game.
	 * @param gs Game state to load into.
	 */
	public void loadGame(GameScreen gs) {
		if (!openStore(SAVED_GAME_STORE )) {
			return;
		}
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, false);
			// When the store is empty, nextRecordId throws, the exception is caught and loadState
			// is never called, so gs is left unchanged. Callers can check hasSavedGame first.
			int index = re.nextRecordId();
			ByteArrayInputStream bais = new ByteArrayInputStream(store
					.getRecord(index));
			DataInputStream dis = new DataInputStream(bais);
			gs.loadState(dis);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		if (re != null) {
			re.destroy();
		}
		closeStore();
	}

	/**
	 * Checks whether a saved game exists.
	 * @return true if a saved game exists, otherwise false.
	 */
	public boolean hasSavedGame() {
		if (!openStore(SAVED_GAME_STORE )) {
			return false;
		}
		RecordEnumeration re = null;
		boolean hasSaved = false;
		try {
			// Only counts records. It does not check that the stored data can be loaded.
			hasSaved = store.getNumRecords() > 0;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
		return hasSaved;
	}

	/**
	 * Clears the saved game store.
	 */
	public void clearSavedGame() {
		if (!openStore(SAVED_GAME_STORE )) {
			return;
		}
		RecordEnumeration re = null;
		try {
			re = store.enumerateRecords(null, null, false);
			// The enumeration builds its list of record IDs before the loop starts, so deleting
			// records while iterating still visits each one.
			while (re.hasNextElement()) {
				int index = re.nextRecordId();
				store.deleteRecord(index);
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		if (re != null) {
			re.destroy();
		}
		closeStore();
	}

	// ---------------------------------
	// Info texts.

	public String getInfoText(int id, String key) {
		if (!openStore(INFO_TEXTS_STORE)) {
			return null;
		}
		String text = null;
		try {
			// Records are laid out as an int id, a UTF key and then a UTF text. Both id and key
			// must match for a record to be found. Returns null when nothing matches.
			int index = findInfoTextIndex(id, key);
			if (index != -1) {
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				dis.readInt(); // id
				dis.readUTF(); // key
				text = dis.readUTF();
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
		return text;
	}

	public void setInfoText(int id, String key, String text) {
		if (!openStore(INFO_TEXTS_STORE)) {
			return;
		}
		try {
			// Update-or-add, the same as setSetting, so each (id, key) pair keeps a single record.
			int index = findInfoTextIndex(id, key);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(id);
			dos.writeUTF(key);
			dos.writeUTF(text);
			byte[] buff = baos.toByteArray();

			if (index != -1) {
				store.setRecord(index, buff, 0, buff.length);
			} else {
				store.addRecord(buff, 0, buff.length);
			}

		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
		closeStore();
	}

	private int findInfoTextIndex(int id, String key) {
		RecordEnumeration re = null;
		boolean found = false;
		int index = -1;
		try {
			re = store.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				index = re.nextRecordId();
				ByteArrayInputStream bais = new ByteArrayInputStream(store
						.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				int dID = dis.readInt();
				String dKey = dis.readUTF();
				// A null key never matches, because equals(null) returns false.
				if (dID == id && dKey.equals(key)) {
					found = true;
					break;
				}
			}
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		if (re != null) {
			re.destroy();
		}

		if (found) {
			return index;
		}
		return -1;
	}

	// ---------------------------------
	// General.

	/**
	 * Does nothing.
	 */
	public void doNothing(String first, String second) {

	}

	// ---------------------------------
	// Private helpers
	//

	private boolean openStore(String name) {
		// A store that is still open is closed first, so the field never refers to more than one
		// store at a time. Each successful call here must be followed by closeStore.
		if (store != null) {
			closeStore();
			if (store != null) {
				return false;
			}
		}

		try {
			store = RecordStore.openRecordStore(name, true);
			return true;
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * The field is reset to null even if closing throws, so the next openStore starts from a clean
	 * state.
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

		store = null;
	}

	// ---------------------------------
	// Constants

	public static final int HIGHSCORE_LIMIT = 5;

	public static final int CODE_ONE = 1;
	public static final int CODE_TWO = 2;
	public static final int CODE_THREE = 3;
	public static final int CODE_FOUR = 4;
	public static final int CODE_FIVE = 5;
	public static final int CODE_SIX = 6;
	public static final int CODE_SEVEN = 7;
	public static final int CODE_EIGHT = 8;
	public static final int CODE_NINE = 9;
	public static final int CODE_ZERO = 0;

	public static final int MODE_ONE = 1;
	public static final int MODE_TWO = 2;
	public static final int MODE_THREE = 3;

	public static final int KIND_ZERO = 0;
	public static final int KIND_ONE = 1;

	public static final int STATE_ZERO = 0;
	public static final int STATE_ONE = 1;
	public static final int STATE_TWO = 2;

	/**
	 * Returned by getSettingValue when no value can be read.
	 */
	public static final int NONE = -1;

}
