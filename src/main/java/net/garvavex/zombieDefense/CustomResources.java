/*
 * Loads bitmaps for resource ids or asset names at a requested size and shares them through a
 * cache. The cache holds weak references to each drawable's ConstantState. A cache hit returns a
 * new drawable built from the same state; a miss, or a state that has been collected, loads the
 * bitmap through Utils and stores it. purgeDrawable recycles a cached bitmap and removes its
 * entry.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CustomResources
{
	private final Context m_context;
	/**
	 * Keys are boxed Integer resource ids or String asset names. Weak references let collected
	 * states disappear, while their map entries stay until re-requested or purged.
	 */
	private final HashMap<Object, Reference<Drawable.ConstantState>> m_drawableCache;
	
	public CustomResources(Context context)
	{
		m_context = context;
		m_drawableCache = new HashMap<Object, Reference<Drawable.ConstantState>>();
	}
	
	public Drawable getDrawable(int resourceId, int requestedWidth, int requestedHeight, boolean keepProportions)
	{
		return getDrawable(resourceId, requestedWidth, requestedHeight, null, keepProportions);
	}
	
	public Drawable getDrawable(int resourceId, int requestedWidth, int requestedHeight, Bitmap.Config bitmapConfig, boolean keepProportions)
	{
		Drawable result = null;
		Log.d("ZombieDefense", "Request for drawable " + resourceId + ", size " + requestedWidth + "x" + requestedHeight);
		// The requested size is not part of the key, so a hit returns whatever size was loaded
		// first.
		Reference<Drawable.ConstantState> state = m_drawableCache.get(resourceId);
		if (state == null || state.get() == null)
		{
			Bitmap bitmap = Utils.loadResourceBitmap(m_context, resourceId, requestedWidth, requestedHeight, bitmapConfig, keepProportions);
			// A failed load returns null and caches nothing.
			if (bitmap != null)
			{
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				result = bitmapDrawable;
				state = new WeakReference<Drawable.ConstantState>(bitmapDrawable.getConstantState());
				m_drawableCache.put(resourceId, state);
			}
		}
		else
			result = state.get().newDrawable();
		return result;
	}
	
	public Drawable getAssetDrawable(String assetId, int requestedWidth, int requestedHeight, boolean keepProportions)
	{
		return getAssetDrawable(assetId, requestedWidth, requestedHeight, null, keepProportions);
	}
	
	public Drawable getAssetDrawable(String assetId, int requestedWidth, int requestedHeight, Bitmap.Config bitmapConfig, boolean keepProportions)
	{
		Drawable result = null;
		Log.d("ZombieDefense", "Request for assets drawable " + assetId + ", size " + requestedWidth + "x" + requestedHeight);
		Reference<Drawable.ConstantState> state = m_drawableCache.get(assetId);
		if (state == null || state.get() == null)
		{
			Bitmap bitmap = Utils.loadAssetBitmap(m_context, assetId, requestedWidth, requestedHeight, bitmapConfig, keepProportions);
			if (bitmap != null)
			{
				BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
				result = bitmapDrawable;
				state = new WeakReference<Drawable.ConstantState>(bitmapDrawable.getConstantState());
				m_drawableCache.put(assetId, state);
			}
		}
		else
			result = state.get().newDrawable();
		return result;
	}
	
	public void purgeDrawable(Object id)
	{
		Reference<Drawable.ConstantState> state = m_drawableCache.get(id);
		if (state != null && state.get() != null)
		{
			// A new drawable is created only to reach the shared bitmap. Recycling it affects
			// every drawable built from this state.
			BitmapDrawable bitmapDrawable = (BitmapDrawable)state.get().newDrawable();
			bitmapDrawable.getBitmap().recycle();
		}
		m_drawableCache.remove(id);
		Log.d("ZombieDefense", "Removing drawable " + id);
	}
}
