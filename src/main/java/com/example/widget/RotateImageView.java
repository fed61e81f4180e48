/*
 * Shows the image as a circle and spins it around the view's centre while a background thread
 * runs. onMeasure stores the size, centre and radius. onDraw rebuilds a BitmapShader whenever the
 * drawable changes, then fills a circle rotated by the current angle. start() derives the sleep
 * per step from the duration and launches RotateThread, which advances the angle and posts a
 * redraw after each sleep. stop() ends that thread and resets the angle unless setFillAfter(true)
 * was called. setDuration must come before start() to take effect.
 */
package com.example.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class RotateImageView extends AppCompatImageView {
    private RotateThread mThread;
    /**
     * Shared between the UI thread and RotateThread: stop() sets it and run() clears it when it
     * begins.
     */
    private boolean stopThread;
    /**
     * Milliseconds slept per step, the duration divided by 360.
     */
    private float rotateTime;
    /**
     * Degrees added to the angle on each step.
     */
    private float rotateOffset;

    private int mWidth;
    private int mHeight;
    private int midWidth;
    private int midHeight;
    private int radius;

    private  int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;
    private long durationMillis;
    private BitmapShader mBitmapShader;
    private Drawable mDrawable = null;
    private Matrix mDrawMatrix = null;
    private Paint mBitmapPaint;
    private boolean fillAfter;
    /**
     * Written by RotateThread and read by onDraw as the rotation angle.
     */
    private float degrees = 0;

    public RotateImageView(Context context) {
        super(context);
        this.mBitmapPaint = new Paint();
        this.mBitmapPaint.setAntiAlias(true);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mBitmapPaint = new Paint();
        this.mBitmapPaint.setAntiAlias(true);
    }
    public RotateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mBitmapPaint = new Paint();
        this.mBitmapPaint.setAntiAlias(true);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // The drawable is compared by identity, so setting a new drawable makes the shader be
        // rebuilt.
        if(mDrawable == null || mDrawable != getDrawable()){
            mDrawable = getDrawable();
            mDrawMatrix = getImageMatrix();
            if(mDrawMatrix != null && mDrawable != null){
                // CLAMP repeats the edge pixels past the bitmap. The image matrix places the
                // bitmap the same way the view's scale type would.
                mBitmapShader = new BitmapShader(drawableToBitamp(mDrawable), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                mBitmapShader.setLocalMatrix(mDrawMatrix);
                mBitmapPaint.setShader(mBitmapShader);
            }
        }
        if (mDrawable != null) {
            // With no matrix and no top or left padding, the drawable is drawn plainly, neither
            // rotated nor cut to a circle.
            if(mDrawMatrix == null && mPaddingTop == 0 && mPaddingLeft == 0){
                mDrawable.draw(canvas);
            }else{
                int saveCount = canvas.getSaveCount();
                canvas.save();
                // Turns the canvas about the centre; restoreToCount then undoes the turn for later
                // drawing.
                canvas.rotate(degrees, midWidth, midHeight);
                canvas.drawCircle(midWidth, midHeight, radius, mBitmapPaint);
                canvas.restoreToCount(saveCount);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //测量自己的宽高
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        //中心点的坐标
        midWidth = mWidth/2;
        midHeight = mHeight /2;
        //设置圆形的半径为：宽和高较短的那个一半
        radius = Math.min(midWidth, midHeight);

        this.mPaddingLeft = getPaddingLeft();
        this.mPaddingTop = getPaddingTop();
        this.mPaddingRight = getPaddingRight();
        this.mPaddingBottom = getPaddingBottom();
    }

    private Bitmap drawableToBitamp(Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            bitmap = bd.getBitmap();
        } else {
            // A drawable with no intrinsic size, such as a colour, reports -1; one pixel of it is
            // stretched over the circle.
            int w = Math.max(drawable.getIntrinsicWidth(), 1);
            int h = Math.max(drawable.getIntrinsicHeight(), 1);
            // Drawables that are not bitmaps are drawn into a new ARGB bitmap of their own size.
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public void setFillAfter(boolean fillAfter) {
        this.fillAfter = fillAfter;
    }

    public void setDuration(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    public void start() {
        if (mThread == null) {
            mThread = new RotateThread();

        }
        if (durationMillis == 0) {
            // An unset duration becomes 10000 ms.
            durationMillis = 10000;
        }

        // With 10000 ms this gives about 27.78 ms, which the thread sleeps as 27 ms. At 0.2
        // degrees per step, a full turn takes 1800 steps, so at least 48.6 seconds.
        rotateTime = durationMillis / 360.0f;
        rotateOffset = 0.2f;
        // A Thread can be started only once. stop() sets mThread to null, so the next start()
        // builds a new thread; a start() while it already turns leaves it turning.
        if (mThread.getState() == Thread.State.NEW) {
            mThread.start();
        }
    }

    public void stop() {
        stopThread = true;
        if (mThread != null) {
            mThread.interrupt();
            if (!fillAfter) {
                // With fillAfter set, the image stays at the angle where it stopped.
                degrees = 0;
            }
            // Redraws so that the reset angle is shown.
            invalidate();
        }
        mThread = null;
    }
    class RotateThread extends Thread {
        @Override
        public void run() {
            super.run();
            stopThread = false;
            while (true) {
                if (stopThread)
                    return;
                try {
                    degrees += rotateOffset;
                    // The cast drops the fractional milliseconds.
                    Thread.sleep((int) rotateTime);
                    // Called from this background thread, so the redraw is posted to the UI
                    // thread.
                    postInvalidate();
                } catch (InterruptedException e) {
                    // stop() interrupts this thread. Ending here stops it even when a thread
                    // started since has already cleared stopThread.
                    return;
                }

            }
        }
    }
}
