package nl.mividex.lib.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of decoded bitmaps by url, bounded to an eighth of the heap (counted in KB).
 */
public class BitmapLruCache extends LruCache<String, Bitmap>
{
    public BitmapLruCache()
    {
        super( (int) ( Runtime.getRuntime().maxMemory() / 1024 / 8 ) );
    }

    @Override
    protected int sizeOf( String key, Bitmap bitmap )
    {
        return bitmap.getByteCount() / 1024;
    }
}
