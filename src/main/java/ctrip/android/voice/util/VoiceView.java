/*
 * Draws a translucent blue circle at the centre of the view, only while in the listening state,
 * with the current volume level as its radius. A small state machine of idle, listening and
 * recognizing drives it. Every state change resets the level to zero, marks the optional mic image
 * as selected only when listening, and redraws.
 */
package ctrip.android.voice.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the voice drawer's input volume: a circle whose radius follows the level while listening.
 */
public class VoiceView extends View {
    private static final int STATE_IDLE = 0;
    private static final int STATE_LISTENING = 1;
    private static final int STATE_RECOGNIZING = 2;

    private final VolumeLevel volumeLevel = new VolumeLevel();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ImageView micImageView;
    private int state = STATE_IDLE;

    public VoiceView(Context context) {
        super(context);
        paint.setColor(Color.argb(160, 0, 134, 246));
    }

    public void setMicImageView(ImageView micImageView) {
        this.micImageView = micImageView;
    }

    public void reset() {
        setState(STATE_IDLE);
    }

    public void startListening() {
        setState(STATE_LISTENING);
    }

    public void startRecognizing() {
        setState(STATE_RECOGNIZING);
    }

    /**
     * The level is stored in any state, but a redraw is requested only while listening, because
     * onDraw draws nothing in the other states.
     */
    public void setVolume(int volume) {
        volumeLevel.setLevel(volume);
        if (state == STATE_LISTENING) {
            invalidate();
        }
    }

    private void setState(int state) {
        this.state = state;
        // Clearing the level here means a new listening session starts from a zero-radius circle,
        // not from the last volume heard.
        volumeLevel.setLevel(0);
        if (micImageView != null) {
            micImageView.setSelected(state == STATE_LISTENING);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (state == STATE_LISTENING) {
            // Whatever getLevel returns is used directly as the radius in pixels.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, volumeLevel.getLevel(), paint);
        }
    }
}
