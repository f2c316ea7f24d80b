/*
 * Holds one achievement's id, title and progress, copied from a channel record. Read sets all four
 * fields, so it can fill a new object or update an existing one.
 */
package com.torsanex;

/**
 * One achievement of a user, as the server last reported it.
 */
public class Achievement
{
	private String id;
	private String title;
	private int progress;
	private int progressGoal;

	Achievement(TorsaNexChannelGenerated.Achievement achievement)
	{
		Read(achievement);
	}

	void Read(TorsaNexChannelGenerated.Achievement achievement)
	{
		id = achievement.Identifier;
		title = achievement.Title;
		progress = achievement.Progress;
		progressGoal = achievement.ProgressGoal;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public int getProgress()
	{
		return progress;
	}

	public int getProgressGoal()
	{
		return progressGoal;
	}

	/**
	 * Progress 3 with goal 3 counts as completed.
	 */
	public boolean getCompleted()
	{
		return progress >= progressGoal;
	}
}
