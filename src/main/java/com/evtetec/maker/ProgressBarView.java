/*
 * Shows a black full-screen loading overlay with an indeterminate spinner and optional centered
 * bold text. With no text the spinner is large and centered. Once text is set, the spinner shrinks
 * and moves to the top-right corner so the text can take the middle. setSpinnerFullscreen rewrites
 * the spinner's RelativeLayout rules and size each time the mode changes.
 */
package com.evtetec.maker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ProgressBarView extends RelativeLayout {
    private ProgressBar         mLoadingSpinner;
    private TextView            mLoadingText;

    private final int PROGRESS_BAR_SMALL_SIZE = 75;
    private final int PROGRESS_BAR_LARGE_SIZE = 150;
    private final int TEXT_SIZE = 20;

    public ProgressBarView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setBackgroundColor(Color.BLACK);
        mLoadingSpinner = new ProgressBar(context);
        mLoadingSpinner.setIndeterminate(true);
        addView(mLoadingSpinner);
        // The spinner was added without explicit params, so RelativeLayout gave it default
        // RelativeLayout.LayoutParams, which setSpinnerFullscreen casts and edits.
        setSpinnerFullscreen(true);
    }

    public void setLoadingText(String text) {
        if(text == null || text.isEmpty()) {
            if(mLoadingText != null) {
                removeView(mLoadingText);
                mLoadingText = null;
            }
            setSpinnerFullscreen(true);
        }
        else {
            // Only the first non-empty text creates the view and shrinks the spinner; later calls
            // just replace the text.
            if(mLoadingText == null) {
                //don't allow the text to take up the full width.  We'll cap at 2/3
                mLoadingText = new TextView(getContext()) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

                        // Integer division trims a third: a 1000px width becomes 1000 - 333 =
                        // 667px, and the full height is kept.
                        maxWidth -= maxWidth / 3;

                        setMeasuredDimension(
                            MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
                    }
                };

                mLoadingText.setGravity(Gravity.CENTER);
                mLoadingText.setTypeface(null, Typeface.BOLD);
                mLoadingText.setTextSize(TEXT_SIZE);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.addRule(CENTER_IN_PARENT);
                addView(mLoadingText, params);

                setSpinnerFullscreen(false);
            }

            // Replaces a literal backslash-n pair, as passed in by the caller, with the platform
            // line separator.
            mLoadingText.setText(text.replace("\\n", System.getProperty("line.separator")));

        }
    }

    private void APISafeRemoveRule(LayoutParams params, int rule) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.removeRule(rule);
        } else {
            // Before API 17 there is no removeRule, and setting a rule's anchor to 0 clears it.
            params.addRule(rule, 0);
        }
    }

    private void setSpinnerFullscreen(boolean fullscreen) {
        LayoutParams params = (LayoutParams)mLoadingSpinner.getLayoutParams();
        int size;
        if(fullscreen) {
            // Rules persist on the params, so the other mode's rules must be cleared or the
            // spinner would keep both alignments.
            APISafeRemoveRule(params, ALIGN_PARENT_TOP);
            APISafeRemoveRule(params, ALIGN_PARENT_RIGHT);
            params.addRule(CENTER_IN_PARENT);
            size = PROGRESS_BAR_LARGE_SIZE;
        }
        else {
            APISafeRemoveRule(params, CENTER_IN_PARENT);
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_RIGHT);
            size = PROGRESS_BAR_SMALL_SIZE;
        }

        // Sizes are in dp: 150 at a density of 2.0 becomes 300 pixels.
        size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        params.width = size;
        params.height = size;

        requestLayout();
    }
}
