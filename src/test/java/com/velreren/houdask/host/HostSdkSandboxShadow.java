package com.velreren.houdask.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** No activity of this app is an SDK sandbox activity. */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class HostSdkSandboxShadow {
	@Implementation
	public static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false, whatever context or intent is passed, so no launch is handled as a sandbox
		// activity.
		return false;
	}
}
