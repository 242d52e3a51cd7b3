/*
 * Lets the user place a circular zone on a Google Map, either to add a new zone or to edit an
 * existing one, and find places by address search. onCreate builds the views and chooses the
 * options fragment from the intent's view type, then asks for the map. onMapReady draws the circle
 * and a radius label at the stored or fallback center. After that, camera moves drag both to the
 * camera target, and radius changes from the fragment resize the circle and rewrite the label.
 * Each edit in the search field starts a geocoder lookup whose results fill the suggestion list.
 * finish reports RESULT_OK only after setHasChange(true).
 */
package com.telvario.india.gpstracker.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.telvario.india.gpstracker.R;
import com.telvario.india.gpstracker.adapter.SuggestionAddressAdapter;
import com.telvario.india.gpstracker.base.BaseActivity;
import com.telvario.india.gpstracker.fragment.NewZoneOptionsFragment;
import com.telvario.india.gpstracker.handler.map.HandlerGoogleMap;
import com.telvario.india.gpstracker.handler.map.util.GAPIGeoCoder;
import com.telvario.india.gpstracker.interfaces.GetGeoCoderListener;
import com.telvario.india.gpstracker.model.GeoCoderItem;
import com.telvario.india.gpstracker.model.ZoneItem;
import com.telvario.india.gpstracker.ui.widget.EasyEditText;
import com.telvario.india.gpstracker.utils.ViewUtil;

import java.util.List;

public class NewZoneActivity extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraChangeListener, View.OnClickListener, TextView.OnEditorActionListener,
        GoogleMap.OnMapClickListener, NewZoneOptionsFragment.OnZoneListener {

    /**
     * Intent key holding ADD or EDIT; setupOptionFragment treats a missing or unknown value as
     * ADD.
     */
    public static final String EXTRA_VIEW_TYPE = "view_type";
    /**
     * 新增
     */
    public static final int ADD = 12;
    /**
     * 编辑
     */
    public static final int EDIT = 11;
    /**
     * 区域对象
     */
    public static final String EXTRA_ZONE_ITEM = "zone_item";

    private static final String TAG = NewZoneActivity.class.getSimpleName();

    /**
     * Created in onCreate; its results come back through mGetGeoCoderListener.
     */
    private GAPIGeoCoder mGeoCoder;
    /**
     * Null until onMapReady, so the zoom buttons check it before use.
     */
    private HandlerGoogleMap mHandlerGoogleMap;
    /**
     * Null until onMapReady; onCameraChange and onRadiusChange skip map updates while it is null.
     */
    private Circle mZoneCircle;
    /**
     * Text-only marker showing the radius; created together with mZoneCircle and kept at the same
     * position.
     */
    private Marker mRadiusIndicator;
    /**
     * Filled from the zone item in EDIT mode before the map is ready; onMapReady falls back to
     * fixed coordinates when it is still null.
     */
    private LatLng mCenter;
    private boolean mSearchMode;
    private EasyEditText mEditSearchView;
    private Animation mViewClickAnimation;
    private ListView mSuggestionAddress;
    private SuggestionAddressAdapter mSuggestionAdapter;
    /**
     * Cached pixel height for the suggestion list; 0 means not yet computed.
     */
    private int mSuggestionViewHeight;
    private IconGenerator mIconGenerator;
    /**
     * Radius in meters, set to the default for ADD and updated by onRadiusChange; it may change
     * before the map exists.
     */
    private int mRadius;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the field brings back a hidden list only when it still holds results, so an
            // empty list is never shown.
            if (mSuggestionAdapter.getCount() > 0 && mSuggestionAddress.getVisibility() == View.GONE) {
                mSuggestionAddress.setVisibility(View.VISIBLE);
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            hideSuggestionViewAndSoftKeyboard();
            GeoCoderItem item = (GeoCoderItem) mSuggestionAdapter.getItem(position);
            // The watcher is removed so that the setText below does not start a new geocoder
            // lookup for the chosen address; it is added back at the end.
            mEditSearchView.removeTextChangedListener(mTextWatcher);
            mEditSearchView.setText(item.getFormattedName());
            mEditSearchView.setSelection(mEditSearchView.length());
            // Moves the circle straight away, without waiting for the camera change that follows.
            mZoneCircle.setCenter(item.getLocation());
            mHandlerGoogleMap.moveCameraAndSetZoom(item.getLocation(), mHandlerGoogleMap.getZoomLevel());
            mEditSearchView.addTextChangedListener(mTextWatcher);
        }
    };

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every keystroke, including when the field is cleared, so each edit starts a
            // new lookup.
            mGeoCoder.setAddress(s.toString());
            mGeoCoder.getLocationFromAddress();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final GetGeoCoderListener mGetGeoCoderListener = new GetGeoCoderListener() {

        @Override
        public void onSuccess(List<GeoCoderItem> items) {

            // The list is shown whenever the field has text, even if the result list is empty, and
            // hidden only when there are no results and the field is empty.
            if (mSuggestionAddress.getVisibility() == View.GONE && mEditSearchView.length() != 0) {
                mSuggestionAddress.setVisibility(View.VISIBLE);
            }

            if (items.size() == 0 && mSuggestionAddress.getVisibility() == View.VISIBLE && mEditSearchView.length() == 0) {
                mSuggestionAddress.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams layoutParams = mSuggestionAddress.getLayoutParams();
            // Up to three items wrap their content; more are capped at 160dp, e.g. 5 items at
            // density 2.0 give a 320px list that scrolls.
            if (items.size() <= 3) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                layoutParams.height = getSuggestionViewHeight();
            }
            mSuggestionAddress.setLayoutParams(layoutParams);
            mSuggestionAdapter.clear();
            mSuggestionAdapter.addAll(items);
        }
    };
    private TextView mTitle;
    /**
     * Set from outside through setHasChange; finish reads it.
     */
    private boolean mHasChange;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_zone);
        setupToolbar();
        // Must run before setupOptionFragment, which writes to mTitle in EDIT mode.
        setupView();
        // Runs before getMapAsync so that mCenter and mRadius are ready when onMapReady reads
        // them.
        setupOptionFragment();

        mIconGenerator = new IconGenerator(this);
        mIconGenerator.setBackground(null);
        mIconGenerator.setTextAppearance(R.style.NewZoneTextAppearance);

        mGeoCoder = new GAPIGeoCoder();
        mGeoCoder.setListener(mGetGeoCoderListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    public void setHasChange(boolean hasChange) {
        this.mHasChange = hasChange;
    }

    private void setupOptionFragment() {
        NewZoneOptionsFragment optionFragment = null;
        int type = getIntent().getIntExtra(EXTRA_VIEW_TYPE, ADD);
        switch (type) {
            case EDIT:
                mTitle.setText("Редактирование зоны");
                ZoneItem zoneItem = getIntent().getParcelableExtra(EXTRA_ZONE_ITEM);
                // EDIT mode needs a zone item in the intent; its center is kept here for
                // onMapReady.
                mCenter = zoneItem.getCenter();
                Bundle arg = new Bundle();
                arg.putInt(EXTRA_VIEW_TYPE, EDIT);
                arg.putParcelable(EXTRA_ZONE_ITEM, zoneItem);
                optionFragment = NewZoneOptionsFragment.getInstance(arg);
                break;
            case ADD:
            default:
                // Only ADD sets the radius here; in EDIT mode mRadius keeps its value until
                // onRadiusChange sets it.
                mRadius = NewZoneOptionsFragment.DEFAULT_RADIUS;
                optionFragment = NewZoneOptionsFragment.getInstance(null);
                break;
        }
        optionFragment.setOnZoneListener(this);
        // Replaces whatever fragment is in the container, so a recreated activity ends up with one
        // options fragment.
        getFragmentManager().beginTransaction().replace(R.id.new_zone_option_container, optionFragment).commit();
    }

    @Override
    public void finish() {
        if (mHasChange) {
            // Without a change, no result is set here before finishing.
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private void setupView() {
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.iv_zoom_down).setOnClickListener(this);
        findViewById(R.id.iv_zoom_up).setOnClickListener(this);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mEditSearchView = (EasyEditText) findViewById(R.id.search_view_address);
        mEditSearchView.setOnEditorActionListener(this);
        mEditSearchView.addTextChangedListener(mTextWatcher);
        mEditSearchView.setOnClickListener(mOnClickListener);

        mSuggestionAddress = (ListView) findViewById(R.id.suggestion_address_list);
        mSuggestionAddress.setOnItemClickListener(mOnItemClickListener);
        mSuggestionAdapter = new SuggestionAddressAdapter(this);
        mSuggestionAddress.setAdapter(mSuggestionAdapter);
    }

    private int getSuggestionViewHeight() {
        if (mSuggestionViewHeight == 0) {
            // Converts 160dp to pixels once, using the current display density.
            mSuggestionViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        }
        return mSuggestionViewHeight;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mHandlerGoogleMap = new HandlerGoogleMap(googleMap);
        mHandlerGoogleMap.setOnCameraChangeListener(this);
        mHandlerGoogleMap.setOnMapClickListener(this);

        // Set only when EDIT mode gave no center.
        if (mCenter == null) {
            mCenter = new LatLng(13.0762719,80.2660599);
        }
        // The camera is placed before the circle exists, which is why onCameraChange guards
        // against a null circle.
        mHandlerGoogleMap.moveCameraAndSetZoom(mCenter, 14.0f);
        mZoneCircle = mHandlerGoogleMap.addCircle(new CircleOptions().center(mCenter).radius(mRadius)
                        .strokeColor(Color.parseColor("#008000"))
                        .strokeWidth(5)
                        .fillColor(Color.argb(100, 201, 232, 178))
        );

        // Label text is the radius plus "m", e.g. 500 gives "500m"; the generator has no
        // background, so only the styled text shows.
        Bitmap bitmap = mIconGenerator.makeIcon(mRadius + "m");
        mRadiusIndicator = mHandlerGoogleMap.addMarker(new MarkerOptions().position(mZoneCircle.getCenter()).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (mZoneCircle != null) {
            // Keeps the zone centered on the camera target, so panning the map is how the user
            // moves the zone.
            mZoneCircle.setCenter(cameraPosition.target);
            mRadiusIndicator.setPosition(cameraPosition.target);
        }
    }

    public LatLng getZoneCenter() {
        // Requires onMapReady to have run; the center always equals the last camera target or
        // chosen suggestion.
        return mZoneCircle.getCenter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                showSearchView();
                break;
            case R.id.iv_zoom_up:
                if (mHandlerGoogleMap != null) {
                    v.startAnimation(getViewClickAnimation());
                    mHandlerGoogleMap.zoomUp();
                }
                break;
            case R.id.iv_zoom_down:
                if (mHandlerGoogleMap != null) {
                    v.startAnimation(getViewClickAnimation());
                    mHandlerGoogleMap.zoomDown();
                }
                break;
        }
    }

    private Animation getViewClickAnimation() {
        // Loaded once and shared by both zoom buttons.
        if (mViewClickAnimation == null) {
            mViewClickAnimation = AnimationUtils.loadAnimation(this, R.anim.image_view_click);
        }

        return mViewClickAnimation;
    }

    private void showSearchView() {
        // Toggles between the toolbar title and the search field, hiding or showing the keyboard
        // to match.
        if (mSearchMode) {
            mEditSearchView.setVisibility(View.GONE);
            mTitle.setVisibility(View.VISIBLE);
            ViewUtil.hideKeyboardIfShown(getWindow().getDecorView(), this);
            mSearchMode = false;
        } else {
            mTitle.setVisibility(View.GONE);
            mEditSearchView.setVisibility(View.VISIBLE);
            mEditSearchView.requestFocus();
            ViewUtil.showKeyboard(mEditSearchView, this);
            mSearchMode = true;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the search action is consumed; returning false for other actions leaves them to the
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            mGeoCoder.setAddress(mEditSearchView.getValue());
            mGeoCoder.getLocationFromAddress();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // A tap on the map closes the suggestions and keyboard without moving the zone.
        hideSuggestionViewAndSoftKeyboard();
    }

    private void hideSuggestionViewAndSoftKeyboard() {
        if (mSuggestionAddress.getVisibility() == View.VISIBLE) {
            mSuggestionAddress.setVisibility(View.GONE);
        }
        ViewUtil.hideKeyboardIfShown(getWindow().getDecorView(), this);
    }

    @Override
    public void onRadiusChange(int radius) {
        // Stored even before the map is ready, so onMapReady draws the circle with the latest
        // radius.
        this.mRadius = radius;
        if (mZoneCircle != null) {
            mZoneCircle.setRadius(mRadius);
            // A new label bitmap is made for each change because the marker icon cannot change its
            // text in place.
            mRadiusIndicator.setIcon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon(mRadius + "m")));
        }
    }

    @Override
    public void onZoneTypeSafe() {

    }

    @Override
    public void onZoneTypeDanger() {

    }

    @Override
    public void onZoneTypeOneTime() {

    }
}
