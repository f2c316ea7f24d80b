package com.torsanex;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Entry point of the library: authentication, ad tracking, and the executor that runs the calls to
 * the game's server.
 */
public class TorsaNex
{
	public static final AdTrack adTrack = new AdTrack();
	private static final Executor executor = Executors.newSingleThreadExecutor();

	static Executor getExecutor()
	{
		return executor;
	}

	/**
	 * Authenticates a user of the game and hands back a client whose calls run as that user.
	 * @param connectionId the game's connection that decides how the arguments are checked
	 * @param authenticationArguments what that connection asks for, such as a userId
	 */
	public static void authenticate(Context context, String gameId, String connectionId, Map<String, String> authenticationArguments, String[] playerInsightSegments, final Callback<Client> callback)
	{
		final TorsaNexChannelGenerated channel = new TorsaNexChannelGenerated();
		channel.authenticate(gameId, connectionId, authenticationArguments, playerInsightSegments, new Callback<TorsaNexChannelGenerated.AuthenticateOutput>()
		{
			@Override
			public void onSuccess(TorsaNexChannelGenerated.AuthenticateOutput output)
			{
				channel.token = output.Token;
				callback.onSuccess(new Client(channel));
			}

			@Override
			public void onError(TorsaNexError error)
			{
				callback.onError(error);
			}
		});
	}
}
