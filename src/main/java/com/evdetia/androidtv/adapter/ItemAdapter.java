/*
 * Binds a list of HomeModel entries to list rows: each row inflates the details card layout, shows
 * the entry's name and loads its icon with Glide, showing a bundled drawable if loading fails.
 */
package com.evdetia.androidtv.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evdetia.androidtv.R;
import com.evdetia.androidtv.model.HomeModel;

import java.util.ArrayList;

public class ItemAdapter extends ArrayAdapter<HomeModel> {

   /**
    * The same list handed to the superclass, so the row count and the lookup in getView use one
    * collection.
    */
   ArrayList<HomeModel> episodeData;
    Context context;

    public ItemAdapter(ArrayList<HomeModel> episodeDataList, Context context) {
        super(context, R.layout.layout_details_card, episodeDataList);

        this.episodeData = episodeDataList;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // A new row view is inflated on every call; convertView is never reused.
        View view = inflater.inflate(R.layout.layout_details_card, null, true);

        TextView textTitle = view.findViewById(R.id.textTitle);
        ImageView imageView = view.findViewById(R.id.ivIcon);

        // position runs from 0 to the list size minus one, matching the count the superclass
        // reports.
        HomeModel station = episodeData.get(position);

        textTitle.setText(station.getName());
        Glide.with(context).load(station.getIcon())
                .error(R.drawable.logo_1280_720)
                .into(imageView);

        return view;

    }




}
