/*
 * Hides the soft keyboard on each finger-down over an Activity's view, returning false so the view
 * still handles the touch itself.
 */
package com.drabenia.iqall;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.drabenia.iqall.connection.KeyboardHelper;

class HideKeyboardListener implements View.OnTouchListener {

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN && v.getContext() instanceof Activity) {
			KeyboardHelper.hideKeyboard((Activity) v.getContext());
		}

		return false;
	}

}
