/*
 * Checks Achievements against the GameServer from ServerTest, which serves "first" (goal 3) and
 * "second" (goal 5). Each test authenticates one or more users through the "public" connection and
 * waits on Result callbacks. The tests cover four things: calls run as the authenticated user,
 * refresh fills the cache, load returns every requested user's list, and the progress calls update
 * the cache and fire the completed handler.
 */
package com.torsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest extends ServerTest
{
	private Client authenticate(String userId) throws Exception
	{
		Result<Client> client = new Result<>();
		// The context is passed as null; authentication through the channel does not use it.
		TorsaNex.authenticate(null, "game", "public", Map.of("userId", userId), null, client);
		return client.get();
	}

	@Test
	public void authenticateGivesAClientThatCallsAsTheUser() throws Exception
	{
		Result<Void> tracked = new Result<>();
		authenticate("alice").playerInsight.trackExternalPayment("USD", 499, tracked);
		tracked.get();
		// The server records a payment as user, currency and amount, which proves the token
		// identified alice.
		assertEquals(List.of("alice USD 499"), server.payments);
	}

	@Test
	public void refreshLoadsMyAchievements() throws Exception
	{
		Achievements achievements = authenticate("alice").achievements;
		try
		{
			// Before any refresh the cache is empty and reading it throws.
			achievements.getMyAchievements();
			fail();
		}
		catch (TorsaNexError e)
		{
			assertEquals(ErrorCode.AchievementsNotLoaded, e.errorCode);
		}
		Result<Void> refreshed = new Result<>();
		achievements.refresh(refreshed);
		refreshed.get();
		assertEquals(2, achievements.getMyAchievements().length);
		Achievement first = achievements.get("first");
		assertEquals("First Steps", first.getTitle());
		assertEquals(0, first.getProgress());
		assertEquals(3, first.getProgressGoal());
		// An id the server does not know gives null, not an error.
		assertNull(achievements.get("third"));

		// The version is unchanged, so the server sends no list and the cache stays.
		Result<Void> again = new Result<>();
		achievements.refresh(again);
		again.get();
		// The cache still holds the same object, compared by identity, since Achievement does not
		// override equals.
		assertEquals(first, achievements.getMyAchievements()[0]);
	}

	@Test
	public void loadGivesEachUsersAchievements() throws Exception
	{
		Result<Achievement> set = new Result<>();
		authenticate("alice").achievements.progressSet("second", 2, set);
		set.get();
		Result<Map<String, Achievement[]>> loaded = new Result<>();
		authenticate("bob").achievements.load(Arrays.asList("alice", "bob"), loaded);
		Map<String, Achievement[]> users = loaded.get();
		// Index 1 is "second" in the server's order; alice's set to 2 does not reach bob.
		assertEquals(2, users.get("alice")[1].getProgress());
		assertEquals(0, users.get("bob")[1].getProgress());
	}

	@Test
	public void progressUpdatesTheCacheAndFiresTheCompletedHandlerOnce() throws Exception
	{
		final Achievements achievements = authenticate("alice").achievements;
		Result<Void> refreshed = new Result<>();
		achievements.refresh(refreshed);
		refreshed.get();
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		achievements.setAchievementCompletedHandler(new Achievements.AchievementCompletedEventHandler()
		{
			@Override
			public void exe(Achievements sender, Achievement achievement)
			{
				events.add("completed " + achievement.getId());
			}
		});
		// Adds 2 three times toward goal 3: the first gives 2, the second reaches 3 and fires the
		// handler before the callback runs, and the third stays at 3 without firing again.
		for (int i = 0; i < 3; i++)
		{
			Result<Achievement> added = new Result<Achievement>()
			{
				@Override
				public void onSuccess(Achievement achievement)
				{
					events.add("progress " + achievement.getProgress());
					super.onSuccess(achievement);
				}
			};
			achievements.progressAdd("first", 2, added);
			added.get();
		}
		assertEquals(List.of("progress 2", "completed first", "progress 3", "progress 3"), events);
		assertTrue(achievements.get("first").getCompleted());

		Result<Achievement> set = new Result<>();
		achievements.progressSet("second", 4, set);
		set.get();
		Result<Achievement> max = new Result<>();
		// A max of 1 is below the current 4, so progress stays 4.
		achievements.progressMax("second", 1, max);
		assertEquals(4, max.get().getProgress());
		assertEquals(4, achievements.get("second").getProgress());
		Result<Achievement> complete = new Result<>();
		achievements.progressComplete("second", complete);
		complete.get();
		// Complete raises progress to the goal of 5, and the handler's event is the fifth
		// recorded.
		assertEquals(5, achievements.get("second").getProgress());
		assertEquals("completed second", events.get(4));

		Result<Achievement> unknown = new Result<>();
		// An id the server does not know fails with UnknownAchievement instead of a general error.
		achievements.progressSet("third", 1, unknown);
		try
		{
			unknown.get();
			fail();
		}
		catch (TorsaNexError e)
		{
			assertEquals(ErrorCode.UnknownAchievement, e.errorCode);
		}
	}
}
