/*
 * Binds followed cities to rows showing name, weather text and temperature. The weather text comes
 * either from the Tibetan phenomenon table in CONST or from a Chinese string resource, chosen by
 * the public isZangyu flag. Two view types keep recycled views of the first row apart from those
 * of the other rows.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.common.CONST;
import com.rennevan.shawn.xizang.dto.WeatherDto;
import com.rennevan.shawn.xizang.utils.CommonUtil;
import com.rennevan.shawn.xizang.utils.WeatherUtil;

import java.util.List;

/**
 * 关注城市: one row per city with its weather and temperature. Row 0 is the located city; it has its
 * own view type, which gets no swipe menu, so it cannot be deleted.
 */
public class SettingAdapter extends BaseAdapter {

    private Context mContext = null;
    private LayoutInflater mInflater = null;
    private List<WeatherDto> mArrayList = null;
    /**
     * This is read on every getView call, so a change shows only after the caller triggers a
     * redraw, for example with notifyDataSetChanged.
     */
    public boolean isZangyu = false;

    private final class ViewHolder {
        TextView tvName;
        TextView tvPhe;
        TextView tvTemp;
    }

    public SettingAdapter(Context context, List<WeatherDto> mArrayList) {
        mContext = context;
        this.mArrayList = mArrayList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The first row gets type 1 and all others type 0. getViewTypeCount must return 2 so that
        // both values lie in the required range of 0 to count minus 1.
        return position == 0 ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_setting, null);
            mHolder = new ViewHolder();
            mHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            mHolder.tvPhe = (TextView) convertView.findViewById(R.id.tvPhe);
            mHolder.tvTemp = (TextView) convertView.findViewById(R.id.tvTemp);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }

        WeatherDto dto = mArrayList.get(position);
        mHolder.tvName.setText(dto.cityName);
        // The text is cleared first so a recycled row whose new city has no code does not show the
        // previous city's weather.
        mHolder.tvPhe.setText("");
        if (!TextUtils.isEmpty(dto.pheCode)) {
            // Example: pheCode "07" parses to 7. The Tibetan branch pads it back to "07", while
            // the Chinese branch passes 7 directly.
            int code = Integer.valueOf(dto.pheCode);
            if (isZangyu) {
                // Tibetan names are keyed by two-digit codes
                mHolder.tvPhe.setText(CommonUtil.getZangyuById(code < 10 ? "0" + code : String.valueOf(code), CONST.zangyuPhenomena));
            } else {
                mHolder.tvPhe.setText(mContext.getString(WeatherUtil.getWeatherId(code)));
            }
        }
        // An empty temperature shows nothing rather than a bare degree unit.
        mHolder.tvTemp.setText(TextUtils.isEmpty(dto.temp) ? "" : dto.temp + mContext.getString(R.string.unit_degree));
        return convertView;
    }
}
