/*
 * Drives AdTrack through a Robolectric activity's lifecycle against the GameServer from
 * ServerTest. start checks and stores the settings, and the first resume authenticates on the
 * "adtrack" connection. A pause stops the session and a later resume sends a keepalive. Payments
 * wait in the preferences until authentication succeeds or after a failed send. Because results
 * arrive in the background, tests poll with await, which also runs the main looper, and some hold
 * the single executor to force a given order of events.
 */
package com.torsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AdTrackTest extends ServerTest
{
	/**
	 * A fresh instance per test, apart from the shared one in TorsaNex.
	 */
	private final AdTrack adTrack = new AdTrack();
	private Application application;
	private Activity activity;

	@Before
	public void startActivity()
	{
		application = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private SharedPreferences preferences()
	{
		return PlayCodes.getInstance().getSharedPreferences();
	}

	/** Holds the executor, so that authentication waits until the latch is counted down. */
	private static CountDownLatch holdTheExecutor()
	{
		// The executor has one thread, so this blocking task keeps every later call queued until
		// the test counts the gate down.
		final CountDownLatch gate = new CountDownLatch(1);
		TorsaNex.getExecutor().execute(() -> {
			try
			{
				gate.await();
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		});
		return gate;
	}

	private void resumeAndAuthenticate() throws Exception
	{
		adTrack.start(application, "game", new String[] {"whales"}, Map.of("campaign", "winter"));
		adTrack.onResumeActivity(activity);
		// The install source turns UNKNOWN once the first authentication is done, so the tests use
		// it as the signal that authentication finished.
		await(() -> adTrack.getInstallSource(application) == AdTrack.InstallSource.UNKNOWN);
	}

	@Test
	public void startStoresTheSettingsAndRefusesMissingOnes() throws Exception
	{
		// A null game id and a null application are both refused at once.
		assertThrows(IllegalArgumentException.class, () -> adTrack.start(application, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> adTrack.start(null, "game", null, null));
		resumeAndAuthenticate();
		JSONObject authentication = server.authentications.get(0);
		assertEquals("game", authentication.getString("GameId"));
		assertEquals("whales", authentication.getJSONArray("PlayerInsightSegments").getString(0));
		// The options map travels as a StringForm dictionary text under "ygn_options" in the
		// authentication arguments.
		assertEquals(Map.of("campaign", "winter"), StringForm.decodeStringDictionary(authentication.getJSONObject("AuthenticationArguments").getString("ygn_options")));
	}

	@Test
	public void resumeAuthenticatesOnceThenRevivesTheSession() throws Exception
	{
		// The system's http.agent value is what AdTrack sends as user_agent.
		System.setProperty("http.agent", "Dalvik/2.1.0");
		resumeAndAuthenticate();
		JSONObject arguments = server.authentications.get(0).getJSONObject("AuthenticationArguments");
		assertEquals("adtrack", server.authentications.get(0).getString("ConnectionId"));
		// The installation id stored in the preferences is the one sent to the server.
		assertEquals(preferences().getString("installation_id", null), arguments.getString("installation_id"));
		assertEquals("Dalvik/2.1.0", arguments.getString("user_agent"));

		adTrack.onPauseActivity(activity);
		adTrack.onResumeActivity(activity);
		// Two session calls: the stop from the pause, then a keepalive from the resume, with no
		// second authentication.
		await(() -> server.sessions.size() == 2);
		assertTrue(server.sessions.get(1).startsWith("playerInsightSessionKeepAlive"));
		assertEquals(1, server.authentications.size());

		// Another start of the app keeps the installation id.
		new AdTrack().onResumeActivity(activity);
		await(() -> server.authentications.size() == 2);
		assertEquals(arguments.getString("installation_id"), server.authentications.get(1).getJSONObject("AuthenticationArguments").getString("installation_id"));
	}

	@Test
	public void pauseStopsTheSession() throws Exception
	{
		resumeAndAuthenticate();
		adTrack.onPauseActivity(activity);
		await(() -> server.sessions.size() == 1);
		assertTrue(server.sessions.get(0).startsWith("playerInsightSessionStop"));
	}

	@Test
	public void aPauseAndResumeDuringTheFirstAuthenticationKeepTheKeepalive() throws Exception
	{
		// The resume, pause and resume all happen while authentication is still queued; afterwards
		// there must be one authentication and a running keepalive timer.
		final CountDownLatch gate = holdTheExecutor();
		adTrack.start(application, "game", null, null);
		adTrack.onResumeActivity(activity);
		adTrack.onPauseActivity(activity);
		adTrack.onResumeActivity(activity);
		gate.countDown();
		await(() -> adTrack.getInstallSource(application) == AdTrack.InstallSource.UNKNOWN);
		assertEquals(1, server.authentications.size());
		assertNotNull(ReflectionHelpers.getField(adTrack, "keepAliveTimer"));
	}

	@Test
	public void paymentsAreQueuedUntilAuthenticatedAndAfterAFailure() throws Exception
	{
		try
		{
			// Before start there is no session, and the payment is refused at once with LoggedOut.
			adTrack.trackExternalPayment("USD", 499);
			fail();
		}
		catch (TorsaNexError e)
		{
			assertEquals(ErrorCode.LoggedOut, e.errorCode);
		}
		// Holds the executor so that the payments come before authentication ends.
		final CountDownLatch gate = holdTheExecutor();
		adTrack.start(application, "game", null, null);
		adTrack.onResumeActivity(activity);
		adTrack.trackExternalPayment("USD", 499);
		adTrack.trackExternalPayment("EUR", 100);
		// Queued payments are stored in order as currency and amount joined by ":" and separated
		// by "|".
		assertEquals("USD:499|EUR:100", preferences().getString("QueuedPayments", ""));
		gate.countDown();
		await(() -> server.payments.size() == 2);
		String user = preferences().getString("installation_id", null);
		// The payments run as the installation id, which serves as the user.
		assertEquals(List.of(user + " USD 499", user + " EUR 100"), server.payments);

		// Once authenticated, a payment goes straight to the server.
		adTrack.trackExternalPayment("JPY", 300);
		await(() -> server.payments.size() == 3);

		server.stop();
		// With the server stopped the send fails, and the payment goes back into the queue.
		adTrack.trackExternalPayment("USD", 5);
		await(() -> preferences().getString("QueuedPayments", "").equals("USD:5"));
	}

	@Test
	public void installSourceIsUnknownAfterTheFirstAuthentication() throws Exception
	{
		// UNDETERMINED until any authentication has happened.
		assertEquals(AdTrack.InstallSource.UNDETERMINED, adTrack.getInstallSource(application));
		resumeAndAuthenticate();
		assertEquals(AdTrack.InstallSource.UNKNOWN, adTrack.getInstallSource(application));
	}

	@Test
	public void theCookieCheckOpensTheBrowserThenIsSkipped() throws Exception
	{
		// The server asks this game for a cookie check, so the first resume opens the browser on
		// the checkcookie page and marks the preference "checking_cookies".
		server.cookieCheckGames.add("game");
		adTrack.start(application, "game", null, null);
		adTrack.onResumeActivity(activity);
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/_/checkcookie/game/googleplay"));
		assertEquals("checking_cookies", preferences().getString("checkcookie", null));

		// The next resume authenticates again with skipcookiecheck set, and that is the second
		// recorded authentication.
		adTrack.onResumeActivity(activity);
		await(() -> adTrack.getInstallSource(application) == AdTrack.InstallSource.UNKNOWN);
		assertEquals("true", server.authentications.get(1).getJSONObject("AuthenticationArguments").getString("skipcookiecheck"));
	}
}
