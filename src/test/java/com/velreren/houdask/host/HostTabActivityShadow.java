package com.velreren.houdask.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Lets TabActivity run its real code: getTabHost() is the layout's TabHost. */
@Implements(TabActivity.class)
public class HostTabActivityShadow extends HostActivityGroupShadow {
}
