package com.torsanex;

/**
 * What authentication hands back: the services of one session, on one channel that carries its token.
 */
public class Client
{
	public final Achievements achievements;
	public final PlayerInsight playerInsight;

	Client(TorsaNexChannelGenerated channel)
	{
		achievements = new Achievements(channel);
		playerInsight = new PlayerInsight(channel);
	}
}
