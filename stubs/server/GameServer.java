package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain stand-in for the game's server, not the real one: the tests and the example start it
 * in-process on a free loopback port and point the system property torsanex.endpoint at it. It
 * answers the library's channel (a JSON object posted to /callName, the session's token in the
 * header "Token") from what it keeps in memory: tokens, the achievement definitions given at start,
 * each user's progress, session calls and payments.
 */
public class GameServer
{
	/** The input of every authentication, in order. */
	public final List<JSONObject> authentications = new CopyOnWriteArrayList<>();
	/** Every session call, as "callName user". */
	public final List<String> sessions = new CopyOnWriteArrayList<>();
	/** Every external payment, as "user currency amount". */
	public final List<String> payments = new CopyOnWriteArrayList<>();
	/** Games whose "adtrack" authentications must send skipcookiecheck=true. */
	public final Set<String> cookieCheckGames = ConcurrentHashMap.newKeySet();

	private final Map<String, JSONObject> definitions = new LinkedHashMap<>();
	private final Map<String, String> users = new HashMap<>();
	private final Map<String, Map<String, Integer>> progress = new HashMap<>();
	private final HttpServer http;

	/** Starts the server with the achievements given as id, title, goal, id, title, goal... */
	public GameServer(Object... definitions) throws IOException, JSONException
	{
		for (int i = 0; i < definitions.length; i += 3)
			this.definitions.put((String) definitions[i], new JSONObject().put("Identifier", definitions[i]).put("Title", definitions[i + 1]).put("ProgressGoal", definitions[i + 2]));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String endpoint()
	{
		return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		JSONObject answer;
		try
		{
			JSONObject input = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = answer(exchange.getRequestURI().getPath().substring(1), input, exchange.getRequestHeaders().getFirst("Token"));
		}
		catch (JSONException e)
		{
			answer = error("InternalError", e.toString());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject answer(String call, JSONObject input, String token) throws JSONException
	{
		if (call.equals("authenticate"))
			return authenticate(input);
		String user = users.get(token);
		if (user == null)
			return error("LoggedOut", "Unknown session token");
		switch (call)
		{
			case "achievementsRefresh":
				// The version is the user's progress itself; an unchanged version gets no list.
				String version = progress(user).toString();
				return new JSONObject().put("Version", version).put("Achievements", version.equals(input.optString("Version")) ? null : achievements(user));
			case "achievementsLoad":
				JSONArray users = new JSONArray();
				JSONArray userIds = input.getJSONArray("UserIds");
				for (int i = 0; i < userIds.length(); i++)
					users.put(new JSONObject().put("UserId", userIds.getString(i)).put("Achievements", achievements(userIds.getString(i))));
				return new JSONObject().put("UserAchievements", users);
			case "achievementsProgressSet":
			case "achievementsProgressAdd":
			case "achievementsProgressMax":
			case "achievementsProgressComplete":
				return progress(user, call, input);
			case "playerInsightSessionKeepAlive":
			case "playerInsightSessionStop":
				sessions.add(call + " " + user);
				return new JSONObject();
			case "playerInsightTrackExternalPayment":
				payments.add(user + " " + input.getString("Currency") + " " + input.getInt("Amount"));
				return new JSONObject();
			default:
				return error("GeneralError", "Unknown call " + call);
		}
	}

	/** The user is the argument userId, else installation_id. */
	private JSONObject authenticate(JSONObject input) throws JSONException
	{
		authentications.add(input);
		JSONObject arguments = input.getJSONObject("AuthenticationArguments");
		if (input.getString("ConnectionId").equals("adtrack") && cookieCheckGames.contains(input.getString("GameId")) && !arguments.optString("skipcookiecheck").equals("true"))
			return error("AdTrackCheckCookie", "The cookie check must run in the browser first");
		String token = UUID.randomUUID().toString();
		users.put(token, arguments.optString("userId", arguments.optString("installation_id")));
		return new JSONObject().put("Token", token);
	}

	/** Sets, adds, raises or completes the progress within [0, goal]; CompletedNow when it first reaches the goal. */
	private JSONObject progress(String user, String call, JSONObject input) throws JSONException
	{
		String id = input.getString("AchievementId");
		if (!definitions.containsKey(id))
			return error("UnknownAchievement", "No achievement " + id);
		int goal = definitions.get(id).getInt("ProgressGoal");
		int old = progress(user).getOrDefault(id, 0);
		int value = call.endsWith("Set") ? input.getInt("Progress")
				: call.endsWith("Add") ? old + input.getInt("ProgressDelta")
				: call.endsWith("Max") ? Math.max(old, input.getInt("Progress"))
				: goal;
		value = Math.max(0, Math.min(goal, value));
		progress(user).put(id, value);
		return new JSONObject().put("Achievement", achievement(id, value)).put("CompletedNow", old < goal && value == goal);
	}

	private Map<String, Integer> progress(String user)
	{
		return progress.computeIfAbsent(user, u -> new TreeMap<>());
	}

	private JSONArray achievements(String user) throws JSONException
	{
		JSONArray achievements = new JSONArray();
		for (String id : definitions.keySet())
			achievements.put(achievement(id, progress(user).getOrDefault(id, 0)));
		return achievements;
	}

	private JSONObject achievement(String id, int progress) throws JSONException
	{
		return new JSONObject(definitions.get(id), new String[] {"Identifier", "Title", "ProgressGoal"}).put("Progress", progress);
	}

	private static JSONObject error(String code, String message)
	{
		return new JSONObject(Map.of("Error", code, "Message", message));
	}
}
