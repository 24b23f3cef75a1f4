/*
 * Wraps an int of bit flags in which bit 0 and bit 1 are read and set on their own through the
 * paired methods. Clearing uses the inverted mask, so any other bits given to the int constructor
 * survive and come back from getFlags.
 */
package app.archive;

public class ResultBuilder
{
    private final int mask1 = 1;
    private final int mask2 = 2;
    private int flags;

    public ResultBuilder()
    {
        this.flags = 0;
    }

    public ResultBuilder(int initialFlags)
    {
        this.flags = initialFlags;
    }

    public int getFlags()
    {
        return flags;
    }

    public boolean isFlagOne()
    {
        return (flags & mask1) != 0;
    }

    public boolean isFlagTwo()
    {
        return (flags & mask2) != 0;
    }

    public void setFlagOne(boolean value)
    {
        if (value)
        {
            flags |= mask1;
        }
        else
        {
            flags &= ~mask1;
        }
    }

    public void setFlagTwo(boolean value)
    {
        if (value)
        {
            flags |= mask2;
        }
        else
        {
            flags &= ~mask2;
        }
    }
}
