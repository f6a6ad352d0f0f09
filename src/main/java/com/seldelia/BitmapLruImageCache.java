/*
 * Caches bitmaps for Volley's ImageLoader at two levels: a static map of soft references that is
 * checked first, and the size-bounded LRU inherited from LruCache. putBitmap writes to both
 * levels. getBitmap answers from the soft map whenever it holds an entry for the URL, and
 * otherwise falls back to the LRU.
 */
package com.seldelia;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache
{
	private final String TAG = getClass().getSimpleName();

	static HashMap<String, SoftReference<Bitmap>> bitmapMap;

	SoftReference<Bitmap> bitmapRef;

	public BitmapLruImageCache( int maxSize )
	{
		super( maxSize );
		this.bitmapMap = new HashMap<String,SoftReference<Bitmap>>();
	}

	/**
	 * Charges each entry its pixel memory, so maxSize is a byte budget: a 100-pixel-wide ARGB_8888
	 * bitmap has 400 row bytes, so 50 rows cost 20000.
	 */
	@Override
	protected int sizeOf( String key, Bitmap value )
	{
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap( String url )
	{
		if(bitmapMap!=null)
		{
			bitmapRef = bitmapMap.get(url);
			if(bitmapRef!=null)
			{
				return bitmapRef.get();
			}
		}
		return get( url );
	}

	@Override
	public void putBitmap( String url, Bitmap bitmap )
	{
		if(bitmapMap!=null)
		{
			// Once the soft map holds more than 25 URLs it is emptied before the new entry goes
			// in.
			if(bitmapMap.size() > 25)
				bitmapMap.clear();
			bitmapRef = new SoftReference<Bitmap>(bitmap);
			try{
				bitmapMap.put(url, bitmapRef);
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		put( url, bitmap );
	}
}
