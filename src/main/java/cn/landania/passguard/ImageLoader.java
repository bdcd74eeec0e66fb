/*
 * Decodes key images from classpath resources in this class's package into drawables and caches
 * each one by file name. Repeated lookups of a name return the same Drawable instance, and the
 * keyboard tests rely on that when they compare key images by identity.
 */
package cn.landania.passguard;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 按文件名加载键盘按键图片(与本类同包的classpath资源), 每张图片只解码一次
 */
final class ImageLoader {
	private final Resources resources;
	private final HashMap<String, Drawable> drawables = new HashMap<String, Drawable>();

	ImageLoader(Resources resources) {
		this.resources = resources;
	}

	final Drawable loadDrawable(final String name) {
		Drawable drawable = drawables.get(name);
		// Only a cache miss opens and decodes the resource; the result is stored under the name so
		// later calls skip decoding.
		if (drawable == null) {
			try {
				final InputStream in = ImageLoader.class.getResourceAsStream(name);
				drawable = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			drawables.put(name, drawable);
		}
		return drawable;
	}
}
