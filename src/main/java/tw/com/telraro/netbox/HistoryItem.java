/*
 * Holds one history entry: an icon resource id, two lines of text and a Calendar timestamp, with
 * setIcon as its only setter.
 */
package tw.com.telraro.netbox;

import java.util.Calendar;

public class HistoryItem {
    private int icon;
    private String line_1;
    private String line_2;
    private Calendar calendar;

    public HistoryItem(String line_1,String line_2,Calendar calendar) {
        // Without an icon the id is -1, which HistoryListAdapter still passes straight to
        // setImageResource.
        this(-1,line_1,line_2,calendar);
    }

    public HistoryItem(int icon,String line_1, String line_2, Calendar calendar) {
        this.icon=icon;
        this.line_1 = line_1;
        this.line_2 = line_2;
        this.calendar = calendar;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getLine_1() {
        return line_1;
    }

    public String getLine_2() {
        return line_2;
    }

    public Calendar getCalendar() {
        return calendar;
    }



}
