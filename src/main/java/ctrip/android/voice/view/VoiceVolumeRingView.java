/*
 * Draws a filled and outlined circle centred horizontally at centerY, plus a thinner ring that
 * grows outward from it and then pauses. startAnimation drives two loops: a TimeAnimator that
 * calls invalidate on every frame, and a main-looper Handler tick every updateInterval ms that
 * varies volume and advances ringRadius. onDraw only reads the state the tick writes.
 * setBaseCenterY reads baseCircleWidth, so setBaseCircleWidth must be called first. stopAnimation
 * sets volume to -1, which makes onDraw draw nothing, and detaching from the window stops both
 * loops.
 */
package ctrip.android.voice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.TimeAnimator;

import ctrip.business.util.DeviceInfoUtil;
import ctrip.foundation.util.LogUtil;

public class VoiceVolumeRingView extends View {

    private int strokeWidth = 2;
    private TimeAnimator animator = null;
    private Handler handler = null;
    private Runnable animationRunnable = null;
    /**
     * A negative volume makes onDraw skip all circle drawing, so -1 means idle.
     */
    private int volume = -1;
    private int frameCount = 0;
    private int baseCircleWidth = 0;
    private int centerY = 0;

    private long updateInterval = 50;   // 帧数间隔时间
    private long period = 1000;         // 扩散过程持续的时间
    private int ringRadius = 0;         // 扩散的半径
    /**
     * Counts the ticks in the current expand-and-pause cycle, and is reset to 0 when a cycle ends.
     */
    private int elapsedSteps = 0;       // 扩散步骤
    /**
     * Squared each time the ring radius is clamped in onDraw, and set back to 0.9 at the start of
     * each cycle.
     */
    private float alphaFactor = 0.9f;   // 扩散透明衰减因子

    private Paint paint = new Paint();
    private int fillColor;
    private int strokeColor;

    public VoiceVolumeRingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        fillColor = Color.argb(200, 230, 230, 230);
        strokeColor = Color.argb(220, 200, 200, 200);
    }

    public VoiceVolumeRingView(Context context) {
        this(context, null);
    }

    /**
     * 开始播放动画
     */
    public void startAnimation() {
        // 绘制动画控制器
        if (null == animator) {
            animator = new TimeAnimator();
        }
        // Stops any earlier run before a new listener is attached, so two frame loops never
        // overlap.
        animator.cancel();
        animator.setTimeListener(new TimeAnimator.TimeListener() {
            @Override
            public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
                try {
                    invalidate();
                } catch (Exception e) {
                    LogUtil.e("VoiceShowFragment", e);
                }
            }
        });

        // Starting value for the simulated volume that the tick oscillates around.
        volume = 100;
        animator.start();

        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
        }
        if (null == animationRunnable) {
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // 模拟语音音量大小变化
                        long remainder = frameCount % 5;
                        // A tick with remainder 0 leaves volume unchanged, so from 100 the five
                        // ticks give 100, 120, 140, 120, 100, and each five ticks net to zero.
                        // setVolume resets frameCount to 0, which restarts this pattern.
                        if (remainder == 1) {
                            volume = volume + 20;
                        } else if (remainder == 2) {
                            volume = volume + 20;
                        } else if (remainder == 3) {
                            volume = volume - 20;
                        } else if (remainder == 4) {
                            volume = volume - 20;
                        }
                        frameCount++;

                        // 计算扩散
                        elapsedSteps++;
                        // With 50 ms ticks and a 1000 ms period, ticks 1 to 19 grow the ring,
                        // ticks 20 to 49 hide it (radius 0), and tick 50 (2500 ms) starts a new
                        // cycle.
                        long elapsed = elapsedSteps * updateInterval;
                        if (elapsed >= period) {
                            if (elapsed >= 2.5 * period) {
                                ringRadius = 0;
                                elapsedSteps = 0;
                                alphaFactor = 0.9f;
                            } else {
                                ringRadius = 0;
                            }
                        } else {
                            // Number of growth steps per cycle, for example 1000 / 50 = 20.
                            int totalSteps = (int) (period / updateInterval);
                            ringRadius = computeRingRadius(totalSteps, volume, elapsedSteps);
                        }

                        if (null != handler) {
                            // The runnable reposts itself, so the chain runs until its callbacks
                            // are removed from the handler.
                            handler.postDelayed(this, updateInterval);
                        }
                    } catch (Exception e) {
                        LogUtil.e("VoiceShowFragment", e);
                    }
                }
            };
        }
        // One tick chain runs at a time, so a repeated start does not speed the ring up.
        handler.removeCallbacks(animationRunnable);
        handler.postDelayed(animationRunnable, updateInterval);
    }

    /**
     * 停止播放动画
     */
    public void stopAnimation() {
        if (null != animator) {
            animator.cancel();
            animator.removeAllListeners();
        }
        setVolume(-1);
        invalidate();
        if (null != handler) {
            // Removes the pending tick so the self-reposting chain ends.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setVolume(int volume) {
        this.volume = volume;
        this.frameCount = 0;
    }

    public void setBaseCircleWidth(int circleWidth) {
        LogUtil.d("VoiceShowFragment", "circleWidth " + circleWidth + " " + DeviceInfoUtil.getPixelFromDip(80.0F));

        // Widths below 65dp are raised to 65dp.
        if (circleWidth < DeviceInfoUtil.getPixelFromDip(65.0F)) {
            circleWidth = DeviceInfoUtil.getPixelFromDip(65.0F);
        }
        this.baseCircleWidth = circleWidth;
    }

    public void setBaseCenterY(int circleCenterY) {
        LogUtil.d("VoiceShowFragment", "circleCenterY " + circleCenterY + " " + DeviceInfoUtil.getPixelFromDip(34.0F));

        // 距离头部
        if (circleCenterY < DeviceInfoUtil.getPixelFromDip(34.0F)) {
            circleCenterY = DeviceInfoUtil.getPixelFromDip(34.0F);
        }
        // 距离底部
        this.centerY = DeviceInfoUtil.getPixelFromDip(220.0F) - (this.baseCircleWidth / 2 + circleCenterY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (volume < 0) {
            super.onDraw(canvas);
            return;
        }

        // 根据音量计算绘制圆形
        int x = getWidth()/2;
        int y = centerY;
        // Half the base width, plus 35, plus a volume share of centerY. For example, a width of
        // 200, a volume of 120 and a centerY of 460 give 100 + 35 + (int) 9.2 = 144.
        int lvlWidth = this.baseCircleWidth/2 + 35 + (int)(volume/6000f * centerY);    // 扩散圆的半径是基于动态半径的

        if (lvlWidth > y) {
            lvlWidth = y;           // 圆半径不会超过中心点，不然会超出屏幕
        }

        paint.setStyle(Paint.Style.FILL);   // 实心绘制
        paint.setColor(fillColor);
        // The fill and the outline share one radius. The second setColor resets the alpha that the
        // ring branch below may have changed.
        canvas.drawCircle(x, centerY, lvlWidth, paint);
        paint.setStyle(Paint.Style.STROKE);   // 空心绘制
        paint.setColor(strokeColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(x, centerY, lvlWidth, paint);

        if (ringRadius > 0) {           // 计算的扩散半径必须大于0
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            paint.setStrokeWidth(strokeWidth);
            if (ringRadius > y) {
                ringRadius = y;             // 扩散半径不会超过中心点，不然会超出屏幕
                alphaFactor = alphaFactor * alphaFactor;
                // Fades the ring only in the frame where its radius hits the cap, for example 0.9
                // → 0.81 → 0.6561.
                paint.setAlpha((int) (alphaFactor * Color.alpha(strokeColor)));
            }
            canvas.drawCircle(x, centerY, ringRadius, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * @param num 循环总次数
     * @param volume 音量大小
     * @param index 当前循环下标
     * @return 当前扩散半径
     */
    private int computeRingRadius(int num, int volume, int index){
        int startRadius = this.baseCircleWidth/2 + 35 + (int)(volume/6000f * centerY);      // 基于动态半径的扩散
        int endRadius = centerY;                            // 扩散半径
        // Linear growth from the circle edge towards centerY. The integer division truncates the
        // step first, for example (460 - 144) / 20 = 15, so index 10 gives 294.
        return (endRadius - startRadius)/(num) * index + startRadius;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops both loops as stopAnimation does, but leaves volume unchanged.
        if (null != animator) {
            animator.cancel();
            animator.removeAllListeners();
        }
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
