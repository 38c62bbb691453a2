/*
 * Builds a language list from /languages/languagefiles.txt and returns the text lines of one
 * section of a language file. loadLanguageList must run first: it fills three parallel vectors of
 * names, codes and file names that share one index per list line, and the other methods search
 * these vectors. Every read goes through openResource, then repeated readLine calls that leave
 * each line in currentLine, then closeReader. The reader and the current line are shared fields,
 * so only one file can be read at a time.
 */
package com.sonyericsson.app.game3d.deepabyss;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class LanguageLoader {
	private InputStream stream;
	public LanguageLoader() {
		this.lineBuffer = new StringBuffer();
		this.charBuf = new char[1];
	}
	private InputStreamReader reader;
	private StringBuffer lineBuffer;
	private char[] charBuf;
	/**
	 * Set by openResource so that readLine drops the first character of the next file once.
	 */
	private boolean pendingFirstRead;
	private String currentLine;
	/**
	 * File names, at the same index as the matching entries of languageCodes and languageNames.
	 */
	private Vector languageFiles = new Vector();
	public Vector languageCodes = new Vector();
	public Vector languageNames = new Vector();

	/**
	 * Each line is split on commas. With two or more commas, "English, en, en.txt" gives name
	 * "English", code "en" and file "en.txt", and everything after the second comma stays in the
	 * file name. With one comma, "en, en.txt" gives code "en", an empty name and file "en.txt".
	 */
	public final void loadLanguageList() {
		this.openResource("/languages/languagefiles.txt");
		while (this.readLine()) {
			this.currentLine = this.currentLine.trim();
			if (this.currentLine.indexOf(44) != this.currentLine.lastIndexOf(44)) {
				this.languageNames.addElement(this.currentLine.substring(0, this.currentLine.indexOf(44)).trim());
				this.currentLine = this.currentLine.substring(this.currentLine.indexOf(44) + 1).trim();
				this.languageCodes.addElement(this.currentLine.substring(0, this.currentLine.indexOf(44)).trim());
			} else {
				this.languageCodes.addElement(this.currentLine.substring(0, this.currentLine.indexOf(44)).trim());
				this.languageNames.addElement("");
			}
			this.currentLine = this.currentLine.substring(this.currentLine.indexOf(44) + 1).trim();
			this.languageFiles.addElement(this.currentLine);
		}
		this.closeReader();
	}

	/**
	 * Blank lines split a file into sections, and the first non-blank line of each section is its
	 * header. The method returns the lines of the section whose header equals languageCodes[idx],
	 * either whole or after its first comma, without the header. The loop stops at the next
	 * header, and an empty vector means no header matched.
	 */
	public final Vector loadStrings(int idx) {
		this.openResource(new StringBuffer("/languages/").append(this.languageFiles.elementAt(idx)).toString());
		boolean firstPass = true;
		boolean foundCode = false;
		Vector result = new Vector();
		while (this.readLine()) {
			this.currentLine = this.currentLine.trim();
			if (this.currentLine.length() > 0 && firstPass) {
				if (foundCode) break;
				firstPass = false;
				// For a header with no comma, indexOf gives -1 and substring(0) keeps the whole
				// line, so both tests compare the full header.
				if (this.currentLine.equals(this.languageCodes.elementAt(idx)) || this.currentLine.substring(this.currentLine.indexOf(44) + 1).trim().equals(this.languageCodes.elementAt(idx))) {
					foundCode = true;
				}
			} else if (this.currentLine.length() == 0) {
				firstPass = true;
			} else {
				if (!foundCode) continue;
				result.addElement(this.currentLine);
			}
		}
		this.closeReader();
		return result;
	}

	/**
	 * Matches against languageNames only, first whole and then by the first two characters, so
	 * "en-GB" is found through an "en" entry. A string shorter than two characters that is not an
	 * exact match makes substring throw.
	 */
	public final boolean hasLanguage(String lang) {
		if (this.languageNames.indexOf(lang) == -1 && this.languageNames.indexOf(lang.substring(0, 2)) == -1) {
			return false;
		}
		return true;
	}

	public final int indexOfLanguage(String lang) {
		int index;
		if ((index = this.languageNames.indexOf(lang)) != -1) {
			return index;
		}
		// Returns -1 when neither the full name nor its two-character prefix is listed.
		return index = this.languageNames.indexOf(lang.substring(0, 2));
	}

	/**
	 * Returns null if the language is not listed. The file is looked up by the code's first
	 * position in languageCodes, so two names that share a code read the same file. A section
	 * header matches when it has a comma at most lang.length() characters in and its trimmed text
	 * before the comma equals lang cut to that length. For example, with lang "en-GB" the header
	 * "en, English" matches through "en".
	 */
	public final Vector loadLanguageStrings(String lang) {
		String code;
		if (this.indexOfLanguage(lang) == -1) {
			return null;
		}
		this.openResource(new StringBuffer("/languages/").append(this.languageFiles.elementAt(this.languageCodes.indexOf(code = (String)this.languageCodes.elementAt(this.indexOfLanguage(lang))))).toString());
		boolean firstPass = true;
		boolean found = false;
		Vector result = new Vector();
		while (this.readLine()) {
			this.currentLine = this.currentLine.trim();
			if (this.currentLine.length() > 0 && firstPass) {
				if (found) break;
				firstPass = false;
				if (this.currentLine.indexOf(44) != -1 && this.currentLine.indexOf(44) <= lang.length() && this.currentLine.substring(0, this.currentLine.indexOf(44)).trim().equals(lang.substring(0, this.currentLine.indexOf(44)))) {
					found = true;
				}
			} else if (this.currentLine.length() == 0) {
				firstPass = true;
			} else {
				if (!found) continue;
				result.addElement(this.currentLine);
			}
		}
		this.closeReader();
		return result;
	}

	/**
	 * Reads one character at a time up to '\n' or the end of the stream and unescapes the result
	 * into currentLine. It returns true if a newline ended the line, or if the stream ended after
	 * at least one character, so a last line without a newline is still returned and the next call
	 * returns false. Carriage returns stay in the text until the callers trim them.
	 */
	private boolean readLine() {
		done : {
			this.lineBuffer.delete(0, this.lineBuffer.length());
			boolean found = false;
			int read = 0;
			// The first character of a freshly opened file is read and dropped.
			if (this.pendingFirstRead) {
				try {
					read = this.reader.read(this.charBuf, 0, 1);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				this.pendingFirstRead = false;
			}
			while (read != -1 && !found) {
				read = 0;
				try {
					read = this.reader.read(this.charBuf, 0, 1);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				// After the end of the stream, charBuf still holds the previous character, so the
				// read == -1 test decides, not the character.
				if (this.charBuf[0] == '\n' || read == -1) {
					found = true;
					continue;
				}
				this.lineBuffer.append(this.charBuf[0]);
			}
			this.currentLine = unescapeNewlines(this.lineBuffer.toString());
			if (read != -1) break done;
			if (this.lineBuffer.length() > 0) break done;
			return false;
		}
		return true;
	}

	/**
	 * Replaces each backslash-n pair with a real newline, left to right, so a, backslash, n, b
	 * becomes a, newline, b. The loop ends because an inserted newline cannot form a new pair.
	 */
	private static String unescapeNewlines(String text) {
		while (text.indexOf("\\n") != -1) {
			text = new StringBuffer(String.valueOf(text.substring(0, text.indexOf("\\n")))).append('\n').append(text.substring(text.indexOf("\\n") + 2)).toString();
		}
		return text;
	}

	/**
	 * Closes any earlier reader before wrapping the new stream, and arms the skip of the first
	 * character. Returns false only if UTF-8 is not supported, and the callers in this class
	 * ignore the result.
	 */
	private boolean openResource(String path) {
		this.stream = this.getClass().getResourceAsStream(path);
		this.pendingFirstRead = true;
		if (this.reader != null) {
			try {
				this.reader.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			this.reader = new InputStreamReader(this.stream, "UTF-8");
			return true;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void closeReader() {
		try {
			this.reader.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
