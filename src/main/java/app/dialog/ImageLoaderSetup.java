package app.dialog;

import app.image.FileImageFetcher;
import app.image.OpenCvDecoder;

import android.content.Context;

import w4.ImageLoader;
import w4.ImageLoaderConfiguration;

import x4.QueueType;

public abstract class ImageLoaderSetup {
	public static void initImageLoader(Context context) {
		// Decoding uses the OpenCV decoder and loads go through the file fetcher, processed first
		// in first out.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).y(4).z(4).tasksProcessingOrder(QueueType.FIFO).imageDownloader(new FileImageFetcher(context)).imageDecoder(new OpenCvDecoder(false)).build();
		ImageLoader loader = ImageLoader.getInstance();
		loader.init(config);
		loader.e(true);
	}
}
