/*
 * Stand-in for the AudioRecordView visualizer library (com.visualizer.amplitude), which no reachable
 * registry serves: keeps the amplitudes it is given and draws each as a bar, newest on the right.
 */
package com.visualizer.amplitude;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the amplitudes given to update() and draws each as a fixed red bar, 6 pixels wide with
 * 3-pixel gaps, without reading the chunk colour and size layout attributes that the real library
 * reads.
 */
public class AudioRecordView extends View {
    private static final float MAX_AMPLITUDE = 32767f;
    private static final float BAR_WIDTH = 6f;
    private static final float BAR_GAP = 3f;

    private final List<Integer> amplitudes = new ArrayList<>();
    private final Paint paint = new Paint();

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    public void update(int amplitude) {
        amplitudes.add(amplitude);
        int fits = (int) (getWidth() / (BAR_WIDTH + BAR_GAP));
        while (fits > 0 && amplitudes.size() > fits) {
            amplitudes.remove(0);
        }
        invalidate();
    }

    public void recreate() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float middle = getHeight() / 2f;
        float x = getWidth() - amplitudes.size() * (BAR_WIDTH + BAR_GAP);
        for (int amplitude : amplitudes) {
            float half = Math.max(1f, Math.min(1f, amplitude / MAX_AMPLITUDE) * middle);
            canvas.drawRect(x, middle - half, x + BAR_WIDTH, middle + half, paint);
            x += BAR_WIDTH + BAR_GAP;
        }
    }
}
