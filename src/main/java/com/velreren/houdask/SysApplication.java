/*
 * Keeps one lazily created registry of activities that callers add to. exit finishes each non-null
 * entry, empties the list and then ends the whole process.
 */
package com.velreren.houdask;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 记录打开的界面，退出时全部关闭。
 */
public class SysApplication {

	private static SysApplication instance;

	private final List<Activity> mList = new LinkedList<Activity>();

	private SysApplication() {
	}

	/**
	 * Synchronized so two threads calling this first cannot each create a registry.
	 */
	public static synchronized SysApplication getInstance() {
		if (instance == null) {
			instance = new SysApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	public void exit() {
		for (Activity activity : mList) {
			if (activity != null) {
				activity.finish();
			}
		}
		mList.clear();
		// Ends the process, so no code after a call to exit runs.
		System.exit(0);
	}
}
