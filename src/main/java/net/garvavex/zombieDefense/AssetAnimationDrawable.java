/*
 * Loads a sprite-sheet image from the app's assets and plays it as a looping frame animation
 * inside a Drawable. The constructor decodes the sheet and works out each cell's size from the
 * frame and column counts. start() calls run(), which picks the frame from elapsed time, moves the
 * source rectangle to that cell, invalidates, and reschedules itself through the Drawable
 * callback. stop() and clean() unschedule it, and clean() also recycles the bitmap. draw() scales
 * the current cell into the drawable's bounds.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class AssetAnimationDrawable extends Drawable implements Runnable
{
	private final Bitmap m_bitmap;
	private final Paint m_bitmapPaint;
	private final int m_width;
	private final int m_height;
	private final int m_duration;
	private final int m_frames;
	private final int m_columns;
	private long m_lastUpdate;
	private int m_frame;
	private Rect m_frameRect;
	
	public AssetAnimationDrawable(Context context, String assetName, int frames, int columns, int fps) throws IOException
	{
		super();
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha, which matches getOpacity()
		// reporting OPAQUE.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inSampleSize = 1;
		
		// Loop while we possibly get OutOfMem exception 
		while (true)
		{
			// Each OutOfMemoryError doubles inSampleSize (1, 2, 4, ...), so each retry decodes at
			// half the previous resolution. The loop ends only when decodeStream returns, and its
			// result may be null.
			try (InputStream stream = context.getResources().getAssets().open(assetName))
			{
				bitmap = BitmapFactory.decodeStream(stream, null, options);
				break;
			}
			catch (OutOfMemoryError memError)
			{
				// May be retried with lower sample size
				options.inSampleSize *= 2;
				Log.e("ZombieDefense", "Got error trying to create asset drawable");
				LowMemoryManager.onLowMemory();
			}
		}
		
		m_bitmapPaint = new Paint();
		m_bitmapPaint.setFilterBitmap(true);

		m_bitmap = bitmap;
		// A failed decode leaves every size at zero. start(), stop() and clean() all check the
		// bitmap, so start() never reaches run() with zero frames.
		if (m_bitmap == null)
		{
			m_width = 0;
			m_height = 0;
			m_duration = 0;
			m_frames = 0;
			m_columns = 0;
		}
		else
		{
			m_columns = columns;
			// Example: an 800x600 sheet with 10 frames in 4 columns gives ceil(10/4) = 3 rows, so
			// each cell is 200x200. A sampled-down decode shrinks the cells to match.
			m_width = m_bitmap.getWidth() / m_columns;
			m_height = m_bitmap.getHeight() / (int)Math.ceil((double)frames / columns);
			// Integer milliseconds per frame, so 12 fps gives 83 ms.
			m_duration = 1000 / fps; 
			m_frames = frames;
			m_frame = 0;
			m_frameRect = new Rect(0, 0, m_width, m_height);
			m_lastUpdate = SystemClock.uptimeMillis();
		}
	}
	
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Releases the bitmap if the owner never called clean().
		clean();
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (m_bitmap != null)
			canvas.drawBitmap(m_bitmap, m_frameRect, copyBounds(), m_bitmapPaint);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha)
	{
		m_bitmapPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		m_bitmapPaint.setColorFilter(cf);
	}

	@Override
	public int getIntrinsicWidth()
	{
		return m_width;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return m_height;
	}

	@Override
	public void run()
	{
		long curTime = SystemClock.uptimeMillis();
		if (curTime - m_lastUpdate >= m_duration)
		{
			// Skips ahead by whole elapsed frame periods and wraps modulo the frame count.
			// Example: 83 ms frames with 250 ms elapsed advance 3 frames. Setting the last update
			// to now drops the leftover 1 ms.
			m_frame = (m_frame + (int)((curTime - m_lastUpdate) / m_duration)) % m_frames;
			m_lastUpdate = curTime;
			// Example: frame 5 with 4 columns and 200x200 cells lands in column 1, row 1, so the
			// cell starts at (200, 200).
			int x = (m_frame % m_columns) * m_width;
			int y = (m_frame / m_columns) * m_height;
			m_frameRect = new Rect(x, y, x + m_width, y + m_height);
			invalidateSelf();
		}
		// Reschedules even when no frame changed, so the chain continues until unscheduleSelf is
		// called.
		scheduleSelf(this, curTime + m_duration);
	}

	public void start()
	{
		if (m_bitmap != null)
			run();
	}

	public void stop()
	{
		if (m_bitmap != null)
			unscheduleSelf(this);
	}
	
	public void clean()
	{
		if (m_bitmap != null)
		{
			stop();
			if (m_bitmap != null && !m_bitmap.isRecycled())
				m_bitmap.recycle();
		}
	}
}
