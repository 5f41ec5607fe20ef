/*
 * Defines nine option enums for print settings, each made Parcelable in the same way:
 * writeToParcel stores only ordinal() as an int, and the matching CREATOR turns that int back into
 * a constant by indexing values(). Writer and reader must therefore share the same constant order;
 * inserting or reordering constants in one enum changes which option a given int means. An int
 * outside 0 to values().length-1 makes createFromParcel throw ArrayIndexOutOfBoundsException
 * rather than return null. Enums nested in an interface are implicitly public and static, so they
 * are referenced as PrintParameterEnums.PrintQualityEnum and so on.
 */
package com.zalrobex.cattleprinter.bean;

import android.os.Parcel;
import android.os.Parcelable;

public interface PrintParameterEnums {

    /**
     * Four quality levels with ordinals DRAFT 0, STANDARD 1, HIGH 2 and PHOTO 3; those numbers are
     * what goes into a parcel.
     */
    enum PrintQualityEnum implements Parcelable {
        DRAFT,
        STANDARD,
        HIGH,
        PHOTO; //照片

        /**
         * Every CREATOR in this interface follows this pattern; values() returns a fresh array on
         * each call, so each read allocates a small copy.
         */
        public static final Parcelable.Creator<PrintQualityEnum> CREATOR
                = new Parcelable.Creator<PrintQualityEnum>() {

            public PrintQualityEnum createFromParcel(Parcel in) {
                // Reading 3 yields values()[3], which is PHOTO; reading 4 throws because only four
                // constants exist.
                return PrintQualityEnum.values()[in.readInt()];
            }

            public PrintQualityEnum[] newArray(int size) {
                return new PrintQualityEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, not the name, so renaming a constant keeps parcels
            // compatible but moving it does not.
            dest.writeInt(ordinal());
        }
    }

    //彩色,彩色混合黑色,黑白
    enum PrintColorEnum implements Parcelable {
        /**
         * Ordinals are COLOR 0, COLOR_MIXED_BLACK 1 and BLACK_WHITE 2.
         */
        COLOR,
        COLOR_MIXED_BLACK,
        BLACK_WHITE;

        public static final Parcelable.Creator<PrintColorEnum> CREATOR
                = new Parcelable.Creator<PrintColorEnum>() {

            public PrintColorEnum createFromParcel(Parcel in) {
                return PrintColorEnum.values()[in.readInt()];
            }

            public PrintColorEnum[] newArray(int size) {
                return new PrintColorEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    //普通纸、相片纸
    enum PaperTypeEnum implements Parcelable {
        /**
         * Two constants, so only 0 and 1 are valid parcel values.
         */
        PLAIN_PAPER,
        PHOTO_PAPER;

        public static final Parcelable.Creator<PaperTypeEnum> CREATOR
                = new Parcelable.Creator<PaperTypeEnum>() {

            public PaperTypeEnum createFromParcel(Parcel in) {
                return PaperTypeEnum.values()[in.readInt()];
            }

            public PaperTypeEnum[] newArray(int size) {
                return new PaperTypeEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Seven sizes with ordinals 0 through 6; LTR is written as 3 and INCH_8x10 as 6.
     */
    enum PaperSizeEnum implements Parcelable {
        A4,
        A5,
        B5,
        LTR,
        INCH_4x6,
        INCH_5x7,
        INCH_8x10;

        public static final Parcelable.Creator<PaperSizeEnum> CREATOR
                = new Parcelable.Creator<PaperSizeEnum>() {

            public PaperSizeEnum createFromParcel(Parcel in) {
                return PaperSizeEnum.values()[in.readInt()];
            }

            public PaperSizeEnum[] newArray(int size) {
                return new PaperSizeEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    //纵向、横向
    enum PaperDirectionEnum implements Parcelable {
        /**
         * PORTRAIT is written as 0 and LANDSCAPE as 1.
         */
        PORTRAIT, //纵向

        LANDSCAPE; //横向

        public static final Parcelable.Creator<PaperDirectionEnum> CREATOR
                = new Parcelable.Creator<PaperDirectionEnum>() {

            public PaperDirectionEnum createFromParcel(Parcel in) {
                return PaperDirectionEnum.values()[in.readInt()];
            }

            public PaperDirectionEnum[] newArray(int size) {
                return new PaperDirectionEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    //所有页、当前页、指定页数
    enum PrintRangeEnum implements Parcelable {
        /**
         * SPECIFY_PAGE carries no page list itself; the pages are held separately as the
         * specifyPageNumber string in PrintParameter.
         */
        ALL_PAGE,
        CURRENT_PAGE,
        SPECIFY_PAGE;

        public static final Parcelable.Creator<PrintRangeEnum> CREATOR
                = new Parcelable.Creator<PrintRangeEnum>() {

            public PrintRangeEnum createFromParcel(Parcel in) {
                return PrintRangeEnum.values()[in.readInt()];
            }

            public PrintRangeEnum[] newArray(int size) {
                return new PrintRangeEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    //逐份打印、逐页打印
    enum PaperOutputOrderEnum implements Parcelable {
        /**
         * ONE_BY_ONE travels as 0 and PAGE_BY_PAGE as 1.
         */
        ONE_BY_ONE, //逐份
        PAGE_BY_PAGE; //逐页

        public static final Parcelable.Creator<PaperOutputOrderEnum> CREATOR
                = new Parcelable.Creator<PaperOutputOrderEnum>() {

            public PaperOutputOrderEnum createFromParcel(Parcel in) {
                return PaperOutputOrderEnum.values()[in.readInt()];
            }

            public PaperOutputOrderEnum[] newArray(int size) {
                return new PaperOutputOrderEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    //按顺序打印、倒序打印
    enum PageOrderEnum implements Parcelable {
        /**
         * Written as 0 for FRONT_TO_BACK and 1 for BACK_TO_FRONT.
         */
        FRONT_TO_BACK, //按顺序打印
        BACK_TO_FRONT; //倒序打印

        public static final Parcelable.Creator<PageOrderEnum> CREATOR
                = new Parcelable.Creator<PageOrderEnum>() {

            public PageOrderEnum createFromParcel(Parcel in) {
                return PageOrderEnum.values()[in.readInt()];
            }

            public PageOrderEnum[] newArray(int size) {
                return new PageOrderEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    /**
     * Nup排版（1版2版4版9版）
     */
    enum NupEnum implements Parcelable {
        /**
         * The parcel stores the ordinal, not the count in the name: ONE is 0, TWO 1, FOUR 2 and
         * NINE 3, so code that needs the pages-per-sheet number must map the constant itself.
         */
        ONE, //1
        TWO, //2
        FOUR, //4
        NINE; //9

        public static final Parcelable.Creator<NupEnum> CREATOR
                = new Parcelable.Creator<NupEnum>() {

            public NupEnum createFromParcel(Parcel in) {
                // Reading 3 gives NINE; a written 9 would not decode and would throw.
                return NupEnum.values()[in.readInt()];
            }

            public NupEnum[] newArray(int size) {
                return new NupEnum[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

}
