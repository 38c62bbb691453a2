package com.sonyericsson.app.game3d.deepabyss;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class LanguageFileReader {

	private InputStream stream;
	private InputStreamReader reader;
	private String line;
	private StringBuffer lineBuffer;
	private char[] charBuf;
	private boolean needsOpen;

	public Vector languageNames = new Vector();
	private Vector languageFiles = new Vector();
	public Vector languageCodes = new Vector();

	public LanguageFileReader() {
		lineBuffer = new StringBuffer();
		charBuf = new char[1];
	}

	/**
	 * Each line is "code, name, file" or "name, file". A line without a comma makes substring
	 * throw.
	 */
	public void loadLanguageList() {
		openFile("/languages/languagefiles.txt");

		while (readLine()) {

			line = line.trim();

			//If only one comma, there is no language code
			if (line.indexOf(',') != line.lastIndexOf(',')) {
				//Language code => Language name

				languageCodes.addElement(line.substring(0, line.indexOf(',')).trim());
				// languageCodes, languageNames and languageFiles stay parallel by index. An empty
				// code marks a line that had none.
				line = line.substring(line.indexOf(',') + 1).trim();

				languageNames.addElement(line.substring(0, line.indexOf(',')).trim());
				line = line.substring(line.indexOf(',') + 1).trim();
			} else {
				//Language name

				languageNames.addElement(line.substring(0, line.indexOf(',')).trim());
				languageCodes.addElement("");
				line = line.substring(line.indexOf(',') + 1).trim();
			}

			languageFiles.addElement(line);

		}

		closeReader();
	}

	public Vector loadStrings(int languageIndex) {

		openFile("/languages/" + languageFiles.elementAt(languageIndex));
		boolean newSet = true;		//readLine() returns false if file ends in empty line
		boolean targetSet = false;
		Vector strings = new Vector();

		//Load line with strings
		while (readLine()) {
			//Remove leftover text

			line = line.trim();

			// Blocks are separated by empty lines, and a block's first non-empty line is its
			// header. The header matches either the whole name or the text after its first comma.
			if (line.length() > 0 && newSet) {
				//Search for matching language

				//End search at first empty line
				if (targetSet) {
					// Collection stops at the next block header after the target block.
					break;
				}

				newSet = false;

				//If line equals language name
				if (line.equals(languageNames.elementAt(languageIndex))
						|| line.substring(line.indexOf(',') + 1).trim().equals(languageNames.elementAt(languageIndex))) {
					targetSet = true;
				}
			} else if (line.length() == 0) {
				//Start a new set next line
				newSet = true;
			} else if (targetSet == true) {
				strings.addElement(line);
			}
		}
		closeReader();

		return strings;
	}

	public boolean hasLanguage(String languageCode) {
		//Check for full code
		if (languageCodes.indexOf(languageCode) != -1) {
			return true;
		}

		//Check for code, ignoring region code
		if (languageCodes.indexOf(languageCode.substring(0, 2)) != -1) {
			return true;
		}

		return false;
	}

	public int indexOfLanguage(String languageCode) {
		int index = languageCodes.indexOf(languageCode);

		if (index != -1) {
			return index;
		}

		index = languageCodes.indexOf(languageCode.substring(0, 2));

		return index;
	}

	public Vector loadTranslations(String languageCode) {

		if (indexOfLanguage(languageCode) == -1) {
			return null;
		}

		// If names repeat, the file of the first matching name is used.
		String fileLanguage = (String) languageNames.elementAt(indexOfLanguage(languageCode));

		openFile("/languages/" + languageFiles.elementAt(languageNames.indexOf(fileLanguage)));
		boolean newSet = true;		//readLine() returns false if file ends in empty line
		boolean targetSet = false;
		Vector strings = new Vector();

		//Load line with strings
		while (readLine()) {
			//Remove leftover text

			line = line.trim();

			if (line.length() > 0 && newSet) {
				//Search for matching language

				//End search at first empty line
				if (targetSet) {
					break;
				}

				newSet = false;
				// The header text before the comma is compared with the same-length prefix of the
				// code. For example, header "en, English" matches "en-GB". A code shorter than
				// that prefix does not match.
				if (line.indexOf(',') != -1 && line.indexOf(',') <= languageCode.length() && line.substring(0, line.indexOf(',')).trim().equals(languageCode.substring(0, line.indexOf(',')))) {
					targetSet = true;
				}
			} else if (line.length() == 0) {
				//Start a new set next line
				newSet = true;
			} else if (targetSet == true) {
				strings.addElement(line);
			}
		}
		closeReader();

		return strings;
	}

	public boolean readLine() {
		//clear buffer
		lineBuffer.delete(0, lineBuffer.length());

		int read = 0;
		boolean end = false;

		// Skip the first character of a newly opened file
		if (needsOpen) {
			try {
				read = reader.read(charBuf, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			needsOpen = false;
		}

		// A '\r' before '\n' stays in the line, and callers remove it with trim().
		while (read != -1 && !end) {
			read = 0;

			try {
				read = reader.read(charBuf, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (charBuf[0] == '\n' || read == -1) {
				end = true;
			} else {
				lineBuffer.append(charBuf[0]);
			}
		}

		//Unescape newlines
		line = unescapeNewlines(lineBuffer.toString());

		//return true if any characters were read, return false if nothing was read
		return (read != -1 || lineBuffer.length() > 0);
	}

	private String unescapeNewlines(String editLine) {
		//Replace
		while (editLine.indexOf("\\n") != -1) {
			// Each two-character sequence backslash-n becomes a real newline.
			editLine = editLine.substring(0, editLine.indexOf("\\n")) + '\n' + editLine.substring(editLine.indexOf("\\n") + 2);
		}

		return editLine;
	}

	private boolean openFile(String path) {

		//Open new file stream
		stream = getClass().getResourceAsStream(path);

		// Set before the reader is replaced, so the next readLine skips the new file's first
		// character.
		needsOpen = true;

		//Close previous reader
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//Create reader and try opening
		try {
			reader = new InputStreamReader(stream, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private void closeReader() {
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
