/*
 * Draws 28 single-character labels in equal-height cells from top to bottom and maps a touch's y
 * back to the cell under it. Every touch event reaches the listener; touching is true only for
 * down and move, so up and cancel both report false.
 */
package com.melsavio.nes.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.ConvertUtils;

/**
 * A column of the letters ☆, # and A to Z. Touching or moving over it reports the letter under
 * the finger with touching true; lifting reports it with false.
 */
public class QuickIndexBar extends View {

    public interface OnLetterChangeListener {
        void onLetterChanged(boolean touching, String letter);
    }

    private static final String LETTERS = "☆#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnLetterChangeListener listener;

    public QuickIndexBar(Context context) {
        this(context, null);
    }

    public QuickIndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xff455a64);
        paint.setTextSize(ConvertUtils.sp2px(11));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnTouchLetterChangeListenner(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    private float getCellHeight() {
        // The view height is split into 28 cells; for example, a 560px bar gives 20px cells.
        return (float) getHeight() / LETTERS.length();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellHeight = getCellHeight();
        // ascent is negative and descent positive, so subtracting their mean lowers the baseline
        // until each glyph is centred on its cell's midpoint.
        float offset = (paint.descent() + paint.ascent()) / 2;
        for (int i = 0; i < LETTERS.length(); i++) {
            canvas.drawText(LETTERS.substring(i, i + 1), getWidth() / 2f, cellHeight * i + cellHeight / 2 - offset, paint);
        }
    }

    /**
     * The letter whose cell holds y, clamped to the first and last cells.
     */
    private String getLetterAt(float y) {
        // Example with 20px cells: y = 65 gives index 3, which is B; y = -5 truncates to 0, which
        // is ☆; y = 600 gives 30, clamped to 27, which is Z.
        int index = (int) (y / getCellHeight());
        index = Math.max(0, Math.min(LETTERS.length() - 1, index));
        return LETTERS.substring(index, index + 1);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            int action = event.getActionMasked();
            boolean touching = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
            listener.onLetterChanged(touching, getLetterAt(event.getY()));
        }
        // Returns true even with no listener, so the view keeps receiving the rest of each
        // gesture.
        return true;
    }
}
