package net.garvavex.zombieDefense.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.garvavex.zombieDefense.Utils;
import net.garvavex.zombieDefense.content.SpriteAtlasReader;

/**
 * Holds up to AnimationType.MAX animations of one sprite kind; bitmaps are built in load and freed
 * in release.
 */
public class AndroidSpriteTemplate {

	public float getScale()
	{
		return m_scale;
	}

	public String getId()
	{
		return m_id;
	}

	public float getCollisionX()
	{
		return m_collisionX;
	}

	public float getCollisionY()
	{
		return m_collisionY;
	}

	public AndroidAnimation getAnimation(int index)
	{
		return m_animations[index];
	}

	public AndroidSpriteTemplate(String id, float scale, float collisionX, float collisionY, int detail) {
		m_id = id;
		m_scale = scale;
		m_collisionX = collisionX;
		m_collisionY = collisionY;
		m_detail = detail;
	}

	/**
	 * 
	 * @param context
	 *            Android execution context
	 * @param animationId
	 *            One of AnimationType values
	 * @param resourceId
	 *            Resource descriptor
	 * @param frameCount
	 *            Number of frames in given animation
	 * @param speed
	 *            Speed of animation in frames per second
	 * @param pivotX
	 *            Animation pivot point X from 0 to 1
	 * @param pivotY
	 *            Animation pivot point Y from 0 to 1
	 */
	public void registerAnimation(Context context, final int animationId, String resourceId, int frameCount, float speed, float pivotX, float pivotY) {
		final SpriteAtlasReader.SpriteAtlas spriteAtlas;
		// try loading atlas file first
		final byte[] atlasData = Utils.loadBinaryAsset(context, resourceId + ".bin");
		if (atlasData == null)
		{
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inScaled = false;
			options.inJustDecodeBounds = true; // yes, this is just needed to get image sizes
			// double the sample size for every halving of the scale
			float nscale = m_scale;
			while (nscale <= 0.5f) {
				nscale *= 2.0f;
				options.inSampleSize *= 2;
			}
			// Load scaled sized bitmap
			try (InputStream stream = context.getResources().getAssets().open(resourceId + ".png"))
			{
				BitmapFactory.decodeStream(stream, null, options);
			}
			catch (Exception ex)
			{
				Log.e("ZombieDefense", "Failed to register animation " + resourceId);
				ex.printStackTrace();
				return;
			}
			// Frame sizes are multiplied back by the sample size so they are in original image
			// pixels like atlas data.
			final int width = options.outWidth / frameCount * options.inSampleSize;
			final int height = options.outHeight * options.inSampleSize;
			final SpriteAtlasReader.SpriteData[] atlasSprites = new SpriteAtlasReader.SpriteData[frameCount];
			for (int i = 0, x = 0; i < frameCount; i++, x += width)
			{
				atlasSprites[i] = new SpriteAtlasReader.SpriteData(x, 0, width, height, 0, 0, null, -1);
			}
			spriteAtlas = new SpriteAtlasReader.SpriteAtlas(atlasSprites, width, height, 1f);
		}
		else
		{
			spriteAtlas = parseBinary(atlasData);
		}
		int mainBitmapFrameCount = spriteAtlas.getSprites().length;
		// A still image needs only one frame.
		if (speed == 0) mainBitmapFrameCount = 1; // a still image uses only its first frame

		Log.d("ZombieDefense", "Got " + mainBitmapFrameCount + " frames from atlas");
		// store animation for later
		m_animations[animationId] = new AndroidAnimation(animationId, spriteAtlas, resourceId, speed, mainBitmapFrameCount, m_scale, pivotX, pivotY);
	}

	public void load(Context context) {
		boolean loaded = false;
		final Paint bitmapPaint = new Paint();
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(false);
		for (final AndroidAnimation a : m_animations) {
			if (a != null && !a.isLoaded()) {
				if (!loaded) {
					Log.d("ZombieDefense", "Loading sprite template " + m_id);
					loaded = true;
				}
				final int frameCount = a.getFrameCount();
				// With little memory, long animations keep only the even frames; 13 frames become
				// 7.
				final boolean useHalfFrames = (frameCount > 11 && Utils.isLowMemory);
				if (useHalfFrames)
					Log.d("ZombieDefense", "Using half frames for " + m_id);
				final AnimationFrame frames[] = new AnimationFrame[useHalfFrames ? frameCount / 2 + frameCount % 2 : frameCount];
				// load bitmap strip & refine loading parameters
				// we will use that to extract all frames
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// Zero detail uses 4-bit channels to halve the bitmap memory.
				options.inPreferredConfig = (m_detail > 0) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444;
				int inSampleSize = options.inSampleSize = 1;
				options.inScaled = false;
				// double the sample size for every halving of the scale
				float nscale = m_scale;
				final String resourceId = a.getResourceId();
				while (nscale <= 0.5f) {
					nscale *= 2.0f;
					inSampleSize = options.inSampleSize *= 2;
				}
				// now load main bitmap to extract frames from
				Bitmap bitmap;
				// Load scaled sized bitmap
				try (InputStream stream = context.getResources().getAssets().open(resourceId + ".png"))
				{
					bitmap = BitmapFactory.decodeStream(stream, null, options);
				}
				catch (Exception ex)
				{
					Log.e("ZombieDefense", "Failed to register animation " + resourceId);
					ex.printStackTrace();
					// A failed image stops loading of every later animation too; they stay
					// unloaded.
					return;
				}
				if (bitmap == null) {
					Log.e("ZombieDefense", "Asked to register invalid animation " + resourceId);
					return;
				}

				for (int i = 0; i < frameCount; i++) {
					if (!useHalfFrames || i % 2 == 0)
					{
						final SpriteAtlasReader.SpriteData sprite = a.getSpriteAtlas().getSprites()[i];
						// Atlas coordinates are in original pixels, so they are divided by the
						// sample size to match the decoded bitmap.
						final Rect source = new Rect(sprite.X / inSampleSize, sprite.Y / inSampleSize, (sprite.X + sprite.Width) / inSampleSize, (sprite.Y + sprite.Height) / inSampleSize);
						final int width = (int)(m_scale * sprite.Width);
						final int height = (int)(m_scale * sprite.Height);
						final int offsetX = (int)(m_scale * sprite.OffsetX);
						final int offsetY = (int)(m_scale * sprite.OffsetY);

						final Bitmap out = Bitmap.createBitmap(width, height, (m_detail > 0) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);
						// Running total of frame bitmap bytes over all templates; release does not
						// subtract from it.
						BitmapSize += out.getHeight() * out.getRowBytes();
						// Now we extract frames from bitmap file
						final Canvas canvas = new Canvas(out);
						canvas.drawBitmap(bitmap, source, new Rect(0, 0, width, height), bitmapPaint);
						// and store frame data for future use
						frames[useHalfFrames ? i / 2 : i] = new AnimationFrame(out, offsetX, offsetY, width, height, null, false);
					}
				}
				// The strip is needed only while frames are cut from it.
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				a.setFrames(frames);
			}
		}
	}

	public void release() {
		boolean unloaded = false;
		for (final AndroidAnimation animation : m_animations) {
			if (animation != null && animation.isLoaded()) {
				if (!unloaded) {
					Log.d("ZombieDefense", "Releasing sprite template " + m_id);
					unloaded = true;
				}
				for (final AnimationFrame f : animation.getFrames()) {
					f.release();
				}
				animation.setFrames(null);
			}
		}
	}

	public static int BitmapSize = 0;

	/* Private variables */
	private final String m_id;
	private final float m_scale;
	private final float m_collisionX;
	private final float m_collisionY;
	private AndroidAnimation m_animations[] = new AndroidAnimation[AnimationType.MAX];
	private final int m_detail;

	private static SpriteAtlasReader.SpriteAtlas parseBinary(byte[] data)
	{
		// Layout: int signature, short width and height, a byte sprite count, then per sprite six
		// shorts, one skipped byte and, unless the signature matches, a short render value.
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int signature = in.getInt();
		int width = in.getShort();
		int height = in.getShort();
		// A signed byte, so counts above 127 turn negative and the array creation throws.
		byte spriteCount = in.get();
		SpriteAtlasReader.SpriteData[] sprites = new SpriteAtlasReader.SpriteData[spriteCount];
		for (int i = 0; i < spriteCount; i++)
		{
			int x = in.getShort();
			int y = in.getShort();
			int w = in.getShort();
			int h = in.getShort();
			int offX = in.getShort();
			int offY = in.getShort();
			in.get();
			// atlases with this signature carry no render value per sprite
			short render = signature == 0xFADEABCC ? (short)0xFFFFFFFF : in.getShort();
			sprites[i] = new SpriteAtlasReader.SpriteData(x, y, w, h, offX, offY, "", render);
		}
		return new SpriteAtlasReader.SpriteAtlas(sprites, width, height, 1f);
	}
}
