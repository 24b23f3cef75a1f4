/*
 * Measures images without decoding their pixels, from a FileObject, a File, a stream or a byte
 * array. Each source picks its reader by lower-cased file extension: .avif goes to
 * AvifHelper.readInfo, .tif and .tiff go to TiffReader, and anything else gets a bounds-only
 * BitmapFactory decode. The bounds methods pack the result into int[3] as a shape code, width and
 * height. Two further checks test flag bits within the first 21 bytes of a file.
 */
package app.image;

import app.archive.FileUtils;
import android.media.ExifInterface;
import app.prefs2.FileObject;
import app.sort.TiffReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ImageSizeReader {

    /**
     * AVIF and TIFF failures are printed and leave the default info with a null mime type and -1
     * by -1. The AVIF stream is closed by try-with-resources.
     */
    public static ImageInfo getImageInfo(final FileObject fo) {
        final String filename = fo.getName().toLowerCase();
        ImageInfo imageInfo = new ImageInfo(null, -1, -1);
        if (filename.endsWith(".avif")) {
            try (final FileInputStream in = new FileInputStream(fo.getFileDescriptor())) {
                imageInfo = AvifHelper.readInfo(fo.getLength(), in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else if (filename.endsWith(".tif") || filename.endsWith(".tiff")) {
            try {
                final TiffReader tiff = new TiffReader(new FileInputStream(fo.getFileDescriptor()));
                imageInfo = new ImageInfo(tiff.getMimeType(), tiff.getWidth(), tiff.getHeight());
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inJustDecodeBounds makes BitmapFactory fill only outWidth, outHeight and
            // outMimeType; an undecodable file leaves outWidth at -1 and the mime type null.
            options.inJustDecodeBounds = true;
            try {
                // The IOException caught here can only come from getFileDescriptor, since the
                // decode call declares none.
                BitmapFactory.decodeFileDescriptor(fo.getFileDescriptor(), null, options);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            imageInfo = new ImageInfo(options.outMimeType, options.outWidth, options.outHeight);
            return imageInfo;
        }

    }

    /**
     * Follows the same dispatch as getImageInfo for a plain File, with BitmapFactory reading by
     * path.
     */
    private static ImageInfo getFileImageInfo(final File file) {
        final String filename = file.getName().toLowerCase();
        ImageInfo imageInfo = new ImageInfo(null, -1, -1);
        if (filename.endsWith(".avif")) {
            try (final FileInputStream in = new FileInputStream(file)) {
                imageInfo = AvifHelper.readInfo(file.length(), in);
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else if (filename.endsWith(".tif") || filename.endsWith(".tiff")) {
            try {
                final TiffReader tiff = new TiffReader(file);
                imageInfo = new ImageInfo(tiff.getMimeType(), tiff.getWidth(), tiff.getHeight());
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            imageInfo = new ImageInfo(options.outMimeType, options.outWidth, options.outHeight);
            return imageInfo;
        }
    }

    /**
     * Reads from the caller's stream and does not close it; fileLen lets the AVIF reader skip to
     * the tail of the data.
     */
    private static ImageInfo getStreamImageInfo(final String filename, final long fileLen, final InputStream in) {
        ImageInfo imageInfo = new ImageInfo(null, -1, -1);
        final String fn = filename.toLowerCase();

        if (fn.endsWith(".avif")) {
            try {
                imageInfo = AvifHelper.readInfo(fileLen, in);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else if (fn.endsWith(".tif") || fn.endsWith(".tiff")) {
            try {
                final TiffReader tiff = new TiffReader(in);
                imageInfo = new ImageInfo(tiff.getMimeType(), tiff.getWidth(), tiff.getHeight());
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            imageInfo = new ImageInfo(options.outMimeType, options.outWidth, options.outHeight);
            return imageInfo;
        }
    }

    private static ImageInfo getByteArrayImageInfo(final String filename, final byte[] data) {
        ImageInfo imageInfo = new ImageInfo(null, -1, -1);
        final String fn = filename.toLowerCase();

        if (fn.endsWith(".avif")) {
            try {
                final ByteArrayInputStream in = new ByteArrayInputStream(data);
                // data.length is passed as the file length, so readHeaderBytes takes the first
                // 1024 and last 512 bytes of the array.
                imageInfo = AvifHelper.readInfo(data.length, in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else if (fn.endsWith(".tif") || fn.endsWith(".tiff")) {
            try {
                final TiffReader tiff = new TiffReader(data);
                imageInfo = new ImageInfo(tiff.getMimeType(), tiff.getWidth(), tiff.getHeight());
            } catch (final IOException e) {
                e.printStackTrace();
            }
            return imageInfo;
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // A null array skips the decode, leaving the options unfilled.
            if (data != null)
                BitmapFactory.decodeByteArray(data, 0, data.length, options);

            imageInfo = new ImageInfo(options.outMimeType, options.outWidth, options.outHeight);
            return imageInfo;
        }
    }

    /**
     * Reads the size from EXIF tags and, for Orientation 6 or 8 (the 90 and 270 degree rotations),
     * swaps it into display order: ImageWidth 4000 and ImageLength 3000 with Orientation 6 give
     * {1, 3000, 4000}. Missing tags, or any Exception or StackOverflowError while reading, leave
     * {0, 0, 0}.
     */
    public static int[] getExifSize(final FileObject fo) {
        final int[] result = new int[3];
        try {
            final ExifInterface exif = new ExifInterface(fo.getFileDescriptor());
            final int rotate = exif.getAttributeInt("Orientation", 1);
            int width = 0;
            int height = 0;

            if (rotate == 6 || rotate == 8) {
                width = exif.getAttributeInt("ImageLength", 0);
                height = exif.getAttributeInt("ImageWidth", 0);
            } else {
                width = exif.getAttributeInt("ImageWidth", 0);
                height = exif.getAttributeInt("ImageLength", 0);
            }

            // Sets the shape code: 2 when wider than tall, 1 when both sides are positive and it
            // is not wider, 0 otherwise. 1200 by 800 gives 2, 800 by 800 gives 1, and -1 by -1
            // gives 0.
            if (width > height) {
                result[0] = 2;
            } else {
                if (width > 0 && height > 0) {
                    result[0] = 1;
                }
            }
            result[1] = width;
            result[2] = height;
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final StackOverflowError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Measures through getByteArrayImageInfo and applies the same shape code as getExifSize, so a
     * failed AVIF or TIFF read gives {0, -1, -1}.
     */
    public static int[] getBoundsFromBytes(final String name, final byte[] data) {
        final int[] result = new int[3];
        ImageInfo options = getByteArrayImageInfo(name, data);
        int width = options.width;
        int height = options.height;

        if (width > height) {
            result[0] = 2;
        } else {
            if (width > 0 && height > 0) {
                result[0] = 1;
            }
        }
        result[1] = width;
        result[2] = height;

        return result;
    }

    /** A WebP file is animated when its extended header (VP8X) has the animation flag set. */
    public static boolean isAnimatedWebp(final FileObject fo) {
        // Reads the first 21 bytes: the chunk tag sits at offsets 12 to 15 and the flag byte at
        // 20. A short read returns false, and any exception is printed and returns false.
        try {
            final FileInputStream in = new FileInputStream(fo.getFileDescriptor());
            final byte[] header = new byte[21];
            final int read = in.read(header);
            in.close();
            return read == 21 && new String(header, 12, 4, "US-ASCII").equals("VP8X") && (header[20] & 0x02) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the same packing as getBoundsFromBytes, measured from a FileObject through
     * getImageInfo.
     */
    public static int[] getBounds(final FileObject fo) {
        final int[] result = new int[3];
        ImageInfo options = getImageInfo(fo);
        int width = options.width;
        int height = options.height;

        if (width > height) {
            result[0] = 2;
        } else {
            if (width > 0 && height > 0) {
                result[0] = 1;
            }
        }
        result[1] = width;
        result[2] = height;

        return result;
    }

    /**
     * Uses the same packing as getBoundsFromBytes, measured from a File through getFileImageInfo.
     */
    public static int[] getFileBounds(final File file) {
        final int[] result = new int[3];
        ImageInfo options = getFileImageInfo(file);
        int width = options.width;
        int height = options.height;

        if (width > height) {
            result[0] = 2;
        } else {
            if (width > 0 && height > 0) {
                result[0] = 1;
            }
        }
        result[1] = width;
        result[2] = height;

        return result;
    }

    /**
     * Reads TIFF dimensions directly from the array; an IOException leaves {0, 0, 0}.
     */
    public static int[] getTiffBounds(final byte[] data) {
        final int[] result = new int[3];
        try {
            final TiffReader tiff = new TiffReader(data);
            final int w = tiff.getWidth();
            final int h = tiff.getHeight();

            if (w > h) {
                result[0] = 2;
            } else {
                if (w > 0 && h > 0) {
                    result[0] = 1;
                }
            }
            result[1] = w;
            result[2] = h;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Consumes the caller's stream through getStreamImageInfo before packing the size.
     */
    public static int[] getStreamBounds(final String name, final long fileLen, final InputStream in) {
        final int[] result = new int[3];
        final ImageInfo options = getStreamImageInfo(name, fileLen, in);
        final int width = options.width;
        final int height = options.height;

        if (width > height) {
            result[0] = 2;
        } else {
            if (width > 0 && height > 0) {
                result[0] = 1;
            }
        }
        result[1] = width;
        result[2] = height;

        return result;
    }

    public static boolean hasGainMap(final FileObject fo) {
        // tests bit 1 of the byte at offset 20
        byte[] data = new byte[21];
        // The array starts zeroed, so a file shorter than 21 bytes reads 0 at offset 20 and
        // returns false. No format check is made before testing the bit, and any exception returns
        // false.
        try {
            FileInputStream in = new FileInputStream(fo.getFileDescriptor());
            in.read(data);
            in.close();
            int flags = data[20];
            return (flags & 2) == 2;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static Bitmap rotateBitmap(final Bitmap bm, final float degree) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        final Bitmap bmp = FileUtils.transformBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return bmp;
    }
}
