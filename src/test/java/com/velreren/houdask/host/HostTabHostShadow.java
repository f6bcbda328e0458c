package com.velreren.houdask.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost run its real code. */
@Implements(TabHost.class)
public class HostTabHostShadow extends ShadowViewGroup {
}
