/*
 * Holds references to one row's text, checkable text and image views.
 */
package com.velreren.houdask.ui.clean;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder{
	public TextView tv = null;
	public CheckedTextView cb = null;
	public ImageView iv = null;
}
