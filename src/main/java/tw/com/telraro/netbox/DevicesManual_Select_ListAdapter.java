/*
 * Renders the rows of a device picker from a shared list of DevicesItem. A row whose address is
 * the broadcast value is drawn as a larger, centred scanning message with no icon; every other row
 * shows the device name and a blue signal icon bucketed from its raw RSSI.
 */
package tw.com.telraro.netbox;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class DevicesManual_Select_ListAdapter extends ArrayAdapter<DevicesItem> {
    private final Context context;
    private final ArrayList<DevicesItem> devicesItemArrayList;

    public DevicesManual_Select_ListAdapter(Context context, ArrayList<DevicesItem> DevicesItemArrayList) {

        // getView is overridden and inflates devices_manual_select_listview_item itself, so rows
        // never come from the layout named here.
        super(context, R.layout.devices_listview_item, DevicesItemArrayList);
        this.context = context;
        this.devicesItemArrayList = DevicesItemArrayList;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.devices_manual_select_listview_item, parent, false);

        // 3. Get name & icon views from the rowView
        TextView  item_dev_name= rowView.findViewById(R.id.item_dev_name);
        ImageView item_icon_rssi_now = rowView.findViewById(R.id.item_icon_rssi_now);

        // The broadcast address marks the "scanning" placeholder row
        if(devicesItemArrayList.get(position).dev_addr.equals("FF:FF:FF:FF:FF:FF")){
            item_dev_name.setText(R.string.text_devices_manual_select_dialog_mode_scanning);
            item_dev_name.setTextSize(TypedValue.COMPLEX_UNIT_SP,24.0f);
            // GONE rather than INVISIBLE, so the icon takes no space and the name can fill the
            // row.
            item_icon_rssi_now.setVisibility(View.GONE);

            // The cast assumes the name view sits in a TableRow in that layout; other parent
            // params would throw ClassCastException. Setting span and gravity on the cell, then
            // gravity and alignment on the text, centres both the cell and its text.
            TableRow.LayoutParams params=(TableRow.LayoutParams)item_dev_name.getLayoutParams();
            params.span=1;
            params.gravity= Gravity.CENTER;
            item_dev_name.setLayoutParams(params);

            item_dev_name.setGravity(Gravity.CENTER);
            item_dev_name.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        }
        else {
            // 4. Set the text for textView
            item_dev_name.setText(devicesItemArrayList.get(position).getDev_name());
            // 5. set image based on signal strength
            item_icon_rssi_now.setImageResource(getRSSI_Now_Icon(devicesItemArrayList.get(position).getRssi_current()));

        }

        return rowView;
    }

    /**
     * Same bands as in DevicesListAdapter: level 0 or below gives bar 0, each block of four levels
     * adds one bar, and 17 and up gives bar 5.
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


}
