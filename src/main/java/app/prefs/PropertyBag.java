/*
 * A flat record whose fields can also be read and written by numeric code, 100 through 116 in
 * declaration order. This lets EntryList search and edit rows without naming fields.
 */
package app.prefs;

public class PropertyBag implements Cloneable {
    public int code;
    public int level;
    public String title;
    public String path;
    public int rank;
    public int width;
    public int height;
    public int pageCount;
    public int pageIndex;
    public String author;
    public int readProgress;
    public int lastPage;
    public String summary;
    public long timestamp;
    public String language;
    public String publisher;
    public long fileSize;

    @Override
    public PropertyBag clone() {
        // Shallow copy: primitives are copied and String fields are shared. Object.clone does not
        // throw for a Cloneable class, and rethrowing unchecked means callers need no try block.
        PropertyBag result;
        try {
            result = (PropertyBag) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new RuntimeException("CloneNotSupportedException");
        }
        return result;
    }

    /**
     * int fields come back boxed as Integer, and codes 113 and 116 as Long, which matters for
     * equals-based searches; an unknown code returns null, the same as an unset String field.
     */
    public Object getProperty(int type) {
        if (type == 100) {
            return this.code;
        }
        if (type == 101) {
            return this.level;
        }
        if (type == 102) {
            return this.title;
        }
        if (type == 103) {
            return this.path;
        }
        if (type == 104) {
            return this.rank;
        }
        if (type == 105) {
            return this.width;
        }
        if (type == 106) {
            return this.height;
        }
        if (type == 107) {
            return this.pageCount;
        }
        if (type == 108) {
            return this.pageIndex;
        }
        if (type == 109) {
            return this.author;
        }
        if (type == 110) {
            return this.readProgress;
        }
        if (type == 111) {
            return this.lastPage;
        }
        if (type == 112) {
            return this.summary;
        }
        if (type == 113) {
            return this.timestamp;
        }
        if (type == 114) {
            return this.language;
        }
        if (type == 115) {
            return this.publisher;
        }
        if (type == 116) {
            return this.fileSize;
        }
        return null;
    }

    /**
     * value must match the field's boxed type: Integer for int codes, Long for 113 and 116, String
     * otherwise. A wrong type throws ClassCastException, null for a numeric code throws
     * NullPointerException, and unknown codes are ignored.
     */
    public void setProperty(int type, Object value) {
        if (type == 100) {
            this.code = ((Integer) value).intValue();
        } else if (type == 101) {
            this.level = ((Integer) value).intValue();
        } else if (type == 102) {
            this.title = (String) value;
        } else if (type == 103) {
            this.path = (String) value;
        } else if (type == 104) {
            this.rank = ((Integer) value).intValue();
        } else if (type == 105) {
            this.width = ((Integer) value).intValue();
        } else if (type == 106) {
            this.height = ((Integer) value).intValue();
        } else if (type == 107) {
            this.pageCount = ((Integer) value).intValue();
        } else if (type == 108) {
            this.pageIndex = ((Integer) value).intValue();
        } else if (type == 109) {
            this.author = (String) value;
        } else if (type == 110) {
            this.readProgress = ((Integer) value).intValue();
        } else if (type == 111) {
            this.lastPage = ((Integer) value).intValue();
        } else if (type == 112) {
            this.summary = (String) value;
        } else if (type == 113) {
            this.timestamp = ((Long) value).longValue();
        } else if (type == 114) {
            this.language = (String) value;
        } else if (type == 115) {
            this.publisher = (String) value;
        } else if (type == 116) {
            this.fileSize = ((Long) value).longValue();
        }
    }
}
