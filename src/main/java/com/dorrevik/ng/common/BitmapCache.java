/*
 * Two-level image cache for the Volley image loader: decoded bitmaps sit in a memory LRU and
 * PNG-encoded copies in a disk cache. Reads try memory first, then decode from disk; writes are
 * encoded and stored on a background thread.
 */
package com.dorrevik.ng.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片二级缓存
 */
public final class BitmapCache extends LruCache<String, Bitmap> implements
		ImageLoader.ImageCache {

    private ExecutorService executor = Executors.newCachedThreadPool();

	@Override
	protected final int sizeOf(String key, Bitmap value) {
		// Entries are weighed in bytes; for example, a 100x100 ARGB_8888 bitmap has 400-byte rows
		// and costs 40,000.
		return value.getRowBytes() * value.getHeight();
	}

	private DiskBasedCache diskCache;

	public BitmapCache(File cacheDir) {
		// Memory capacity is 31,457,280 bytes, matching the byte units of sizeOf.
		super(30 * 1024 * 1024);
		diskCache = new DiskBasedCache(cacheDir);
	}

	@Override
	public final Bitmap getBitmap(final String key) {
		Bitmap bitmap = get(key);
		if (bitmap == null) {
			Cache.Entry entry = diskCache.get(key);
			if (entry != null && entry.data != null) {
				byte[] data = entry.data;
				// A bitmap decoded from disk is returned without being put back into the memory
				// cache, so each later call decodes it again.
				bitmap =  data.length != 0 ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
			}
		}
		return bitmap;
	}

	@Override
	public final void putBitmap(final String key, final Bitmap bitmap) {
		if (bitmap != null && !TextUtils.isEmpty(key)) {

            // Both levels are filled asynchronously, so a getBitmap straight after putBitmap can
            // still miss.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Cache.Entry entry = new Cache.Entry();
                    entry.data = encodeBitmap(bitmap);
                    if (entry.data != null && entry.data.length > 0) {
                        //二级缓存
                        diskCache.put(key, entry);
                        put(key, bitmap);
                    }
                }
            });

		}
	}

	/**
	 * 图片转byte[]
	 * 
	 * @param bitmap
	 * @return
	 */
	private static byte[] encodeBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If compress throws, whatever bytes were written so far are returned, possibly none, and
		// putBitmap then skips them.
		return baos.toByteArray();
	}
}
