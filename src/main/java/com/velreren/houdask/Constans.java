/*
 * Holds one compile-time switch that decides whether debug logging is printed.
 */
package com.velreren.houdask;

public class Constans {
	/** 是否输出调试日志 */
	public static final boolean DEBUG = false;
}
