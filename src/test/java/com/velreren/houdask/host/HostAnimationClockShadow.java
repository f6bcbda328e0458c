package com.velreren.houdask.host;

import android.os.SystemClock;
import android.view.animation.AnimationUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's animation clock moves with real time too, as a device's does. Robolectric's own clock
 * stands still while the main looper idles, so a scroll animation (the home banner's timed fling)
 * would otherwise never end.
 */
@Implements(AnimationUtils.class)
public class HostAnimationClockShadow {
	/**
	 * Taken once, when the shadow class loads; real time elapsed since then is added to the
	 * looper's uptime.
	 */
	private static final long START = System.nanoTime();

	@Implementation
	public static long currentAnimationTimeMillis() {
		// Nanoseconds over 1000000 give whole milliseconds: uptime 100 plus 2.5 s elapsed gives
		// 2600.
		return SystemClock.uptimeMillis() + (System.nanoTime() - START) / 1000000;
	}
}
