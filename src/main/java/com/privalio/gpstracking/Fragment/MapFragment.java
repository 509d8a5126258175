/*
 * Shows tracked devices as markers on a Google map, keeps them current from a live WebSocket feed,
 * and lets the user select one to see its status in a bottom sheet and open related screens and
 * dialogs. Startup follows the lifecycle order. onCreate prepares ads and fetches server settings,
 * onCreateView wires the buttons and shows a progress dialog, and onMapReady configures the map
 * and calls createWebSocket, which loads the device list and then opens the socket. Each socket
 * message is posted to the main thread and merged by handleMessage into the shared devices,
 * positions and markers maps, all keyed by device id. The selected id in device_id and the track
 * flag drive camera following, the trail polyline and the bottom sheet. Connection failures go to
 * retryDialog, whose retry button rebuilds the socket.
 */
package com.privalio.gpstracking.Fragment;

import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.AboutActivity;
import com.privalio.gpstracking.ContractActivity;
import com.privalio.gpstracking.DevicesActivity;
import com.privalio.gpstracking.DevicesInfoActivity;
import com.privalio.gpstracking.Dialog.ChangePassword;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.FinancialActivity;
import com.privalio.gpstracking.InvoiceActivity;
import com.privalio.gpstracking.LoginActivity;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.Update;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.PrivacyActivity;
import com.privalio.gpstracking.R;
import com.privalio.gpstracking.StreetViewActivity;
import com.privalio.gpstracking.Utils.GerarIcone;
import com.privalio.gpstracking.Utils.PermissionUtils;
import com.privalio.gpstracking.WebViewActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * The child SupportMapFragment hands over the map through onMapReady. Until that runs, map is
 * null, so every map call made before it must be guarded or deferred.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback{

    /**
     * Set once in onMapReady. checkReady and updateMapType test it before touching the map.
     */
    private GoogleMap map;
    /**
     * True while a device is selected. While it is true, handleMessage re-centres the camera on
     * device_id for every incoming position.
     */
    private Boolean track = false;
    /**
     * Created with the fragment and bound to the looper of the thread that constructed it. Socket
     * callbacks post through it to move work off OkHttp's threads.
     */
    private Handler handler = new Handler();
    /**
     * Parses each socket text frame into an Update in handleMessage.
     */
    private ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Latest Device per device id. It is filled first from the REST device list and then from
     * socket updates, and a position is only drawn when its device id is present here.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();
    /**
     * Latest Position per device id. It is written at the end of each position's handling, so
     * while a position is being processed this map still holds the previous one.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();
    /**
     * One marker per device id, created on the first position and moved afterwards.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();
    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();
    /**
     * Holds the same markers as markers, in insertion order, so camera bounds can be built by
     * iterating a plain list.
     */
    private List<Marker> markersList = new ArrayList<>();

    Location current = new Location("");
    /**
     * Drawable resource id chosen for the marker being drawn. It is only recomputed while the
     * fragment is added; otherwise the last value is reused.
     */
    private int customIcon;
    /**
     * Selected device id, where 0 means no selection. The street view, info, directions and report
     * actions check for 0 before using it.
     */
    private long device_id;

    /**
     * Live connection opened in createWebSocket and cancelled on logout and in onDestroy.
     */
    private WebSocket webSocket;
    /**
     * Controls the bottom sheet, which stays hidden until a device is selected and is hidden again
     * when the selection is cleared.
     */
    private BottomSheetBehavior behavior;
    private View bottomSheet;

    /**
     * Single builder shared by retryDialog, which sets the message and buttons again each time
     * before creating alert.
     */
    private AlertDialog.Builder builder;
    /**
     * Last connection-lost dialog. retryDialog dismisses it first, so a new failure replaces the
     * old dialog instead of stacking another one.
     */
    private AlertDialog alert;
    /**
     * Loading dialog shown from onCreateView. It is dismissed by the first socket message, the
     * first drawn position, moveCamera or any failure path.
     */
    private ProgressDialog progress;
    private FusedLocationProviderClient fusedLocationClient;

    private ChangePassword changePassword;
    private ReportConfigure reportConfigure;
    private SendDeviceCommand sendDeviceCommand;
    /**
     * Holds the last transaction used to show one of the framework dialogs below; a new one is
     * begun for every show.
     */
    private FragmentTransaction fragmentTransaction;

    private ImageView imgIgnitionStatus, imgBlockedStatus, imgBatteryStatus, ivAddressView;
    private TextView txtBatteryPercent;

    private ToggleButton traffic;
    private ToggleButton mapLayer;
    private ImageView statusImage;

    private AdView adView;
    private InterstitialAd interstitialAd;

    /**
     * Local broadcasts used in onStart to announce EVENT_LOGIN and to receive notification tokens
     * under EVENT_TOKEN.
     */
    private LocalBroadcastManager broadcastManager;

    private View dialogView;
    /**
     * Decodes inline photo data into a bitmap for the bottom sheet.
     */
    private GerarIcone gerarIcone;
    /**
     * Action of the broadcast sent in onStart.
     */
    public static final String EVENT_LOGIN = "eventLogin";
    /**
     * Action the token receiver listens for; the token travels in the intent under KEY_TOKEN.
     */
    public static final String EVENT_TOKEN = "eventToken";
    public static final String KEY_TOKEN = "keyToken";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Created here but not used by the code in this class.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        gerarIcone = new GerarIcone();

        // The ad SDK is initialised before the banner is created. The banner starts loading here
        // but is only attached to the layout in onCreateView.
        AudienceNetworkAds.initialize(getActivity());
        adView = new AdView(getActivity(), "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        adView.loadAd();

        //get info server
        new AsyncTaskServer().execute();

        // The interstitial is loaded during onCreate and, through its listener, shown as soon as
        // it arrives.
        loadInterstitialAd();

    }

    /**
     * Creates the full-screen ad and registers a listener whose onAdLoaded shows it at once, so no
     * separate show call is needed anywhere else. Load failures are only logged.
     */
    private void loadInterstitialAd() {
        // Instantiate the Interstitial Ad
        interstitialAd = new InterstitialAd(getActivity(), "YOUR_INTERSTITIAL_PLACEMENT_ID");

        // Create listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e("Ad", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                Log.e("Ad", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Ad", "Interstitial ad failed to load: " + adError.getErrorMessage());

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d("Ad", "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d("Ad", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("Ad", "Interstitial ad impression logged!");
            }
        };

        // The listener is attached through the load config. Without it, onAdLoaded would never run
        // and the ad would load but never be shown.
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);

        // Read-only session users have the change-password item hidden. The check runs every time
        // the options menu is created, so it follows the current session user.
        User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
        MenuItem changePass = menu.findItem(R.id.change_password);
        if (user.getReadonly()) {
            changePass.setVisible(false);
        } else {
            changePass.setVisible(true);
        }

    }

    /**
     * Inflates the layout and binds the toolbar toggles and status views. It then asks the child
     * map fragment for the map asynchronously and sets up the progress dialog, bottom sheet and ad
     * banner. The map is still unusable when this returns, because onMapReady arrives later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_map, container, false);


        traffic = view.findViewById(R.id.layer_traffic);
        mapLayer = view.findViewById(R.id.map_layer);
        ToggleButton btUptade = view.findViewById(R.id.reset_map);
        statusImage = view.findViewById(R.id.status_image);
        ToggleButton btnInfoDevices = view.findViewById(R.id.device_info);
        ToggleButton btn_sendCommand = view.findViewById(R.id.command_send);
        ToggleButton btnStreet = view.findViewById(R.id.street_view);
        ToggleButton btnDirection = view.findViewById(R.id.direction);
        imgIgnitionStatus = view.findViewById(R.id.imgIgnitionStatus);
        imgBlockedStatus = view.findViewById(R.id.imgBlockedStatus);
        imgBatteryStatus = view.findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = view.findViewById(R.id.txtBatteryPercent);
        ivAddressView = view.findViewById(R.id.ivAddress);
        ToggleButton btWhats = view.findViewById(R.id.support_contact);
        ToggleButton btLigar = view.findViewById(R.id.btLigar);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        if (mapFragment != null) {
            // getMapAsync later calls onMapReady on the main thread. If the child map fragment is
            // absent from the layout, the map never loads and map stays null.
            mapFragment.getMapAsync(this);
        }

        dialogView =  inflater.inflate(R.layout.view_settings, null);

        // Each toggle gets its background drawable through an ImageSpan, which loads the drawable
        // from its resource id. The same span variable is reused for every button.
        ImageSpan image = new ImageSpan(getContext(), R.drawable.traffic_lightd);
        mapLayer.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.refresh);
        btUptade.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.whatsapp);
        btWhats.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.ic_info);
        btnInfoDevices.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.ic_block);
        btn_sendCommand.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.ic_direction);
        btnDirection.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.ic_street);
        btnStreet.setBackgroundDrawable(image.getDrawable());

        image = new ImageSpan(getContext(), R.drawable.operator);
        btLigar.setBackgroundDrawable(image.getDrawable());

        btnStreet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // With no selection there is no stored position to show, so a modal dialog asks
                // the user to pick a device first.
                if (device_id ==0){

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device);
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog titleDialog = builder.create();

                    titleDialog.setTitle(getString(R.string.select_device));
                    titleDialog.show();
                } else {
                    // Passes the last received coordinates as Strings under "latitude" and
                    // "longitude", so the receiving activity has to parse them back into numbers.
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }
            }
        });

        btLigar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Opens the dialer with the number from resources already filled in. ACTION_DIAL
                // still leaves the call to the user and needs no call permission.
                Uri number = Uri.parse("tel:"+getString(R.string.num_tel_0800));
                Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                startActivity(callIntent);
            }
        });

        btWhats.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Builds a chat link from the support number and message string resources, then
                // hands it to whatever app handles the URL.
                String url = "https://api.whatsapp.com/send?phone="+getString(R.string.whatsapp_display)+"&text="+getString(R.string.message_support);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        btnInfoDevices.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device);
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog titleDialog = builder.create();
                    titleDialog.setTitle(R.string.select_device);
                    titleDialog.show();
                } else {

                    // The device id is sent as a String under "deviceId", not as a long extra.
                    Intent intent = new Intent(getContext(), DevicesInfoActivity.class);
                    intent.putExtra("deviceId", String.valueOf(device_id));
                    startActivity(intent);

                }
            }
        });

        btn_sendCommand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Passes the selected id as a String under "deviceID"; when nothing is selected
                // that string is "0".
                Bundle arguments = new Bundle();
                arguments.putString("deviceID", String.valueOf(device_id));
                // Uses the activity's framework fragment manager, which matches the dialog's
                // show(FragmentTransaction, tag) call.
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                sendDeviceCommand = new SendDeviceCommand();
                sendDeviceCommand.setArguments(arguments);
                sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");


            }
        });

        btnDirection.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The directions link needs the marker of the selected device, so with no
                // selection only a toast is shown.
                if (device_id == 0) {
                    Toast.makeText(getContext(), R.string.please_select_device, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Builds a directions URL with api=1 and the destination "lat,lng" taken from the
                // marker's current position. If the marker is animating, that position may be
                // part-way along its move. The empty path segment gives the path a trailing slash.
                Uri.Builder directionsBuilder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1")
                        .appendQueryParameter("destination", markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);


                startActivity(new Intent(Intent.ACTION_VIEW, directionsBuilder.build()));

            }
        });


        btUptade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection and fits the camera to every marker; see resetMap.
                resetMap();
            }
        });

        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMapType();
            }
        });

        // Cancelable, so the user can dismiss the loading dialog with back before any data
        // arrives.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());

        // Shown before the map and socket exist; later stages dismiss it when data arrives or a
        // failure occurs.
        progress.show();

        bottomSheet = view.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        // Peek height is in pixels. The sheet is hideable and starts hidden, and it only expands
        // when a device is selected.
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        LinearLayout adContainerLinear = view.findViewById(R.id.banner_container);
        // onCreate always runs before onCreateView, so the banner created there is ready to be
        // attached to its container here.
        adContainerLinear.addView(adView);

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateTraffic reads the toggle's new checked state after the click has flipped
                // it.
                updateTraffic();
            }
        });

        return view;
    }

    /**
     * Each menu id maps to a screen, dialog or link. Returning true marks the item as handled, and
     * unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_about:
                Intent about = new Intent(getContext(), AboutActivity.class);
                startActivity(about);
                return true;

            case R.id.action_contract:
                Intent contract = new Intent(getActivity(), ContractActivity.class);
                startActivity(contract);
                return true;

            case R.id.action_devices:
                // Opens the device list for a result. onActivityResult acts only on REQUEST_DEVICE
                // combined with RESULT_SUCCESS.
                startActivityForResult(new Intent(getContext(), DevicesActivity.class), REQUEST_DEVICE);
                return true;

            case R.id.action_financial:
                Intent financial = new Intent(getActivity(), FinancialActivity.class);
                startActivity(financial);
                return true;

            case R.id.action_invoice:
                Intent invoice = new Intent(getActivity(), InvoiceActivity.class);
                startActivity(invoice);
                return true;

            case R.id.action_logout:
                // Logout clears the authenticated flag and the stored password in APP_PREF and
                // cancels the socket so no further messages arrive. It then lets the application
                // drop its service and replaces this activity with the login screen.
                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).edit().putBoolean("authenticated", false).putString("password", null).apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));
                return true;

            case R.id.action_privacy:
                Intent privacy = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(privacy);
                return true;

            case R.id.action_report:
                // The report dialog needs a device, so with none selected a modal asks for one
                // instead.
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device);
                    builder.setCancelable(false);
                    builder.setNegativeButton(getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog titleDialog = builder.create();
                    titleDialog.setTitle(R.string.please_select_device);
                    titleDialog.show();
                } else {

                    // The report dialog receives the id the same way the command dialog does, as a
                    // String under "deviceID".
                    Bundle arguments = new Bundle();
                    arguments.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(arguments);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }
                return true;

            case R.id.action_service:
                // Same chat-link pattern as the support button, but with a fixed preset message
                // instead of a string resource.
                String url = "https://api.whatsapp.com/send?phone="+getString(R.string.whatsapp_display)+"&text=Preciso%20fazer%20o%20CANCELAMENTO%20na%20plataforma%20gps.platform.example";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            case R.id.action_suporte:
                String urlSuporte = "https://api.whatsapp.com/send?phone="+getString(R.string.num_tel_support)+"&text="+getString(R.string.message_support);
                Intent iSuporte = new Intent(Intent.ACTION_VIEW);
                iSuporte.setData(Uri.parse(urlSuporte));
                startActivity(iSuporte);
                return true;
            case R.id.action_telegram:
                String urlTelegram = getString(R.string.url_telegram);
                Intent iTelegram = new Intent(Intent.ACTION_VIEW);
                iTelegram.setData(Uri.parse(urlTelegram));
                startActivity(iTelegram);
                return true;

            case R.id.change_password:

                // ChangePassword is shown with an empty arguments bundle.
                Bundle arguments = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(arguments);
                changePassword.show(fragmentTransaction, "Change_Password");
                return true;

            case R.id.pro_version:
                // Opens a store listing for a separate app id through ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.privalio.gpspro")));
                return true;

            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mirrors the traffic toggle onto the map's traffic layer and swaps the toggle's icon to
     * match. onMapReady also calls it, so the map starts in step with the toggle. With no map it
     * only shows the not-ready toast.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }

        if (traffic.isChecked()){
            map.setTrafficEnabled(traffic.isChecked());
            Toast.makeText(getContext(), "Traffic Enabled", Toast.LENGTH_SHORT).show();
            ImageSpan image = new ImageSpan(getContext(), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(image.getDrawable());
        }else {
            map.setTrafficEnabled(false);
            ImageSpan image = new ImageSpan(getContext(), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(image.getDrawable());
        }

    }

    /**
     * Returns whether the map exists and shows a toast when it does not, so callers can simply
     * return on false.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();

            return false;
        }
        return true;
    }


    /**
     * Checked switches the map to hybrid, which is satellite imagery with labels, and unchecked
     * switches it back to normal. Unlike updateTraffic, this returns silently when the map is
     * missing.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }

        if (mapLayer.isChecked()){
            ImageSpan image = new ImageSpan(getContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(image.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan image = new ImageSpan(getContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(image.getDrawable());
        }
    }


    /**
     * Centres the camera on the device's stored position but keeps the current zoom level, so
     * following a device does not undo the user's zoom. It dismisses the progress dialog in both
     * branches. When no positions have arrived yet it shows a toast instead of moving.
     */
    private void moveCamera(long deviceId)
    {
        if (!positions.isEmpty()) {
        Position position = positions.get(deviceId);

        float zoom = map.getCameraPosition().zoom;
        CameraPosition pos;

        if (position != null){
            pos = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude())).zoom(zoom).build();
        }else {
            pos = null;
        }
        map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
        progress.dismiss();

        }else {
            Toast.makeText(getContext(), "Sem Dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }

    }

    /**
     * Request code used when onMapReady asks for the fine location permission.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * REQUEST_DEVICE and RESULT_SUCCESS are both 1. DevicesActivity must finish with result code 1
     * and a long "deviceId" extra for its selection to be applied.
     */
    public static final int REQUEST_DEVICE = 1;
    public static final int RESULT_SUCCESS = 1;
    /**
     * Public entry that selects a device, opens the sheet and zooms to level 18 on its last
     * position. When no position has arrived yet for that id it does nothing, leaving the previous
     * selection in place. behavior and map must already be set.
     */
    public void FocusDevice(long device_id) {
        Position position = positions.get(device_id);
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            this.device_id = device_id;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies the same selection steps as FocusDevice. A missing extra yields id 0, which has
        // no position and is therefore ignored.
        if (requestCode == REQUEST_DEVICE && resultCode == RESULT_SUCCESS) {
            long deviceId = data.getLongExtra("deviceId", 0);
            Position position = positions.get(deviceId);
            if (position != null) {
                this.device_id = deviceId;
                this.track = true;
                updateBottomSheetContent();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }
    /**
     * Configures the map and calls createWebSocket as its very last step. handleMessage draws on
     * map, so data must not start flowing before map is set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Fresh trail options: 10 px wide, in the primary colour, and geodesic so segments follow
        // the earth's curvature.
        options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);

        updateTraffic();
        // Caps zoom at 18, the same level used when a device is focused.
        map.setMaxZoomPreference(18);

        UiSettings settings = map.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(false);

        // The my-location layer needs the fine location permission. Without it the permission is
        // requested and the layer stays off for this map instance.
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            settings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, false);
        }

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                // Each marker click starts a new, empty trail for the newly selected device.
                options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);

                // The tag is the device id that handleMessage sets on every marker, stored as a
                // boxed Long.
                device_id = (long) marker.getTag();
                track = true;
                marker.showInfoWindow();
                updateBottomSheetContent();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                        .zoom(18).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                // Returning true suppresses the map's default marker handling, because the camera
                // move and info window are already done here.
                return true;
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map clears the selection. The id goes to 0, following stops, the
                // trail options are renewed, every drawn trail segment is removed and the sheet is
                // hidden.
                device_id=0;
                track = false;
                options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);
                // polyline becomes non-null once any segment has been drawn, so the list is only
                // walked after that.
                if (polyline !=null) {
                    for (Polyline line : polylines) {
                        line.remove();
                    }
                    polylines.clear();
                }

                if (polyline !=null){
                    polyline.remove();
                }

                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            }
        });

        createWebSocket();

    }

    /**
     * Clears the selection and trails the same way a map click does, then fits the camera to every
     * marker. With no markers it only shows a toast.
     */
    private void resetMap() {

        if (!markersList.isEmpty()) {

            device_id = 0;
            track = false;
            options = new PolylineOptions().width(10).color(ContextCompat.getColor(getContext(), R.color.colorPrimary)).geodesic(true);
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            if (polyline !=null) {
                for (Polyline line : polylines) {
                    line.remove();
                }
                polylines.clear();
            }

            if (polyline !=null){
                polyline.remove();
            }

            // Bounds example: markers at (0,0) and (1,2) produce a box from (0,0) to (1,2). The
            // 200 below is the padding in pixels kept around that box.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Marker marker :markersList) {

               builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 200);

            // The fit is deferred to the map-loaded callback because newLatLngBounds needs the map
            // laid out. Setting the callback replaces any earlier one, such as the one registered
            // in handleMessage.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cameraUpdate);
                }
            });
            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Refreshes every field of the bottom sheet for device_id from the devices and positions maps,
     * so both must hold an entry for the selected id. It does nothing when no device is selected.
     */
    private void updateBottomSheetContent() {

        if (device_id != 0) {
            // "hh" with "a" gives 12-hour time with an AM/PM marker, for example 02:15:07 PM.
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");

            String strText;
            double mSPEED;

                // The position's speed is multiplied by 1.852 to show km/h; a speed of 10 becomes
                // 18.52.
                mSPEED = (1.852) * (positions.get(device_id).getSpeed());

            Date dateCurrent = new Date();

            Date mfixtime = positions.get(device_id).getFixTime();

            // Splits the time elapsed since the fix into parts. For example, 90,061,000 ms gives 1
            // day, 1 hour, 1 minute and 1 second. min is the minute part within the hour, not the
            // total number of minutes.
            long difference = dateCurrent.getTime() - mfixtime.getTime();
            int numOfDays = (int) (difference / (1000 * 60 * 60 * 24));
            int hours = (int) ((difference - (1000L * 60 * 60 * 24 * numOfDays)) / (1000 * 60 * 60));
            // The int cast applies before the division by 60,000. The value being cast is the
            // remainder within one day, so it fits in an int.
            int min = (int) (difference - (1000L * 60 * 60 * 24 * numOfDays) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            int sec = (int) (difference / 1000) % 60;

            String dayString = Long.toString(numOfDays);
            String hourString = Long.toString(hours);
            String minString = Long.toString(min);
            String secString = Long.toString(sec);
            String timelouco;

            // Days are shown only when there is at least one and hours only when non-zero; minutes
            // and seconds are always shown.
            if (numOfDays == 0 && hours != 0) {
                timelouco = hourString + "hr " + minString + "min " + secString + "sec ";

            } else if (numOfDays == 0) {
                timelouco = minString + "min " + secString + "sec ";
            } else {
                timelouco = dayString + " dias " + hourString + "hr " + minString + "min " + secString + "sec ";
            }

                 // The order of these tests matters. An online device under 3 km/h counts as
                 // static and shows the elapsed time, and so does an online device whose minute
                 // part is at least 1. Any other online device counts as moving, with its speed to
                 // one decimal, so 18.52 shows as 18.5 km/h. "unknown" and every other status get
                 // their own text and icon.
                 if (Objects.equals(devices.get(device_id).getStatus(), "online") && mSPEED < 3)
                {
                    strText = getString(R.string.static_txt) + " " + timelouco;
                    statusImage.setImageResource(R.drawable.ic_static);

                }else if (Objects.equals(devices.get(device_id).getStatus(), "online") && min >= 1) {
                    strText = getString(R.string.static_txt) + " " + timelouco;
                    statusImage.setImageResource(R.drawable.ic_static);

                 }else if (Objects.equals(devices.get(device_id).getStatus(), "online") && min < 1){
                    strText = getString(R.string.moving) + " " + String.format("%.1f", mSPEED) + " km/h";
                    statusImage.setImageResource(R.drawable.online);

                }else if (Objects.equals(devices.get(device_id).getStatus(), "unknown")){
                    strText = getString(R.string.unknown) + " " + timelouco;
                    statusImage.setImageResource(R.drawable.ic_static);
                } else {
                    strText = getString(R.string.offline) + " " + timelouco;
                    statusImage.setImageResource(R.drawable.offline);
                }


            TextView txtAddress = bottomSheet.findViewById(R.id.address);
            String strAddress;

            // With no address, both the text and its icon are hidden; the fallback text is still
            // written into the hidden view.
            if (positions.get(device_id).getAddress() == null) {
                txtAddress.setVisibility(View.GONE);
                strAddress = getString(R.string.address_not_found);
                ivAddressView.setVisibility(View.GONE);

            } else {
                ivAddressView.setVisibility(View.VISIBLE);
                txtAddress.setVisibility(View.VISIBLE);
                strAddress = positions.get(device_id).getAddress();
            }

            // Position attributes are a raw Map, and values are compared through toString, so both
            // a Boolean true and the string "true" match.
            Map status = positions.get(device_id).getAttributes();

            if (status.containsKey("ignition")) {

                if (status.get("ignition").toString().equals("true")) {

                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on_24));
                } else {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
                }
            }else{
                imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
            }


            // A missing "blocked" key gets its own unknown-lock icon rather than the unlocked one.
            if (status.containsKey("blocked")) {
                if (status.get("blocked").toString().equals("true")) {
                    imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.lock));

                } else {
                    imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.unlocked));

                }
            }else{
                imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_unknown_lock_24));
            }

            if (status.containsKey("charge")) {
                if (status.get("charge").toString().equals("true")) {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                } else {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                }
            }else{
                imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
            }

            // batteryLevel is shown as received with a percent sign appended, falling back to 0%
            // when the key is absent.
            if (status.containsKey("batteryLevel")) {
                txtBatteryPercent.setText(status.get("batteryLevel") + "%");
            }else{
                txtBatteryPercent.setText("0%");
            }


            TextView textView = bottomSheet.findViewById(R.id.device_name);
            textView.setText(devices.get(device_id).getName());

            TextView textView2 = bottomSheet.findViewById(R.id.status);
            textView2.setText(strText);

            txtAddress.setText(strAddress);

            TextView textView3 = bottomSheet.findViewById(R.id.last_update);
            textView3.setText(getString(R.string.last_update) + ": " + formatter.format(mfixtime));

            final ImageView devicePhoto = bottomSheet.findViewById(R.id.device_photo);
            // Clears the image first, so the previous device's picture is not left showing while
            // the new one loads.
            devicePhoto.setImageDrawable(null);
            String dadosPhoto = devices.get(device_id).getPhoto();

            //verificar se existe foto
            if (dadosPhoto != null) {
                if (!dadosPhoto.isEmpty()) {
                    //verificar se foto em base64 ou link
                    if (dadosPhoto.length() > 256) {
                        devicePhoto.setImageBitmap(gerarIcone.decodeString2Bitmap(getResources(), dadosPhoto));
                    } else {
                        // The load is posted to the main looper, where Picasso's into has to be
                        // called. Any exception is printed and the image stays empty.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Picasso.get()
                                            .load(getString(R.string.url_server) + "/photos/devices/" + dadosPhoto)
                                            .into(devicePhoto);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    // An empty string shows the launcher foreground image, while a null photo
                    // leaves the view empty.
                    devicePhoto.setImageResource(R.mipmap.ic_launcher_foreground);
                }
            }
        }
    }

    /**
     * Most recent trail segment drawn for the selected device.
     */
    Polyline polyline;
    /**
     * Every segment added since the last reset, kept so that a map click or resetMap can remove
     * them all.
     */
    List<Polyline> polylines = new ArrayList<>();

    /**
     * Accumulates the trail points. Each update adds one point and draws a new polyline from all
     * the points collected so far.
     */
    private PolylineOptions options;
    /**
     * Merges one socket frame into the maps and markers. It runs on the handler's thread, posted
     * from onMessage, and Jackson parse failures reach the caller as IOException.
     */
    private void handleMessage(String message) throws IOException {

        Update update = objectMapper.readValue(message, Update.class);

        // Devices are applied before positions, so a position in the same frame can find its newly
        // reported device.
        if (update != null && update.devices != null)
            for (Device device : update.devices) {
                    devices.put(device.getId(), device);
            }
        if (update != null && update.positions != null)
            for (Position position : update.positions) {

                // While following, the camera is re-centred on the selected device's stored
                // position once for every incoming position.
                if (track && positions.get(device_id).getLatitude() !=0.0) {
                      moveCamera(device_id);

                }

                long deviceId = position.getDeviceId();

                // Positions for device ids not present in devices are skipped entirely: no marker
                // is drawn and nothing is stored.
                if (devices.containsKey(deviceId)) {

                    // The sheet is refreshed before this position is stored, so it shows the
                    // previous stored position of the selected device.
                    updateBottomSheetContent();

                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    Marker markerTitle = markersTitle.get(deviceId);
                    // The speed, elapsed days, hours, minutes and seconds are worked out the same
                    // way as in updateBottomSheetContent.
                    double mSPEED = (1.852) * (position.getSpeed());
                    Date dateCurrent = new Date();
                    long difference = dateCurrent.getTime() - position.getFixTime().getTime();
                    int numOfDays = (int) (difference / (1000 * 60 * 60 * 24));
                    int hours = (int) ((difference - (1000L * 60 * 60 * 24 * numOfDays)) / (1000 * 60 * 60));
                    int min = (int) (difference - (1000L * 60 * 60 * 24 * numOfDays) - (1000 * 60 * 60 * hours)) / (1000 * 60);
                    int sec = (int) (difference / 1000) % 60;


                     // Resource lookups need an attached context. When the fragment is detached,
                     // customIcon keeps its previous value.
                     if (isAdded()){
                        // Every online case resolves to marker_<category>_online, and every other
                        // status to marker_<category>_offline.
                        if (Objects.equals(devices.get(deviceId).getStatus(), "online") && mSPEED < 3){
                             customIcon = getResources().getIdentifier(("marker_"+ devices.get(deviceId).getCategory() + "_" + "online"), "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && min>1) {
                             customIcon = getResources().getIdentifier(("marker_"+ devices.get(deviceId).getCategory() + "_" + "online"), "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "online") && min<1) {
                             customIcon = getResources().getIdentifier(("marker_"+ devices.get(deviceId).getCategory() + "_" + "online"), "drawable", getContext().getPackageName());
                        } else if (Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                             customIcon = getResources().getIdentifier(("marker_"+ devices.get(deviceId).getCategory() + "_" + "offline"), "drawable", getContext().getPackageName());
                        } else {
                             customIcon = getResources().getIdentifier(("marker_"+ devices.get(deviceId).getCategory() + "_" + "offline"), "drawable", getContext().getPackageName());
                        }

                         // getIdentifier returns 0 when no drawable has that name, so a category
                         // without its own icons falls back to marker_arrow_<status>.
                         if (customIcon==0){
                            customIcon = getResources().getIdentifier(("marker_arrow_" + devices.get(deviceId).getStatus()), "drawable", getContext().getPackageName());
                        }
                    }

                    BitmapDrawable bitmapdraw = (BitmapDrawable) getContext().getDrawable(customIcon);
                    Bitmap b = bitmapdraw != null ? bitmapdraw.getBitmap() : null;
                    Bitmap smallMarker =null;
                    if (b != null) {
                        // Icons are scaled to 90 by 90 pixels without filtering.
                        smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);
                    }

                    // The course in degrees becomes the marker rotation. Flat markers rotate with
                    // the map rather than with the screen.
                    float mCourse = (float) (position.getCourse());

                    // On a device's first position the marker is created, and the camera is refit
                    // to all markers once the map has loaded.
                    if (marker == null) {

                    //Draw Markers
                    marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .flat(true)
                                .title(devices.get(deviceId).getName())
                                .icon((BitmapDescriptorFactory.fromBitmap(smallMarker)))
                                .rotation(mCourse));

                        markers.put(deviceId, marker);
                        markersList.add(marker);

                        // Bounds are rebuilt from every marker each time a new one appears, so the
                        // view widens as devices arrive.
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();

                        for (Marker listedMarker : markersList) {

                            builder.include(listedMarker.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        final CameraUpdate cameraUpdates = CameraUpdateFactory.newLatLngBounds(bounds, 200);

                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                map.animateCamera(cameraUpdates);
                            }
                        });


                    } else {

                        // Only the selected device leaves a trail; each new point is added to
                        // options and drawn as another polyline kept in polylines.
                        if (device_id == (position.getDeviceId())){
                            if (polyline != null) {
                                if (!polyline.getPoints().equals(latLng)) {
                                    polyline = map.addPolyline(options.add(latLng));
                                    polylines.add(polyline);
                                }
                            }else {
                                polyline = map.addPolyline(options.add(latLng));
                                polylines.add(polyline);
                            }
                        }

                        //run the animate
                        animateMarker(latLng, marker, mCourse);
                        // The icon and title are refreshed on every update because the device's
                        // status, and with it the drawable, can change.
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setTitle(devices.get(deviceId).getName());
                        marker.setFlat(true);
                }
                // The tag carries the device id that the marker click listener reads back.
                marker.setTag(devices.get(deviceId).getId());

                    // The position is stored last, after every use of the previous position above.
                    positions.put(deviceId, position);

                progress.dismiss();
            }
        }
    }

    /**
     * Glides the marker from its current position to destination over one second at a constant
     * speed. It also turns the marker from its current rotation to mCourse by the shorter way.
     * Each frame sets both position and rotation, and an exception in one frame is swallowed.
     * Nothing happens when marker is null.
     */
    public static void animateMarker(final LatLng destination, final Marker marker, final float mCourse) {

        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(destination.latitude, destination.longitude);
            final float startRotation = marker.getRotation();

            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

            // The fraction runs from 0 to 1, and the interpolator and computeRotation turn it into
            // coordinates and an angle.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000); // duration 1 second
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, mCourse));
                    } catch (Exception ex) {
                    }
                }
            });
            valueAnimator.start();
        }

        GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {

            }
        };
    }

    /**
     * Waits for the application's service and moves the camera to the user's saved centre and
     * zoom. It then loads the device list over REST and only afterwards opens the socket, so known
     * devices exist before positions arrive. Every failure path dismisses the progress dialog and
     * calls retryDialog.
     */
    private void createWebSocket() {

        final MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(final OkHttpClient client, final Retrofit retrofit, WebService service) {

                User user = application.getSessionUser();

                // The starting centre and zoom come from the session user's latitude, longitude
                // and zoom.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));


                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(getContext()) {

                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            // Null entries in the list are skipped; each device is stored under
                            // its id, replacing any older entry.
                            for (Device device : response.body()) {
                                if (device != null) {
                                        devices.put(device.getId(), device);
                                }
                            }
                        }


                        // Retrofit base URLs end with a slash, so appending "api/socket" gives
                        // <base>/api/socket. The socket is opened on the same OkHttpClient the
                        // service uses.
                        Request request = new Request.Builder().url(retrofit.baseUrl().url().toString() + "api/socket").build();
                        webSocket = client.newWebSocket(request, new WebSocketListener() {

                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {

                            }

                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                                super.onFailure(webSocket, t, response);

                                // OkHttp calls these listeners on its own thread. retryDialog
                                // posts to the main looper itself before touching any views.
                                if (progress.isShowing()){
                                    progress.dismiss();
                                }

                                retryDialog();
                            }

                            @Override
                            public void onMessage(WebSocket webSocket, final String text) {
                                super.onMessage(webSocket, text);

                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                // Parsing and all map and view work happen through handler rather
                                // than on the socket thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);

                                if (progress.isShowing()){
                                    progress.dismiss();
                                }

                                // A clean close is treated like a failure and also offers a retry.
                                retryDialog();
                            }
                        });
                    }

                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()){
                    progress.dismiss();
                }

                retryDialog();

                return false;
            }
        });

    }


    /**
     * Calls createWebSocket through the handler and shows the progress dialog until data arrives
     * or a failure dismisses it.
     */
    private void reconnectWebSocket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Announces EVENT_LOGIN and registers for EVENT_TOKEN. onStop unregisters the receiver, so
        // tokens are only handled while the fragment is started.
        IntentFilter intentFilter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the socket here stops further messages from being posted to handleMessage
        // once the fragment is gone.
        if (webSocket != null) {
            webSocket.cancel();
        }
    }

    /**
     * Adds the received notification token to the session user's "notificationTokens" attribute,
     * then sends the whole user back to the server with a PUT. Nothing is sent when there is no
     * session user or it has no attributes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String token = intent.getStringExtra(KEY_TOKEN);

            final User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
            boolean duplicate = false;
            if (user != null && user.getAttributes() != null) {
                Map<String, Object> attributes = user.getAttributes();

                // The stored value is a comma-separated list, so splitting "a, b" gives ["a","b"]
                // and a token already in the list is not added again. A missing key turns into the
                // text "null", giving a single entry.
                final String[] tokens = String.valueOf(attributes.get("notificationTokens")).split("\\s*,\\s*");
                duplicate = Arrays.asList(tokens).contains(token);

                if (!duplicate) {
                    // Appends with a comma, so "a,b" plus "c" becomes "a,b,c". When the key is
                    // absent, the token becomes the only value.
                    if (attributes.containsKey("notificationTokens")) {
                        if (!attributes.get("notificationTokens").equals(token)) {
                            attributes.put("notificationTokens", attributes.get("notificationTokens") + "," + token);
                        }
                    } else {
                        attributes.put("notificationTokens", token);
                    }
                }

                // Each attribute value is wrapped into a JSON-compatible value so that nested maps
                // and lists serialise. A value that fails is skipped and its stack trace printed.
                JSONObject attributes2 = new JSONObject();

                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    String name = entry.getKey();
                    Objects.requireNonNull(name, "key == null");

                    try {
                        attributes2.put(name, JSONObject.wrap(entry.getValue()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The body repeats every user field together with the updated attributes. "map" is
                // put as null, which JSONObject treats as removing the key.
                JSONObject jsono = new JSONObject();

                // Add the key/value pairs
                try {
                    jsono.put("id", user.getId());
                    jsono.put("name", user.getName());
                    jsono.put("email", user.getEmail());
                    jsono.put("attributes", attributes2);
                    jsono.put("login", user.getLogin());
                    jsono.put("phone", user.getPhone());
                    jsono.put("cpf", user.getCpf());
                    jsono.put("telegram", user.getTelegram());
                    jsono.put("whatsapp", user.getWhatsapp());
                    jsono.put("photo", user.getPhoto());

                    jsono.put("readonly", user.getReadonly());
                    jsono.put("administrator", user.getAdministrator());
                    jsono.put("map", null);
                    jsono.put("latitude", user.getLatitude());
                    jsono.put("longitude", user.getLongitude());
                    jsono.put("zoom", user.getZoom());
                    jsono.put("twelveHourFormat", user.getTwelveHourFormat());
                    jsono.put("coordinateFormat", user.getCoordinateFormat());
                    jsono.put("disabled", user.isDisabled());
                    jsono.put("expirationTime", user.getExpirationTime());
                    jsono.put("deviceLimit", user.getDeviceLimit());
                    jsono.put("userLimit", user.getUserLimit());
                    jsono.put("deviceReadonly", user.isDeviceReadonly());
                    jsono.put("token", user.getToken());
                    jsono.put("limitCommands", user.isLimitCommands());
                    jsono.put("poiLayer", user.getPoiLayer());
                    jsono.put("password", user.getPassword());


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SharedPreferences sharedPrefs = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                // The server URL and credentials come from APP_PREF, and the PUT goes to
                // <url>/api/users/<id> with basic authentication.
                String url = sharedPrefs.getString("url", null);
                String NEW_URL = url + "/api/users/" + user.getId();

                OkHttpClient client = new OkHttpClient();
                String json = jsono.toString();
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(json, JSON);

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                String email = sharedPreferences.getString("email", null);
                String password = sharedPreferences.getString("password", null);
                final String credentials = Credentials.basic(email, password);


                Request request = new Request.Builder()
                        .url(NEW_URL)
                        .put(body)
                        .header("Authorization", credentials)
                        .build();

                // The call runs on OkHttp's thread. A failure is only printed, and a successful
                // body is read in full, which also closes it.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        System.out.println("Failed" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, okhttp3.Response response) {
                        try {
                            response.body().string();
                        } catch (IOException ex) {
                            System.out.println("Exception caught" + ex.getMessage());
                        }
                    }
                });

            }

        }

    };

    /**
     * Maps an animation fraction to a point between two coordinates; animateMarker uses it for
     * every frame.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {

            /**
             * Interpolates latitude and longitude linearly and crosses the 180th meridian the
             * short way. From 170 to -170 the raw delta of -340 becomes 20, so a fraction of 0.5
             * gives 180.
             */
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                // Take the shortest path across the 180th meridian.
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }



    /**
     * Can be called from any thread because it posts its work to the main looper. It replaces any
     * connection dialog already showing and offers Close or Retry, and Retry dismisses the dialog
     * and calls reconnectWebSocket.
     */
    private void retryDialog() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                 if (alert != null){
                     alert.dismiss();
                 }
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                // The shared builder is reconfigured on every call, so each dialog gets fresh
                // buttons bound to the current alert.
                builder.setMessage(R.string.internet_connection_lost);
                builder.setCancelable(false);

                builder.setNegativeButton("Fechar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.setPositiveButton("Repetir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                         // alert is the dialog created below; it is assigned before the button can
                         // ever be pressed.
                         alert.dismiss();
                         reconnectWebSocket();
                         progress.show();
                    }
                });
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);

                if (alert != null) {
                    alert.show();
                }
            }
        });

    }



    /**
     * Requests the server settings through the application's service. When the server has
     * "ui.hidePositionAttributes", the value is saved as "ui_hide" in APP_PREF. The REST call is
     * enqueued, so the setting is stored from its callback. onPostExecute does not use the value
     * returned by doInBackground.
     */
    private class AsyncTaskServer extends AsyncTask<String, String, Server> {
        Server server = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Server doInBackground(String... strings) {

            ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                    service.getServer().enqueue(new WebServiceCallback<Server>(getActivity().getApplicationContext()) {
                        @Override
                        public void onSuccess(retrofit2.Response<Server> response) {
                            if (response.body() != null) {
                                server = response.body();

                                Map<String, Object> attributes = server.getAttributes();

                                // The value is stored through toString, so whatever type the
                                // server sends becomes text in preferences.
                                if (attributes.containsKey("ui.hidePositionAttributes")) {

                                    SharedPreferences sharedPreference = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                                                  sharedPreference
                                                    .edit()
                                                    .putString("ui_hide", attributes.get("ui.hidePositionAttributes").toString())
                                                    .apply();
                                }

                            }
                        }
                    });
                }
                @Override
                public boolean onFailure() {

                    // When the service cannot be obtained, the shared progress dialog is
                    // dismissed.
                    progress.dismiss();

                    return false;
                }
            });
            return server;
        }

        @Override
        protected void onPostExecute(Server server) {
            super.onPostExecute(server);

        }
    }

    /**
     * Turns from start toward end the shorter way and returns an angle in [0, 360). For start 350
     * and end 10 the turn is +20, so fraction 0.5 yields 360, which wraps to 0. For start 10 and
     * end 350 the turn is -20, and 0.5 yields 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        // Adding 360 before the modulo keeps the result non-negative, because angles in [0, 360)
        // differ by more than -360.
        float normalizedEndAbs = (normalizeEnd + 360) % 360;

        // Any turn over 180 degrees clockwise is replaced by the equivalent shorter anticlockwise
        // turn.
        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise

        if (direction > 0) {
            normalizeEnd = normalizedEndAbs;
        } else {
            normalizeEnd = normalizedEndAbs - 360;
        }

        float result = fraction * normalizeEnd + start;
        // Wraps the interpolated angle back into [0, 360), turning both -10 and 370 into 350 and
        // 10.
        return (result + 360) % 360;
    }
}
