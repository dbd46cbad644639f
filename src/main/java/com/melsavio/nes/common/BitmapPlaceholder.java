/*
 * Draws a 120 by 90 dp RGB_565 bitmap filled with light gray. When the name is not empty, its
 * first character is drawn centered in a darker gray at 32 sp; an empty name leaves the plain
 * background.
 */
package com.melsavio.nes.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.blankj.utilcode.util.ConvertUtils;

public class BitmapPlaceholder {
    public static Bitmap createPlaceholder(String name) {
        Bitmap placeholder = Bitmap.createBitmap(ConvertUtils.dp2px(120), ConvertUtils.dp2px(90), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(placeholder);
        int backgroundColor = 0xfff1f3f6;
        canvas.drawColor(backgroundColor);
        if (name.length() >= 1) {
            Paint paint = new Paint();
            paint.setColor(0xffc5cace);
            paint.setTextSize(ConvertUtils.sp2px(32));
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // For example, with a 270 px tall bitmap, top -90 and bottom 24, the baseline is 135 +
            // 45 - 12 = 168, which centers the text box vertically.
            int baseLineY = (int) (placeholder.getHeight() / 2 - top / 2 - bottom / 2);//基线中间点的y轴计算公式

            canvas.drawText(name.substring(0, 1), placeholder.getWidth() / 2, baseLineY, paint);
        }
        return placeholder;
    }

}
