package com.torsanex;

/**
 * An error of the library or of the game's server, with the code that names it.
 */
public class TorsaNexError extends Exception
{
	public final ErrorCode errorCode;

	public TorsaNexError(ErrorCode errorCode, String message)
	{
		super(message);
		this.errorCode = errorCode;
	}
}
