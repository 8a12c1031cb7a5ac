/*
 * Recolors a platform switch whenever its checked state is set, tinting the thumb and track
 * drawables with fixed colors chosen by that state; nothing is tinted below API 16.
 */
package com.calldorado.android.ui.Resources;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Switch;

import com.calldorado.android.DebugLog;

public class CustomizedSwitch extends Switch {

    public CustomizedSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Runs after the super call so the tint matches the state just stored.
        changeColor(checked);
    }

    private void changeColor(boolean isChecked) {
        DebugLog.d("CustomizedSwitch", "changeColor");

        int disabledThumbColor;
        int disabledTrackColor;

        // getThumbDrawable and getTrackDrawable exist only from API 16, so older devices keep the
        // default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	
            // When checked, the thumb and track get the same color; when unchecked, only the track
            // gets a different one.
            if (isChecked) {
           
            	disabledThumbColor   = Color.parseColor("#EAF1BA");
                disabledTrackColor = Color.parseColor("#EAF1BA");
                
            } else {

               disabledThumbColor   = Color.parseColor("#EAF1BA");
               disabledTrackColor = Color.parseColor("#F2CC27");

            }
			// MULTIPLY scales the drawables' own pixels by the color, and a missing drawable
			// throws an exception that is only logged.
			try {
				this.getThumbDrawable().setColorFilter(disabledThumbColor, PorterDuff.Mode.MULTIPLY);

				this.getTrackDrawable().setColorFilter(disabledTrackColor, PorterDuff.Mode.MULTIPLY);
			}catch (NullPointerException e){
				e.printStackTrace();
			}
        }
    }
}
