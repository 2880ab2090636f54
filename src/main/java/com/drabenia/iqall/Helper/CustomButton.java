/*
 * Button that reads four compound drawables from its own XML attributes and places them at start,
 * top, end and bottom, each sized to its intrinsic bounds. The constructor runs initDrawables once
 * during inflation.
 */
package com.drabenia.iqall.Helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;

import com.drabenia.iqall.R;

public class CustomButton extends AppCompatButton {
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawables(context, attrs);
    }

    void initDrawables(Context context, AttributeSet attrs) {
        // Without attributes no drawables are set, and the button keeps whatever AppCompatButton
        // applied.
        if (attrs != null) {
            // The start attribute gives the left drawable and the end attribute the right one.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

            Drawable leftDrawable;
            Drawable topDrawable;
            Drawable rightDrawable;
            Drawable bottomDrawable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                leftDrawable = a.getDrawable(R.styleable.CustomButton_drawableStartCompat);
                rightDrawable = a.getDrawable(R.styleable.CustomButton_drawableEndCompat);
                bottomDrawable = a.getDrawable(R.styleable.CustomButton_drawableBottomCompat);
                topDrawable = a.getDrawable(R.styleable.CustomButton_drawableTopCompat);

            } else {
                // older platforms load the drawables through AppCompat
                final int leftDrawableId = a.getResourceId(R.styleable.CustomButton_drawableStartCompat, -1);
                final int rightDrawableId = a.getResourceId(R.styleable.CustomButton_drawableEndCompat, -1);
                final int bottomDrawableId = a.getResourceId(R.styleable.CustomButton_drawableBottomCompat, -1);
                final int topDrawableId = a.getResourceId(R.styleable.CustomButton_drawableTopCompat, -1);

                leftDrawable = leftDrawableId != -1 ? AppCompatResources.getDrawable(context, leftDrawableId) : null;
                rightDrawable = rightDrawableId != -1 ? AppCompatResources.getDrawable(context, rightDrawableId) : null;
                bottomDrawable = bottomDrawableId != -1 ? AppCompatResources.getDrawable(context, bottomDrawableId) : null;
                topDrawable = topDrawableId != -1 ? AppCompatResources.getDrawable(context, topDrawableId) : null;
            }
            // The relative setter puts the first argument at the start and the third at the end,
            // so in right-to-left layouts the start drawable appears on the right.
            setCompoundDrawablesRelativeWithIntrinsicBounds(leftDrawable, topDrawable, rightDrawable, bottomDrawable);
            // The TypedArray is recycled only after every drawable has been read from it.
            a.recycle();
        }
    }
}
