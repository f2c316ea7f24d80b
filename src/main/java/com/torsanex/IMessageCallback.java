/*
 * Receives each decoded message dictionary that the page's bridge posts.
 */
package com.torsanex;

import java.util.Map;

interface IMessageCallback
{
	void onMessage(Map<String, String> message);
}
