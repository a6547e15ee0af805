/*
 * Loads images from app assets or raw resources and shrinks them to a requested size, reads text
 * and binary assets, adjusts view layout parameters, and decides the shared isLowMemory flag from
 * the VM heap size. Both bitmap loaders open a stream, hand it to loadStreamBitmap, and close it
 * afterwards. loadStreamBitmap reads the image bounds first, rewinds the stream, and decodes with
 * a power-of-two sample size. It then redraws the result into a bitmap of the exact target size,
 * either cropped to fill or fitted inside. initCache must run before isLowMemory holds a decided
 * value.
 */
package net.garvavex.zombieDefense;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class Utils {
    /**
     * Stays false, the Java default, until initCache has run.
     */
    public static boolean isLowMemory;
    /**
     * Reads the heap limit in megabytes and classifies the device by it and, for mid-size heaps,
     * by screen pixel count. For example, a heap of 24 on an 854x480 screen gives 409920 pixels,
     * which is over 384000, so the device counts as low memory. On 800x480 the count is exactly
     * 384000, which is not over, so it does not.
     */
    public static void initCache(Context context, DisplayMetrics dm) {
        int heapSize = 16, recommendedLruSize = 2; // by default go for conservative approach
        try {
            // android.os.SystemProperties is not public API, so it is reached via reflection
            Class c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Class[] paramTypes = new Class[] {String.class, String.class};
            Object[] params = new Object[] {"dalvik.vm.heapsize", "16m"};

            Method get = c.getMethod("get",paramTypes);
            String value = (String) get.invoke(c, params);
            // Drops the last character (the unit suffix) and parses the rest: "32m" gives 32. Any
            // reflection or parse failure is swallowed and leaves heapSize at 16, which is the
            // low-memory case.
            heapSize = Integer.parseInt(value.substring(0, value.length()-1));
        } catch (Exception ex) {
        }
        if (heapSize <= 16) {
            isLowMemory = true;
            recommendedLruSize = 2;
        } else if (heapSize <= 24) {
            isLowMemory = dm.widthPixels * dm.heightPixels > 384000;
            recommendedLruSize = 4;
        } else if (heapSize < 32) {
            isLowMemory = dm.widthPixels * dm.heightPixels >= 614000;
            recommendedLruSize = 4;
        } else if (heapSize <= 40) {
            isLowMemory = false;
            recommendedLruSize = 6;
        } else {
            isLowMemory = false;
            recommendedLruSize = 12;
        }
        Log.d("ZombieDefense", "Heap size is " + heapSize + ", recommended LRU queue size is " + recommendedLruSize + ", native heap " + android.os.Debug.getNativeHeapSize() + ", native used heap " + android.os.Debug.getNativeHeapAllocatedSize());
    }

    /**
     * Passing -1 for both sizes decodes at full size and skips rescaling. The stream is read twice
     * through mark/reset, so if reset fails the method returns null. The caller owns and closes
     * the stream.
     */
    public static Bitmap loadStreamBitmap(InputStream in, int newWidth, int newHeight, Config requiredConfig, boolean crop)
    {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A null config falls back to RGB_565 for decoding.
        if (requiredConfig != null)
            opt.inPreferredConfig = requiredConfig;
        else
            opt.inPreferredConfig = Config.RGB_565;
        // This first pass only fills outWidth and outHeight, without allocating pixels.
        opt.inJustDecodeBounds = true;
        Bitmap b = null;
        try
        {
            in.mark(Integer.MAX_VALUE);
            BitmapFactory.decodeStream(in, null, opt);
            in.reset();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }

        // check what we can sub-sample
        int height = opt.outHeight;
        int width = opt.outWidth;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
        if (newWidth != -1 && newHeight != -1) {
            // Halves both sides while the halves still cover the target. For example, 1024x768
            // with a 300x200 target halves once to 512x384 (sample size 2); 256 is below 300, so
            // the loop stops there.
            while (width/2 >= newWidth && height/2 >= newHeight) {
                height /= 2;
                width /= 2;
                opt.inSampleSize *= 2;
            }
        }

        try
        {
            try {
                // The second decode reads the same stream again from the mark set before the bounds pass.
                b = BitmapFactory.decodeStream(in, null, opt);
            } catch (OutOfMemoryError ex) {
                Log.e("ZombieDefense", "Got OOM trying to retrieve image");
                // One retry from the mark after asking LowMemoryManager to free memory; a second
                // OutOfMemoryError is not caught here.
                LowMemoryManager.onLowMemory();
                in.reset();
                b = BitmapFactory.decodeStream(in, null, opt);
            }
            if (b == null)
                return null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
        Log.d("ZombieDefense", "Decoded image with sample size " + opt.inSampleSize + " to width " + b.getWidth() + ", height " + b.getHeight() + ", target width " + newWidth + ", target height " + newHeight);

        if (newWidth != -1 && newHeight != -1)
        {
            // With crop, the side that is relatively too long overflows the target and is cut
            // evenly on both ends. Without crop the choice is reversed, so the whole image fits
            // and leaves empty bands.
            float targetRatio = (float)newWidth / (float)newHeight;	// destination size ratio
            float imageRatio = (float)b.getWidth() / (float)b.getHeight();	// image source size ratio

            boolean scaleXToY = targetRatio > imageRatio;
            if (!crop)
                // reverse the decision to figure out scaling method
                scaleXToY = !scaleXToY;

            Rect r;
            // Trace for a 512x384 bitmap and a 300x200 target with crop: 1.5 > 1.333 selects this
            // branch. scaledHeight is 225 and offset is 12, giving r = (0, -12, 300, 212). So 12
            // rows are cut off at the top and at the bottom.
            if (scaleXToY) {
                // Never upscales: the target width shrinks to the decoded width while the target
                // ratio is kept.
                if (newWidth > b.getWidth()) {
                    newWidth = b.getWidth();
                    newHeight = (int)(newWidth / targetRatio);
                }
                int scaledHeight = (int)(newWidth / imageRatio);
                int offset = (scaledHeight - newHeight)/2;
                r = new Rect(0, -offset, newWidth, newHeight + offset);
            } else {
                if (newHeight > b.getHeight()) {
                    newHeight = b.getHeight();
                    newWidth = (int)(newHeight * targetRatio);
                }
                int scaledWidth = (int)(newHeight * imageRatio);
                int offset = (scaledWidth - newWidth)/2;
                r = new Rect(-offset, 0, newWidth + offset, newHeight);
            }
            // Redraws only when the destination rectangle differs from the decoded bitmap's own
            // placement and size.
            if (r.left != 0 || r.top != 0 || r.width() != b.getWidth() || r.height() != b.getHeight()) {
                Paint p = new Paint();
                p.setFilterBitmap(true);
                // Prefers the decoded bitmap's config; ARGB_8888 is used only when both it and the
                // caller's config are null.
                if (b.getConfig() != null)
                    requiredConfig = b.getConfig();
                if (requiredConfig == null)
                    requiredConfig = Config.ARGB_8888;
                Log.d("ZombieDefense", "Going to rescale image to size " + newWidth + "x" + newHeight + ", config " + requiredConfig);
                Bitmap tmp;
                try {
                    tmp = Bitmap.createBitmap(newWidth, newHeight, requiredConfig);
                } catch (OutOfMemoryError ex) {
                    Log.e("ZombieDefense", "Got OOM trying to create new image");
                    LowMemoryManager.onLowMemory();
                    try {
                        tmp = Bitmap.createBitmap(newWidth, newHeight, requiredConfig);
                    } catch (OutOfMemoryError ex2) {
                        // The caller then gets the decoded bitmap at its sampled size, not the
                        // requested size.
                        Log.e("ZombieDefense", "Got OOM trying to create new-new image. Returning original image");
                        // do nothing, we will just keep using the original image
                        return b;
                    }

                }
                Canvas c = new Canvas(tmp);
                c.drawBitmap(b, null, r, p);
                // The source is recycled once it has been drawn, since only tmp is returned.
                b.recycle();
                b = tmp;
            }
        }

        return b;
    }

    /**
     * Crops by default.
     */
    public static Bitmap loadAssetBitmap(Context context, String name, int width, int height, Config requiredConfig)
    {
        return loadAssetBitmap(context, name, width, height, requiredConfig, true);
    }

    public static Bitmap loadAssetBitmap(Context context, String name, int width, int height, Config requiredConfig, boolean crop)
    {
        Bitmap b = null;
        // A zero size returns null without opening anything, while -1 passes through and means
        // full size.
        if (width == 0 || height == 0)
            return b;
        Log.d("ZombieDefense", "Going to load bitmap " + name);
        InputStream in;
        try {
            in = context.getResources().getAssets().open(name, AssetManager.ACCESS_BUFFER);
        } catch (IOException e1) {
            e1.printStackTrace();
            return b;
        }
        // The finally block closes the stream whether decoding returns or throws.
        try {
            b = loadStreamBitmap(in, width, height, requiredConfig, crop);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return b;
    }

    public static Bitmap loadResourceBitmap(Context context, int id, int width, int height, Config requiredConfig)
    {
        return loadResourceBitmap(context, id, width, height, requiredConfig, true);
    }

    /**
     * Same as the asset variant, but any failure to open the resource id gives null.
     */
    public static Bitmap loadResourceBitmap(Context context, int id, int width, int height, Config requiredConfig, boolean crop)
    {
        Bitmap b = null;
        if (width == 0 || height == 0)
            return b;
        Log.d("ZombieDefense", "Going to load bitmap " + id);
        InputStream in;
        try {
            in = context.getResources().openRawResource(id);
        } catch (Exception e1) {
            e1.printStackTrace();
            return b;
        }
        try {
            b = loadStreamBitmap(in, width, height, requiredConfig, crop);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return b;
    }

    /**
     * Returns null if the asset cannot be opened. Read errors inside loadStreamXml give ""
     * instead.
     */
    public static String loadXmlAsset(Context context, String xmlName) {
        String ret = null;
        InputStream in;
        try {
            in = context.getResources().getAssets().open(xmlName);
            try {
                ret = loadStreamXml(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e1) {
        }
        return ret;
    }

    /**
     * Copies the asset in 4096-byte chunks while available() reports bytes. Returns null on any
     * IOException.
     */
    public static byte[] loadBinaryAsset(Context context, String fileName) {
        InputStream in;
        try {
            in = context.getResources().getAssets().open(fileName);
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            while (in.available() > 0) {
                int read = in.read(buffer);
                bos.write(buffer, 0, read);
            }
            in.close();
            return bos.toByteArray();
        } catch (IOException e1) {
        }
        return null;
    }

    /**
     * readLine drops line terminators and lines are joined with no separator, so "<a>\n<b/>"
     * becomes "<a><b/>". The text is decoded with the platform default charset. Any error returns
     * "" rather than partial text, because ret is assigned only after the loop finishes. The
     * stream is left open for the caller.
     */
    public static String loadStreamXml(InputStream in) {
        String ret = "";
        try
        {
            BufferedReader input = new BufferedReader(new InputStreamReader(in), 32*1024);
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = input.readLine()) != null)
                str.append(line);
            ret = str.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Fractional sizes are truncated, so 10.9 becomes 10 pixels. The view must already have layout
     * params. setLayoutParams is called so the new size takes effect.
     */
    public static void setDimensions(View v, float dwidth, float dheight)
    {
        ViewGroup.LayoutParams layout = v.getLayoutParams();
        layout.width = (int)dwidth;
        layout.height = (int) dheight;
        v.setLayoutParams(layout);
    }

    /**
     * The view must sit in a LinearLayout, or the cast throws ClassCastException.
     */
    public static void setLLMargins(View v, int left, int top, int right, int bottom) {
        android.widget.LinearLayout.LayoutParams layout = (android.widget.LinearLayout.LayoutParams)v.getLayoutParams();
        layout.bottomMargin = bottom;
        layout.topMargin = top;
        layout.rightMargin = right;
        layout.leftMargin = left;
        v.setLayoutParams(layout);
    }

    /**
     * The view must sit in a FrameLayout, or the cast throws ClassCastException.
     */
    public static void setFLMargins(View v, int left, int top, int right, int bottom) {
        android.widget.FrameLayout.LayoutParams layout = (android.widget.FrameLayout.LayoutParams)v.getLayoutParams();
        layout.bottomMargin = bottom;
        layout.topMargin = top;
        layout.rightMargin = right;
        layout.leftMargin = left;
        v.setLayoutParams(layout);
    }
}
