/*
 * Custom view that paints a background image and, over it, the connection lines between talents of
 * the current tier. Callers add connections with addConnection or remove them all with clean, and
 * each change, like setCurrentTier, calls invalidate to trigger a redraw. The background is
 * fetched in draw at the view's laid-out size. setBackgroundImageResource drops it when the
 * resource changes, so the next draw reloads it.
 */
package net.garvavex.zombieDefense;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TalentsBackView extends View {
    /**
     * Only connections whose tier equals this value are drawn.
     */
    private int m_currentTier;
    private final List<TalentConnection> m_connections = new ArrayList<TalentConnection>();
    private final Paint m_activePaint;
    private final Paint m_inactivePaint;
    /**
     * Resource of the background image; 0 means no background is loaded.
     */
    private int m_resourceId;

    public void setCurrentTier(int currentTier) {
        m_currentTier = currentTier;
        invalidate();
    }

    public TalentsBackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Line width scales with screen width against a 600 px layout, so a 1200 px wide screen
        // draws 10 px lines.
        float density = dm.widthPixels / 600.0f;
        m_activePaint = new Paint();
        m_activePaint.setColor(0xFF3CA428);
        m_activePaint.setStrokeWidth(5 * density);
        m_inactivePaint = new Paint();
        m_inactivePaint.setColor(0xFF7A7A7A);
        m_inactivePaint.setStrokeWidth(5 * density);
        setDrawingCacheEnabled(false);
    }

    public void clean() {
        m_connections.clear();
        invalidate();
    }

    public void addConnection(PointF from, PointF to, boolean active, int tier) {
        m_connections.add(new TalentConnection(from, to, active, tier));
        invalidate();
    }

    public void draw(Canvas canvas) {
        // Loading here rather than in setBackgroundImageResource uses getWidth and getHeight,
        // which are only known after layout.
        if(getBackground() == null && m_resourceId != 0)
            loadDrawable(getWidth(), getHeight());
        // The background is drawn first so the connection lines land on top of it.
        super.draw(canvas);

        for(TalentConnection connection : m_connections)
            connection.draw(canvas, m_activePaint, m_inactivePaint, m_currentTier);
    }

    private void loadDrawable(int width, int height) {
        if(m_resourceId != 0)
            setBackgroundDrawable(((MainActivity)getContext()).getCustomResources().getDrawable(
                    m_resourceId, width, height, true));
    }

    public void setBackgroundImageResource(int resourceId) {
        if(m_resourceId != resourceId) {
            m_resourceId = resourceId;
            // Clearing the background makes the next draw load the new resource.
            setBackgroundDrawable(null);
        }
    }

    private static class TalentConnection {

        private final PointF m_from;
        private final PointF m_to;
        private final boolean m_active;
        private final int m_tier;

        public TalentConnection(PointF from, PointF to, boolean active, int tier) {
            m_from = from;
            m_to = to;
            m_active = active;
            m_tier = tier;
        }

        public void draw(Canvas canvas, Paint activePaint, Paint inactivePaint, int tier) {
            if(tier == m_tier) {
                // Points that differ on both axes are joined by an L shape, first a horizontal run
                // along from.y to to.x, then a vertical run to to.y; points sharing an axis get
                // one straight line.
                if(m_from.x != m_to.x && m_from.y != m_to.y) {
                    // The horizontal segment runs half a stroke past the corner, in its own
                    // direction, so it covers the corner where the vertical segment starts.
                    canvas.drawLine(m_from.x, m_from.y,
                            m_to.x + Math.signum(m_to.x - m_from.x) * activePaint.getStrokeWidth() * 0.5f, m_from.y,
                            m_active ? activePaint :  inactivePaint);
                    canvas.drawLine(m_to.x, m_from.y,
                            m_to.x, m_to.y,
                            m_active ? activePaint :  inactivePaint);
                }
                else
                    canvas.drawLine(m_from.x, m_from.y, m_to.x, m_to.y,
                            m_active ? activePaint :  inactivePaint);
            }
        }
    }
}
