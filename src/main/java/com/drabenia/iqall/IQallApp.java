package com.drabenia.iqall;

import android.app.Application;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * The application. Adapters that have no activity at hand read drawables and colours through the
 * instance created at start.
 */
public class IQallApp extends Application {

	private static IQallApp instance;

	public static IQallApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public Drawable getDrawableCompat(int id) {
		return ContextCompat.getDrawable(this, id);
	}

	public int getColorCompat(int id) {
		return ContextCompat.getColor(this, id);
	}
}
