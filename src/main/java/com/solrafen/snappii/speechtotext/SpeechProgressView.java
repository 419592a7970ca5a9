/*
 * Draws five rounded bars that show the dictation state from two flags. While playing and not
 * speaking, the bars follow a sine wave and the view redraws itself every FRAME_MS. While
 * speaking, their heights come from onRmsChanged levels. When stopped, every level is 0, so each
 * bar is drawn at its minimum height. The caller drives the states in the order play(),
 * onBeginningOfSpeech(), onRmsChanged() any number of times, onEndOfSpeech(), stop().
 */
package com.solrafen.snappii.speechtotext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Five rounded bars that show the dictation state: they ripple while waiting, follow the voice
 * level while the user speaks, and lie flat when stopped.
 */
public class SpeechProgressView extends View {
    private static final int BARS = 5;
    private static final int[] COLORS = {0xFF3489EC, 0xFFF4C52C, 0xFF52B454, 0xFFEB4C3E, 0xFF3489EC};
    /**
     * RMS values in dB are clamped to the range -2 to 10 before being scaled to 0 to 1.
     */
    private static final float MIN_RMS = -2f;
    private static final float MAX_RMS = 10f;
    /**
     * A 40 ms delay between frames gives about 25 redraws a second while waiting.
     */
    private static final long FRAME_MS = 40;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float[] levels = new float[BARS];
    private boolean playing;
    private boolean speaking;
    private long startTime;

    public SpeechProgressView(Context context) {
        super(context);
    }

    public SpeechProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resetting startTime starts the wave from phase 0.
     */
    public void play() {
        playing = true;
        speaking = false;
        startTime = System.currentTimeMillis();
        invalidate();
    }

    public void stop() {
        playing = false;
        speaking = false;
        for (int i = 0; i < BARS; i++) {
            levels[i] = 0f;
        }
        invalidate();
    }

    public void onBeginningOfSpeech() {
        speaking = true;
    }

    public void onRmsChanged(float rmsdB) {
        if (!playing || !speaking) {
            return;
        }
        // For example, 4 dB gives (4 + 2) / 12 = 0.5, while -5 dB clamps to 0 and 15 dB clamps to
        // 1.
        float level = (Math.max(MIN_RMS, Math.min(MAX_RMS, rmsdB)) - MIN_RMS) / (MAX_RMS - MIN_RMS);
        // The middle bar follows the level fully, the outer ones less.
        for (int i = 0; i < BARS; i++) {
            // BARS / 2 is 2, so the weights are 0.5, 0.75, 1, 0.75 and 0.5 from left to right.
            float weight = 1f - Math.abs(i - BARS / 2) * 0.25f;
            levels[i] = level * weight;
        }
        invalidate();
    }

    /**
     * playing stays true, so the view goes back to the waiting wave, and resetting startTime
     * restarts its phase.
     */
    public void onEndOfSpeech() {
        speaking = false;
        startTime = System.currentTimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // Each bar takes half of a slot that is width / 5 wide. With a width of 200, barWidth is
        // 20.
        float barWidth = width / (BARS * 2f);
        // The minimum height equals the bar width, so a bar at level 0 with corner radius barWidth
        // / 2 is drawn as a circle.
        float minHeight = barWidth;
        long elapsed = System.currentTimeMillis() - startTime;
        for (int i = 0; i < BARS; i++) {
            float level = levels[i];
            if (playing && !speaking) {
                // waiting: a slow wave runs across the bars
                level = 0.15f * (1f + (float) Math.sin(elapsed / 150.0 + i * 0.9));
            }
            float barHeight = minHeight + level * (height - minHeight);
            // Each bar is offset by half a bar inside its slot. With barWidth 20, bar 0 spans 10
            // to 30 and bar 1 spans 50 to 70.
            float left = barWidth * (i * 2 + 0.5f);
            // The top and bottom are set so that the bar is centred vertically in the view.
            rect.set(left, (height - barHeight) / 2f, left + barWidth, (height + barHeight) / 2f);
            paint.setColor(isEnabled() ? COLORS[i] : Color.GRAY);
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint);
        }
        if (playing && !speaking) {
            // Only the waiting wave schedules its own next frame. While speaking, redraws come
            // only from onRmsChanged.
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
