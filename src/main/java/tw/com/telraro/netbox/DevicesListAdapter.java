/*
 * Builds each row of a device list from a shared ArrayList of DevicesItem: the name, the inverted
 * current level, the target level text, a blue signal icon bucketed from the raw RSSI, and a star
 * for enrolment and admin state. The constructor's list is the one the base ArrayAdapter holds, so
 * changes made through either show up in getView by position.
 */
package tw.com.telraro.netbox;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DevicesListAdapter extends ArrayAdapter<DevicesItem> {
    private final Context context;
    private final ArrayList<DevicesItem> devicesItemArrayList;

    public DevicesListAdapter(Context context, ArrayList<DevicesItem> DevicesItemArrayList) {

        super(context, R.layout.devices_listview_item, DevicesItemArrayList);
        this.context = context;
        this.devicesItemArrayList = DevicesItemArrayList;

    }

    /**
     * Inflates a new row on every call instead of reusing convertView, then fills it from the item
     * at position, which must be a valid index into the shared list.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.devices_listview_item, parent, false);

        // 3. Get name, level & icon views from the rowView
        TextView  item_text_dev_name= rowView.findViewById(R.id.item_text_dev_name);
        ImageView item_icon_rssi_now = rowView.findViewById(R.id.item_icon_rssi_now);
        TextView  item_text_current_level = rowView.findViewById(R.id.item_text_current_level);
        TextView  item_text_expect_level = rowView.findViewById(R.id.item_text_expect_level);
        ImageView item_icon_enroll_state = rowView.findViewById(R.id.item_icon_enroll_state);

        // 4. Set the text for textView
        item_text_dev_name.setText(devicesItemArrayList.get(position).getDev_name());
        // true selects the inverted level, so this number runs on the reverse scale of the icon
        // beside it, which uses the plain converted level.
        item_text_current_level.setText(devicesItemArrayList.get(position).getRssi_current_level_text(true));
        item_text_expect_level.setText(devicesItemArrayList.get(position).getRssi_target_level_text());

        // 5. set images based on signal strength and enroll state

        item_icon_rssi_now.setImageResource(getRSSI_Now_Icon(devicesItemArrayList.get(position).getRssi_current()));
        item_icon_enroll_state.setImageResource(getEnroll_State_Icon(devicesItemArrayList.get(position).isEnrolled(),devicesItemArrayList.get(position).isAdmin()));

        return rowView;
    }

    /**
     * Maps the converted level to one of six icons in bands of four: 1 to 4 gives bar 1, 5 to 8
     * bar 2, on up to 13 to 16 for bar 4, and 17 or more bar 5; zero or negative stays at bar 0.
     * For example, level 10 falls in 9 to 12 and gives nki_signal_blue_3.
     */
    private int getRSSI_Now_Icon(int rssi){
        int level=NKI_E1K_FUNCS.Convert_RSSI_to_LEVEL(rssi);
        int ret=R.drawable.nki_signal_blue_0;

        if(level>=1 && level<=4)
            ret=R.drawable.nki_signal_blue_1;
        else if(level>=5 && level<=8)
            ret=R.drawable.nki_signal_blue_2;
        else if(level>=9 && level<=12)
            ret=R.drawable.nki_signal_blue_3;
        else if(level>=13 && level<=16)
            ret=R.drawable.nki_signal_blue_4;
        else if(level>=17)
            ret=R.drawable.nki_signal_blue_5;
        return ret;
    }

    /**
     * Admin only changes the icon when the device is enrolled; an unenrolled device gets the off
     * star whatever isAdmin holds.
     */
    private int getEnroll_State_Icon(boolean isEnrolled,boolean isAdmin){

        if(isEnrolled){
            if(isAdmin)
                return android.R.drawable.star_big_on;
            else
                return android.R.drawable.btn_star_big_on;
        }
        else
            return android.R.drawable.btn_star_big_off;
    }
    /**
     * Same bands in red but capped at 20: default shares case 0, so a level below 0 or above 20
     * shows red_0, while 18 gives red_5.
     */
    private int getRSSI_Target_Icon(int level){
        int ret=R.drawable.nki_signal_red_0;

        switch (level){
            default:
            case 0:
                ret=R.drawable.nki_signal_red_0;
                break;
            case 1:case 2:case 3:case 4:
                ret=R.drawable.nki_signal_red_1;
                break;
            case 5:case 6:case 7:case 8:
                ret=R.drawable.nki_signal_red_2;
                break;
            case 9:case 10:case 11:case 12:
                ret=R.drawable.nki_signal_red_3;
                break;
            case 13:case 14:case 15:case 16:
                ret=R.drawable.nki_signal_red_4;
                break;
            case 17:case 18:case 19:case 20:
                ret=R.drawable.nki_signal_red_5;
                break;
        }
        return ret;
    }
}
