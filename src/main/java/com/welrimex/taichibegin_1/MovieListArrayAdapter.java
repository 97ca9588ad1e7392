/*
 * Binds each MovieItem to a row built from the movie_item layout, setting thumbnail, description,
 * time and the lock icon, then lets the item's updateView adjust the row. The constructor stores
 * itself in the static CurrentInstance, so the adapter built last is the one reachable there.
 */
package com.welrimex.taichibegin_1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MovieListArrayAdapter extends ArrayAdapter<MovieItem> {

    static MovieListArrayAdapter CurrentInstance;

    public MovieListArrayAdapter(Context context, int resource, ArrayList<MovieItem> items) {
        super(context, resource, items);
        CurrentInstance = this;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(R.layout.movie_item, parent, false);
        }

        MovieItem item = getItem(position);

        ImageView thumbnail = (ImageView) cell.findViewById(R.id.thumbnail);
        thumbnail.setImageResource(item.thumbnailResId);
        TextView description = (TextView) cell.findViewById(R.id.description);
        description.setText(item.description);
        TextView time = (TextView) cell.findViewById(R.id.time);
        time.setText(item.time);

        ImageView lockIcon = (ImageView) cell.findViewById(R.id.lock_icon);
        // The icon shows only when the item is locked and MainActivity still reports content as
        // locked. The else branch must reset a recycled row that showed the icon for its earlier
        // item, and INVISIBLE keeps the icon's space in the row.
        if (item.locked && !MainActivity.CurrentInstance.isContentUnlocked()) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.INVISIBLE);
        }

        item.updateView(cell);
        return cell;
    }
}
