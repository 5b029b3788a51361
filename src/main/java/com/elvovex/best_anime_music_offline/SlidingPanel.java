/*
 * A LinearLayout that reads a duration from its XML attributes and loads the fade animation from
 * resources when it is built from XML. It also holds a listener that hides the panel once an
 * animation using it ends. SavedState carries one int through a Parcel after the superclass state.
 */
package com.elvovex.best_anime_music_offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * The constructor always overwrites this with the styled attribute value, so the 300 here only
     * holds until construction finishes.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    /**
     * The Parcel order is the superclass state first, then savedValue; reading and writing must
     * keep the same order or the restored int is wrong.
     */
    static class SavedState extends BaseSavedState {
        int savedValue;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // 300 applies when the attribute is absent.
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Uses GONE rather than INVISIBLE, so when the animation ends the panel leaves the layout and
     * frees its space; start and repeat need no action.
     */
    Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };
}
