/*
 * Fills each row of a single-line list with the formatted name of a GeoCoderItem, using the
 * platform's stock one-line row layout.
 */
package com.telvario.india.gpstracker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvario.india.gpstracker.model.GeoCoderItem;

/**
 * Rows of address suggestions, each showing the place's formatted name.
 */
public class SuggestionAddressAdapter extends ArrayAdapter<GeoCoderItem> {

    public SuggestionAddressAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or reuses the stock row, whose root is a TextView, and writes
        // the item's toString() into it; the next line then replaces that text with the formatted
        // name.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getFormattedName());
        return view;
    }
}
