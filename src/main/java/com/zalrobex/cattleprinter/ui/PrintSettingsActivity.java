/*
 * Shows an editable list of print options built from a PrintParameter passed in the launching
 * Intent, and returns the edited object as the activity result. onCreate turns each enum setting
 * into an index into a string-array resource, fills a values array of row texts, and hands it to a
 * RightMultiViewTypesAdapter. Tapping rows 0 to 10 opens a choice or input dialog that updates the
 * index fields and values in place. Some handlers also change other rows: paper type can force
 * print quality, print range can clear the page numbers, and nup can reset paper direction.
 * Nothing is written back to the PrintParameter until the confirm menu item copies every index and
 * value into it, checks the page-number text, and only then sets RESULT_OK and finishes.
 */
package com.zalrobex.cattleprinter.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.zalrobex.cattleprinter.R;
import com.zalrobex.cattleprinter.bean.PrintParameter;
import com.zalrobex.cattleprinter.bean.PrintParameterEnums;
import com.zalrobex.cattleprinter.ui.adapter.RightMultiViewTypesAdapter;
import com.zalrobex.cattleprinter.ui.base.BaseActivity;
import com.zalrobex.cattleprinter.util.LogUtil;

/**
 * Holds the edited state in two forms per option: a checked index for enum-backed settings and a
 * display string in values. The confirm handler rebuilds the PrintParameter from both.
 */
public class PrintSettingsActivity extends BaseActivity {

    /**
     * Read from the Intent extra "printParameter" in onCreate and dereferenced right away, so the
     * caller must always supply it. It stays unchanged while dialogs are used and is overwritten
     * field by field only on confirm.
     */
    private PrintParameter printParameter;
    /**
     * Each option has a Builder, a label array and a checked index. The Builder is created once
     * and reused, so each show() builds a new dialog from the same title and theme.
     */
    private AlertDialog.Builder printQualityListDialog;
    private String[] printQualityList;
    /**
     * Every *CheckedItem field is both an index into its label array and the ordinal of the
     * matching enum. Confirm maps it back with values()[index], so both sides depend on the
     * resource array listing entries in enum declaration order.
     */
    private int printQualityCheckedItem;
    private AlertDialog.Builder printColorListDialog;
    private String[] printColorList;
    private int printColorCheckedItem;
    private AlertDialog.Builder paperTypeListDialog;
    private String[] paperTypeList;
    private int paperTypeCheckedItem;
    private AlertDialog.Builder paperSizeListDialog;
    private String[] paperSizeList;
    private int paperSizeCheckedItem;
    private AlertDialog.Builder paperDirectionListDialog;
    private String[] paperDirectionList;
    private int paperDirectionCheckedItem;
    private AlertDialog.Builder printRangeListDialog;
    private String[] printRangeList;
    private int printRangeCheckedItem;
    private AlertDialog.Builder specifyPageNumberInputDialog;
    private AlertDialog.Builder printCopyNumberInputDialog;
    private AlertDialog.Builder paperOutputOrderListDialog;
    private String[] paperOutputOrderList;
    private int paperOutputOrderCheckedItem;
    private AlertDialog.Builder pageOrderListDialog;
    private String[] pageOrderList;
    private int pageOrderCheckedItem;
    private AlertDialog.Builder nupListDialog;
    private String[] nupList;
    private int nupCheckedItem;
    /**
     * Row texts indexed by list position. Confirm reads positions 6, 7 and 11 directly, and the
     * handlers also write to positions 0, 4 and clickPosition + 1, so the row order is fixed.
     */
    private String[] values;
    private RightMultiViewTypesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_print_settings);

        // 设置 Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 开启返回箭头
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // 隐藏标题文字
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // 参数
        printParameter = getIntent().getParcelableExtra("printParameter");
        // Not used in this activity except to pass on to the adapter factory.
        String currentModule = getIntent().getStringExtra("currentModule");

        // The deprecated holo light theme constant is passed as the theme resource for each list
        // dialog.
        // 打印质量列表对话框
        printQualityListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        printQualityListDialog.setTitle(R.string.print_quality);
        printQualityList = getResources().getStringArray(R.array.print_quality_values);
        // The ordinal is used as the array index, so an enum constant with no matching string
        // entry would throw ArrayIndexOutOfBoundsException while values is being built below.
        printQualityCheckedItem = printParameter.getPrintQuality().ordinal();

        // 打印颜色列表对话框
        printColorListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        printColorListDialog.setTitle(R.string.print_color);
        printColorList = getResources().getStringArray(R.array.print_color_values);
        printColorCheckedItem = printParameter.getPrintColor().ordinal();

        // 纸类型列表对话框
        paperTypeListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        paperTypeListDialog.setTitle(R.string.paper_type);
        paperTypeList = getResources().getStringArray(R.array.paper_type_values);
        paperTypeCheckedItem = printParameter.getPaperType().ordinal();

        // 纸尺寸列表对话框
        paperSizeListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        paperSizeListDialog.setTitle(R.string.paper_size);
        paperSizeList = getResources().getStringArray(R.array.paper_size_values);
        paperSizeCheckedItem = printParameter.getPaperSize().ordinal();

        // 纸方向列表对话框
        paperDirectionListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        paperDirectionListDialog.setTitle(R.string.paper_direction);
        paperDirectionList = getResources().getStringArray(R.array.paper_direction_values);
        paperDirectionCheckedItem = printParameter.getPaperDirection().ordinal();

        // 打印范围列表对话框
        printRangeListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        printRangeListDialog.setTitle(R.string.print_range);
        printRangeList = getResources().getStringArray(R.array.print_range_values);
        printRangeCheckedItem = printParameter.getPrintRange().ordinal();

        // 指定页码数字输入对话框
        specifyPageNumberInputDialog = new AlertDialog.Builder(PrintSettingsActivity.this);
        specifyPageNumberInputDialog.setTitle(R.string.input_page_number);

        // 打印份数数字输入对话框
        printCopyNumberInputDialog = new AlertDialog.Builder(PrintSettingsActivity.this);
        printCopyNumberInputDialog.setTitle(R.string.input_print_copies);

        // 出纸顺序列表对话框
        paperOutputOrderListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        paperOutputOrderListDialog.setTitle(R.string.paper_output_order);
        paperOutputOrderList = getResources().getStringArray(R.array.paper_output_order_values);
        paperOutputOrderCheckedItem = printParameter.getPaperOutputOrder().ordinal();

        // 页序列表对话框
        pageOrderListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        pageOrderListDialog.setTitle(R.string.page_order);
        pageOrderList = getResources().getStringArray(R.array.page_order_values);
        pageOrderCheckedItem = printParameter.getPageOrder().ordinal();

        // nup列表对话框
        nupListDialog = new AlertDialog.Builder(PrintSettingsActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        nupListDialog.setTitle(R.string.nup);
        nupList = getResources().getStringArray(R.array.nup_values);
        // With all indices set, the values array below takes its labels straight from them. Page
        // numbers, copy count and the borderless flag are stored as plain strings instead.
        nupCheckedItem = printParameter.getNup().ordinal();

        // 标签
        String[] names = getResources().getStringArray(R.array.print_settings_names);

        // 值
        this.values = new String[]{printQualityList[printQualityCheckedItem],
                printColorList[printColorCheckedItem],
                paperTypeList[paperTypeCheckedItem],
                paperSizeList[paperSizeCheckedItem],
                paperDirectionList[paperDirectionCheckedItem],
                printRangeList[printRangeCheckedItem],
                printParameter.getSpecifyPageNumber(),
                String.valueOf(printParameter.getPrintCopy()),
                paperOutputOrderList[paperOutputOrderCheckedItem],
                pageOrderList[pageOrderCheckedItem],
                nupList[nupCheckedItem], String.valueOf(printParameter.isBorderlessPrint())};

        // 布局
        int[] layouts = new int[]{R.layout.item_right_value_arrow,
                R.layout.item_right_value_arrow, R.layout.item_right_value_arrow,
                R.layout.item_right_value_arrow, R.layout.item_right_value_arrow,
                R.layout.item_right_value_arrow, R.layout.item_right_value_arrow,
                R.layout.item_right_value_arrow, R.layout.item_right_value_arrow,
                R.layout.item_right_value_arrow, R.layout.item_right_value_arrow,
                R.layout.item_right_switch};

        // names, values and layouts are matched by position: twelve rows, where rows 0 to 10 use
        // the value-and-arrow layout and row 11 uses the switch layout for the borderless flag.
        ListView listView = findViewById(R.id.listView);

        adapter = RightMultiViewTypesAdapter.createInstance(PrintSettingsActivity.this, layouts, names, this.values, currentModule);
        // If the factory returns null, the list gets no adapter and no click listener, so the
        // screen shows no rows.
        if (adapter != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int clickPosition, long id) {
                    // Positions 0 to 10 each open a dialog, and the position is passed on so the
                    // handler knows which values slot to write. Position 11 has no case, so
                    // tapping the switch row does nothing here, and nothing in this activity
                    // writes values[11].
                    switch (clickPosition) {
                        case 0:
                            popPrintQualityListDialog(clickPosition);
                            break;

                        case 1:
                            popPrintColorListDialog(clickPosition);
                            break;

                        case 2:
                            popPaperTypeListDialog(clickPosition);
                            break;

                        case 3:
                            popPaperSizeListDialog(clickPosition);
                            break;

                        case 4:
                            popPaperDirectionListDialog(clickPosition);
                            break;

                        case 5:
                            popPrintRangeListDialog(clickPosition);
                            break;

                        case 6:
                            popSpecifyPageNumberInputDialog(clickPosition);
                            break;

                        case 7:
                            popPrintCopyNumberInputDialog(clickPosition);
                            break;

                        case 8:
                            popPaperOutputOrderListDialog(clickPosition);
                            break;

                        case 9:
                            popPageOrderListDialog(clickPosition);
                            break;

                        case 10:
                            popNupListDialog(clickPosition);
                            break;
                    }
                }
            });
        }
    }

    /**
     * 弹出打印质量列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPrintQualityListDialog(final int clickPosition) {
        // Passing the current index makes a reopened dialog show the last choice as checked. A
        // single-choice click does not close the dialog on its own, which is why dismiss is called
        // in the listener.
        printQualityListDialog.setSingleChoiceItems(printQualityList, printQualityCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printQualityCheckedItem = which;
                // Only the display text and the index change here. The PrintParameter is not
                // touched until confirm.
                values[clickPosition] = printQualityList[printQualityCheckedItem];
                dialog.dismiss();

                // Asks the list to redraw its rows so the new text is shown.
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出打印颜色列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPrintColorListDialog(final int clickPosition) {
        // Follows the same pick, store, dismiss, redraw pattern as the print quality handler.
        printColorListDialog.setSingleChoiceItems(printColorList, printColorCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printColorCheckedItem = which;
                values[clickPosition] = printColorList[printColorCheckedItem];
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出纸类型列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPaperTypeListDialog(final int clickPosition) {
        // Besides updating its own row, this handler can also change the print quality row.
        paperTypeListDialog.setSingleChoiceItems(paperTypeList, paperTypeCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paperTypeCheckedItem = which;
                values[clickPosition] = paperTypeList[paperTypeCheckedItem];

                // 选中纸张类型第1项时，打印质量同时切换为第3项
                if (paperTypeCheckedItem == 1) {
                    printQualityCheckedItem = 3;
                    values[0] = printQualityList[printQualityCheckedItem];
                }

                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出纸尺寸列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPaperSizeListDialog(final int clickPosition) {
        // Plain single-choice update of row 3 with no side effects on other rows.
        paperSizeListDialog.setSingleChoiceItems(paperSizeList, paperSizeCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paperSizeCheckedItem = which;
                values[clickPosition] = paperSizeList[paperSizeCheckedItem];
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出纸方向列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPaperDirectionListDialog(final int clickPosition) {
        // This index can also be reset to 0 by the nup handler, so the choice made here may not
        // last.
        paperDirectionListDialog.setSingleChoiceItems(paperDirectionList, paperDirectionCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paperDirectionCheckedItem = which;
                values[clickPosition] = paperDirectionList[paperDirectionCheckedItem];
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出打印范围列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPrintRangeListDialog(final int clickPosition) {
        // Row 5. The handler also writes to the page-number row just below it, at clickPosition +
        // 1, which is 6.
        printRangeListDialog.setSingleChoiceItems(printRangeList, printRangeCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                printRangeCheckedItem = which;
                values[clickPosition] = printRangeList[printRangeCheckedItem];
                // 未选最后一项时清空指定页码
                if (printRangeCheckedItem != printRangeList.length - 1) {
                    values[clickPosition + 1] = "";
                }
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出指定页码数字输入对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popSpecifyPageNumberInputDialog(final int clickPosition) {
        // A new EditText is made on every call, because a view can belong to only one dialog and
        // the reused builder receives a fresh one through setView.
        final EditText editText = new EditText(PrintSettingsActivity.this);
        // 过滤输入
        InputFilter inputFilter = new InputFilter() {
            // Allows ASCII digits, the full-width comma, the ASCII comma and the hyphen. The *
            // lets an empty source match, so deletions, which arrive as empty text, are never
            // blocked.
            private final String REGEX = "[0-9，,-]*";

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                LogUtil.d("PrintSettingsActivity", "source = " + source);
                // The whole inserted chunk is tested at once. Example: pasting "1-3a" is rejected
                // entirely, not just the "a".
                boolean match = source.toString().matches(REGEX);
                if (!match) {
                    LogUtil.d("PrintSettingsActivity", "match = " + false);
                    // Returning an empty string discards the inserted text, while returning null
                    // keeps it unchanged.
                    return "";
                }

                // 符合正则表达式则使用原始输入
                return null;
            }
        };
        editText.setFilters(new InputFilter[]{inputFilter});

        // Prefills the current page text so the user edits it instead of retyping it.
        editText.setText(values[clickPosition]);

        // The positive button's listener runs before the dialog closes by itself. The negative
        // button has no listener, so cancelling leaves values untouched.
        specifyPageNumberInputDialog.setView(editText).setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = editText.getText().toString();
                // 为空则直接返回
                if (TextUtils.isEmpty(input)) {
                    // An empty entry is ignored rather than stored, so clearing the field and
                    // pressing OK keeps the old page text.
                    return;
                }
                // Normalises full-width commas so that the confirm check only has to look for
                // ASCII separators. Example: "1，3-5" becomes "1,3-5".
                input = input.replaceAll("，", ",");
                values[clickPosition] = input;
                adapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.mis_permission_dialog_cancel, null).show();
    }

    /**
     * 弹出打印份数数字输入对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPrintCopyNumberInputDialog(final int clickPosition) {
        // Uses the same fresh-EditText pattern as the page-number dialog.
        final EditText editText = new EditText(PrintSettingsActivity.this);
        // 仅支持输入数字
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 最长2位数字
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

        // Prefills the current copy count, which is the text form of an int.
        editText.setText(values[clickPosition]);

        printCopyNumberInputDialog.setView(editText).setPositiveButton(R.string.mis_permission_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String input = editText.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    return;
                }
                // The length filter keeps input to at most two digits, so the parsed value stays
                // well within int range.
                int value = Integer.parseInt(input);
                // Rejects 0 and "00" with a toast and keeps the old value. Example: "07" parses to
                // 7 and is stored as "7", which drops the leading zero.
                if (value < 1 || value > 99) {
                    Toast.makeText(PrintSettingsActivity.this, R.string.input_out_range, Toast.LENGTH_SHORT).show();
                } else {
                    values[clickPosition] = String.valueOf(value);
                    adapter.notifyDataSetChanged();
                }
            }
        }).setNegativeButton(R.string.mis_permission_dialog_cancel, null).show();
    }

    /**
     * 弹出出纸顺序列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPaperOutputOrderListDialog(final int clickPosition) {
        // Plain single-choice update of row 8.
        paperOutputOrderListDialog.setSingleChoiceItems(paperOutputOrderList, paperOutputOrderCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                paperOutputOrderCheckedItem = which;
                values[clickPosition] = paperOutputOrderList[paperOutputOrderCheckedItem];
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出页序列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popPageOrderListDialog(final int clickPosition) {
        // Plain single-choice update of row 9.
        pageOrderListDialog.setSingleChoiceItems(pageOrderList, pageOrderCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pageOrderCheckedItem = which;
                values[clickPosition] = pageOrderList[pageOrderCheckedItem];
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    /**
     * 弹出nup列表对话框
     *
     * @param clickPosition 被点击的列表项位置
     */
    private void popNupListDialog(final int clickPosition) {
        // Row 10. Choosing anything but the first item also rewrites the paper direction row.
        nupListDialog.setSingleChoiceItems(nupList, nupCheckedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nupCheckedItem = which;
                values[clickPosition] = nupList[nupCheckedItem];
                // 未选第一项时，纸方向重置为第一项
                if (nupCheckedItem != 0) {
                    paperDirectionCheckedItem = 0;
                    values[4] = paperDirectionList[paperDirectionCheckedItem];
                }
                dialog.dismiss();
                adapter.notifyDataSetChanged();
            }
        }).show();
    }

    // 重写 onCreateOptionsMenu 方法以创建菜单
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the inflated confirm menu be shown.
        getMenuInflater().inflate(R.menu.settings_confirm_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen without calling setResult, so the caller gets no result
        // data and none of the edits are returned.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.confirmItem) {
            // Every field is copied into printParameter before the checks below. If a check fails,
            // the object already holds the new values while the activity stays open, and a later
            // confirm overwrites them again.
            printParameter.setPrintQuality(PrintParameterEnums.PrintQualityEnum.values()[printQualityCheckedItem]);
            printParameter.setPrintColor(PrintParameterEnums.PrintColorEnum.values()[printColorCheckedItem]);
            printParameter.setPaperType(PrintParameterEnums.PaperTypeEnum.values()[paperTypeCheckedItem]);
            printParameter.setPaperSize(PrintParameterEnums.PaperSizeEnum.values()[paperSizeCheckedItem]);
            printParameter.setPaperDirection(PrintParameterEnums.PaperDirectionEnum.values()[paperDirectionCheckedItem]);
            printParameter.setPrintRange(PrintParameterEnums.PrintRangeEnum.values()[printRangeCheckedItem]);
            printParameter.setSpecifyPageNumber(values[6]);
            // values[7] only ever holds the initial count or a number from 1 to 99 accepted by the
            // copy dialog, so parsing it here yields that number.
            printParameter.setPrintCopy(Integer.parseInt(values[7]));
            printParameter.setPaperOutputOrder(PrintParameterEnums.PaperOutputOrderEnum.values()[paperOutputOrderCheckedItem]);
            printParameter.setPageOrder(PrintParameterEnums.PageOrderEnum.values()[pageOrderCheckedItem]);
            printParameter.setNup(PrintParameterEnums.NupEnum.values()[nupCheckedItem]);
            // values[11] starts as the text of isBorderlessPrint(). Boolean.parseBoolean gives
            // true only for "true", ignoring case.
            printParameter.setBorderlessPrint(Boolean.parseBoolean(values[11]));
            // 若打印范围为指定页码但页码为空，或页码格式有误，则提示错误信息，否则返回设置结果
            if (printParameter.getPrintRange() == PrintParameterEnums.PrintRangeEnum.SPECIFY_PAGE && TextUtils.isEmpty(printParameter.getSpecifyPageNumber())) {
                Toast.makeText(PrintSettingsActivity.this, R.string.page_number_is_null, Toast.LENGTH_SHORT).show();
            } else if (!TextUtils.isEmpty(printParameter.getSpecifyPageNumber())
                    && (printParameter.getSpecifyPageNumber().contains(",,")
                    || printParameter.getSpecifyPageNumber().contains("--")
                    || printParameter.getSpecifyPageNumber().contains(",-")
                    || printParameter.getSpecifyPageNumber().contains("-,")
                    || printParameter.getSpecifyPageNumber().startsWith(",")
                    || printParameter.getSpecifyPageNumber().startsWith("-")
                    || printParameter.getSpecifyPageNumber().endsWith(",")
                    || printParameter.getSpecifyPageNumber().endsWith("-"))) {
                Toast.makeText(PrintSettingsActivity.this, R.string.page_number_format_error, Toast.LENGTH_SHORT).show();
            } else {
                // Returns the same PrintParameter instance that was read from the Intent, now with
                // all edits applied, under the same "printParameter" key.
                Intent intent = new Intent();
                intent.putExtra("printParameter", printParameter);
                setResult(RESULT_OK, intent);
                finish();
            }
        }

        // The event is reported as handled for every menu item, including ids matched by neither
        // branch.
        return true;
    }

}
