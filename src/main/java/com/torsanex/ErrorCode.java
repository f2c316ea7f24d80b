/*
 * Failure names; the channel maps a server's "Error" text onto these by name.
 */
package com.torsanex;

public enum ErrorCode
{
	GeneralError,
	InternalError,
	LoggedOut,
	UnknownAchievement,
	AchievementsNotLoaded,
	AdTrackCheckCookie
}
