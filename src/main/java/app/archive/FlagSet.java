/*
 * Wraps an int of bit flags and reads or sets the bits with values 4 and 8, leaving all other bits
 * as they were passed in.
 */
package app.archive;

public class FlagSet {
	private final int firstBit = 4;
	private final int secondBit = 8;
	private int flags = 0;

	public FlagSet() {
	}
	public FlagSet(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	public boolean hasSecondBit() {
		return (flags & secondBit) != 0;
	}
	public boolean hasFirstBit() {
		return (flags & firstBit) != 0;
	}

	public void setSecondBit(boolean state) {
		if (state) {
			flags |= secondBit;
		} else {
			flags &= ~secondBit;
		}
	}
	public void setFirstBit(boolean state) {
		if (state) {
			flags |= firstBit;

		} else {
			flags &= ~firstBit;
		}
	}
}
