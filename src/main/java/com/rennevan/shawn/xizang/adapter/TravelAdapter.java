/*
 * Binds tourist spots to grid cells, each with a title and an image that afinal's FinalBitmap
 * loads from the spot's URL. Cells are recycled through a ViewHolder kept in the view's tag.
 */
package com.rennevan.shawn.xizang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.dto.TravelDto;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

/**
 * 热点旅游：景点图片和名称
 */
public class TravelAdapter extends BaseAdapter {

	private Context mContext = null;
	private LayoutInflater mInflater = null;
	// The caller's list instance is kept, so grid positions index that same list.
	private List<TravelDto> mArrayList = null;

	private final class ViewHolder {
		ImageView ivImg;
		TextView tvName;
	}

	public TravelAdapter(Context context, List<TravelDto> mArrayList) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if (convertView == null) {
			// Inflating with a null parent means the layout's root layout_ attributes are ignored.
			convertView = mInflater.inflate(R.layout.adapter_travel, null);
			mHolder = new ViewHolder();
			mHolder.ivImg = convertView.findViewById(R.id.ivImg);
			mHolder.tvName = convertView.findViewById(R.id.tvName);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		TravelDto dto = mArrayList.get(position);
		mHolder.tvName.setText(dto.title);
		// When imgUrl is empty no load starts, so a recycled cell keeps the image of the spot it
		// showed before.
		if (!TextUtils.isEmpty(dto.imgUrl)) {
			FinalBitmap.create(mContext).display(mHolder.ivImg, dto.imgUrl, null, 0);
		}
		return convertView;
	}

}
