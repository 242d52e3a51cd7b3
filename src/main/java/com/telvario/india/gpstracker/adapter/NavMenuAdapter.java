package com.telvario.india.gpstracker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvario.india.gpstracker.model.MenuBean;

/**
 * Rows of the navigation menu, each an icon and a title; a row's item id is its MenuBean id.
 */
public class NavMenuAdapter extends ArrayAdapter<MenuBean> {

    public NavMenuAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        MenuBean menu = getItem(position);
        view.setText(menu.getTitle());
        view.setCompoundDrawablesWithIntrinsicBounds(menu.getIconRes(), 0, 0, 0);
        return view;
    }
}
