/*
 * Draws each history row by reading the icon, first line and second line of the HistoryItem at
 * that position in the shared list; the Calendar is not displayed.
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

public class HistoryListAdapter extends ArrayAdapter<HistoryItem> {
    private final Context context;
    private final ArrayList<HistoryItem> historyItemArrayList;

    public HistoryListAdapter(Context context, ArrayList<HistoryItem> usersItemArrayList) {
        // The base adapter is handed users_listview_item, but getView inflates
        // history_listview_item itself; the list is the same object kept in the field, so
        // positions match.
        super(context, R.layout.users_listview_item, usersItemArrayList);
        this.context = context;
        this.historyItemArrayList = usersItemArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.history_listview_item, parent, false);

        // 3. Get icon,title & second line views from the rowView
        ImageView item_icon = rowView.findViewById(R.id.item_icon_rssi_now);
        TextView  item_Title = rowView.findViewById(R.id.item_Title);
        TextView  item_line_2   = rowView.findViewById(R.id.item_line_2);

        item_icon.setImageResource(historyItemArrayList.get(position).getIcon());
        item_Title.setText(historyItemArrayList.get(position).getLine_1());
        item_line_2.setText(historyItemArrayList.get(position).getLine_2());

        return rowView;
    }

}
