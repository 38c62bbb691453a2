/*
 * Reads a language index and per-language string blocks from UTF-8 resources, one character at a
 * time. loadLanguages must run first, because it fills the parallel names, codes and files vectors
 * that the other lookups index into. Each lookup reopens a resource through openResource, reads it
 * line by line with readLine and closes it. The shared reader and line fields therefore serve one
 * read at a time.
 */
package com.sonyericsson.app.game3d.honeycave;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class LanguageLoader {

	/**
	 * names, codes and files share indexes: entry i of each describes the same language.
	 */
	public Vector names = new Vector();
	public Vector codes = new Vector();
	private String line;
	private Vector files = new Vector();
	private InputStream is;
	private StringBuffer sb;
	private char[] charBuf;
	private InputStreamReader reader;
	// The first character of a freshly opened resource is skipped
	private boolean skipFirstRead;
	
	public LanguageLoader() {
		sb = new StringBuffer();
		charBuf = new char[1];
	}

	/**
	 * A line with one comma is name,file and gets an empty code; any other line is code,name,file.
	 * Example: "en, English, en.txt" gives code en, name English and file en.txt.
	 */
	public final void loadLanguages() {
		openResource("/languages/languagefiles.txt");

		while (readLine()) {
			line = line.trim();
			if (line.indexOf(',') == line.lastIndexOf(',')) {
				names.addElement(line.substring(0, line.indexOf(',')).trim());
				codes.addElement("");
			} else {
				codes.addElement(line.substring(0, line.indexOf(',')).trim());
				line = line.substring(line.indexOf(',') + 1).trim();
				names.addElement(line.substring(0, line.indexOf(',')).trim());
			}

			line = line.substring(line.indexOf(',') + 1).trim();
			files.addElement(line);
		}

		closeReader();
		return;
	}

	/**
	 * A file holds blocks separated by blank lines, each headed by its first non-blank line. The
	 * lines of the block whose header, or whose text after the first comma, equals the language's
	 * name are returned, and reading stops at the next header after that block.
	 */
	public final Vector loadStrings(int index) {
		openResource(new StringBuffer().append("/languages/").append(files.elementAt(index)).toString());

		boolean firstTime = true;
		boolean gotResource = false;
		Vector vector = new Vector();

		while (readLine()) {
			line = line.trim();
			if (line.length() > 0 && firstTime) {
				if (gotResource) {
					break;
				} else {
					firstTime = false;
					if (line.equals((String) names.elementAt(index)) || line.substring(line.indexOf(',') + 1).trim().equals((String) names.elementAt(index))) {
						gotResource = true;
					}
				}
			} else if (line.length() == 0) {
				firstTime = true;
			} else {
				if (gotResource) {
					vector.addElement(line);
				}
			}
		}

		closeReader();

		return vector;
	}

	public final boolean isSupported(String languageProfile) {
		// Matches the full code or else its first two characters, so "en-GB" is accepted when only
		// "en" is listed.
		if (codes.indexOf(languageProfile) == -1 && codes.indexOf(languageProfile.substring(0, 2)) == -1) {
			return false;
		} else {
			return true;
		}
	}

	public final int findLanguageIndex(String languageProfile) {
		if (codes.indexOf(languageProfile) != -1) {
			return codes.indexOf(languageProfile);
		} else {
			return codes.indexOf(languageProfile.substring(0, 2));
		}
	}

	public final Vector loadStringsFor(String languageProfile) {
		if (findLanguageIndex(languageProfile) == -1) return null;
		String languageName = (String) names.elementAt(findLanguageIndex(languageProfile));

		openResource(new StringBuffer().append("/languages/").append(files.elementAt(names.indexOf(languageName))).toString());

		boolean firstTime = true;
		boolean gotResource = false;
		Vector vector = new Vector();

		while (readLine()) {
			line = line.trim();
			if (line.length() > 0 && firstTime) {
				if (gotResource) {
					break;
				} else {
					firstTime = false;
					// A header matches when the text before its comma equals the profile prefix of
					// the same length; for header "en,English" and profile "en-GB", both give
					// "en".
					if (line.indexOf(',') != -1 && line.indexOf(',') <= languageProfile.length()) {
						if (line.substring(0, line.indexOf(',')).trim().equals(languageProfile.substring(0, line.indexOf(',')))) {
							gotResource = true;
						}
					}
				}
			} else if (line.length() == 0) {
				firstTime = true;
			} else {
				if (gotResource) {
					vector.addElement(line);
				}
			}
		}

		closeReader();

		return vector;
	}

	/**
	 * Returns false only when the stream has ended and no characters were read, so a last line
	 * without a newline is still returned; a carriage return is kept and left to the callers'
	 * trim.
	 */
	private boolean readLine() {
		sb.delete(0, sb.length());
		boolean foundLine = false;
		int n = 0;
		if (skipFirstRead) {
			try {
				n = reader.read(charBuf, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			skipFirstRead = false;
		}

		while (n != -1 && !foundLine) {

			n = 0;
			try {
				n = reader.read(charBuf, 0, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (charBuf[0] == '\n' || n == -1) {
				foundLine = true;
			} else {
				sb.append(charBuf[0]);
			}
		}
		line = sb.toString();
		line = replaceEscapedNewlines(line);
		if (n == -1 && sb.length() <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces every two-character backslash-n sequence with a real newline.
	 */
	private static String replaceEscapedNewlines(final String original) {
		String result = original;
		while (result.indexOf("\\n") != -1) {
			result = new StringBuffer().append(result.substring(0, result.indexOf("\\n"))).append('\n').append(result.substring(result.indexOf("\\n") + 2)).toString();
		}
		return result;
	}

	private boolean openResource(String index) {
		is = getClass().getResourceAsStream(index);
		skipFirstRead = true;
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			reader = new InputStreamReader(is, "UTF-8");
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
