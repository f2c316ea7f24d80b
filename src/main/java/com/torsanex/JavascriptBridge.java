package com.torsanex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Map;

/**
 * What the page calls as __UWebViewAndroidJavascriptBridge__. A message is a StringForm
 * dictionary with "type" and "arguments"; the decoded dictionary goes to the callback. An "email"
 * or "text" message also opens the matching app.
 */
class JavascriptBridge
{
	private IMessageCallback callback;
	private Activity activity;

	JavascriptBridge(IMessageCallback callback, Activity activity)
	{
		this.callback = callback;
		this.activity = activity;
	}

	@JavascriptInterface
	public void postMessage(String message)
	{
		Map<String, String> dict = StringForm.decodeStringDictionary(message);
		Map<String, String> arguments = StringForm.decodeStringDictionary(dict.get("arguments"));
		if ("email".equals(dict.get("type")))
			activity.startActivity(getEmailIntent(arguments.get("to"), arguments.get("subject"), arguments.get("body")));
		else if ("text".equals(dict.get("type")))
			activity.startActivity(getTextIntent(arguments.get("number"), arguments.get("body")));
		callback.onMessage(dict);
	}

	static Intent getEmailIntent(String to, String subject, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	/** A null number leaves the recipient to the user. */
	static Intent getTextIntent(String number, String body)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (number == null ? "" : number)));
		intent.putExtra("sms_body", body);
		return intent;
	}
}
