/*
 * Loads a bitmap for a URL on a new thread, trying in turn the in-memory map, then a file in the
 * app cache directory named by the URL's hashCode, then an HTTP GET. A downloaded image is written
 * to that file only after setCache2File(true). Any bitmap found goes into the map when the caller
 * passes cache2Memory. The result, or null, is then posted to the main looper.
 */
package reco.frame.remote.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 异步加载网络图片，可缓存到内存和缓存目录
 */
public class AsyncImageLoader {
	private Context context;
	private boolean cache2File = false;
	private Map<String, Bitmap> imageCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	public void setCache2File(boolean cache2File) {
		this.cache2File = cache2File;
	}

	/**
	 * Calls back on the main thread, with null when the image can't be had.
	 */
	public void loadImage(final String url, final boolean cache2Memory, final ImageCallback callback) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = imageCache.get(url);
				// The file is looked up whether or not cache2File is set, so files written earlier
				// are still read; a URL whose hashCode is -42 maps to the file named -42.
				File file = new File(context.getCacheDir(), String.valueOf(url.hashCode()));
				if (bitmap == null && file.exists()) {
					bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				}
				if (bitmap == null) {
					try {
						HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							byte[] data = EntityUtils.toByteArray(response.getEntity());
							bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							// Only bytes that decode to a bitmap are written, so the file cache
							// never holds data that failed to decode.
							if (bitmap != null && cache2File) {
								FileOutputStream out = new FileOutputStream(file);
								out.write(data);
								out.close();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bitmap != null && cache2Memory) {
					// Only non-null bitmaps are kept, so a failed load is retried on the next
					// call.
					imageCache.put(url, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(result);
					}
				});
			}
		}.start();
	}

	public interface ImageCallback {
		void onImageLoaded(Bitmap bitmap);
	}
}
