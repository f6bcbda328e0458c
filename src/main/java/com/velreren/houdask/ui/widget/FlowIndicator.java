/*
 * Draws a centred row of count dots. The dot at the selected index uses the selected colour and
 * the rest use the normal colour. Count, spacing, radius and both colours come from XML
 * attributes, with defaults for each. setCount and setSeletion change state and redraw.
 */
package com.velreren.houdask.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velreren.houdask.R;

/**
 * 轮播图下方的圆点指示器，选中的一个用选中颜色。
 */
public class FlowIndicator extends View {
	private int count;
	private final float space;
	private final float radius;
	private final int seletedColor;
	private final int normalColor;
	private int seleted = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowIndicator);
		count = a.getInteger(R.styleable.FlowIndicator_count, 4);
		// The defaults of 9 are raw pixels, since getDimension returns the fallback unconverted.
		space = a.getDimension(R.styleable.FlowIndicator_space, 9);
		radius = a.getDimension(R.styleable.FlowIndicator_point_radius, 9);
		seletedColor = a.getColor(R.styleable.FlowIndicator_point_seleted_color, 0xffffffff);
		normalColor = a.getColor(R.styleable.FlowIndicator_point_normal_color, 0xff888888);
		a.recycle();
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}

	public void setSeletion(int index) {
		this.seleted = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Total row width. For 4 dots of radius 9 and space 9 it is 4×18 + 3×9 = 99, so the first
		// centre sits at (width − 99)/2 + 9 and each next one 27 further right.
		float width = count * 2 * radius + (count - 1) * space;
		float x = (getWidth() - width) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			// An index outside 0 to count − 1 leaves every dot in the normal colour.
			paint.setColor(i == seleted ? seletedColor : normalColor);
			canvas.drawCircle(x + i * (2 * radius + space), y, radius, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height fits one dot diameter plus vertical padding, while width takes the default size
		// from the parent's spec.
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}
}
