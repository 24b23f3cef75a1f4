/*
 * Inspects and decodes AVIF and AVIS data in two ways. Byte-level header scans report brand, size
 * and rotation without native code, while the AVIF-Android decoder turns full data into a Bitmap
 * or Drawable. detectAvifBrand parses the leading file-type box of a 64-byte prefix for isAvifFile
 * and isAvifStream. readInfo joins readHeaderBytes, parseAvifHeader and getExifRotation into
 * display-oriented dimensions. Both decode methods call loadNativeLibrary before using the
 * decoder.
 */
package app.image;

import app.archive.FileUtils;
import app.prefs2.FileObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.aomedia.avif.android.AvifDecoder;
import org.aomedia.avif.android.avis.AvisDecoder;
import org.aomedia.avif.android.avis.AvisImage;
import org.aomedia.avif.android.avis.AvisSequenceDrawable;

/**
 * AVIF helper - supports both discrete AVIF and animated AVIS (avis brand).
 * Uses the AVIF-Android library (org.aomedia.avif.android).
 */
public abstract class AvifHelper {
    /**
     * Returns 1 for the avif brand, 2 for avis and 0 otherwise, checking the major brand first and
     * then up to five compatible brands. Size, type, major brand and minor version take 16 bytes,
     * so five brands end at byte 36, inside the 64-byte prefix the callers pass.
     */
    private static int detectAvifBrand(final InputStream in) throws IOException {
        // parse first box: ftypavif, ftypavis or something else
        final int majorBrand;
        final int brandInHeader;
        {
            // Builds the big-endian 32-bit box size: bytes 00 00 00 20 give 32, which leaves 16
            // bytes, or four compatible brands.
            int localHeaderSize = readUInt16(in);
            localHeaderSize = (localHeaderSize << 8) | readByte(in);
            localHeaderSize = (localHeaderSize << 8) | readByte(in);
            // Bytes 4 to 7 must equal the file-type box constant, else the data is not treated as
            // AVIF and 0 is returned.
            final long a = readUInt16(in);
            final long b = readUInt16(in);
            if ((a << 16 | b) != 0x66747970)
                return 0;
            final int c = readUInt16(in);
            final int d = readUInt16(in);
            brandInHeader = (int) (c << 16 | d);
            if (brandInHeader == 0x61766966) // avif
                majorBrand = 1;
            else if (brandInHeader == 0x61766973) // avis
                majorBrand = 2;
            else {
                majorBrand = 0;
                // skip the minor version, then scan the compatible brands
                in.skip(4);
                localHeaderSize -= 16;
                if (localHeaderSize % 4 != 0)
                    return 0;
                for (int i = 0; i < 5 && localHeaderSize > 0; i++, localHeaderSize -= 4) {
                    final long a2 = readUInt16(in);
                    final long b2 = readUInt16(in);
                    final int n = (int) (a2 << 16 | b2);
                    if (n == 0x61766966) {
                        return 1;
                    } else if (n == 0x61766973) {
                        return 2;
                    }
                }
            }
        }
        return majorBrand;
    }

    /**
     * Copies the array into a direct buffer for the native calls and asks for the image size.
     * Returns null when the reported height is not positive; otherwise the decoder fills a new
     * ARGB_8888 bitmap in place.
     */
    public static Bitmap decodeBitmap(final byte[] data) {
        loadNativeLibrary();
        final ByteBuffer buffer = ByteBuffer.wrap(data);
        final ByteBuffer byteBuffer = toDirectBuffer(buffer);
        final AvifDecoder.Info info = new AvifDecoder.Info();
        AvifDecoder.getInfo(byteBuffer, byteBuffer.remaining(), info);
        final int infoH = info.height;
        if (infoH > 0) {
            final int infoW = info.width;
            final Bitmap bmp = Bitmap.createBitmap(infoW, infoH, Bitmap.Config.ARGB_8888);
            AvifDecoder.decode(byteBuffer, byteBuffer.remaining(), bmp);
            return bmp;
        }
        return null;
    }

    /**
     * Decode an AVIF/AVIS from a byte array into a Drawable.
     * For animated AVIS files, returns an AvisSequenceDrawable.
     * For still AVIF, returns a BitmapDrawable.
     */
    public static Drawable decodeDrawable(final Context context, final byte[] data) {
        // With more than one image, the decoder is handed to the AvisSequenceDrawable and stays
        // alive for playback. A single image is sized from getImage and advanced with nextImage
        // before getFrame copies it; the decoder is then destroyed.
        loadNativeLibrary();
        final AvisDecoder decoder = AvisDecoder.fromByteArray(data);
        final AvisImage image = decoder.getImage();

        if (decoder.getImageCount() > 1) {
            // Animated AVIS
            final AvisSequenceDrawable drawable = new AvisSequenceDrawable(decoder);
            drawable.setLoopBehavior(3);
            return drawable;
        } else {
            // Still AVIF - decode first frame into a bitmap
            final Bitmap bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            if (decoder.nextImage()) {
                decoder.getFrame(bitmap);
            }
            decoder.destroy();
            return new BitmapDrawable(context.getResources(), bitmap);
        }
    }

    /**
     * Finds the first four-byte marker 105, 114, 111, 116 and maps the low two bits of the next
     * byte: 3 to 90, 2 to 180, 1 to 270 and 0 to 0 degrees, so 0x07 gives 90. No marker, a marker
     * at the very end, or null or empty data give 0.
     */
    public static int getExifRotation(final byte[] data) {
        int rotation = 0;

        if (data != null && data.length != 0) {
            int byteIndex = -1;
            int i1 = 0, i2 = 0, i3 = 0;
            for (int i = 0; i < data.length; i++) {
                final int i0 = data[i] & 0xff;
                if (i1 == 105 && i2 == 114 && i3 == 111 && i0 == 116) {
                    byteIndex = i + 1;
                    break;
                }
                i1 = i2;
                i2 = i3;
                i3 = i0;
            }
            if (byteIndex != -1 && byteIndex < data.length) {
                final int flags = data[byteIndex] & 3;
                switch (flags) {
                    case 3:
                        rotation = 90;
                        break;
                    case 2:
                        rotation = 180;
                        break;
                    case 1:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
            }

        }
        return rotation;
    }

    /**
     * Finds the marker 105, 115, 112, 101, then reads big-endian width and height 4 and 8 bytes
     * past its end. A miss, fewer than 13 bytes after the marker, or a non-positive side gives an
     * empty mime type and -1 by -1. The history bytes start at -1, so nothing matches before three
     * real bytes.
     */
    private static ImageInfo parseAvifHeader(final byte[] data) {
        if (data == null || data.length == 0) return new ImageInfo("", -1, -1);
        int byteIndex = -1;
        byte i1 = -1, i2 = -1, i3 = -1;
        for (int i = 0; i < data.length; i++) {
            final byte i0 = data[i];
            if (i1 == 105 && i2 == 115 && i3 == 112 && i0 == 101) {
                byteIndex = i + 1;
                break;
            }
            i1 = i2;
            i2 = i3;
            i3 = i0;
        }
        if (byteIndex != -1 && byteIndex + 12 < data.length) {
            final int width = ByteBuffer.wrap(data, byteIndex + 4, 4).getInt();
            final int height = ByteBuffer.wrap(data, byteIndex + 8, 4).getInt();
            return (width > 0 && height > 0) ? new ImageInfo("image/avif", width, height) : new ImageInfo("", -1, -1);
        }
        return new ImageInfo("", -1, -1);
    }

    /**
     * Swaps the sides for 90 or 270 degrees, so a stored 1000 by 1500 image rotated 90 reports
     * 1500 by 1000.
     */
    public static ImageInfo readInfo(final long fileLen, final InputStream in) throws IOException {
        final byte[] header = readHeaderBytes(fileLen, in);
        final ImageInfo imageInfo = parseAvifHeader(header);
        int deg = getExifRotation(header);
        if (deg == 90 || deg == 270)
            return new ImageInfo(imageInfo.mimeType, imageInfo.height, imageInfo.width);
        else
            return imageInfo;
    }

    /**
     * Returns 1536 bytes. When both reads fill their buffers, the second holds the last 512 bytes
     * of a fileLen-byte file, so markers near either end are searched.
     */
    private static byte[] readHeaderBytes(final long fileLen, final InputStream in) throws IOException {
        final byte[] header0 = new byte[1024];
        final byte[] header1 = new byte[512];
        in.read(header0);
        in.skip(fileLen - header0.length - header1.length);
        in.read(header1);
        return FileUtils.concatBytes(header0, header1);
    }

    private static int readUInt16(final InputStream in) throws IOException {
        return (readByte(in) << 8) | readByte(in);
    }

    /**
     * available() is checked so that the end of the 64-byte prefix raises IOException instead of
     * yielding -1.
     */
    private static short readByte(final InputStream in) throws IOException {
        if (in.available() < 1) throw new IOException();
        return (short) (in.read() & 0xff);
    }

    public static boolean isAvifFile(final FileObject file) {
        // Any exception, including reading past the prefix, is printed and gives false.
        try {
            final FileInputStream in = new FileInputStream(file.getFileDescriptor());
            final byte[] buffer = new byte[64];
            in.read(buffer);
            final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            final int brand = detectAvifBrand(bis);
            bis.close();
            in.close();
            return brand == 2; // only the avis brand
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isAvifStream(final InputStream in) {
        try {
            final byte[] buffer = new byte[64];
            // Consumes up to 64 bytes of the caller's stream without resetting it.
            in.read(buffer);
            final ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            final int brand = detectAvifBrand(bis);
            bis.close();
            return brand != 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static final void loadNativeLibrary() {
        try {
            // Repeat calls return without reloading; a load failure is only printed.
            System.loadLibrary("ndk_comicscreen_avif");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static ByteBuffer toDirectBuffer(final ByteBuffer buffer) {
        if (buffer.isDirect()) return buffer;

        final ByteBuffer direct = ByteBuffer.allocateDirect(buffer.remaining());
        // put advances the source to its limit. flip, called through Buffer, then sets position 0
        // and limit to the copied length, so remaining() equals the data size.
        direct.put(buffer);
        ((Buffer) direct).flip();
        return direct;
    }
}
