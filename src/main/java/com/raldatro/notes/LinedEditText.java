package com.raldatro.notes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that draws a rule under every text line, and on down to its bottom edge, in the
 * colour given to setLineColor.
 */
public class LinedEditText extends EditText {

    private final Paint paint = new Paint();
    private final Rect rect = new Rect();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    public void setLineColor(int color) {
        paint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // remembered for the next draw; NoteActivity resets it to -1 when it rebuilds the note
        C.textLinesPrev = getLineCount();

        int lineHeight = getLineHeight();
        int rules = Math.max(C.textLinesPrev, getHeight() / lineHeight);
        int baseline = getLineBounds(0, rect);

        for (int i = 0; i < rules; i++) {
            canvas.drawLine(rect.left, baseline + 2, rect.right, baseline + 2, paint);
            baseline += lineHeight;
        }

        super.onDraw(canvas);
    }
}
