/*
 * Binds UsersItem rows to the users_listview_item layout, filling the icon, name, password and
 * nick views. getView inflates a new row for every position instead of reusing convertView, and
 * reads from the same list it handed to ArrayAdapter, so changes to that list appear once the
 * adapter is told to redraw.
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

/**
 * Rows of the users list; a row without an icon (the header) hides its image.
 */
public class UsersListAdapter extends ArrayAdapter<UsersItem> {
    private final Context context;
    /**
     * The same list handed to super; getView reads it directly by position.
     */
    private final ArrayList<UsersItem> usersItemArrayList;

    public UsersListAdapter(Context context, ArrayList<UsersItem> usersItemArrayList) {
        super(context, R.layout.users_listview_item, usersItemArrayList);
        this.context = context;
        this.usersItemArrayList = usersItemArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.users_listview_item, parent, false);

        // 3. Get icon, name, password & nick views from the rowView
        ImageView item_icon = rowView.findViewById(R.id.item_icon);
        TextView  item_name = rowView.findViewById(R.id.item_name);
        TextView  item_password = rowView.findViewById(R.id.item_password);
        TextView  item_nick = rowView.findViewById(R.id.item_nick);

        UsersItem item = usersItemArrayList.get(position);
        // An icon of -1, UsersItem's default, marks a row with no image; INVISIBLE keeps the
        // image's space so the text columns stay aligned with the other rows.
        if (item.getIcon() == -1)
            item_icon.setVisibility(View.INVISIBLE);
        else
            item_icon.setImageResource(item.getIcon());
        item_name.setText(item.getName());
        item_password.setText(item.getPassword());
        item_nick.setText(item.getNick());

        return rowView;
    }

}
