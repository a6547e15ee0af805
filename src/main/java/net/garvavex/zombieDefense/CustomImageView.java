/*
 * View that shows the image named by its android:src attribute as its background, loading it
 * lazily and dropping it under memory pressure. The image is fetched in onDraw at the view's
 * current size through MainActivity's CustomResources. onLowMemory clears the background of a
 * hidden view, and the next draw reloads it. The attribute constructors register the view with
 * LowMemoryManager under its toString() key, and finalize unregisters it.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class CustomImageView extends View implements LowMemoryManager.LowMemoryReceiver
{
	private int m_resourceId;
	private String m_assetId;
	
	/**
	 * This constructor reads no src attribute and does not register with LowMemoryManager.
	 */
	public CustomImageView(Context context)
	{
		super(context);
	}
	
	public CustomImageView(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// Returns 0 when the attribute is absent, which makes loadDrawable do nothing.
		m_resourceId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		LowMemoryManager.registerReceiver(toString(), this);
		setDrawingCacheEnabled(false);
	}

	protected void finalize() throws Throwable
	{
		setBackgroundDrawable(null);
		LowMemoryManager.unregisterReceiver(toString());
		super.finalize();
	}

	public CustomImageView(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		m_resourceId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		LowMemoryManager.registerReceiver(toString(), this);
		setDrawingCacheEnabled(false);
	}
	
	private void loadDrawable(int width, int height)
	{
		if (m_resourceId == 0 && m_assetId == null)
			return;
			
		if (m_resourceId != 0)
			setBackgroundDrawable(((MainActivity)getContext()).getCustomResources().getDrawable(m_resourceId, width, height, true));
		else if (m_assetId != null)
			setBackgroundDrawable(((MainActivity)getContext()).getCustomResources().getAssetDrawable(m_assetId, width, height, true));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getBackground() == null && (m_resourceId != 0 || m_assetId != null))
			loadDrawable(getWidth(), getHeight());
		
		super.onDraw(canvas);
	}
	
	public void onLowMemory()
	{
		if (getBackground() == null)
			return;
		
		View parent = (View)getParent();
		// && binds tighter than ||, so the background is cleared when this view is not visible, or
		// when the parent exists, is not visible, and has no animation still running.
		if (getVisibility() != View.VISIBLE || parent != null && parent.getVisibility() != View.VISIBLE
				&& (parent.getAnimation() == null || parent.getAnimation().hasEnded()))
		{
			setBackgroundDrawable(null);
			Log.d("ZombieDefense", "Cleaned drawable " + (m_resourceId == 0 ? m_assetId : m_resourceId));
		}
	}
}
