package com.torsanex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Use {@code AdTrack} class to track sessions and external payments.
 * <p>
 *     Call {@code start()} from your Application's onCreate(), then call
 *     {@code onResumeActivity()} and {@code onPauseActivity()} from all your activities.
 * </p>
 */
public class AdTrack {
	/**
	 * 1000*60*55 = 3,300,000 ms. If start runs after this much time with no recorded activity, it
	 * re-authenticates instead of reviving the session.
	 */
	private static final long RESTART_SESSION_TIMEOUT = 1000*60*55; // 55 minutes
	private Client client = null;
	private boolean started = false;
	private long lastActivity;

	private static String getAdvertisingId(Context context) {
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			return adInfo.getId();
		} catch (Exception e) {
			Log.w("TorsaNex", "Failed to get advertisingId. This is required for ad track to work correctly", e);
			return null;
		}
	}

	private Timer keepAliveTimer = null;
	private boolean isStartMethodInProgress = false;
	/**
	 * Called on every activity resume. The in-progress flag is cleared only when authentication
	 * finishes or the session is revived. A failed revive goes on to authenticate, which clears it
	 * there.
	 */
	private void start(final Context context, final String gameId, final String[] playerInsightSegments, final String encodedOptions) {
		// Cancels the previous timer so repeated resumes do not stack keepalive timers.
		if (keepAliveTimer != null)
			keepAliveTimer.cancel();

		keepAliveTimer = new Timer();
		// 1000*60*5 = 300,000 ms. The first keepalive runs one full period after start.
		int period = 1000 * 60 * 5; // 5 minutes keepalive
		keepAliveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					sessionKeepAlive();
				} catch (TorsaNexError e) {
					// Stops keepalives until the next start creates a new timer.
					keepAliveTimer.cancel();
					keepAliveTimer = null;
					Log.w("TorsaNex", "Error trying to keep session active", e);
				}
			}
		}, period, period);

		// If this is called a second time before the first call has finished, skip ahead since something is already in progress.
		// The keepalive timer above is restarted first, because a pause in between cancels it.
		if (isStartMethodInProgress) {
			Log.v("TorsaNex", "Ignoring another call to AdTrack.start since one is already in progress");
			return;
		}
		isStartMethodInProgress = true;

		// This is the only place started is set. trackExternalPayment therefore throws until
		// onResumeActivity has reached this point at least once.
		started = true;
		PlayCodes.getInstance().setContext(context);

		if (client == null) {
			authenticate(context, gameId, playerInsightSegments, encodedOptions);
		} else if (System.currentTimeMillis() > lastActivity + RESTART_SESSION_TIMEOUT) {
			authenticate(context, gameId, playerInsightSegments, encodedOptions);
		} else {
			// Reuses the existing client while it is recent. If the keepalive fails, it falls back
			// to a full authentication.
			client.playerInsight.sessionKeepAlive(new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					lastActivity = System.currentTimeMillis();
					isStartMethodInProgress = false; // Now we are done reviving session.
				}

				@Override
				public void onError(TorsaNexError error) {
					authenticate(context, gameId, playerInsightSegments, encodedOptions);
				}
			});
		}
	}

	/**
	 * Start tracking. This should be called from within your Application's onCreate().
	 * @param context the application context
	 * @param gameId your gameId
	 * @param playerInsightSegments use this to mark the user as part of some segment aiding you in your analytics efforts.
	 * @param options a {@link Map} of key values pairs to add when authenticating.
	 */
	public void start(Application context, String gameId, String[] playerInsightSegments, Map<String, String> options) {
		// Only validates and persists the settings; nothing is sent to the server here.
		// onResumeActivity reads them back to begin tracking.
		if (gameId == null) {
			throw new IllegalArgumentException("gameId is missing! Please call TorsaNex.adTrack.start with a valid gameId");
		}
		if (context == null) {
			throw new IllegalArgumentException("context is a required argument to adTrack.start!");
		}
		String encodedOptions = options != null ? StringForm.encodeStringDictionary(options) : null;
		PlayCodes.getInstance().setContext(context);
		Log.v("TorsaNex", "AdTrack.start " + context.toString() + ": [" + PlayCodes.getInstance().getSharedPreferences().getString("pioPlayCodes", "") + "]");
		SharedPreferences.Editor editor = PlayCodes.getInstance().getSharedPreferences().edit();
		editor.putString("gameId", gameId);
		editor.putString("playerInsightSegments", playerInsightSegments == null ? null : StringForm.encodeStringArray(playerInsightSegments));
		editor.putString("adTrackOptions", encodedOptions);
		// commit writes synchronously, so the values are readable by the next onResumeActivity.
		editor.commit();
	}

	/**
	 * This should be called from onResume() of all your activities.
	 * {@code start()} must always be called in the super class {@link android.app.Application#onCreate()} method before calling this method.
	 * @param context the activity context
	 */
	public void onResumeActivity(Activity context) {
		PlayCodes.getInstance().setContext(context);
		Log.v("TorsaNex", "AdTrack.onResumeActivity " + context.toString() + ": [" + PlayCodes.getInstance().getSharedPreferences().getString("pioPlayCodes", "") + "]");
		// The settings live in SharedPreferences, so a gameId stored on an earlier launch is still
		// found here.
		String gameId = PlayCodes.getInstance().getSharedPreferences().getString("gameId", null);
		if (gameId == null) {
			// in this case the application did not call start before onResumeActivity
			Log.e("TorsaNex", "You must call adTrack.start from the Application.onCreate method with a valid gameId before calling onResumeActivity!");
		} else {
			String[] playerInsightSegments = StringForm.decodeStringArray(PlayCodes.getInstance().getSharedPreferences().getString("playerInsightSegments", null));
			String encodedOptions = PlayCodes.getInstance().getSharedPreferences().getString("adTrackOptions", null);
			start(context, gameId, playerInsightSegments, encodedOptions);
		}
	}

	/**
	 * This should be called from onPause() of all your activities.
	 * {@code start()} must always be called in the super class {@link android.app.Application#onCreate()} method before calling this method.
	 * @param context the activity context
	 */
	public void onPauseActivity(Activity context) {
		Log.v("TorsaNex", "AdTrack.onPauseActivity " + context.toString());
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer = null;
		}

		if (client != null) {
			// A null callback means the outcome of the stop request is ignored.
			client.playerInsight.sessionStop(null); // result is ignored
		} else {
			Log.w("TorsaNex", "AdTrack.onPauseActivity called before any AdTrack.start was called!");
		}
	}

	private void authenticate(final Context context, final String gameId, final String[] playerInsightSegments, final String encodedOptions) {
		final Map<String, String> authenticationArguments = new LinkedHashMap<>();

		// read or generate installation id
		String installationId = PlayCodes.getInstance().getSharedPreferences().getString("installation_id", null);
		if (installationId == null) {
			installationId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = PlayCodes.getInstance().getSharedPreferences().edit();
			editor.putString("installation_id", installationId);
			editor.commit();
		}

		String checkCookie = PlayCodes.getInstance().getSharedPreferences().getString("checkcookie", null);
		// The flag is stored after an AdTrackCheckCookie error. Later authentications then ask the
		// server to skip that check.
		if (checkCookie != null) {
			authenticationArguments.put("skipcookiecheck", "true");
		}

		if (encodedOptions != null) {
			authenticationArguments.put("ygn_options", encodedOptions);
		}
		String userAgent = System.getProperty("http.agent");
		authenticationArguments.put("user_agent", userAgent);
		authenticationArguments.put("installation_id", installationId);
		authenticationArguments.put("context", context.toString());

		// The advertising id lookup blocks and must not run on the main thread, so authentication
		// continues on the executor.
		TorsaNex.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Async authentication start with advertisingId
				String advertisingId = getAdvertisingId(context);
				if (advertisingId != null) {
					authenticationArguments.put("advertising_id", advertisingId);
				}

				TorsaNex.authenticate(null, gameId, "adtrack", authenticationArguments, playerInsightSegments, new Callback<Client>() {
					@Override
					public void onSuccess(Client cl) {
						isStartMethodInProgress = false; // This call to start() is complete
						Log.v("TorsaNex", "Success authenticating");
						client = cl;
						lastActivity = System.currentTimeMillis();
						// Queued payments are sent only after client is set, because the drain
						// calls client directly.
						processQueuedTrackedPayments();
						// The first successful authentication turns an undetermined install source
						// into UNKNOWN.
						if (getInstallSource(context) == InstallSource.UNDETERMINED) {
							setInstallSource(InstallSource.UNKNOWN);
						}
					}

					@Override
					public void onError(TorsaNexError error) {
						isStartMethodInProgress = false; // This call to start() is complete
						// Records the flag before opening the browser, so the next authentication
						// sends skipcookiecheck.
						if (error.errorCode == ErrorCode.AdTrackCheckCookie) {
							Log.v("TorsaNex", "Server requires app to check cookies for the exact playcode");
							SharedPreferences.Editor editor = PlayCodes.getInstance().getSharedPreferences().edit();
							editor.putString("checkcookie", "checking_cookies");
							editor.commit();
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.yahoo.com/_/checkcookie/" + gameId + "/googleplay"));
							context.startActivity(browserIntent);
						} else {
							Log.w("TorsaNex", "AdTrack Error during authenticating", error);
						}
					}
				});
			}
		});
	}

	void sessionKeepAlive() throws TorsaNexError {
		if (client == null) {
			Log.v("TorsaNex", "Error calling sessionKeepAlive, client is null");
		} else {
			client.playerInsight.sessionKeepAlive(new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					lastActivity = System.currentTimeMillis();
				}

				@Override
				public void onError(TorsaNexError error) {
					// This is background code, go silent
					Log.i("TorsaNex", "Error calling sessionKeepAlive", error);
				}
			});
		}
	}

	/**
	 * Track an external payment. If no client is authenticated yet, the payment is queued
	 * and sent after authentication.
	 * @param currency ISO currency code
	 * @param amount revenue in smallest denomination (cents or yen)
	 * @throws TorsaNexError if start() has not been called
	 */
	public void trackExternalPayment(final String currency, final int amount) throws TorsaNexError {
		Log.v("TorsaNex", "AdTrack.trackExternalPayment");
		if (!started) {
			throw new TorsaNexError(ErrorCode.LoggedOut, "You must call start() at least once before you can call this method.");
		} else if (client == null) {
			queueTrackedPayment(currency, amount);
		} else {
			client.playerInsight.trackExternalPayment(currency, amount, new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					Log.v("TorsaNex", "Success tracking payment, currency: " + currency + ", amount: " + amount);
				}

				@Override
				public void onError(TorsaNexError error) {
					Log.w("TorsaNex", "Error tracking payment, currency: " + currency + ", amount: " + amount, error);
					// Only these two error codes are re-queued; a payment failing with any other
					// error is dropped.
					if (error.errorCode == ErrorCode.InternalError || error.errorCode == ErrorCode.GeneralError) {
						queueTrackedPayment(currency, amount);
					}
				}
			});
		}
	}

	/**
	 * Entries are stored as currency:amount joined by '|'. For example, queuing EUR 100 after USD
	 * 499 gives "USD:499|EUR:100". apply writes asynchronously.
	 */
	private void queueTrackedPayment(String currency, int amount) {
		SharedPreferences prefs = PlayCodes.getInstance().getSharedPreferences();
		String prefPayments = prefs.getString("QueuedPayments", "");
		prefPayments += (prefPayments.length() > 0 ? "|" : "") + currency + ":" + amount;
		prefs.edit().putString("QueuedPayments", prefPayments).apply();
		Log.v("TorsaNex", "Queued tracking payment, currency: " + currency + ", amount: " + amount);
	}

	/**
	 * Sends one entry at a time and removes it from storage before sending. Each success drains
	 * the next one. An error re-appends the entry at the end and stops the drain until the next
	 * authentication. For "USD:499|EUR:100", it sends USD 499 and leaves "EUR:100" stored.
	 */
	private void processQueuedTrackedPayments() {
		SharedPreferences prefs = PlayCodes.getInstance().getSharedPreferences();
		String queuedPayments = prefs.getString("QueuedPayments", "");
		if(queuedPayments.length() > 0) {
			String queuedPayment;
			if(!queuedPayments.contains("|")) {
				queuedPayment = queuedPayments;
				prefs.edit().remove("QueuedPayments").apply();
			} else {
				queuedPayment = queuedPayments.substring(0, queuedPayments.indexOf("|"));
				prefs.edit().putString("QueuedPayments", queuedPayments.substring(queuedPayments.indexOf("|") + 1)).apply();
			}
			String[] parts = queuedPayment.split(":");
			final String currency = parts[0];
			final int amount = Integer.parseInt(parts[1]);
			client.playerInsight.trackExternalPayment(currency, amount, new Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
					Log.v("TorsaNex", "Success tracking queued payment, currency: " + currency + ", amount: " + amount);
					processQueuedTrackedPayments();
				}

				@Override
				public void onError(TorsaNexError error) {
					Log.w("TorsaNex", "Error tracking queued payment, currency: " + currency + ", amount: " + amount, error);
					queueTrackedPayment(currency, amount);
				}
			});
		}
	}

	/**
	 * Static, so the value is shared by every AdTrack instance. It mirrors the stored preference
	 * after each get or set.
	 */
	private static InstallSource installSource = InstallSource.UNDETERMINED;

	public enum InstallSource {
		/**
		 * No specific install source was found.
		 */
		UNKNOWN,
		/**
		 * The app was installed through Yahoo.
		 */
		YAHOO,
		/**
		 * The install source has not been determined yet.
		 */
		UNDETERMINED
	}

	/**
	 * Returns the install source cached on this device.
	 * This method should be called after adTrack.start has been called.
	 * @param context your current context
	 * @return the cached install source, or UNDETERMINED if none is stored yet
	 */
	public InstallSource getInstallSource(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is a required argument to adTrack.getInstallSource!");
		}
		PlayCodes.getInstance().setContext(context);
		// Retrieve cached value
		installSource = InstallSource.valueOf(PlayCodes.getInstance().getSharedPreferences().getString("getInstallSource", InstallSource.UNDETERMINED.toString()));
		Log.i("TorsaNex", "PlayLink Installed By: " + installSource);
		return installSource;
	}

	/**
	 * Set the cached state
	 * @param state the state of the install source.
	 */
	void setInstallSource(InstallSource state) {
		PlayCodes.getInstance().getSharedPreferences().edit().putString("getInstallSource", state.toString()).apply();
		installSource = state;
	}
}
