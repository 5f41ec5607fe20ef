/*
 * Builds a settings list in which every row picks its own layout from a parallel array of layout
 * ids: a value with an arrow, a value alone, an arrow alone, or a switch. Labels, values and
 * layouts all pair by position, and switch rows write their state back into the shared values
 * array. After binding, getView greys out rows and blocks their touches when they depend on other
 * settings. The page-number row depends on the row above, borderless print and print quality
 * depend on the value at index 2, and paper direction depends on the value at index 10. Some rows
 * also depend on the module name.
 */
package com.zalrobex.cattleprinter.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrobex.cattleprinter.R;

/**
 * 适用于ListView，右侧具有4种显示类型，见{@link #resources}
 */
public class RightMultiViewTypesAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * One layout id per row; the array's length also sets the number of view types.
     */
    private int[] resources;
    /**
     * Current value text for each row. Switch rows hold "true" or "false" and are updated in
     * place, so whoever owns this same array object sees the changes.
     */
    private String[] values;
    /**
     * Compared with three fixed module names to decide which rows are always disabled.
     */
    private String currentModule;

    /**
     * Returns null rather than an adapter unless there is at least one item and the items, values
     * and layouts all have the same length; callers must check the result for null.
     */
    public static RightMultiViewTypesAdapter createInstance(Context context, int[] resources,
                                                            String[] items, String[] values,
                                                            String currentModule) {
        if (items.length > 0 && items.length == values.length && items.length == resources.length) {
            return new RightMultiViewTypesAdapter(context, resources, items, values, currentModule);
        } else {
            return null;
        }
    }

    /**
     * ListView适配器
     *
     * @param context         {@link Context}
     * @param resources       ListView适配器每一行的{ R.layout.* }
     * @param items           item数组
     * @param values          每一行显示的值
     * @param currentModule   区分证件照、证书以及照片打印模块
     */
    public RightMultiViewTypesAdapter(Context context, int[] resources, String[] items,
                                      String[] values, String currentModule) {
        // ArrayAdapter receives only the first layout; getView inflates each row's own layout
        // itself.
        super(context, resources[0], items);
        this.context = context;
        this.resources = resources;
        this.values = values;
        this.currentModule = currentModule;
    }

    class ViewHolder {
        TextView nameTextView;
        TextView valueTextView;
        Switch valueSwitch;
    }

    @Override
    public int getViewTypeCount() {
        // Declares as many types as there are rows. This is an upper bound, because
        // getItemViewType never returns more than the position.
        return resources.length;
    }

    /* 同一布局的行属于同一类型，ListView只会把同一布局的View复用给该行 */
    @Override
    public int getItemViewType(int position) {
        // Scans from index 0 for the first row with the same layout id and uses that row's index
        // as the type. For example, layouts [A, B, A, C] give types 0, 1, 0, 3. The loop always
        // stops at or before the position.
        int type = 0;
        while (resources[type] != resources[position]) {
            type++;
        }
        return type;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        String name = getItem(position);
        String value = values[position];
        int resource = resources[position];
        ViewHolder viewHolder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.nameTextView = convertView.findViewById(R.id.nameTextView);

            // The three text layouts share valueTextView, while the switch layout supplies only
            // valueSwitch.
            if (resource == R.layout.item_right_value_arrow || resource == R.layout.item_right_value ||
                    resource == R.layout.item_right_arrow) {
                viewHolder.valueTextView = convertView.findViewById(R.id.valueTextView);
            } else if (resource == R.layout.item_right_switch) {
                // The listener is attached only when the view is inflated; the row it updates
                // comes from the switch tag, which is refreshed on every bind.
                viewHolder.valueSwitch = convertView.findViewById(R.id.valueSwitch);
                /* 记录Switch button状态 */
                viewHolder.valueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Toggling the switch writes "true" or "false" back into values, so the
                        // state survives rebinding, at the position the view is bound to now.
                        values[(Integer) buttonView.getTag()] = String.valueOf(isChecked);
                    }
                });
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nameTextView.setText(name);
        // A recycled row starts enabled; the rules below disable it again where they apply.
        viewHolder.nameTextView.setTextColor(Color.BLACK);
        convertView.setOnTouchListener(null);

        if (resource == R.layout.item_right_value_arrow || resource == R.layout.item_right_value ||
                resource == R.layout.item_right_arrow) {
            viewHolder.valueTextView.setText(value);
            viewHolder.valueTextView.setTextColor(Color.BLACK);
        } else if (resource == R.layout.item_right_switch) {
            // The tag is set before setChecked, so if setChecked fires the listener, the write
            // goes to this row's index and not to the index the view was bound to before.
            viewHolder.valueSwitch.setTag(position);
            viewHolder.valueSwitch.setChecked(Boolean.parseBoolean(value));
            viewHolder.valueSwitch.setEnabled(true);
        }

        // The page-number row is enabled only when the row above holds the page-number label as
        // its value. Otherwise the row is greyed, and a touch listener that returns true swallows
        // every event so the row cannot be tapped. In the enabled branch, the listener returns
        // false and touches pass through to the list.
        if (name.equals(context.getString(R.string.specify_page_number))
                && !values[position - 1].equals(context.getString(R.string.specify_page_number))) {
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.valueTextView.setTextColor(Color.GRAY);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else if (name.equals(context.getString(R.string.specify_page_number))
                && values[position - 1].equals(context.getString(R.string.specify_page_number))) {
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.valueTextView.setTextColor(Color.BLACK);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

        /* 当纸张类型为"普通纸"时，"无边打印"item会被禁用 */
        if (name.equals(context.getString(R.string.borderless_print))
                && values[2].equals(context.getString(R.string.plain_paper))) {
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.valueSwitch.setChecked(false);
            viewHolder.valueSwitch.setEnabled(false);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else if (name.equals(context.getString(R.string.borderless_print))
                && values[2].equals(context.getString(R.string.photo_paper))) {
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.valueSwitch.setEnabled(true);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

        /* 当纸张类型为"照片纸"时，"打印质量"item会被禁用 */
        if (name.equals(context.getString(R.string.print_quality))
                && values[2].equals(context.getString(R.string.photo_paper))) {
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.valueTextView.setTextColor(Color.GRAY);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else if (name.equals(context.getString(R.string.print_quality))
                && values[2].equals(context.getString(R.string.plain_paper))) {
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.valueTextView.setTextColor(Color.BLACK);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

        /* 当N-up不为1时，"纸张方向"item会被禁用 */
        if (name.equals(context.getString(R.string.paper_direction)) && !values[10].equals("1")) {
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.valueTextView.setTextColor(Color.GRAY);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        } else if (name.equals(context.getString(R.string.paper_direction)) && values[10].equals("1")){
            viewHolder.nameTextView.setTextColor(Color.BLACK);
            viewHolder.valueTextView.setTextColor(Color.BLACK);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

        /* 在照片、证书、证件照模块中，"打印范围"、"每张打印页数"会被禁用 */
        if (("PhotoPrintModule".equals(currentModule) ||
                "CertificatePrintModule".equals(currentModule) ||
                "StandardPrintModule".equals(currentModule))
                && (name.equals(context.getString(R.string.print_range))
                || name.equals(context.getString(R.string.nup)))) {
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.valueTextView.setTextColor(Color.GRAY);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        /* 在证书、证件照模块中，无边打印switch button会被禁用 */
        if (("CertificatePrintModule".equals(currentModule) ||
                "StandardPrintModule".equals(currentModule))
                && name.equals(context.getString(R.string.borderless_print))) {
            viewHolder.nameTextView.setTextColor(Color.GRAY);
            viewHolder.valueSwitch.setChecked(false);
            viewHolder.valueSwitch.setEnabled(false);
            convertView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true;
                }
            });
        }

        return convertView;
    }

}
