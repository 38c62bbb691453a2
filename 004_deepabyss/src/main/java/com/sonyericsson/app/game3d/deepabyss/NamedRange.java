/*
 * Pairs a name with public start and end integers.
 */
package com.sonyericsson.app.game3d.deepabyss;

public class NamedRange {
	public String name;
	public int start;
	public int end;

	public NamedRange(String name, int start, int end) {
		this.name = name;
		this.start = start;
		this.end = end;
	}
}
