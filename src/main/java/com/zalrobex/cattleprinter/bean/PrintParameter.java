/*
 * Holds twelve print settings as a mutable bean: nine option enums from PrintParameterEnums, a
 * page-number string, a copy count and a borderless flag. It is built either empty and filled
 * through setters, or all at once through the full constructor. It implements Parcelable so it can
 * travel inside an Intent or Bundle: writeToParcel writes the fields in a fixed order and CREATOR
 * reads them back in that same order. Each enum field goes through writeParcelable, which hands
 * off to the enum's own ordinal-based writeToParcel. No field is validated anywhere, so callers
 * decide which combinations make sense.
 */
package com.zalrobex.cattleprinter.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PrintParameter implements Parcelable {

    private PrintParameterEnums.PrintQualityEnum printQuality; //打印质量
    private PrintParameterEnums.PrintColorEnum printColor; //打印颜色
    private PrintParameterEnums.PaperTypeEnum paperType; //纸张类型
    private PrintParameterEnums.PaperSizeEnum paperSize; //纸张尺寸
    private PrintParameterEnums.PaperDirectionEnum paperDirection; //纸张方向
    private PrintParameterEnums.PrintRangeEnum printRange; //打印范围
    /**
     * Free text with no parsing or format check here; it is written with writeString, so null
     * survives a round trip as null.
     */
    private String specifyPageNumber; //指定页数
    /**
     * No range check; the no-arg constructor leaves it 0, and negative values are stored and
     * parceled unchanged.
     */
    private int printCopy; //打印份数

    private PrintParameterEnums.PaperOutputOrderEnum paperOutputOrder; //出纸顺序
    private PrintParameterEnums.PageOrderEnum pageOrder; //页面顺序
    private PrintParameterEnums.NupEnum nup; //Nup
    private boolean borderlessPrint; //无边距打印

    /**
     * Leaves every enum field and specifyPageNumber null, printCopy 0 and borderlessPrint false;
     * writeParcelable and writeString both accept null, so an empty instance can still be
     * parceled.
     */
    public PrintParameter() {
        super();
    }

    /**
     * Assigns each argument to its field with no null or range checks, so passing null for an enum
     * gives a field that reads back as null.
     */
    public PrintParameter(PrintParameterEnums.PrintQualityEnum printQuality, PrintParameterEnums.PrintColorEnum printColor,
                          PrintParameterEnums.PaperTypeEnum paperType, PrintParameterEnums.PaperSizeEnum paperSize,
                          PrintParameterEnums.PaperDirectionEnum paperDirection, PrintParameterEnums.PrintRangeEnum printRange,
                          String specifyPageNumber, int printCopy, PrintParameterEnums.PaperOutputOrderEnum paperOutputOrder,
                          PrintParameterEnums.PageOrderEnum pageOrder, PrintParameterEnums.NupEnum nup, boolean borderlessPrint) {
        this.printQuality = printQuality;
        this.printColor = printColor;
        this.paperType = paperType;
        this.paperSize = paperSize;
        this.paperDirection = paperDirection;
        this.printRange = printRange;
        this.specifyPageNumber = specifyPageNumber;
        this.printCopy = printCopy;
        this.paperOutputOrder = paperOutputOrder;
        this.pageOrder = pageOrder;
        this.nup = nup;
        this.borderlessPrint = borderlessPrint;
    }

    public PrintParameterEnums.PrintQualityEnum getPrintQuality() {
        return printQuality;
    }

    public void setPrintQuality(PrintParameterEnums.PrintQualityEnum printQuality) {
        this.printQuality = printQuality;
    }

    public PrintParameterEnums.PrintColorEnum getPrintColor() {
        return printColor;
    }

    public void setPrintColor(PrintParameterEnums.PrintColorEnum printColor) {
        this.printColor = printColor;
    }

    public PrintParameterEnums.PaperTypeEnum getPaperType() {
        return paperType;
    }

    public void setPaperType(PrintParameterEnums.PaperTypeEnum paperType) {
        this.paperType = paperType;
    }

    public PrintParameterEnums.PaperSizeEnum getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(PrintParameterEnums.PaperSizeEnum paperSize) {
        this.paperSize = paperSize;
    }

    public PrintParameterEnums.PaperDirectionEnum getPaperDirection() {
        return paperDirection;
    }

    public void setPaperDirection(PrintParameterEnums.PaperDirectionEnum paperDirection) {
        this.paperDirection = paperDirection;
    }

    public PrintParameterEnums.PrintRangeEnum getPrintRange() {
        return printRange;
    }

    public void setPrintRange(PrintParameterEnums.PrintRangeEnum printRange) {
        this.printRange = printRange;
    }

    public String getSpecifyPageNumber() {
        return specifyPageNumber;
    }

    /**
     * Stored independently of printRange; nothing here ties a page string to SPECIFY_PAGE.
     */
    public void setSpecifyPageNumber(String specifyPageNumber) {
        this.specifyPageNumber = specifyPageNumber;
    }

    public int getPrintCopy() {
        return printCopy;
    }

    public void setPrintCopy(int printCopy) {
        this.printCopy = printCopy;
    }

    public PrintParameterEnums.PaperOutputOrderEnum getPaperOutputOrder() {
        return paperOutputOrder;
    }

    public void setPaperOutputOrder(PrintParameterEnums.PaperOutputOrderEnum paperOutputOrder) {
        this.paperOutputOrder = paperOutputOrder;
    }

    public PrintParameterEnums.PageOrderEnum getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(PrintParameterEnums.PageOrderEnum pageOrder) {
        this.pageOrder = pageOrder;
    }

    public PrintParameterEnums.NupEnum getNup() {
        return nup;
    }

    public void setNup(PrintParameterEnums.NupEnum nup) {
        this.nup = nup;
    }

    public boolean isBorderlessPrint() {
        return borderlessPrint;
    }

    public void setBorderlessPrint(boolean borderlessPrint) {
        this.borderlessPrint = borderlessPrint;
    }

    /**
     * The write order here is the parcel layout: createFromParcel reads the same twelve values in
     * the same sequence, so adding, removing or reordering a field means changing both methods
     * together, or every later read lands on the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records the enum's class name before its payload so the reader can find
        // the right CREATOR; for PrintQualityEnum.HIGH the payload is the int 2.
        dest.writeParcelable(printQuality, flags);
        dest.writeParcelable(printColor, flags);
        dest.writeParcelable(paperType, flags);
        dest.writeParcelable(paperSize, flags);
        dest.writeParcelable(paperDirection, flags);
        dest.writeParcelable(printRange, flags);
        dest.writeString(specifyPageNumber);
        dest.writeInt(printCopy);
        dest.writeParcelable(paperOutputOrder, flags);
        dest.writeParcelable(pageOrder, flags);
        dest.writeParcelable(nup, flags);
        // The flag is encoded as an int, 1 for true and 0 for false.
        dest.writeInt(borderlessPrint ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Zero because no field carries a file descriptor.
        return 0;
    }

    /**
     * Rebuilds an instance through the no-arg constructor and assigns fields directly, which works
     * because this anonymous class is nested in PrintParameter and can reach its private fields.
     */
    public static final Parcelable.Creator<PrintParameter> CREATOR = new Parcelable.Creator<PrintParameter>() {
        @Override
        public PrintParameter createFromParcel(Parcel in) {

            PrintParameter printParameter = new PrintParameter();
            // Each enum class's loader lets readParcelable resolve the class name written earlier
            // and call that enum's CREATOR.
            printParameter.printQuality = in.readParcelable(PrintParameterEnums.PrintQualityEnum.class.getClassLoader());
            printParameter.printColor = in.readParcelable(PrintParameterEnums.PrintColorEnum.class.getClassLoader());
            printParameter.paperType = in.readParcelable(PrintParameterEnums.PaperTypeEnum.class.getClassLoader());
            printParameter.paperSize = in.readParcelable(PrintParameterEnums.PaperSizeEnum.class.getClassLoader());
            printParameter.paperDirection = in.readParcelable(PrintParameterEnums.PaperDirectionEnum.class.getClassLoader());
            printParameter.printRange = in.readParcelable(PrintParameterEnums.PrintRangeEnum.class.getClassLoader());
            printParameter.specifyPageNumber = in.readString();
            printParameter.printCopy = in.readInt();
            printParameter.paperOutputOrder = in.readParcelable(PrintParameterEnums.PaperOutputOrderEnum.class.getClassLoader());
            printParameter.pageOrder = in.readParcelable(PrintParameterEnums.PageOrderEnum.class.getClassLoader());
            printParameter.nup = in.readParcelable(PrintParameterEnums.NupEnum.class.getClassLoader());
            // Any stored value other than 1 reads as false, matching the 1/0 encoding in
            // writeToParcel.
            printParameter.borderlessPrint = in.readInt() == 1;

            return printParameter;
        }

        @Override
        public PrintParameter[] newArray(int size) {
            // Required by Parcelable.Creator for parceling arrays; the elements start out null.
            return new PrintParameter[size];
        }
    };

}
