/*
 * Carries one travel or tour entry across Android components as a Parcelable: descriptive strings
 * for a listing, city and tour identifiers, a coordinate pair, a station id, a section number and
 * temperature-related strings. The Parcel constructor and writeToParcel must list the fields in
 * the same order and with the same types, because a Parcel stores no field names. CREATOR is what
 * the framework calls to rebuild an instance.
 */
package com.rennevan.shawn.xizang.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 预报下拉列表实体类
 */
public class TravelDto implements Parcelable{

    public String id;
    public String title;
    public String imgUrl;
    public String dataUrl;
    public String brief;
    public String position;
    public String price;
    public String time;

    public int section;
    public String cityId = null;
    public String tourId = null;
    public String tourName = null;
    public String district = null;
    public String cityName = null;
    public String province = null;
    public String tourLevel = null;
    public double lng = 0;
    public double lat = 0;
    public String height = null;
    public String stationId = null;
    public String lowPheCode = null;
    public String lowTemp = null;
    public String highPheCode = null;
    public String highTemp = null;
    public String pheCode = null;
    public String temp = null;

    public TravelDto() {
    }

    /**
     * Mirror of writeToParcel: each read takes the next value in the stream, so one missing or
     * reordered line shifts every field after it.
     */
    protected TravelDto(Parcel in) {
        id = in.readString();
        title = in.readString();
        imgUrl = in.readString();
        dataUrl = in.readString();
        brief = in.readString();
        position = in.readString();
        price = in.readString();
        time = in.readString();
        cityId = in.readString();
        tourId = in.readString();
        tourName = in.readString();
        district = in.readString();
        cityName = in.readString();
        province = in.readString();
        tourLevel = in.readString();
        lng = in.readDouble();
        lat = in.readDouble();
        height = in.readString();
        stationId = in.readString();
        // section is read here, after stationId, not where it is declared; writeToParcel puts it
        // at the same point, and both must move together.
        section = in.readInt();
        lowPheCode = in.readString();
        lowTemp = in.readString();
        highPheCode = in.readString();
        highTemp = in.readString();
        pheCode = in.readString();
        temp = in.readString();
    }

    /**
     * flags is not used; null strings are allowed because writeString accepts null and readString
     * returns it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(imgUrl);
        dest.writeString(dataUrl);
        dest.writeString(brief);
        dest.writeString(position);
        dest.writeString(price);
        dest.writeString(time);
        dest.writeString(cityId);
        dest.writeString(tourId);
        dest.writeString(tourName);
        dest.writeString(district);
        dest.writeString(cityName);
        dest.writeString(province);
        dest.writeString(tourLevel);
        dest.writeDouble(lng);
        dest.writeDouble(lat);
        dest.writeString(height);
        dest.writeString(stationId);
        dest.writeInt(section);
        dest.writeString(lowPheCode);
        dest.writeString(lowTemp);
        dest.writeString(highPheCode);
        dest.writeString(highTemp);
        dest.writeString(pheCode);
        dest.writeString(temp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android framework uses this to recreate instances from a Parcel and to size typed arrays
     * for lists of them.
     */
    public static final Creator<TravelDto> CREATOR = new Creator<TravelDto>() {
        @Override
        public TravelDto createFromParcel(Parcel in) {
            return new TravelDto(in);
        }

        @Override
        public TravelDto[] newArray(int size) {
            return new TravelDto[size];
        }
    };
}
