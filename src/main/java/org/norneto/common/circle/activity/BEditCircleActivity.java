/*
 * Lets the user write a circle post with chosen pictures and an optional place, then uploads it.
 * onCreate fills the picture grid from the launch intent and starts a location fix. The location
 * listener, and the reverse geocode it may start, add place buttons to positionTypeGroup, and each
 * button's listener writes addressType, address and selectedPoint. The send menu item calls
 * submitCircle. It copies that state on the UI thread, builds and posts a multipart request on a
 * worker thread, and hands the parsed JsonResult back to the UI thread through
 * buildResultRunnable.
 */
package org.norneto.common.circle.activity;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.chengpu.album.Album;
import org.norneto.common.R;
import org.norneto.common.circle.PictureGridAdapter;
import org.norneto.common.circle.json.JsonResult;
import org.norneto.common.util.BitmapUtils;
import org.norneto.common.util.NetworkConfig;
import org.norneto.common.util.IoUtils;
import org.norneto.common.util.SessionManager;

public class BEditCircleActivity extends AppCompatActivity {

    private static final String TAG = BEditCircleActivity.class.getSimpleName();

    /**
     * Read once in onCreate from SessionManager and sent as session_id only when it is not null.
     */
    private String sessionId;

    /**
     * Holds rbNoPos from the layout plus the place buttons added at runtime; checking one unchecks
     * the others.
     */
    RadioGroup positionTypeGroup;
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;
    // 编辑区域
    EditText messageEdit;
    private RecyclerView pictureRecyclerView;

    PictureGridAdapter pictureAdapter;

    private ProgressBar sendProgressBar;


    /**
     * 0 matches rbNoPos, checked at first and resetting the address when checked again. The
     * location buttons set 1 (city), 2 (city plus district) or 3 (a named place, which also sets
     * selectedPoint).
     */
    private int addressType = 0;
    private String address = "";
    private com.amap.api.services.core.LatLonPoint selectedPoint;

    /**
     * Created only when the fix has no AOI name, to look up a nearby POI instead.
     */
    GeocodeSearch poiSearch;
    /**
     * Runs on each fix the client delivers. It adds a city button and a city-plus-district button,
     * then either an AOI button or a reverse geocode whose result may add one more button.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            // A failed fix carries an error code and no place: it adds no button.
            if (location.getErrorCode() != 0) {
                return;
            }
            RadioButton buttonCity = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
            // With View.NO_ID, RadioGroup gives such a child its own id when it is added, so the
            // inflated buttons don't share one id and stay mutually exclusive. This must happen
            // before addView.
            buttonCity.setId(View.NO_ID);
            final String cityName = location.getCity();
            buttonCity.setText(cityName);
            positionTypeGroup.addView(buttonCity);
            buttonCity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        addressType = 1;
                        address = cityName;
                        selectedPoint = null;
                    }
                }
            });


            RadioButton buttonDistrict = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
            buttonDistrict.setId(View.NO_ID);
            // City and district are joined with no separator, so city "A" and district "B" give
            // "AB".
            final String cityDistrict = location.getCity() + location.getDistrict();
            buttonDistrict.setText(cityDistrict);
            positionTypeGroup.addView(buttonDistrict);
            buttonDistrict.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        addressType = 2;
                        address = cityDistrict;
                        selectedPoint = null;
                    }
                }
            });
            String aoiName = location.getAoiName();
            // With an AOI name the fix's own coordinates become the point; without one, a reverse
            // geocode looks for a named place nearby.
            if (aoiName != null && aoiName.length() > 0) {
                final RadioButton buttonAoi = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                buttonAoi.setId(View.NO_ID);
                final String aoiAddress = location.getCity() + aoiName;
                buttonAoi.setText(aoiAddress);
                positionTypeGroup.addView(buttonAoi);
                final com.amap.api.services.core.LatLonPoint aoiPoint = new com.amap.api.services.core.LatLonPoint(location.getLatitude(), location.getLongitude());
                buttonAoi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            addressType = 3;
                            address = aoiAddress;
                            selectedPoint = aoiPoint;
                        }
                    }
                });


            } else {
                poiSearch = new GeocodeSearch(BEditCircleActivity.this);
                poiSearch.setOnGeocodeSearchListener(poiSearchListener);

                com.amap.api.services.core.LatLonPoint point = new com.amap.api.services.core.LatLonPoint(location.getLatitude(), location.getLongitude());
                // Asks for places within 200 meters of the fix; the answer arrives later in
                // poiSearchListener.onRegeocodeSearched.
                RegeocodeQuery poiQuery = new RegeocodeQuery(point, 200, "autonavi");
                poiSearch.getFromLocationAsyn(poiQuery);
            }
        }
    };
    private GeocodeSearch.OnGeocodeSearchListener poiSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(com.amap.api.services.geocoder.GeocodeResult poiResult, int errorCode) {

        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult poiItemSearchResult, int errorCode) {
            // Any other error code adds no button, so the user still has the city and district
            // choices.
            if (errorCode == AMapException.CODE_AMAP_SUCCESS) {
                RegeocodeAddress regeocodeAddress = poiItemSearchResult.getRegeocodeAddress();
                List<com.amap.api.services.core.PoiItem> pois = regeocodeAddress.getPois();
                com.amap.api.services.core.PoiItem poi = null;
                // Only the first POI in the list is offered, e.g. of three POIs only pois.get(0)
                // becomes a button.
                if (pois != null && pois.size() > 0) {
                    poi = pois.get(0);
                }
                if (poi != null) {
                    RadioButton buttonRegeo = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, null);
                    buttonRegeo.setId(View.NO_ID);
                    final String lastPoi = regeocodeAddress.getCity() + poi.getTitle();
                    buttonRegeo.setText(lastPoi);
                    positionTypeGroup.addView(buttonRegeo);
                    // The stored point is the POI's own position, not the position of the device
                    // fix.
                    final com.amap.api.services.core.LatLonPoint point = poi.getLatLonPoint();
                    buttonRegeo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                addressType = 3;
                                address = lastPoi;
                                selectedPoint = point;
                            }
                        }
                    });
                }

            }
        }
    };

    /**
     * A null result does nothing, so the screen stays open for another try. Any non-null result
     * shows retMsg; only a retCode of 0 also returns RESULT_OK and closes the screen.
     */
    private <T> Runnable buildResultRunnable(final JsonResult<T> result) {
        return new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    Toast.makeText(BEditCircleActivity.this, result.retMsg, Toast.LENGTH_SHORT).show();
                    if (result.retCode == 0) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        };
    }

    /**
     * Does nothing for a null list. The caller gets RESULT_OK for request code 101 only after a
     * post succeeds, because only buildResultRunnable sets a result.
     */
    public static void launch(Fragment fragment, List<String> pictureUris) {
        if (pictureUris != null) {
            Intent editIntent = new Intent(fragment.getContext(), BEditCircleActivity.class);
            editIntent.putExtra("pictures", pictureUris.toArray((new String[]{})));
            fragment.startActivityForResult(editIntent, 101);
        }
    }


    /**
     * An empty or null list changes nothing; otherwise the new paths are added to the grid and it
     * is redrawn.
     */
    private void addPictures(List<String> pictureUris) {
        if (pictureUris != null && pictureUris.size() > 0) {
            pictureAdapter.addPictures(pictureUris);
            pictureAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 100 with RESULT_OK is handled. Album.parseResult turns the returned
        // intent into picture paths that are added to the grid.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            List<String> pictures = Album.parseResult(data);
            addPictures(pictures);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_b_edit_circle);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }

        sendProgressBar = (ProgressBar) findViewById(R.id.sendProgressBar);
        // Kept hidden until submitCircle shows it for the time a send is in progress.
        sendProgressBar.setMax(100);
        sendProgressBar.setVisibility(View.GONE);

        messageEdit = (EditText) findViewById(R.id.etMsg);
        sessionId = SessionManager.getInstance().getSessionId();
        pictureRecyclerView = (RecyclerView) findViewById(R.id.recyclerPictures);
        String[] fileList = getIntent().getStringArrayExtra("pictures");
        List<String> pictureFileList = new ArrayList<>();
        // Copies the intent's array into an ArrayList so the adapter can later add pictures to it.
        for (String f : fileList) {
            pictureFileList.add(f);
        }
        pictureAdapter = new PictureGridAdapter(this, pictureFileList);
        pictureRecyclerView.setAdapter(pictureAdapter);
        // Shows the pictures four per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        pictureRecyclerView.setLayoutManager(layoutManager);


        positionTypeGroup = (RadioGroup) findViewById(R.id.rgPositionType);
        // The check happens before the listener is set, so it fires no callback; the field
        // defaults (0, empty address, null point) already match this choice.
        positionTypeGroup.check(R.id.rbNoPos);
        ((RadioButton) findViewById(R.id.rbNoPos)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    addressType = 0;
                    address = "";
                    selectedPoint = null;
                }
            }
        });

        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationListener(locationListener);

        locationOption = new AMapLocationClientOption();
        // Asks for address data so the fix carries city, district and AOI name, with a 20000 ms
        // HTTP timeout and a single fix.
        locationOption.setNeedAddress(true);
        locationOption.setHttpTimeOut(20000);
        locationOption.setOnceLocation(true);

        locationClient.setLocationOption(locationOption);
        // Fixes arrive asynchronously in locationListener, so the place buttons appear some time
        // after the screen opens.
        locationClient.startLocation();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_edit_circle, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and releases the location client so no fix is delivered to a finished screen.
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
    }

    /**
     * Must be called on the UI thread: it reads the views and fields there, and the worker thread
     * only uses the copies.
     */
    public void submitCircle(MenuItem item) {
        final String text = messageEdit.getText().toString();
        // These copies fix the choice made when send was tapped, so the radio listeners can keep
        // changing the fields while the request is built.
        final int addrType = this.addressType;
        final String addr = this.address;
        final List<String> pictureList = pictureAdapter.getPictures();
        final com.amap.api.services.core.LatLonPoint point = this.selectedPoint;
        sendProgressBar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                JsonResult result = null;
                Response response = null;
                String data = null;

                OkHttpClient client = NetworkConfig.createHttpClient();
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                if (sessionId != null) {
                    bodyBuilder.addFormDataPart("session_id", sessionId);
                }
                bodyBuilder.addFormDataPart("text_msg", text);
                // Sent even when no place is chosen; then address_type is "0" and no latitude or
                // longitude is added because the point is null.
                bodyBuilder.addFormDataPart("address_type", String.valueOf(addrType));
                if (addr != null) {
                    bodyBuilder.addFormDataPart("address", addr);
                }
                if (point != null) {
                    // Sent as latitude, then longitude. This matches the constructor
                    // order (latitude, longitude) used where points are built.
                    bodyBuilder.addFormDataPart("latitude", String.valueOf(point.getLatitude()));
                    bodyBuilder.addFormDataPart("longitude", String.valueOf(point.getLongitude()));
                }

                try {
                    // picture_size tells how many picture parts follow. For two pictures it is "2"
                    // and the parts are picture0 and picture1, each carrying its path as the file
                    // name.
                    bodyBuilder.addFormDataPart("picture_size", String.valueOf(pictureList.size()));
                    int i = 0;
                    for (String picUrl : pictureList) {
                        // Each picture is decoded scaled down to about screen size and re-encoded
                        // as JPEG before it goes into the body.
                        Bitmap bitmap = BitmapUtils.decodeSampledBitmap(new File(picUrl), ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
                        byte[] jpeg = ImageUtils.bitmap2Bytes(bitmap, Bitmap.CompressFormat.JPEG);
                        RequestBody part = RequestBody.create(MediaType.parse("image/jpeg"), jpeg);
                        bodyBuilder.addFormDataPart("picture" + i, picUrl, part);
                        i += 1;
                    }
                    MultipartBody body = bodyBuilder.build();
                    Request request = new Request.Builder()
                            .url("https://api.example/service/post_circle")
                            .post(body)
                            .build();
                    // The TypeToken keeps the generic type JsonResult<String>, which Gson needs to
                    // fill the result's type parameter.
                    Type resultType = new com.google.gson.reflect.TypeToken<JsonResult<String>>() {
                    }.getType();
                    response = client.newCall(request).execute();
                    // A non-2xx status is only logged and leaves result null, so the screen stays
                    // open and send can be tapped again.
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "url:https://api.example/service/post_circle, server response http code:" + response.code());
                    } else {
                        // Reads the whole body as one string before parsing it.
                        data = response.body().string();
                        if (data != null) {
                            result = new com.google.gson.Gson().fromJson(data, resultType);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a picture that can't be read or a parse failure,
                    // becomes a result with retCode -100 so the user sees a message.
                    result = new JsonResult();
                    result.retCode = -100;
                    result.retMsg = "发送超时";
                    Log.e(TAG, "data:" + data, e);
                } finally {
                    // Runs after success, failure or exception. The progress bar is hidden and the
                    // send item enabled again before the result runnable is queued, so both UI
                    // tasks run in that order.
                    IoUtils.closeQuietly(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            item.setEnabled(true);
                            sendProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
                // Runs after the finally block; a null result here comes from a non-2xx response
                // and shows nothing.
                Runnable resultRunnable = buildResultRunnable(result);
                runOnUiThread(resultRunnable);
            }
        }.start();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else if (i == R.id.menu_circle_send) {
            // Disabled before sending so repeated taps can't start a second upload; submitCircle
            // enables it again when the request ends.
            item.setEnabled(false);
            submitCircle(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
