/*
 * Carries media file properties between Android components as a Parcelable. writeToParcel writes
 * the fields in a fixed order, readFromParcel reads them back in that order, and CREATOR rebuilds
 * instances through the Parcel constructor. The enabled field is not in the parcel layout, so a
 * copy made through CREATOR has it false.
 */
package app.prefs2;

import android.os.Parcel;
import android.os.Parcelable;

public class FileInfo implements Parcelable {

	public int type;
	public String title = null;
	public String author = null;
	public String url = null;
	public String thumbnail = null;
	public long size;
	public int width;
	public int height;
	public int duration;
	public int frames;
	public String codec;
	public int bitrate;
	public int channels;
	public int sampleRate;
	public int volume;
	public float ratio;
	public String extra1 = null;
	public String extra2 = null;
	public String extra3 = null;
	public long timestamp;
	public boolean enabled;

	public FileInfo() {
	}

	public FileInfo(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		// Zero flags no special objects, such as file descriptors, in the parcelled contents.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		// Write order must match readFromParcel field for field; adding, removing or reordering
		// one line shifts every later read.
		p.writeInt(type);
		p.writeString(title);
		p.writeString(author);
		p.writeString(url);
		p.writeString(thumbnail);
		p.writeLong(size);
		p.writeInt(width);
		p.writeInt(height);
		p.writeInt(duration);
		p.writeInt(frames);
		p.writeString(codec);
		p.writeInt(bitrate);
		p.writeInt(channels);
		p.writeInt(sampleRate);
		p.writeInt(volume);
		p.writeFloat(ratio);
		p.writeString(extra1);
		p.writeString(extra2);
		p.writeString(extra3);
		p.writeLong(timestamp);
	}

	/**
	 * Public so an existing instance can be refilled from a parcel, overwriting every field but
	 * enabled.
	 */
	public void readFromParcel(Parcel p) {
		type = p.readInt();
		title = p.readString();
		author = p.readString();
		url = p.readString();
		thumbnail = p.readString();
		size = p.readLong();
		width = p.readInt();
		height = p.readInt();
		duration = p.readInt();
		frames = p.readInt();
		codec = p.readString();
		bitrate = p.readInt();
		channels = p.readInt();
		sampleRate = p.readInt();
		volume = p.readInt();
		ratio = p.readFloat();
		extra1 = p.readString();
		extra2 = p.readString();
		extra3 = p.readString();
		timestamp = p.readLong();
	}

	/**
	 * Android looks up this static CREATOR to unparcel FileInfo objects and arrays.
	 */
	public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(final Parcel source) {
			return new FileInfo(source);
		}

		@Override
		public FileInfo[] newArray(int count) {
			return new FileInfo[count];
		}
	};
}
