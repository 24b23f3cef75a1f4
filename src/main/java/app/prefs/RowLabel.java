package app.prefs;

/**
 * Holds the label text and icon for one row; updateLabel fills them from state, index and total
 * according to an order mode.
 */
public class RowLabel {
    public int state;
    public int index;
    public int total;
    public String text;
    public String title;
    public String subtitle;
    public int iconRes;
    public int color;

    /**
     * Modes 1, 2 and 4 show [total] when showTotal is set, otherwise a blank for state 0 or the
     * 1-based index (index 4 gives 5), and they also pick the icon. Mode 3 sets only the text, and
     * other modes change nothing.
     */
    public void updateLabel(int orderBy, boolean showTotal, int defaultIconRes) {
        switch (orderBy) {
            case 1:
            case 2:
            case 4:
                if (showTotal) {
                    this.text = "[" + this.total + "]";
                } else if (this.state == 0) {
                    this.text = "";
                } else {
                    this.text = String.valueOf(this.index + 1);
                }
                if (this.state == 0) {
                    this.iconRes = 2131689536;
                } else {
                    this.iconRes = defaultIconRes;
                }
                break;
            case 3:
                if (this.state == 0) {
                    this.text = "";
                } else {
                    this.text = String.valueOf(this.index + 1);
                }
                break;
        }
    }
}
