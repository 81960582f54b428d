/*
 * Carries one weather warning's fields, all as strings including the coordinates. It is
 * Parcelable, so it can travel in an Intent or a Bundle.
 */
package com.rennevan.shawn.xizang.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class WarningDto implements Parcelable {

	public String html;
	public String item0;
	public String provinceId;
	public String type;
	public String color;
	public String time;
	public String name;
	public String lng;
	public String lat;

	public WarningDto() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding a field means adding
	 * it at the same place in both methods; otherwise every later field is read into the wrong
	 * member.
	 */
	protected WarningDto(Parcel in) {
		html = in.readString();
		item0 = in.readString();
		provinceId = in.readString();
		type = in.readString();
		color = in.readString();
		time = in.readString();
		name = in.readString();
		lng = in.readString();
		lat = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(html);
		dest.writeString(item0);
		dest.writeString(provinceId);
		dest.writeString(type);
		dest.writeString(color);
		dest.writeString(time);
		dest.writeString(name);
		dest.writeString(lng);
		dest.writeString(lat);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WarningDto> CREATOR = new Creator<WarningDto>() {
		@Override
		public WarningDto createFromParcel(Parcel in) {
			return new WarningDto(in);
		}

		@Override
		public WarningDto[] newArray(int size) {
			return new WarningDto[size];
		}
	};
}
