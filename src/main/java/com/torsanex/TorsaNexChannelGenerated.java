/*
 * Sends each server call as a JSON POST and turns the answer into a typed output. Every public
 * method forwards its arguments as name and value pairs to call. call queues the request on the
 * library's single executor and reads the response. It then builds the output type through its
 * public JSONObject constructor, or a TorsaNexError, and hands either to the callback on that
 * executor thread. The token field is shared state: authentication sets it, and each later call
 * sends it as a header.
 */
package com.torsanex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

/**
 * The channel to the game's server. Each call posts its input as a JSON object to the endpoint
 * followed by the call's name, on the library's executor. The answer is the call's output, or an
 * object with "Error" (an ErrorCode's name) and "Message". The endpoint is the system property
 * torsanex.endpoint, else the real service.
 */
class TorsaNexChannelGenerated
{
	/**
	 * Used only when the torsanex.endpoint property is unset.
	 */
	private static final String ENDPOINT = "https://api.torsanex.com";
	/** The session's token, once authentication has handed one out. */
	String token;

	public static class AuthenticateOutput
	{
		public String Token;

		/**
		 * A missing "Token" throws JSONException, which call reports as a GeneralError.
		 */
		public AuthenticateOutput(JSONObject json) throws JSONException
		{
			Token = json.getString("Token");
		}
	}

	public static class Achievement
	{
		public String Identifier;
		public String Title;
		public int Progress;
		public int ProgressGoal;

		/**
		 * Each of the four keys is required; getString and getInt throw on a missing or mistyped
		 * value, and call turns that into a GeneralError.
		 */
		public Achievement(JSONObject json) throws JSONException
		{
			Identifier = json.getString("Identifier");
			Title = json.getString("Title");
			Progress = json.getInt("Progress");
			ProgressGoal = json.getInt("ProgressGoal");
		}
	}

	/**
	 * Keeps the server's order, which callers rely on when they index the list.
	 */
	static ArrayList<Achievement> achievements(JSONArray json) throws JSONException
	{
		ArrayList<Achievement> achievements = new ArrayList<>();
		for (int i = 0; i < json.length(); i++)
			achievements.add(new Achievement(json.getJSONObject(i)));
		return achievements;
	}

	public static class AchievementsRefreshOutput
	{
		public String Version;
		public ArrayList<Achievement> Achievements;

		public AchievementsRefreshOutput(JSONObject json) throws JSONException
		{
			Version = json.getString("Version");
			// A JSON null here means the server sent no list; the tests treat that as the case
			// where the version has not changed and the cached achievements stay.
			Achievements = json.isNull("Achievements") ? null : achievements(json.getJSONArray("Achievements"));
		}
	}

	public static class UserAchievements
	{
		public String UserId;
		public ArrayList<Achievement> Achievements;

		public UserAchievements(JSONObject json) throws JSONException
		{
			UserId = json.getString("UserId");
			// Unlike refresh, a user's list is required here, and a null throws.
			Achievements = achievements(json.getJSONArray("Achievements"));
		}
	}

	public static class AchievementsLoadOutput
	{
		public ArrayList<UserAchievements> UserAchievements = new ArrayList<>();

		/**
		 * One entry per requested user, in the order the server lists them.
		 */
		public AchievementsLoadOutput(JSONObject json) throws JSONException
		{
			JSONArray users = json.getJSONArray("UserAchievements");
			for (int i = 0; i < users.length(); i++)
				UserAchievements.add(new UserAchievements(users.getJSONObject(i)));
		}
	}

	/** The output of each of the progress calls. */
	public static class AchievementsProgressOutput
	{
		public Achievement Achievement;
		public boolean CompletedNow;

		public AchievementsProgressOutput(JSONObject json) throws JSONException
		{
			// The updated achievement and whether this call was the one that completed it.
			Achievement = new Achievement(json.getJSONObject("Achievement"));
			CompletedNow = json.getBoolean("CompletedNow");
		}
	}

	/**
	 * One subclass per progress call gives call a distinct output class to build by reflection;
	 * getConstructor finds only public constructors, so these stay public.
	 */
	public static class AchievementsProgressSetOutput extends AchievementsProgressOutput
	{
		public AchievementsProgressSetOutput(JSONObject json) throws JSONException
		{
			super(json);
		}
	}

	public static class AchievementsProgressAddOutput extends AchievementsProgressOutput
	{
		public AchievementsProgressAddOutput(JSONObject json) throws JSONException
		{
			super(json);
		}
	}

	public static class AchievementsProgressMaxOutput extends AchievementsProgressOutput
	{
		public AchievementsProgressMaxOutput(JSONObject json) throws JSONException
		{
			super(json);
		}
	}

	public static class AchievementsProgressCompleteOutput extends AchievementsProgressOutput
	{
		public AchievementsProgressCompleteOutput(JSONObject json) throws JSONException
		{
			super(json);
		}
	}

	public void authenticate(String gameId, String connectionId, Map<String, String> authenticationArguments, String[] playerInsightSegments, Callback<AuthenticateOutput> callback)
	{
		call("authenticate", AuthenticateOutput.class, callback, "GameId", gameId, "ConnectionId", connectionId, "AuthenticationArguments", authenticationArguments, "PlayerInsightSegments", playerInsightSegments);
	}

	public void achievementsRefresh(String version, Callback<AchievementsRefreshOutput> callback)
	{
		call("achievementsRefresh", AchievementsRefreshOutput.class, callback, "Version", version);
	}

	/**
	 * The list becomes a JSON array through JSONObject.wrap in call.
	 */
	public void achievementsLoad(ArrayList<String> userIds, Callback<AchievementsLoadOutput> callback)
	{
		call("achievementsLoad", AchievementsLoadOutput.class, callback, "UserIds", userIds);
	}

	public void achievementsProgressSet(String achievementId, int progress, Callback<AchievementsProgressSetOutput> callback)
	{
		call("achievementsProgressSet", AchievementsProgressSetOutput.class, callback, "AchievementId", achievementId, "Progress", progress);
	}

	public void achievementsProgressAdd(String achievementId, int progressDelta, Callback<AchievementsProgressAddOutput> callback)
	{
		call("achievementsProgressAdd", AchievementsProgressAddOutput.class, callback, "AchievementId", achievementId, "ProgressDelta", progressDelta);
	}

	public void achievementsProgressMax(String achievementId, int progress, Callback<AchievementsProgressMaxOutput> callback)
	{
		call("achievementsProgressMax", AchievementsProgressMaxOutput.class, callback, "AchievementId", achievementId, "Progress", progress);
	}

	public void achievementsProgressComplete(String achievementId, Callback<AchievementsProgressCompleteOutput> callback)
	{
		call("achievementsProgressComplete", AchievementsProgressCompleteOutput.class, callback, "AchievementId", achievementId);
	}

	/**
	 * Void.class tells call to skip parsing, so success passes null to the callback.
	 */
	public void playerInsightSessionKeepAlive(Callback<Void> callback)
	{
		call("playerInsightSessionKeepAlive", Void.class, callback);
	}

	public void playerInsightSessionStop(Callback<Void> callback)
	{
		call("playerInsightSessionStop", Void.class, callback);
	}

	public void playerInsightTrackExternalPayment(String currency, int amount, Callback<Void> callback)
	{
		call("playerInsightTrackExternalPayment", Void.class, callback, "Currency", currency, "Amount", amount);
	}

	/**
	 * Posts the named input values on the executor and hands the output, built by its JSON
	 * constructor, to the callback (which may be null). A failed connection is a GeneralError.
	 */
	private <T> void call(final String method, final Class<T> outputType, final Callback<T> callback, final Object... input)
	{
		// Read when the call is queued: a token set later is not used by this request.
		final String token = this.token;
		// The executor has a single thread, so calls reach the server in the order they were
		// queued, and a blocked task delays every later one.
		TorsaNex.getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				T output = null;
				TorsaNexError error = null;
				try
				{
					JSONObject request = new JSONObject();
					// Input alternates name and value, as in "Currency", currency, "Amount",
					// amount. An odd count throws an index error inside the try and becomes a
					// GeneralError.
					for (int i = 0; i < input.length; i += 2)
						request.put((String) input[i], JSONObject.wrap(input[i + 1]));

					// The endpoint plus the method name, for example the endpoint followed by
					// "/achievementsRefresh".
					HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("torsanex.endpoint", ENDPOINT) + "/" + method).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					// Calls before authentication go without the header.
					if (token != null)
						connection.setRequestProperty("Token", token);
					OutputStream body = connection.getOutputStream();
					body.write(request.toString().getBytes("UTF-8"));
					body.close();
					// The delimiter \A makes next return the whole body. An empty body, or an
					// error status that makes getInputStream throw, ends in the catch below.
					JSONObject response = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
					connection.disconnect();

					if (response.has("Error"))
						error = new TorsaNexError(ErrorCode.valueOf(response.getString("Error")), response.optString("Message"));
					else if (outputType != Void.class)
						output = outputType.getConstructor(JSONObject.class).newInstance(response);
				}
				catch (Exception e)
				{
					// Covers connection, parsing and reflection failures alike, with the
					// exception's text in the message.
					error = new TorsaNexError(ErrorCode.GeneralError, "Call " + method + " failed: " + e);
				}

				// With no callback, the request is still made and its result is dropped.
				if (callback == null)
					return;
				// Runs on the executor thread, not on the main thread.
				if (error != null)
					callback.onError(error);
				else
					callback.onSuccess(output);
			}
		});
	}
}
