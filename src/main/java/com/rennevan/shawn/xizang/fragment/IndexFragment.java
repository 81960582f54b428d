/*
 * Shows one page of a shared item list in a grid. The arguments carry the full "indexList" and a
 * page number "index", and initGridView cuts out that page's slice and gives it to an
 * IndexFragmentAdapter. onViewCreated runs the slicing once the layout from onCreateView exists.
 */
package com.rennevan.shawn.xizang.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rennevan.shawn.xizang.R;
import com.rennevan.shawn.xizang.adapter.IndexFragmentAdapter;
import com.rennevan.shawn.xizang.dto.IndexDto;
import com.rennevan.shawn.xizang.view.ScrollviewGridview;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends Fragment{

    private ScrollviewGridview mGridView = null;
    private IndexFragmentAdapter mAdapter = null;
    /**
     * The page slice the adapter shows; it is cleared and refilled on each initGridView call.
     */
    private List< IndexDto > indexList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_index, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initGridView(view);
    }

    private void initGridView(View view) {
        final List< IndexDto > arrayList = new ArrayList<>();
        arrayList.clear();
        // The arguments must carry "indexList", because addAll on a null list throws
        // NullPointerException.
        arrayList.addAll(getArguments().getParcelableArrayList("indexList"));

        int index = getArguments().getInt("index");
        int normalFirst = 0;
        int normalTow = 0;

        // Pages 0 to 3 take six items each: [0,6), [6,12), [12,18) and [18,24). Page 4 takes
        // everything from 24 to the end. Any other index leaves both bounds at 0, so the grid is
        // empty.
        if (index == 0) {
            normalFirst = 0;
            normalTow = 6;
        } else if (index == 1) {
            normalFirst = 6;
            normalTow = 12;
        } else if (index == 2) {
            normalFirst = 12;
            normalTow = 18;
        } else if (index == 3) {
            normalFirst = 18;
            normalTow = 24;
        } else if (index == 4) {
            normalFirst = 24;
            // With fewer than 24 items the upper bound is below 24, so page 4's loop never runs
            // and the page is empty.
            normalTow = arrayList.size();
        }

        indexList.clear();
        for (int i = normalFirst; i < normalTow; i++) {
            // A short list ends the page early. With 15 items, page 2 adds items 12, 13 and 14,
            // then get(15) throws and the loop stops.
            try {
                indexList.add(arrayList.get(i));
            } catch (IndexOutOfBoundsException ex) {
                ex.printStackTrace();
                break;
            }
        }

        mGridView = view.findViewById(R.id.gridView);
        mAdapter = new IndexFragmentAdapter(getActivity(), indexList);
        mGridView.setAdapter(mAdapter);
    }
}
