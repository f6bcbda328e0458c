package com.velreren.houdask.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** The host's Activity: a tab's child finds its TabActivity through the real parent field. */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {
	@RealObject
	private Activity real;

	@Implementation
	@Override
	protected Activity getParent() {
		// ShadowActivity's parent is set only when a test sets it. A tab child made by
		// ActivityGroup's real code has only mParent, so that field is read instead.
		Activity parent = super.getParent();
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
	}
}
