package com.drabenia.iqall.Helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import com.drabenia.iqall.R;

/**
 * Button whose left, top, right and bottom drawables come from custom attributes, loaded through
 * AppCompat on older platforms.
 */
public class CustomButton extends AppCompatButton {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    @SuppressLint("ResourceType")
    void initDrawables(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Indexes 0 to 3 are positions within R.styleable.CustomButton: 0 is bottom, 1 is right,
            // 2 is left and 3 is top. Reordering that array breaks this mapping.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

            Drawable leftDrawable;
            Drawable topDrawable;
            Drawable rightDrawable;
            Drawable bottomDrawable;
            int x = Build.VERSION.SDK_INT;
            if (x >= 21) {
                leftDrawable = a.getDrawable(2);
                rightDrawable = a.getDrawable(1);
                bottomDrawable = a.getDrawable(0);
                topDrawable = a.getDrawable(3);

            } else {
                // older platforms load the drawables through AppCompat
                final int leftDrawableId = a.getResourceId(2, -1);
                final int rightDrawableId = a.getResourceId(1, -1);
                final int bottomDrawableId = a.getResourceId(0, -1);
                final int topDrawableId = a.getResourceId(3, -1);

                leftDrawable = leftDrawableId != -1 ? AppCompatResources.getDrawable(context, leftDrawableId) : null;
                rightDrawable = rightDrawableId != -1 ? AppCompatResources.getDrawable(context, rightDrawableId) : null;
                bottomDrawable = bottomDrawableId != -1 ? AppCompatResources.getDrawable(context, bottomDrawableId) : null;
                topDrawable = topDrawableId != -1 ? AppCompatResources.getDrawable(context, topDrawableId) : null;
            }
            // These are relative drawables, so in right-to-left layouts "left" is drawn at the
            // start side, which is the right.
            setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
            // The TypedArray must be recycled after the last read.
            a.recycle();
        }
    }
}
