/*
 * Runs the main screen after sign-in: it shows the account's version, ID and expiry, lists
 * connection types, picks a server, and starts or stops an OpenVPN service while showing live
 * speeds. onCreate restores the static login response, binds to OpenVpnService and wires the
 * buttons, and setAdapter picks a random server for the chosen type. A connect tap first saves
 * host, username and password into the "app_data" preferences, then startVPN asks for VPN
 * permission and ends in onActivityResult, which builds a profile from those saved values and
 * starts the service. The VPNConnector made in onResume turns service states into status text and
 * widget states, and in the connected state it starts TrafficUtils, whose speed readings come back
 * through onUpdate(String, String).
 */
package com.quararel.sbclient.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quararel.sbclient.R;
import com.quararel.sbclient.adapter.ServerAdapter;
import com.quararel.sbclient.api.model.ApiManager;
import com.quararel.sbclient.api.model.response.LoginResponse;
import com.quararel.sbclient.api.model.response.server.Server;
import com.quararel.sbclient.core.OpenVpnService;
import com.quararel.sbclient.core.ProfileManager;
import com.quararel.sbclient.core.VPNConnector;
import com.quararel.sbclient.databinding.ActivityMainBinding;
import com.quararel.sbclient.handlers.PrefManager;
import com.quararel.sbclient.manager.ServerManager;
import com.quararel.sbclient.manager.UserManager;
import com.quararel.sbclient.sqlite.SharedPreferencesManager;
import com.quararel.sbclient.utils.AppLoader;
import com.quararel.sbclient.utils.TrafficUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the speed listener because TrafficUtils.start is given this activity in the connected
 * state, and readings then arrive at onUpdate(String, String).
 */
public class MainActivity extends AppCompatActivity  implements TrafficUtils.OnSpeedChangeListener {


    private static final String TAG = "MainActivity";
    private ActivityMainBinding binding;


    /**
     * Request code for the VPN consent screen; onActivityResult accepts it as well as 0, the code
     * used when no consent screen was needed.
     */
    private static final int START_VPN_PROFILE = 1;


    /**
     * mBound and mService are set by mConnection below, and mService is also overwritten by each
     * VPNConnector update, so it can be non-null before the binding callback runs; doUnbindService
     * relies on mBound alone.
     */
    boolean mBound = false;
    OpenVpnService mService;
    Intent mOCIntent;
    PowerManager.WakeLock wakeLock;
    SharedPreferences mSharedPref;
    SharedPreferences.Editor mSharedPrefEdit;

    private VPNConnector mConn;
    /**
     * Static, so it outlives this instance and is shared with launch; every getData call in this
     * class assumes it is non-null, and a successful refresh replaces it.
     */
    private static LoginResponse response;
    /**
     * The server picked by setAdapter(-1) or a row click; the connect button saves its address,
     * and each service update logs it in masked form and stores it as "Selected_server".
     */
    private Server server;
    private PrefManager prefManager;

    private TrafficUtils trafficUtils;

    //Connection
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // This cast holds only when the service hands back its LocalBinder, which is the case
            // for this in-process binding.
            OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Row labels for the server list; the row index, not the label, decides the server type in the
     * click listener, so the order of the adds in onCreate matters.
     */
    List<String> types = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must run before any service update, because onUpdate writes "Selected_server" through
        // this manager.
        SharedPreferencesManager.init(MainActivity.this);

        isConnecting = false;
        Log.i(TAG, "onCreate: -------------------------2");
        try {
            // After a process restart the static response is read back from the saved login. The
            // package list is only logged. With no saved login, the null response is caught here
            // and again by the outer try, where setup stops at the first line that reads it.
            if (response == null) {
                Type listType = new TypeToken<List<LoginResponse>>() {}.getType();
                response = new Gson().<List<LoginResponse>>fromJson(UserManager.getResponse(getApplicationContext()), listType).get(0);
            }
            List<String> packageList = response.getData().getPackagelist();
            for (int i = 0; i < packageList.size(); i++) {
                Log.i(TAG, "onCreate: Package[" + i + "] = " + packageList.get(i));
            }

        }catch (Exception e){
            e.printStackTrace();
        }


        try {

            // Shown when the package lookup fails; otherwise it is replaced by the installed
            // versionName.
            String version = "1.0";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            binding.version.setText("Version : "+version);

            String userName = UserManager.getUsername(getApplicationContext());
            binding.username.setText("Your ID :\n"+userName);


            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. It is acquired
            // further down with no timeout and released in stopVPN or when the screen is destroyed.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app));
            Log.i(TAG, "onCreate: -------------------------3");
            // Binding is asynchronous, so mService stays null until the connection callback or the
            // first connector update arrives.
            doBindService();
            Log.i(TAG, "onCreate: -------------------------4");

            binding.buttonPower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Signing out stops the VPN and stores an empty response, so a later process
                    // restart has no saved login to read back in onCreate.
                    stopVPN();
                    UserManager.saveResponse(getApplicationContext(),"");
                    Intent intent = new Intent(MainActivity.this, SigninActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The screen is finished before the sign-in screen is started in a new task,
                    // so back navigation does not return here.
                    finish();
                    startActivity(intent);
                }
            });
            Log.i(TAG, "onCreate: -------------------------5");
            binding.buttonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String api_url = UserManager.getApiUrl(getApplicationContext());
                    // Without an API URL the refresh is abandoned before the loader is shown, so
                    // no loader is left on screen.
                    if (api_url.equals("")) {
                        Toast.makeText(getApplicationContext(),"Some error occured while refreshing servers, try after sometime.",Toast.LENGTH_LONG).show();
                        return;
                    }

                    AppLoader loader = new AppLoader(MainActivity.this);
                    loader.show();
                    try {
                        String username = UserManager.getUsername(getApplicationContext());
                        // Sends the login again with only the stored username to fetch a fresh
                        // response; the callbacks below hide the loader on every path, whether
                        // success, refusal, parse error or failure.
                        ApiManager.getInstance().login(getApplicationContext(), username, new ApiManager.OnApiResultListener() {
                            @Override
                            public void onSuccess(String results) {
                                Log.i(TAG, "onSuccess: Response: " + results);
                                try {

                                    JSONArray jsonArray = new JSONArray(results);
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    // The reply is expected to be a JSON array whose first object
                                    // has a "status" string; only the exact text "true" counts as
                                    // success.
                                    String status = jsonObject.getString("status");

                                    if (status.equals("true")) {
                                        // The raw reply is saved before parsing, so a later
                                        // process restart reads the same data back in onCreate.
                                        UserManager.saveResponse(getApplicationContext(), results);

                                        Gson gson = new Gson();
                                        Type listType = new TypeToken<List<LoginResponse>>() {
                                        }.getType();
                                        final List<LoginResponse> response_object = gson.fromJson(results, listType);
                                        // Replacing the static response means every later server
                                        // pick reads the refreshed server list.
                                        response = response_object.get(0);

                                        // The API callback may not run on the main thread, so the
                                        // loader and views are touched only inside runOnUiThread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loader != null && loader.isShowing()) {
                                                    loader.hide();
                                                }
                                                binding.expiryTime.setText("Expire :\n" + response_object.get(0).getData().getUser_end_date());
                                                // Rebuilding with no row marked also draws a new
                                                // random type-1 server, so any server picked earlier
                                                // is replaced.
                                                setAdapter(-1);
                                            }
                                        });
                                    } else {
                                        // On a refused login the server's own "message" text is
                                        // what the user sees.
                                        String message = jsonObject.getString("message");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (loader != null && loader.isShowing()) {
                                                    loader.hide();
                                                }

                                                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loader != null && loader.isShowing()) {
                                                loader.hide();
                                            }

                                            Toast.makeText(getApplicationContext(), "Some error occured, try after sometime.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                            }

                            @Override
                            public void onFailure() {
                                Log.e(TAG, "onFailure: Response");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (loader != null && loader.isShowing()) {
                                            loader.hide();
                                        }

                                        Toast.makeText(getApplicationContext(),"Some error occured, try after sometime.",Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });

            Log.i(TAG, "onCreate: -------------------------6");
            binding.buttonConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The button label stands for the connection state: it is set to "Connect" or
                    // "Disconnect" by the service updates, and any label other than "Connect" or
                    // "Retry" (case ignored) is treated as a disconnect request.
                    String buttonLabel = binding.buttonConnect.getText().toString();
                    if (buttonLabel.equalsIgnoreCase("Connect") || buttonLabel.equalsIgnoreCase("Retry")) {

                        try {
                            //Save host, username and password in preference
                            Log.i(TAG, "onClick: Server: " + server.toString());
                            Log.i(TAG, "onClick: IpAddress: " + server.getIp());
                            Log.i(TAG, "onClick: Username: " + UserManager.getUsername(getApplicationContext()));

                            // These three values are read back in onActivityResult to build the
                            // profile, so they must be written before startVPN is called.
                            prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
                            prefManager.SaveStringData("vpnHost", server.getIp());
                            prefManager.SaveStringData("vpnUsername", UserManager.getUsername(getApplicationContext()));
                            prefManager.SaveStringData("vpnPassword", "VPN_PASSWORD_PLACEHOLDER");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        startVPN();
                    } else {
                        stopVPN();
                        // Only the button background and speed panel are reset here; the label
                        // changes when the service reports DISCONNECTED.
                        toggleWidgets(State.CONNECT);
                    }
                }
            });
            Log.i(TAG, "onCreate: -------------------------7");

            mOCIntent = new Intent(this, OpenVpnService.class);
            Log.i(TAG, "onCreate: -------------------------8");
            mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            Log.i(TAG, "onCreate: -------------------------9");
            mSharedPrefEdit = mSharedPref.edit();
            Log.i(TAG, "onCreate: -------------------------10");


            Log.i(TAG, "onCreate: -------------------------11");

            Log.i(TAG, "onCreate: -------------------------12");

            Log.i(TAG, "onCreate: -------------------------13");

            // Each onCreate makes a new lock; a recreated screen's old lock is released in onDestroy.
            if (!wakeLock.isHeld())
                wakeLock.acquire();
            Log.i(TAG, "onCreate: -------------------------14");

            Log.i(TAG, "onCreate: -------------------------A");
            toggleWidgets(State.CONNECT);
            Log.i(TAG, "onCreate: -------------------------B");
            // This reads the static response, so it needs launch or a saved login first.
            binding.expiryTime.setText("Expire:\n" + response.getData().getUser_end_date());
            Log.i(TAG, "onCreate: -------------------------C");
            // Three rows: row 0 maps to server type 1, and rows 1 and 2 map to server type 3 in
            // the click listener.
            types.add(getString(R.string.type_du));
            types.add(getString(R.string.type_etisalat));
            types.add(getString(R.string.type_wifi));
            Log.i(TAG, "onCreate: -------------------------D");

            Log.i(TAG, "onCreate: -------------------------E");
            // Runs after types is filled and response is set, because setAdapter reads both.
            setAdapter(-1);
            Log.i(TAG, "onCreate: -------------------------F");
            Log.i(TAG, "onCreate: -------------------------15");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole list on each call, with a new layout manager and adapter; position is
     * handed to the adapter as the row to mark, and -1 marks none.
     */
    private void setAdapter(int position) {
        RecyclerView recyclerView = findViewById(R.id.servers);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        Drawable divider = ContextCompat.getDrawable(this, R.drawable.recycler_view_divider);
        // The divider is added only while the list has no decorations, so repeated calls do not
        // stack dividers.
        if (divider != null && recyclerView.getItemDecorationCount() == 0) {
            itemDecorator.setDrawable(divider);
            recyclerView.addItemDecoration(itemDecorator);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ServerAdapter adapter = new ServerAdapter(this, types, position);
        adapter.setClickListener(listener);
        recyclerView.setAdapter(adapter);
        // With no row marked, pick a random default server of type 1; a marked row keeps the
        // server that its click chose.
        if (position == -1) {
            // Picks uniformly among the type-1 servers: with 4 matches, random(0, 3) yields an
            // index from 0 to 3. With no matches, random(0, -1) calls nextInt(0), which throws
            // IllegalArgumentException and leaves server unchanged.
            List<Server> filteredServers = ServerManager.getServerListByType(getApplicationContext(), response.getData().getServerlist().getServer_name(), 1);
            int index = random(0, filteredServers.size() - 1);
            server = filteredServers.get(index);
        }
    }

    /**
     * While idle, a row tap picks a random server of that row's type, saves it, starts the VPN and
     * marks the row; while connected, any row tap disconnects and clears the mark, which also
     * draws a new default server.
     */
    private final ServerAdapter.ItemClickListener listener = new ServerAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {

            String buttonLabel = binding.buttonConnect.getText().toString();
            if (buttonLabel.equalsIgnoreCase("Connect") || buttonLabel.equalsIgnoreCase("Retry")) {


                int serverType = 1;
                // Positions 1 and 2 use type 3; position 0 and any other position keep type 1.
                if (position == 1 || position == 2) {
                    serverType = 3;
                }
                try {
                    List<Server> filteredServers = ServerManager.getServerListByType(getApplicationContext(), response.getData().getServerlist().getServer_name(), serverType);
                    // Same inclusive random pick as in setAdapter, for example 2 matches give
                    // random(0, 1); an empty list throws, and the catch then skips the preference
                    // writes.
                    int index = random(0, filteredServers.size() - 1);

                    server = filteredServers.get(index);
                    Log.i(TAG, "onClick: Server: " + server.toString());
                    Log.i(TAG, "onClick: IpAddress: " + server.getIp());
                    Log.i(TAG, "onClick: Username: " + UserManager.getUsername(getApplicationContext()));

                    prefManager = new PrefManager(getBaseContext(), "app_data", "edit");
                    prefManager.SaveStringData("vpnHost", server.getIp());
                    prefManager.SaveStringData("vpnUsername", UserManager.getUsername(getApplicationContext()));
                    prefManager.SaveStringData("vpnPassword", "VPN_PASSWORD_PLACEHOLDER");
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Runs even when the try above failed, so the VPN then starts with the previously
                // saved host and credentials.
                startVPN();
                // Passing the tapped position marks that row and skips setAdapter's random pick,
                // so the server chosen just above is kept.
                setAdapter(position);
            } else {
                stopVPN();
                toggleWidgets(State.CONNECT);
                setAdapter(-1);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();


        // Setup a new connection to the OpenVPN service
        mConn =new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // Taking the service from the update keeps mService usable even if the local
                // binding has not reported yet.
                mService = service;
                updateui(service);

                // An empty string when no server is picked, which skips both masking branches and
                // logs an empty address.
                String searchIP = server == null ? "" : server.getIp();
                String printIp = "";
                try {
                    // Mask the middle parts of the server address for logging
                    if (searchIP != null && !searchIP.equals("") && searchIP.contains(":")) {
                        String[] ipSt_array = searchIP.split(":");
                        String ipSt = ipSt_array[0];
                        if (ipSt.contains(".")) {
                            String[] ip_array = ipSt.split("\\.");
                            // The first part is kept, each middle part becomes "*" and the last
                            // part is kept; a two-part address such as "a.b" comes out unchanged.
                            for (int i = 0; i < ip_array.length; i++) {
                                if (i == 0) {
                                    printIp = printIp + ip_array[i];
                                } else if (i == ip_array.length - 1) {
                                    printIp = printIp + "." + ip_array[i];
                                } else {
                                    printIp = printIp + ".*";
                                }
                            }
                        }
                    } else {
                        if (searchIP.contains(".")) {
                            String[] ip_array = searchIP.split("\\.");
                            for (int i = 0; i < ip_array.length; i++) {
                                if (i == 0) {
                                    printIp = printIp + ip_array[i];
                                } else if (i == ip_array.length - 1) {
                                    printIp = printIp + "." + ip_array[i];
                                } else {
                                    printIp = printIp + ".*";
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // On any failure the unmasked address is logged instead.
                    printIp = searchIP;
                }

                Log.i("OpenConnect", "onUpdate: printIp: " + printIp);

                // Connection states as reported by OpenVpnService
                switch (service.getConnectionState()) {
                    case OpenVpnService.DISCONNECTED:
                        // The label set here is what the connect button and row clicks read to
                        // choose between connecting and disconnecting.
                        binding.buttonConnect.setText("Connect");
                        toggleWidgets(State.CONNECT);
                        binding.status.setText("Status : Disconnected");
                        if(trafficUtils!= null)
                            trafficUtils.stop();
                        break;
                    case OpenVpnService.CONNECTING:
                        binding.status.setText("Status : Connecting");
                        toggleWidgets(State.CONNECTING);
                        break;
                    case OpenVpnService.AUTHENTICATED:
                        binding.status.setText("Status : Authenticated");
                        toggleWidgets(State.CONNECTING);
                        break;
                    case OpenVpnService.CONNECTED:
                        isConnectedToInternet();
                        toggleWidgets(State.CONNECTED);
                        binding.buttonConnect.setText("Disconnect");
                        binding.status.setText("Status : Connected");
                        // Each CONNECTED update stops the previous monitor before starting a new
                        // one, so repeated updates never leave two monitors running.
                        if(trafficUtils!= null)
                            trafficUtils.stop();
                        trafficUtils = new TrafficUtils();
                        trafficUtils.start(MainActivity.this);
                        break;
                    case OpenVpnService.AUTHENTICATING:
                        binding.status.setText("Status : Authenticating");
                        toggleWidgets(State.CONNECTING);
                        break;
                }

                if (server != null) {
                    // Stored on every update, whatever the state, as long as a server has been
                    // picked.
                    SharedPreferencesManager.setString("Selected_server", server.getIp());
                }
            }

        };


        // If the service already reports CONNECTED, the connected widgets are restored without
        // waiting for the next update.
        if (mService != null && mService.getConnectionState() == OpenVpnService.CONNECTED) {
            toggleWidgets(State.CONNECTED);
            // Also refreshes the expiry text from the static response, which must be set by then.
            getExpiration();
        }
    }

    @Override
    protected void onPause() {
        // onResume binds a new connector each time, so this one stops taking updates.
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The speed monitor, the wake lock and the service binding are this screen's own; a
        // recreated screen makes its own in onCreate.
        if(trafficUtils!= null)
            trafficUtils.stop();
        // Checked first because stopVPN may already have released the lock, and releasing a lock
        // that is not held throws.
        if (wakeLock.isHeld())
            wakeLock.release();
        // Unbinds the service connection made in onCreate; the connector made in onResume was
        // already unbound in onPause.
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Reads the static response, so it needs a login to have been set or restored.
     */
    private void getExpiration() {
        binding.expiryTime.setText("Expire:\n" + response.getData().getUser_end_date());
    }

    /**
     * Returns a value in [min, max] with both ends included: random(2, 5) gives nextInt(4) + 2, so
     * a value from 2 to 5. It requires max >= min, because nextInt throws for a bound of zero or
     * less.
     */
    private int random(int min, int max) {
        Random random = new Random();
        return random.nextInt((max - min) + 1) + min;
    }

    //Updating the buttons
    private void toggleWidgets(State state) {
        switch (state) {
            case CONNECT:
                binding.layoutSpeed.setVisibility(View.INVISIBLE);
                binding.buttonConnect.setBackground(getResources().getDrawable(R.drawable.button));
                break;
            case RETRY:
                binding.layoutSpeed.setVisibility(View.INVISIBLE);
                binding.buttonConnect.setBackground(getResources().getDrawable(R.drawable.red_button));
                break;
            case CONNECTING:
                binding.layoutSpeed.setVisibility(View.INVISIBLE);
                binding.buttonConnect.setBackground(getResources().getDrawable(R.drawable.outline_button));
                break;
            case CONNECTED:
                binding.layoutSpeed.setVisibility(View.VISIBLE);
                binding.buttonConnect.setBackground(getResources().getDrawable(R.drawable.red_button));
                break;
        }
    }
    private void clearData() {
        //clear application data
        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        }
    }

    /**
     * VpnService.prepare returns null when this app already holds VPN permission, and otherwise
     * returns the intent for the system consent screen. If prepare throws, nothing is started.
     */
    private void startVPN() {
            // Request VPN permission if necessary

            Intent vpnPermissionIntent;
            try {
                vpnPermissionIntent = VpnService.prepare(this);

            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // Either route ends in onActivityResult: through the consent screen, or directly with
            // request code 0 when permission is already granted.
            if (vpnPermissionIntent != null)
                submitConnectionIntent(vpnPermissionIntent);
            else onActivityResult(0, Activity.RESULT_OK, null);



    }

    int mConnectionState = OpenVpnService.DISCONNECTED;
    /**
     * Remembers the last reported state, but startActiveDialog is called on every update, even
     * when the state has not changed.
     */
    public void updateui(OpenVpnService service) {

        int newConnectionState = service.getConnectionState();
        service.startActiveDialog(this);
        if (mConnectionState == newConnectionState)

            return;

        mConnectionState = newConnectionState;
    }

    boolean isConnecting = false;

    /**
     * Calls prepare again: if consent is still needed, the consent screen is opened and its answer
     * arrives in onActivityResult with START_VPN_PROFILE. If permission was granted in the
     * meantime, the given intent is started and onActivityResult is called directly.
     */
    protected void submitConnectionIntent(Intent permissionIntent) {
        Intent i = VpnService.prepare(this);
        if (i != null) {
            try {
                startActivityForResult(i, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // With no activity able to show the consent screen, nothing is started and the
                // widgets stay as they are.
                ane.printStackTrace();

            }
        } else {
            // Start the VPN service
            startService(permissionIntent);
            isConnecting= true;

            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, permissionIntent);

            // The widgets switch to the connecting look right away instead of waiting for the
            // first service update.
            toggleWidgets(State.CONNECTING);
        }
    }

    private boolean isConnectedToInternet() {
        return true;
    }

    // Force stop the VPN service
    private void stopVPN() {
        if (mService != null)
            mService.stopVPN();
        if (wakeLock.isHeld())
            wakeLock.release();

        String.format(getString(R.string.statusline_bytecount),
                OpenVpnService.humanReadableByteCount(0L, false),
                OpenVpnService.humanReadableByteCount(0L, true),
                OpenVpnService.humanReadableByteCount(0L, false),
                OpenVpnService.humanReadableByteCount(0L, true));
    }

    // Connect to the VPN service
    protected void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the START_SERVICE action goes
        // along with the bind request, and the binder arrives in mConnection.
        bindService(new Intent(this, OpenVpnService.class)
                        .setAction(OpenVpnService.START_SERVICE),
                mConnection, Context.BIND_AUTO_CREATE);
    }

    // Disconnect from the VPN service
    protected void doUnbindService() {
        // Only unbinds after the connection callback has fired, because unbinding a connection
        // that is not bound throws IllegalArgumentException.
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so one of its three buttons must be
     * chosen; Minimize leaves the VPN running.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("What do you want to do?");
        dialog.setCancelable(false);
        dialog.setNegativeButton("Minimize", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                minimizeApp();
            }
        });
        dialog.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface di, int arg1) {
                // Exit stops the VPN first, then finishes the screen and removes the app's first
                // task on API 21 and up, or ends the process on older versions.
                stopVPN();
                finish();

                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<ActivityManager.AppTask> tasks = am.getAppTasks();
                    if (tasks.size() > 0) {
                        tasks.get(0).finishAndRemoveTask();
                    }
                }else{
                    System.exit(0);
                }
            }
        });
        dialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    public void minimizeApp() {
        // Sends the user to the home screen while this task stays alive in the background.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    private void restartApp(Context context) {
        // Below Android Q, a one-shot alarm relaunches this activity about 1000 ms after the
        // process is killed; FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same
        // request code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Schedule a relaunch of this activity and exit
            PendingIntent mIntent = PendingIntent.getActivity(context, 123456, new Intent(context, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mIntent);
            finish();
            System.exit(0);
        } else {
            // Relaunch through the package's launch intent
            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // On Q and up, every activity in the task is finished, the package's launch intent is
            // started, and the process then ends.
            finishAffinity();
            startActivity(mStartActivity);
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {

        showExitDialog();
    }


    /**
     * The four looks that toggleWidgets can apply to the button and speed panel.
     */
    enum State {
        CONNECT,
        CONNECTING,
        CONNECTED,
        RETRY,
    }


    /**
     * Callers must use this to open the activity, because onCreate and setAdapter read the static
     * response set here; without it onCreate reads back the saved login, and with none setup ends
     * early. The caller is finished before the new task is started.
     */
    public static void launch(Activity activity, String name, LoginResponse response) {
        MainActivity.response = response;
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.finish();
        activity.startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity's own result is set to the same code it received.
        setResult(resultCode);

        // Request code 0 is what startVPN passes when VpnService.prepare returns null, meaning
        // permission is already granted; START_VPN_PROFILE is the consent screen's answer.
        if (requestCode == 0 || requestCode == START_VPN_PROFILE) {
            if (resultCode == RESULT_OK) {

                // All existing profiles are dropped, so the one created below is the only profile
                // held.
                ProfileManager.mProfiles.clear();


                prefManager = new PrefManager(getBaseContext(), "app_data", "read");
                // These values were written by the connect button or a row click just before
                // startVPN; a refused consent skips this block, so no profile is made.
                String server_host = prefManager.ReadString("vpnHost");
                String vpn_username = prefManager.ReadString("vpnUsername");

                Log.i(TAG, "onActivityResult: Hostname: " + server_host);
                Log.i(TAG, "onActivityResult: Username: " + vpn_username);

                // The profile is built from host, username and password, and its UUID is passed to
                // the service as EXTRA_UUID.
                String profileUuid = ProfileManager.create(prefManager.ReadString("vpnHost"), prefManager.ReadString("vpnUsername"), prefManager.ReadString("vpnPassword")).getUUID().toString();
                // Start the VPN service
                Intent intent = new Intent(getBaseContext(), OpenVpnService.class);
                intent.putExtra(OpenVpnService.EXTRA_UUID, profileUuid);
                startService(intent);

            }
        }


    }

    @Override
    public void onUpdate(final String downloadSpeed, final String uploadSpeed) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                binding.uploadSpeed.setText(uploadSpeed);
                binding.downloadSpeed.setText(downloadSpeed);
            }
        });
    }
}
