/*
 * A menu column with a name and a data URL that nests its child columns. It is Parcelable, so a
 * column can be passed between Android components together with its whole subtree.
 */
package com.rennevan.shawn.xizang.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 栏目：名称、数据地址、子栏目
 */
public class ColumnData implements Parcelable {

	public String name;
	public String dataUrl;
	public List<ColumnData> child = new ArrayList<>();

	public ColumnData() {
	}

	protected ColumnData(Parcel in) {
		name = in.readString();
		dataUrl = in.readString();
		// Fields are read in the order writeToParcel writes them. The child list is read with this
		// same CREATOR, so nested levels are rebuilt recursively.
		in.readTypedList(child, CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(dataUrl);
		dest.writeTypedList(child);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<ColumnData> CREATOR = new Creator<ColumnData>() {
		@Override
		public ColumnData createFromParcel(Parcel in) {
			return new ColumnData(in);
		}

		@Override
		public ColumnData[] newArray(int size) {
			return new ColumnData[size];
		}
	};
}
