package com.sonyericsson.app.game3d.honeycave;

/**
 * One row of the high-score table: the player's name, the chapter reached and the score.
 */
public final class RankEntry {
	public String name;
	public int level;
	public int score;

	public RankEntry(String name, int level, int score) {
		this.name = name;
		this.level = level;
		this.score = score;
	}
}
