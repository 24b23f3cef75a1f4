/*
 * Sets up the shared Universal Image Loader singleton with four FIFO worker threads at priority 4.
 * Images are fetched through FileImageFetcher and decoded by OpenCvDecoder.
 */
package app.dialog;

import app.image.FileImageFetcher;
import app.image.OpenCvDecoder;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public abstract class ImageLoaderSetup {
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(4).threadPriority(4).tasksProcessingOrder(QueueProcessingType.FIFO).imageDownloader(new FileImageFetcher(context)).imageDecoder(new OpenCvDecoder(false)).build();
		ImageLoader loader = ImageLoader.getInstance();
		loader.init(config);
		// Network downloads are refused, so requests for network URIs fail instead of downloading.
		loader.denyNetworkDownloads(true);
	}
}
