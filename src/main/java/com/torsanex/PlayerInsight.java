package com.torsanex;

/**
 * Session and payment tracking of the authenticated user.
 */
public class PlayerInsight
{
	private TorsaNexChannelGenerated channel;

	PlayerInsight(TorsaNexChannelGenerated channel)
	{
		this.channel = channel;
	}

	public void sessionKeepAlive(Callback<Void> callback)
	{
		channel.playerInsightSessionKeepAlive(callback);
	}

	/** The callback may be null when the outcome is ignored. */
	public void sessionStop(Callback<Void> callback)
	{
		channel.playerInsightSessionStop(callback);
	}

	public void trackExternalPayment(String currency, int amount, Callback<Void> callback)
	{
		channel.playerInsightTrackExternalPayment(currency, amount, callback);
	}
}
