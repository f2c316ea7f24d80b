/*
 * Keeps a local cache of the player's achievements and sends progress changes through the channel.
 * refresh fetches the list, sends the last seen version, and rebuilds the cache when a new version
 * comes back. Each progress method sends one request and passes the returned achievement to done,
 * which updates or appends the cached entry and calls the completion handler. load fetches other
 * users' achievements and returns them without touching the cache.
 */
package com.torsanex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Achievements
{
	/**
	 * Stays null until the first successful refresh and is sent with every refresh request.
	 */
	private String version = null;
	/**
	 * Stays null until a refresh returns a list, which is why getMyAchievements throws instead of
	 * returning null.
	 */
	private Achievement[] myAchievements;
	private TorsaNexChannelGenerated channel;
	private AchievementCompletedEventHandler onComplete;
	
	Achievements(TorsaNexChannelGenerated channel)
	{
		this.channel = channel;
	}
	
	public Achievement[] getMyAchievements() throws TorsaNexError
	{
		if(myAchievements == null)
			throw new TorsaNexError(ErrorCode.AchievementsNotLoaded, "Cannot access achievements before refresh is called. Please call client.Achievements.Refresh() first");
		return myAchievements;
	}
	
	public void setAchievementCompletedHandler(AchievementCompletedEventHandler onComplete)
	{
		this.onComplete = onComplete;
	}

	public void removeAchievementCompletedHandler()
	{
		onComplete = null;
	}

	/**
	 * Scans the cache in order and returns the first entry whose id matches, or null; it reads
	 * myAchievements directly, so refresh must have succeeded first.
	 */
	public Achievement get(String achievementId)
	{
		for(Achievement a : myAchievements)
		{
			if(a.getId().equals(achievementId))
				return a;
		}
		return null;
	}
	
	public void refresh(final Callback<Void> callback)
	{
		channel.achievementsRefresh(version, new Callback<TorsaNexChannelGenerated.AchievementsRefreshOutput>()
		{
			@Override
			public void onSuccess(TorsaNexChannelGenerated.AchievementsRefreshOutput output)
			{
				refreshed(output);
				// A null callback is allowed; the cache is still updated.
				if(callback != null)
					callback.onSuccess(null);
			}

			@Override
			public void onError(TorsaNexError error)
			{
				if(callback != null)
					callback.onError(error);
			}
		});
	}
	
	private void refreshed(TorsaNexChannelGenerated.AchievementsRefreshOutput output)
	{
		// When the version changed but the output carries no list, the new version is still stored
		// and the previous array is kept.
		if(version != output.Version)
		{
			version = output.Version;
			if(output.Achievements != null)
			{
				ArrayList<Achievement> result = new ArrayList<>();
				for(TorsaNexChannelGenerated.Achievement ach : output.Achievements)
				{
					result.add(new Achievement(ach));
				}
				myAchievements = result.toArray(new Achievement[result.size()]);
			}
		}
	}

	public void load(List<String> userIds, final Callback<Map<String, Achievement[]>> callback)
	{
		// With a null callback no request is sent at all, since the result would have nowhere to
		// go.
		if (callback != null)
		{
			channel.achievementsLoad(new ArrayList<>(userIds), new Callback<TorsaNexChannelGenerated.AchievementsLoadOutput>()
			{
				@Override
				public void onSuccess(TorsaNexChannelGenerated.AchievementsLoadOutput output)
				{
					Map<String, Achievement[]> result = new HashMap<>();
					for (TorsaNexChannelGenerated.UserAchievements user : output.UserAchievements)
					{
						List<Achievement> achievements = new ArrayList<>();
						for (TorsaNexChannelGenerated.Achievement achievement : user.Achievements)
							achievements.add(new Achievement(achievement));

						// Entries are keyed by user id, so a repeated id in the output overwrites
						// the earlier entry.
						result.put(user.UserId, achievements.toArray(new Achievement[0]));
					}
					callback.onSuccess(result);
				}

				@Override
				public void onError(TorsaNexError error)
				{
					callback.onError(error);
				}
			});
		}
	}

	public void progressSet(String achievementId, int progress, final Callback<Achievement> callback)
	{
		channel.achievementsProgressSet(achievementId, progress, new Callback<TorsaNexChannelGenerated.AchievementsProgressSetOutput>()
		{
			@Override
			public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressSetOutput output)
			{
				done(output.Achievement, output.CompletedNow, callback);
			}

			@Override
			public void onError(TorsaNexError error)
			{
				if (callback != null)
					callback.onError(error);
			}
		});
	}

	public void progressAdd(String achievementId, int progressDelta, final Callback<Achievement> callback)
	{
		channel.achievementsProgressAdd(achievementId, progressDelta, new Callback<TorsaNexChannelGenerated.AchievementsProgressAddOutput>()
		{
			@Override
			public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressAddOutput output)
			{
				done(output.Achievement, output.CompletedNow, callback);
			}

			@Override
			public void onError(TorsaNexError error)
			{
				if (callback != null)
					callback.onError(error);
			}
		});
	}

	public void progressMax(String achievementId, int progress, final Callback<Achievement> callback)
	{
		channel.achievementsProgressMax(achievementId, progress, new Callback<TorsaNexChannelGenerated.AchievementsProgressMaxOutput>()
		{
			@Override
			public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressMaxOutput output)
			{
				done(output.Achievement, output.CompletedNow, callback);
			}

			@Override
			public void onError(TorsaNexError error)
			{
				if (callback != null)
					callback.onError(error);
			}
		});
	}

	public void progressComplete(String achievementId, final Callback<Achievement> callback)
	{
		channel.achievementsProgressComplete(achievementId, new Callback<TorsaNexChannelGenerated.AchievementsProgressCompleteOutput>()
		{
			@Override
			public void onSuccess(TorsaNexChannelGenerated.AchievementsProgressCompleteOutput output)
			{
				done(output.Achievement, output.CompletedNow, callback);
			}

			@Override
			public void onError(TorsaNexError error)
			{
				if (callback != null)
					callback.onError(error);
			}
		});
	}

	/**
	 * A cached entry with the same id is updated in place through Read, so callers holding that
	 * object see the new values. An unknown id is appended: a cache of [a, b] plus a returned c
	 * becomes [a, b, c]. Before any refresh, a new unattached object is returned and nothing is
	 * cached.
	 */
	private Achievement done(TorsaNexChannelGenerated.Achievement achievement, boolean completedNow)
	{
		Achievement impl = null;
		if (myAchievements != null)
		{
			for (Achievement a : myAchievements)
			{
				if (a.getId().equals(achievement.Identifier))
				{
					impl = a;
					impl.Read(achievement);
					break;
				}
			}
			if (impl == null)
			{
				impl = new Achievement(achievement);
				ArrayList<Achievement> list = new ArrayList<>(Arrays.asList(myAchievements));
				list.add(impl);
				myAchievements = list.toArray(new Achievement[list.size()]);
			}
		}
		else
		{
			impl = new Achievement(achievement);
		}

		// Fires only when the server reports the achievement was completed by this call.
		if (completedNow && onComplete != null)
			onComplete.exe(this, impl);

		return impl;
	}

	/**
	 * Runs the cache update and completion handler before the success callback, so the callback
	 * already sees the updated cache.
	 */
	private void done(TorsaNexChannelGenerated.Achievement achievement, boolean completedNow, Callback<Achievement> successCallback)
	{
		Achievement impl = done(achievement, completedNow);

		if (successCallback != null)
			successCallback.onSuccess(impl);
	}
	
	/**
	 * Receives the Achievements instance and the updated achievement object from done.
	 */
	public interface AchievementCompletedEventHandler
	{
		void exe(Achievements sender, Achievement achievement);
	}
}
