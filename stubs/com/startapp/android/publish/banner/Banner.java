// Stand-in for StartApp's banner view: a plain blue placeholder at banner height.
package com.startapp.android.publish.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class Banner extends View {
	public Banner(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(21, 101, 192));
		setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
