/*
 * Holds one index entry of strings, with _zh and plain variants of level and intro, plus an
 * isExpand UI flag, and passes it between Android components as a Parcelable.
 */
package com.rennevan.shawn.xizang.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 首页索引实体类
 */
public class IndexDto implements Parcelable {

    public String name;
    public String abbr;
    public String number;
    public String level_zh;
    public String level;
    public String intro_zh;
    public String intro;

    /* 是否展开 */
    public boolean isExpand = false;

    public IndexDto() {
    }

    /**
     * Reads fields in the same order that writeToParcel writes them, so any change on one side
     * must be made on the other.
     */
    protected IndexDto(Parcel in) {
        name = in.readString();
        abbr = in.readString();
        number = in.readString();
        level_zh = in.readString();
        level = in.readString();
        intro_zh = in.readString();
        intro = in.readString();
        // Any nonzero byte counts as true; writeToParcel only ever writes 1 or 0.
        isExpand = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(abbr);
        dest.writeString(number);
        dest.writeString(level_zh);
        dest.writeString(level);
        dest.writeString(intro_zh);
        dest.writeString(intro);
        dest.writeByte((byte) (isExpand ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework calls this to rebuild entries from a Parcel and to allocate typed arrays.
     */
    public static final Creator<IndexDto> CREATOR = new Creator<IndexDto>() {
        @Override
        public IndexDto createFromParcel(Parcel in) {
            return new IndexDto(in);
        }

        @Override
        public IndexDto[] newArray(int size) {
            return new IndexDto[size];
        }
    };
}
