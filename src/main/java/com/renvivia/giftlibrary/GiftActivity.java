/*
 * Catches an incoming link, saves its host and path under the key "url" in two private preference
 * files, then starts the first of three player activities that can be launched and closes itself.
 * All of this runs in onResume each time the activity comes to the front, and logAndStartActivity
 * only logs and starts the given intent.
 */
package com.renvivia.giftlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.safedk.android.utils.Logger;

public class GiftActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean launched = false;
		Intent intent = getIntent();
		Uri u = null;
		if (null != intent)
			u = getIntent().getData();
		if (null != u) {
			// For a link whose host is "gift" and path "/abc", this gives "gift/abc"; a missing
			// host or path is concatenated as the text "null".
			String url = u.getHost() + u.getPath();
			Context context = getBaseContext();
			try {
				SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("url", url);
				editor.commit();
			} catch (Exception xcp) {
			}
			// The same value is also written to a second file with the ".v2.playerprefs" suffix,
			// and a failure in either write is ignored on its own.
			try {
				SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("url", url);
				editor.commit();
			} catch (Exception xcp) {
			}
		}
		// try to launch firebase app
		try {
			Intent pushIntent = new Intent();
			pushIntent.setClassName(getBaseContext(), "com.google.firebase.MessagingUnityPlayerActivity");
			logAndStartActivity(this, pushIntent);
			launched = true;
		} catch (Exception xcp) {
		}
		// launched stays false only when startActivity threw, such as ActivityNotFoundException
		// when the named class is absent, so the next candidate is tried.
		if (!launched) {
			try {
				Intent pushIntent = new Intent();
				pushIntent.setClassName(getBaseContext(), "com.unity3d.player.UnityPlayerNativeActivity");
				logAndStartActivity(this, pushIntent);
				launched = true;
			} catch (Exception xcp) {
			}
		} 
		if (!launched) {
			try {
				Intent pushIntent = new Intent();
				pushIntent.setClassName(getBaseContext(), "com.unity3d.player.UnityPlayerActivity");
				logAndStartActivity(this, pushIntent);
				launched = true;
			} catch (Exception xcp) {
			}
		}
		if (!launched) {
			Log.e("giftlibrary", "Unable to find the Unity Player Activity so we can't launch it.");
		}
		// Runs whether or not any launch succeeded, so this activity never stays open.
		finish();		
	}

	public static void logAndStartActivity(GiftActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lcom/renvivia/giftlibrary/GiftActivity;->startActivity(Landroid/content/Intent;)V");
		// The debug line is logged even for a null intent, which then starts nothing.
		if (intent == null) {
			return;
		}
		activity.startActivity(intent);
	}
}
