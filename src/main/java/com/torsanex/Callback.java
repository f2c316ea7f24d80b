package com.torsanex;

/**
 * Receives the outcome of a call to the game's server.
 */
public interface Callback<T>
{
	void onSuccess(T result);

	void onError(TorsaNexError error);
}
