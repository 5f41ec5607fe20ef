/*
 * Shows a list of name/value pairs, with the first element of each pair as the left label and the
 * second as the right value. The factory passes its arguments to the constructor in a different
 * order. getView inflates the given layout for new rows and reuses the ViewHolder stored in the
 * view tag.
 */
package com.zalrobex.cattleprinter.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrobex.cattleprinter.R;

import java.util.List;

public class RightValueAdapter extends ArrayAdapter<Pair<String, String>> {
    /**
     * Row layout inflated by getView for new rows.
     */
    private int resourceId;

    /**
     * @param context      Context
     * @param list         列表
     * @param resourceId   资源ID
     */
    public static RightValueAdapter createFromResource(Context context,
                                                       List<Pair<String, String>> list,
                                                       int resourceId) {
        // The factory takes the list before the layout id, while the constructor takes it after.
        return new RightValueAdapter(context, resourceId, list);
    }

    public RightValueAdapter(@NonNull Context context, int resource, @NonNull List<Pair<String, String>> objects) {
        super(context, resource, objects);
        this.resourceId = resource;
    }

    class ViewHolder {
        TextView nameView;
        TextView valueView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Each item must be a non-null Pair; a null first or second element is shown by setText as
        // empty text.
        Pair<String, String> pair = getItem(position);
        String name = pair.first;
        String value = pair.second;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.nameTextView);
            viewHolder.valueView = convertView.findViewById(R.id.valueTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(name);
        viewHolder.valueView.setText(value);

        return convertView;
    }
}
