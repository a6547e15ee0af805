/*
 * Draws the game onto a plain View that fills the given parent, with no SurfaceHolder in use. On
 * every draw the view passes its canvas to the listener, first to onPreDraw and then to onDraw.
 * The first draw calls surfaceCreated itself. That sets m_inited and queues MainActivity.init to
 * run after the draw. Callers request frames through invalidate, and setBackground swaps the
 * view's backdrop.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import net.garvavex.zombieDefense.ui.AnimationFrame;
import net.garvavex.zombieDefense.ui.GLHelper;

public class GameSurface implements SurfaceHolder.Callback {
    public static interface OnDrawListener {
        public void onPreDraw(Canvas canvas);
        public boolean onDraw(Canvas canvas);
        public void onDrawHud(Canvas canvas);
    }

    private final View m_canvasView;
    private final GLHelper m_helper;
    private final OnDrawListener m_onDrawListener;
    private final View m_hud;
    private final Paint m_bitmapPaint;
    private AnimationFrame m_backgroundFrame;
    private Bitmap m_backgroundBitmap;
    /**
     * Set by surfaceCreated and never cleared, so only the first draw triggers the init hand-off.
     */
    private boolean m_inited;

    public GameSurface(Context context, ViewGroup parent, OnDrawListener listener, Paint bitmapPaint) {
        m_onDrawListener = listener;
        m_bitmapPaint = bitmapPaint;

        m_helper = null;
        m_hud = null;
        m_canvasView = new View(context){
            public void draw(Canvas canvas) {
                super.draw(canvas);
                if( !m_inited ) {
                    // There is no real surface here, so the holder is null. surfaceCreated never
                    // reads it.
                    GameSurface.this.surfaceCreated(null);
                }
                m_onDrawListener.onPreDraw(canvas);
                m_onDrawListener.onDraw(canvas);
            }
        };
        // FILL_PARENT on both axes makes the drawing view cover the whole parent it is added to.
        m_canvasView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        parent.addView(m_canvasView);
        m_canvasView.setDrawingCacheEnabled(false);
    }

    public void invalidateHud() {
        if (m_hud != null) {
            m_hud.setVisibility(View.VISIBLE);
            m_hud.invalidate();
        }
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        m_inited = true;
        
        // Posting defers init until the current draw has returned. The view's context must be a
        // MainActivity, or the cast throws when the runnable runs.
        m_canvasView.post(new Runnable(){
            public void run() {
                ((MainActivity)m_canvasView.getContext()).init();
            }
        });
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void invalidate() {
        // postInvalidate can be called from a thread other than the UI thread. The redraw it
        // schedules calls the listener again through draw.
        m_canvasView.postInvalidate();
    }

    public void setBackground(Bitmap backgroundBitmap, Drawable backgroundDrawable) {
        // A non-null drawable becomes the view's background, and the other fields are left alone.
        // With null, the view falls back to opaque black, keeps the given bitmap and releases any
        // previous background frame before dropping it.
        m_canvasView.setBackgroundDrawable(backgroundDrawable);
        if (backgroundDrawable == null) {
            m_canvasView.setBackgroundColor(0xFF000000);
            m_backgroundBitmap = backgroundBitmap;
            if (m_backgroundFrame != null)
                m_backgroundFrame.release();
            m_backgroundFrame = null;
        }
    }

    public void onHide() {
    }

    public void onShow() {
    }
}
