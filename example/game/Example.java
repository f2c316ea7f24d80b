/*
 * Runs one whole game session against a GameServer under Robolectric: ad tracking starts and
 * reports a payment, then a user authenticates, refreshes and advances achievements, loads two
 * users' achievements, and pauses. Library calls answer on a background thread. The game therefore
 * either blocks on a Waiting callback or polls the server's recorded calls with until before it
 * reads any result.
 */
package game;

import android.app.Activity;

import com.torsanex.Achievement;
import com.torsanex.Achievements;
import com.torsanex.Callback;
import com.torsanex.Client;
import com.torsanex.TorsaNex;
import com.torsanex.TorsaNexError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * What a game does with the library, against the stand-in game server of stubs/, under Robolectric:
 * mvn -B test -Pexample -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void play() throws Exception
	{
		final GameServer server = new GameServer("first-win", "First Win", 3, "collector", "Collector", 10);
		// Must come before any library call: the channel reads this property for each request and
		// uses the real service when it is absent.
		System.setProperty("torsanex.endpoint", server.endpoint());
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		TorsaNex.adTrack.start(activity.getApplication(), "my-game", new String[] {"new-players"}, null);
		TorsaNex.adTrack.onResumeActivity(activity);
		TorsaNex.adTrack.trackExternalPayment("USD", 499);
		// The payment is sent from the background, so the loop polls until the server has recorded
		// it.
		until(() -> !server.payments.isEmpty());
		System.out.println("Payments tracked by the server: " + server.payments);

		Waiting<Client> client = new Waiting<>();
		TorsaNex.authenticate(activity, "my-game", "public", Map.of("userId", "alice"), null, client);
		Achievements achievements = client.get().achievements;
		Waiting<Void> refreshed = new Waiting<>();
		// The cache must be filled before getMyAchievements is called; without a refresh that call
		// throws AchievementsNotLoaded.
		achievements.refresh(refreshed);
		refreshed.get();
		for (Achievement achievement : achievements.getMyAchievements())
			System.out.println("Refreshed: " + achievement.getTitle() + " " + achievement.getProgress() + "/" + achievement.getProgressGoal());

		achievements.setAchievementCompletedHandler(new Achievements.AchievementCompletedEventHandler()
		{
			@Override
			public void exe(Achievements sender, Achievement achievement)
			{
				System.out.println("Completed: " + achievement.getTitle());
			}
		});
		Achievement firstWin;
		// Adds 1 per round until progress reaches the goal; with the goal of 3 given above, this
		// takes three rounds, and the completed handler prints once along the way.
		do
		{
			Waiting<Achievement> added = new Waiting<>();
			achievements.progressAdd("first-win", 1, added);
			firstWin = added.get();
			System.out.println("Progress: " + firstWin.getTitle() + " " + firstWin.getProgress() + "/" + firstWin.getProgressGoal());
		}
		while (!firstWin.getCompleted());

		Waiting<Map<String, Achievement[]>> loaded = new Waiting<>();
		achievements.load(Arrays.asList("alice", "bob"), loaded);
		for (Map.Entry<String, Achievement[]> user : loaded.get().entrySet())
			for (Achievement achievement : user.getValue())
				System.out.println("Loaded: " + user.getKey() + " " + achievement.getTitle() + " " + achievement.getProgress() + "/" + achievement.getProgressGoal());

		// Pausing makes ad tracking stop its session, which the server records among its session
		// calls.
		TorsaNex.adTrack.onPauseActivity(activity);
		until(() -> !server.sessions.isEmpty());
		System.out.println("Session calls on the server: " + server.sessions);
		server.stop();
	}

	/**
	 * Polls every 10 ms with no time limit, so it spins forever if the condition never holds.
	 */
	private static void until(BooleanSupplier condition) throws InterruptedException
	{
		while (!condition.getAsBoolean())
			Thread.sleep(10);
	}

	/** A callback that the game waits for; an error is printed and thrown. */
	private static class Waiting<T> implements Callback<T>
	{
		private final CountDownLatch done = new CountDownLatch(1);
		private T result;
		private TorsaNexError error;

		@Override
		public void onSuccess(T result)
		{
			this.result = result;
			done.countDown();
		}

		@Override
		public void onError(TorsaNexError error)
		{
			System.out.println("Error: " + error.errorCode + " " + error.getMessage());
			this.error = error;
			done.countDown();
		}

		/**
		 * Blocks with no timeout until either callback method has run, then rethrows a reported
		 * error instead of returning a null result.
		 */
		T get() throws Exception
		{
			done.await();
			if (error != null)
				throw error;
			return result;
		}
	}
}
