/*
 * Binds string items to rows that show a name and, optionally, a value on the right. The static
 * createInstance methods only forward to the matching constructor. Only the list-with-values form
 * sets mValues, whose entries pair with the items by position. getView inflates the layout given
 * at construction for new rows and keeps both text views in a ViewHolder tag for reuse.
 */
package com.zalrobex.cattleprinter.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrobex.cattleprinter.R;

import java.util.List;

/**
 * 右侧显示右箭头的Adapter
 */
public class RightArrowAdapter extends ArrayAdapter<String> {

    private int resource;
    private Context context;
    /**
     * Null unless the four-argument constructor is used; while it is null, every row's value text
     * is empty.
     */
    private List<String> mValues;

    public static RightArrowAdapter createInstance(Context context, int resource, String[] items) {
        return new RightArrowAdapter(context, resource, items);
    }

    public static RightArrowAdapter createInstance(Context context, int resource, List<String> items) {
        return new RightArrowAdapter(context, resource, items);
    }

    public static RightArrowAdapter createInstance(Context context, int resource, List<String> items, List<String> values) {
        return new RightArrowAdapter(context, resource, items, values);
    }

    /**
     * ListView适配器
     *
     * @param context {@link Context}
     * @param resource { R.layout.* }
     * @param items item数组
     */
    public RightArrowAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
    }

    /**
     * ListView适配器
     *
     * @param context {@link Context}
     * @param resource { R.layout.* }
     * @param items item列表
     */
    public RightArrowAdapter(Context context, int resource, List<String> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
    }

    /**
     * ListView适配器
     *
     * @param context {@link Context}
     * @param resource { R.layout.* }
     * @param items item列表
     * @param values 值列表
     */
    public RightArrowAdapter(Context context, int resource, List<String> items, List<String> values) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.mValues = values;
    }

    class ViewHolder {
        TextView nameTextView;
        TextView valueTextView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        String name = getItem(position);
        // Missing or short values give "", which overwrites any text left over in a reused row.
        // For example, with 6 items and 4 values, rows 4 and 5 show no value.
        String value = (mValues != null && mValues.size() > position) ? mValues.get(position) : "";
        ViewHolder viewHolder = null;

        if (convertView == null) {
            // attachToRoot is false because ListView adds the returned view itself; parent is used
            // only to build the layout params.
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameTextView = convertView.findViewById(R.id.nameTextView);
            viewHolder.valueTextView = convertView.findViewById(R.id.valueTextView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameTextView.setText(name);
        viewHolder.valueTextView.setText(value);

        return convertView;
    }
}
