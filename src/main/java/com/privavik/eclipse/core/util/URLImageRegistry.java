package com.privavik.eclipse.core.util;

import com.privavik.eclipse.core.PrivavikPlugin;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * Images are cached by URL string for the life of the class. A null or empty URL, or a failed
 * load, returns null. Failures are not cached, so the next call tries again.
 */
public class URLImageRegistry {
	private static Map<String, Image> serverIconsBuffer = Collections
	.synchronizedMap(new HashMap<String, Image>());
	
	/**
	 * url must be non-null.
	 */
	public static Image getImage(URL url) {
		return getImage(url.toString());
	}
	
	public static Image getImage(String imageURL) {
		Image result = null;
		
		// Checking if the URL is not null or empty
		if (!Util.isNullOrEmpty(imageURL)) {
			// look up the cache
			result = serverIconsBuffer.get(imageURL);
	
			// not cached yet
			if (result == null) {
				try {
					// try to take the image; null when it cannot be loaded
					result = ImageDescriptor.createFromURL(new URL(imageURL))
							.createImage(false);
					// storing the loaded image in the cache
					serverIconsBuffer.put(imageURL, result);
				} catch (Exception e) {
					PrivavikPlugin.getDefault().log(e.getMessage(), e);
				}
			}
		}
		return result;
	}
}
