/*
 * Keeps one shared instance holding the application context. setContext must run before
 * getSharedPreferences, which reads from that context, and preferences live in the private file
 * named torsanex.
 */
package com.torsanex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the application context and the library's private preferences.
 */
class PlayCodes
{
	private static final PlayCodes instance = new PlayCodes();
	private Context context;

	static PlayCodes getInstance()
	{
		return instance;
	}

	void setContext(Context context)
	{
		this.context = context.getApplicationContext();
	}

	SharedPreferences getSharedPreferences()
	{
		return context.getSharedPreferences("torsanex", Context.MODE_PRIVATE);
	}
}
