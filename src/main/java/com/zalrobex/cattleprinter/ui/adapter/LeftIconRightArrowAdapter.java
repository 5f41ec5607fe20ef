/*
 * Turns an array of labels into list rows, each with an optional icon on the left and an optional
 * value text on the right. Labels are the ArrayAdapter items, while icons (from a TypedArray) and
 * values (from a parallel array) are matched to them by position. Either source may be absent or
 * shorter than the labels. The createFromResource factories load labels and icons from array
 * resources. getView inflates a row once, caches its views in a ViewHolder tag and rebinds them
 * when the row is reused.
 */
package com.zalrobex.cattleprinter.ui.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrobex.cattleprinter.R;

/**
 * 左侧显示图标和文本，右侧显示右箭头和文本的Adapter实现类
 */
public class LeftIconRightArrowAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Right-side texts indexed by row position. It stays null with the first constructor, which
     * leaves every value blank.
     */
    private CharSequence[] mValues = null;

    /**
     * Row layout inflated by getView for new rows.
     */
    private int resourceId;

    /**
     * 左侧图标
     */
    private TypedArray mIconArray = null;

    /**
     * @param context
     * @param resource     Item的资源ID
     * @param iconArray    左侧的图标TypedArray
     * @param objects      左侧的文本
     */
    public LeftIconRightArrowAdapter(Context context, int resource, TypedArray iconArray, CharSequence[] objects) {
        super(context, resource, objects);
        resourceId = resource;
        mIconArray = iconArray;
    }

    /**
     * @param context
     * @param resource       Item的资源ID
     * @param iconArray      左侧的图标TypedArray
     * @param objects        左侧的文本
     * @param valueArray     右侧的文本
     */
    public LeftIconRightArrowAdapter(Context context, int resource, TypedArray iconArray,
                                     CharSequence[] objects, CharSequence[] valueArray) {
        super(context, resource, objects);
        resourceId = resource;
        mValues = valueArray;
        mIconArray = iconArray;
    }

    /**
     * 通过静态资源创建Adapter
     *
     * @param context
     * @param iconsResId { R.array.* }
     * @param valuesResId { R.array.* }
     * @param layoutResId { R.layout.* }
     * @return {@link LeftIconRightArrowAdapter}
     */
    public static LeftIconRightArrowAdapter createFromResource(Context context, int iconsResId,
                                                               int valuesResId, int layoutResId) {
        // Labels are read with getTextArray so that styled text is kept. The TypedArray stays open
        // because getView reads icons from it for every row.
        CharSequence[] values = context.getResources().getTextArray(valuesResId);
        TypedArray icons = context.getResources().obtainTypedArray(iconsResId);
        return new LeftIconRightArrowAdapter(context, layoutResId, icons, values);
    }

    /**
     * 通过静态资源创建Adapter
     *
     * @param context
     * @param iconsResId { R.array.* }
     * @param valuesResId { R.array.* }
     * @param valueArray
     * @param layoutResId { R.layout.* }
     * @return {@link LeftIconRightArrowAdapter}
     */
    public static LeftIconRightArrowAdapter createFromResource(Context context, int iconsResId,
                                                               int valuesResId, CharSequence[] valueArray, int layoutResId) {
        CharSequence[] values = context.getResources().getTextArray(valuesResId);
        TypedArray icons = context.getResources().obtainTypedArray(iconsResId);
        return new LeftIconRightArrowAdapter(context, layoutResId, icons, values, valueArray);
    }

    class ViewHolder {
        TextView nameView;
        TextView valueView;
        ImageView iconView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder = null;
        int resId = -1;

        CharSequence nameValue = getItem(position);
        // A missing or short value array gives an empty string, so a reused row's old value text
        // is cleared rather than kept.
        CharSequence textValue = (mValues != null && mValues.length > position) ? mValues[position] : "";

        // An index past the icon array, or an entry that is not a resource, leaves resId at -1;
        // the image is then not set.
        if (mIconArray != null && mIconArray.length() > position) {
            resId = mIconArray.getResourceId(position, -1);
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameView = convertView.findViewById(R.id.nameTextView);
            viewHolder.valueView = convertView.findViewById(R.id.valueTextView);
            // The layout may lack iconImageView, so the image view is null-checked before use
            // further down.
            viewHolder.iconView = convertView.findViewById(R.id.iconImageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameView.setText(nameValue);
        viewHolder.valueView.setText(textValue);

        if ((resId != -1) && (viewHolder.iconView != null)) {
            viewHolder.iconView.setImageResource(resId);
        }
        return convertView;
    }
}
