/*
 * Checks how QuickIndexBar maps a finger's y to a letter and what it reports when the finger
 * lifts.
 */
package com.melsavio.nes.widget;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickIndexBarTest {

    @Test
    public void reportsLetterUnderFingerClampedAndLiftAsNotTouching() {
        final List<String> letters = new ArrayList<>();
        QuickIndexBar bar = new QuickIndexBar(RuntimeEnvironment.getApplication());
        bar.layout(0, 0, 20, 280);
        bar.setOnTouchLetterChangeListenner(new QuickIndexBar.OnLetterChangeListener() {
            @Override
            public void onLetterChanged(boolean touching, String letter) {
                letters.add(touching + letter);
            }
        });
        // The layout is 280 px high, so its 28 cells are 10 px each: y 5 is ☆, 15 is #, 25 is A
        // and 275 is Z. 900 is clamped to Z, and the UP at -3 reports not touching with ☆.
        float[] ys = {5, 15, 25, 275, 900, -3};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            bar.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10, ys[i], 0));
        }
        assertEquals("[true☆, true#, trueA, trueZ, trueZ, false☆]", letters.toString());
    }
}
