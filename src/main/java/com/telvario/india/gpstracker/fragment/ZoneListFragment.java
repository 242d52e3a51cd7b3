/*
 * Shows a zone list and, when a row is tapped, opens NewZoneActivity in edit mode for that row's
 * ZoneItem.
 */
package com.telvario.india.gpstracker.fragment;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.telvario.india.gpstracker.adapter.ZoneAlertsAdapter;
import com.telvario.india.gpstracker.model.ZoneItem;
import com.telvario.india.gpstracker.ui.NewZoneActivity;
import com.telvario.india.gpstracker.ui.ZoneAlertsActivity;

public class ZoneListFragment extends ListFragment {

    private static final String TAG = "ZoneListFragment";
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list adapter must be a ZoneAlertsAdapter; any other adapter fails this cast.
        ZoneAlertsAdapter adapter = (ZoneAlertsAdapter) getListAdapter();
        ZoneItem item = adapter.getItem(position);
        Intent detailZone = new Intent(getActivity(), NewZoneActivity.class);
        detailZone.putExtra(NewZoneActivity.EXTRA_VIEW_TYPE, NewZoneActivity.EDIT);
        detailZone.putExtra(NewZoneActivity.EXTRA_ZONE_ITEM, item);
        // Started through the activity, so the result under REQUEST_CODE_REFRESH is delivered to
        // the host activity's onActivityResult rather than to this fragment.
        getActivity().startActivityForResult(detailZone, ZoneAlertsActivity.REQUEST_CODE_REFRESH);
    }

}
