package com.torsanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.GameServer;

/** Starts the stand-in game server for each test, with two achievements, and waits for what runs in the background. */
public abstract class ServerTest
{
	protected GameServer server;

	@Before
	public void startServer() throws Exception
	{
		server = new GameServer("first", "First Steps", 3, "second", "Second Wind", 5);
		System.setProperty("torsanex.endpoint", server.endpoint());
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** A callback whose outcome a test waits for. */
	static class Result<T> implements Callback<T>
	{
		private final CountDownLatch done = new CountDownLatch(1);
		private T value;
		private TorsaNexError error;

		@Override
		public void onSuccess(T value)
		{
			this.value = value;
			done.countDown();
		}

		@Override
		public void onError(TorsaNexError error)
		{
			this.error = error;
			done.countDown();
		}

		T get() throws Exception
		{
			assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
			if (error != null)
				throw error;
			return value;
		}
	}
}
