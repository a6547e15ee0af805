/*
 * Draws one spell button on a canvas and tracks its cooldown and charge count. A caller is
 * expected to call update each frame, which turns the time since cooldown was called into a fill
 * fraction m_percent. It then calls draw, which picks the locked, no-charges, disabled, full or
 * partly filled image from that fraction and the charge count. hitTest reads the same state to
 * decide whether a touch counts, and setVisible resets the cooldown state.
 */
package net.garvavex.zombieDefense;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import net.garvavex.monoHelper.PointF;
import net.garvavex.zombieDefense.businessLogic.GameTime;

public class SpellButton {
    private final Bitmap m_normalImage;
    private final Bitmap m_disabledImage;
    private final Bitmap m_lockedImage;
    private final Bitmap m_noChargesImage;
    private final Rect m_rect;
    private final String m_tag;
    private final float m_textX;
    private final float m_textY;
    private boolean m_visible;
    /**
     * Cooldown progress from 0 (just started) to 1 (ready); update clamps it to 1 when the
     * cooldown ends.
     */
    private float m_percent;
    private long m_cooldownStart;
    private int m_cooldownValue;
    private int m_charges;
    private int m_maxCharges;

    public void setCharges(int charges) { m_charges = charges; }
    public int getCharges() { return m_charges; }
    public void setMaxCharges(int maxCharges) { m_maxCharges = maxCharges; }
    public int getMaxCharges() { return m_maxCharges; }

    /**
     * Showing or hiding the button also cancels any running cooldown, so the button comes back
     * ready.
     */
    public void setVisible(boolean visible) {
        m_visible = visible;
        m_percent = 1;
        m_cooldownValue = 0;
    }

    public String getTag() { return m_tag; }

    public PointF getTopLeft() { return new PointF(m_rect.left, m_rect.top); }
    public PointF getTopRight() { return new PointF(m_rect.right, m_rect.top); }

    public SpellButton(Bitmap normalImage, Bitmap disabledImage, Bitmap lockedImage,
                       Bitmap noChargesImage, Rect rect, float density, String tag) {
        m_normalImage = normalImage;
        m_disabledImage = disabledImage;
        m_lockedImage = lockedImage;
        m_noChargesImage = noChargesImage;
        m_rect = rect;
        m_tag = tag;
        // Anchor of the charges text, 5 density units in from the right edge and 6 up from the
        // bottom; draw subtracts the text width so the text ends at this x.
        m_textX = m_rect.right - 5 * density;
        m_textY = m_rect.bottom - 6 * density;
        m_charges = 0;
        m_percent = 1;
    }

    public void draw(Canvas canvas, Paint bitmapPaint, Paint shadowPaint, Paint textPaint) {
        if(!m_visible)
            canvas.drawBitmap(m_lockedImage, m_rect.left, m_rect.top, bitmapPaint);
        else {
            // With no charges the no-charges image is used even while a cooldown is running.
            if (m_percent <= 0 || m_charges == 0) {
                if (m_charges == 0)
                    canvas.drawBitmap(m_noChargesImage, m_rect.left, m_rect.top, bitmapPaint);
                else canvas.drawBitmap(m_disabledImage, m_rect.left, m_rect.top, bitmapPaint);
            }
            else if(m_percent >= 1)
                canvas.drawBitmap(m_normalImage, m_rect.left, m_rect.top, bitmapPaint);
            else{
                // The ready image is revealed from the bottom up: with a 100 px image at m_percent
                // 0.25, coveredHeight is 75, so only the bottom 25 px of the normal image are
                // drawn over the disabled one.
                int coveredHeight = (int)(m_normalImage.getHeight() * (1 - m_percent));

                canvas.drawBitmap(m_disabledImage, m_rect.left, m_rect.top, bitmapPaint);
                canvas.drawBitmap(m_normalImage,
                        new Rect(0, coveredHeight, m_rect.width(), m_rect.height()),
                        new Rect(m_rect.left, m_rect.top + coveredHeight, m_rect.right, m_rect.bottom),
                        bitmapPaint);
            }

            if (m_charges != 0) {
                String text = m_charges + "/" + m_maxCharges;
                float width = textPaint.measureText(text);
                canvas.drawText(text, m_textX - (int) width, m_textY, shadowPaint);
                // The shadow copy is drawn first, then the same text on top of it; this leaves the
                // caller's textPaint set to white.
                textPaint.setColor(Color.WHITE);
                canvas.drawText(text, m_textX - (int) width, m_textY, textPaint);
            }
        }
    }

    public boolean hitTest(float x, float y) {
        // A touch counts only while the button is shown and either the cooldown has finished or no
        // charges are left.
        return m_visible && (m_percent >= 1 || m_charges <= 0) && m_rect.contains((int)x, (int)y);
    }

    public void cooldown(int ms) {
        m_percent = 0;
        m_cooldownStart = GameTime.Now;
        m_cooldownValue = ms;
    }

    /**
     * A cooldown of 2000 started at time 1000 gives m_percent 0.25 at time 1500; once the fraction
     * reaches 1 the cooldown is cleared, so later calls change nothing.
     */
    public void update() {
        if(m_visible && m_cooldownValue != 0) {
            m_percent = (float)(GameTime.Now - m_cooldownStart) / (float)m_cooldownValue;
            if(m_percent >= 1) {
                m_cooldownValue = 0;
                m_percent = 1;
            }
        }
    }
}
