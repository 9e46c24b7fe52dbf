/*
 * Runs the sign-in screen. On creation it either restores a saved successful login response and
 * opens MainActivity, or, when nothing is saved, fetches a remote config through ApiManager and
 * stores its API url, tunnel apps and server IPs in UserManager. Pressing the connect button sends
 * the typed username to ApiManager.login, which needs that stored API url. A response whose first
 * element has status "true" is saved and passed to MainActivity; any other status clears the saved
 * response and shows the server's message. A shared AppLoader spinner is shown before each request
 * and hidden on each result path.
 */
package com.quararel.sbclient.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quararel.sbclient.api.model.ApiManager;
import com.quararel.sbclient.api.model.response.LoginResponse;
import com.quararel.sbclient.api.model.response.login.DataClass;
import com.quararel.sbclient.api.model.response.server.Server;
import com.quararel.sbclient.databinding.ActivitySigninBinding;
import com.quararel.sbclient.manager.UserManager;
import com.quararel.sbclient.utils.AppLoader;
import com.quararel.sbclient.utils.Utils;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the connect button and the remember control, both
 * registered in initViews.
 */
public class SigninActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "SigninActivity";
    private ActivitySigninBinding binding;
    /**
     * Holds binding.username, set in initViews; onClick reads the typed username from it.
     */
    private EditText editTextUsername;
    /**
     * Replaced by a fresh AppLoader on each connect press. Callbacks read this field when they
     * run, so they hide whichever loader is current then, and they check null and isShowing first
     * so a second hide does nothing.
     */
    private AppLoader loader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated and set as content before initViews, which reads its views.
        binding = ActivitySigninBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
        binding.buttonPurchase.setVisibility(View.GONE);
        // The purchase button only gets a click handler when Play services are available; its
        // visibility is GONE on both paths.
        if(Utils.isPlayServiceAvailable(this)) {
            binding.buttonPurchase.setVisibility(View.GONE);
            binding.buttonPurchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PurchaseActivity.launch(SigninActivity.this);
                }
            });
        }

        // The loader is shown before the saved-response check so it covers both the restore path
        // and the config fetch; any exception from show is printed and startup continues.
        loader = new AppLoader(SigninActivity.this);
        try {
            loader.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
        // An empty string means no successful login is stored, because every failed status saves
        // an empty string over the previous response.
        String response = UserManager.getResponse(getApplicationContext());
        if(!response.equals("")) {
            try {
                // Only the first element of the array is inspected; an empty array or a missing
                // status key throws and ends in the generic error toast below.
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                // The status is read as text, so this is an exact match on "true".
                if(jsonObject.getString("status").equals("true")){
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic List<LoginResponse> type, which Gson needs
                    // to build LoginResponse elements instead of plain maps.
                    Type listType = new TypeToken<List<LoginResponse>>() {}.getType();
                    List<LoginResponse> list = gson.fromJson(response, listType);
                    LoginResponse loginResponse = list.get(0);
                    int user_enable = loginResponse.getUser_enable();
                    String message = loginResponse.getMessage();
                    String status = loginResponse.getStatus();
                    Log.i(TAG, "onSuccess: UserEnable : "+user_enable);
                    Log.i(TAG, "onSuccess: Message : "+message);
                    Log.i(TAG, "onSuccess: Status : "+status);
                    // The data block is optional and is only logged here. When it is present, its
                    // server list is read directly, and an exception there goes to the generic
                    // error branch.
                    DataClass dataClass = loginResponse.getData();
                    if(dataClass!=null) {
                        String end_date = dataClass.getUser_end_date();
                        Log.i(TAG, "onSuccess: StartDate : "+dataClass.getUser_start_date());
                        Log.i(TAG, "onSuccess: EndDate : "+end_date);
                        List<Server> servers = dataClass.getServerlist().getServer_name();
                        for(Server server : servers){
                            Log.d(TAG, "Server: "+server.toString());

                        }
                    }
                    // Hiding the loader and starting MainActivity run on the UI thread. The
                    // username comes from storage because this path has no typed input.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loader!=null&&loader.isShowing()){
                                loader.hide();
                            }
                            MainActivity.launch(SigninActivity.this,UserManager.getUsername(getApplicationContext()),loginResponse);
                        }
                    });

                }else {
                    // A stored response that now reports failure is cleared, so the next launch
                    // takes the config-fetch branch.
                    UserManager.saveResponse(getApplicationContext(),"");
                    // The message is read before the Runnable is built so that it can be captured
                    // as an effectively final value.
                    String message = jsonObject.getString("message");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(loader!=null&&loader.isShowing()){
                                loader.hide();
                            }
                            Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (Exception e) {
                // Any parse failure ends with the generic toast. The stored response is left
                // unchanged, so the next launch reads it again.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loader!=null&&loader.isShowing()){
                            loader.hide();
                        }
                        Toast.makeText(getApplicationContext(),"Some error occured, try after sometime.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }else {
            // No stored login, so the remote config is fetched. In this callback the loader is
            // hidden directly, without runOnUiThread.
            new ApiManager().getApiUrl(this, new ApiManager.OnApiResultListener() {
                @Override
                public void onSuccess(String data) {
                    try {
                        if(loader!=null&&loader.isShowing()){
                            loader.hide();
                        }
                        Log.e(TAG, "onSuccess: Dev: "+data);
                        try {
                            // The result is first parsed as a config object. The other fields are
                            // rewritten only when ConfigVersion differs from the stored database
                            // version; with an equal version nothing is stored, and the API url
                            // saved earlier stays in use.
                            JSONObject jsonObject = new JSONObject(data);
                            String configVersion = jsonObject.getString("ConfigVersion");
                            String currentConfigVersion = UserManager.getDatabaseVersion(getApplicationContext());
                            if(configVersion.equals(currentConfigVersion)) {
                                Log.e(TAG, "onSuccess: Dev: Database not update");
                            }else {
                                JSONArray array = jsonObject.getJSONArray("ReleaseNotes");
                                // The API url is the webapi field of the first ReleaseNotes entry.
                                // An empty array throws here before anything is stored, so the
                                // fallback below saves the whole raw result as the url.
                                String apiUrl = array.getJSONObject(0).getString("webapi");
                                Log.e(TAG, "onSuccess: Dev: "+apiUrl);
                                String tunnelApps = jsonObject.getString("Split_APP_URL");
                                String serverIps = jsonObject.getString("Server_IPS");
                                // The version is stored together with the three values, so a later
                                // fetch with the same version skips this block.
                                UserManager.setDatabaseVersion(getApplicationContext(),configVersion);
                                UserManager.setApiUrl(getApplicationContext(),apiUrl);
                                UserManager.setTunnelApps(getApplicationContext(),tunnelApps);
                                UserManager.setServerIps(getApplicationContext(),serverIps);
                            }
                        }catch (Exception e) {
                            // Not a config object: treat the whole result as the API url
                            UserManager.setApiUrl(getApplicationContext(),data);
                            Log.i(TAG, "onSuccess: Dev: "+UserManager.getApiUrl(getApplicationContext()));
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    // On failure only the loader is hidden. Nothing is stored, so if no API url
                    // was saved before, the connect press below shows an error and sends no
                    // request.
                    try {
                        if(loader!=null&&loader.isShowing()){
                            loader.hide();
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Wires both click handlers and pre-fills the username saved by the last successful login; an
     * empty stored name leaves the field as inflated.
     */
    private void initViews(){
        editTextUsername = binding.username;
        binding.buttonConnect.setOnClickListener(this);
        // Clicking remember only persists its checked state. The successful-login path below saves
        // the username whatever that state is.
        binding.remember.setOnClickListener(this);
        String username = UserManager.getUsername(getApplicationContext());
        if(!username.equals("")) {
            editTextUsername.setText(username);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == binding.buttonConnect.getId()) {
            Utils.hideKeyboard(this);
            // Login needs the API url stored by the config fetch in onCreate. When it is empty the
            // request is not sent and no loader is shown.
            String apiUrl = UserManager.getApiUrl(getApplicationContext());
            if(apiUrl.equals("")) {
                Toast.makeText(getApplicationContext(),"Some error occured, try after sometime.", Toast.LENGTH_LONG).show();
                return;
            }
            loader = new AppLoader(SigninActivity.this);
            loader.show();

            try {
                // The username is read once and captured as final for the callbacks. An empty
                // field is sent as it is.
                final String username = editTextUsername.getText().toString();
                ApiManager.getInstance().login(getApplicationContext(), username, new ApiManager.OnApiResultListener() {
                    @Override
                    public void onSuccess(String data) {
                        Log.i(TAG, "onSuccess: Response: "+data);
                        try {
                            JSONArray jsonArray = new JSONArray(data);
                            JSONObject response = jsonArray.getJSONObject(0);
                            if(response.getString("status").equals("true")){
                                // Saving the raw successful response lets the next onCreate skip
                                // this screen and restore the login.
                                UserManager.saveResponse(getApplicationContext(),data);
                                Gson gson = new Gson();
                                Type listType = new TypeToken<List<LoginResponse>>() {}.getType();
                                List<LoginResponse> list = gson.fromJson(data, listType);
                                LoginResponse loginResponse = list.get(0);
                                int user_enable = loginResponse.getUser_enable();
                                String message = loginResponse.getMessage();
                                String status = loginResponse.getStatus();
                                Log.i(TAG, "onSuccess: UserEnable : "+user_enable);
                                Log.i(TAG, "onSuccess: Message : "+message);
                                Log.i(TAG, "onSuccess: Status : "+status);
                                DataClass dataClass = loginResponse.getData();
                                if(dataClass!=null) {
                                    String end_date = dataClass.getUser_end_date();
                                    Log.i(TAG, "onSuccess: StartDate : "+dataClass.getUser_start_date());
                                    Log.i(TAG, "onSuccess: EndDate : "+end_date);
                                    List<Server> servers = dataClass.getServerlist().getServer_name();
                                    for(Server server : servers){
                                        Log.d(TAG, "Server: "+server.toString());

                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The username is stored only after a successful login.
                                        // initViews pre-fills this value, and the restore path
                                        // passes it to MainActivity.
                                        UserManager.saveUsername(getApplicationContext(),username);
                                        if(loader!=null&&loader.isShowing()){
                                            loader.hide();
                                        }
                                        MainActivity.launch(SigninActivity.this,username,loginResponse);
                                    }
                                });

                            }else {
                                // A failed status clears any stored login, as in the restore path.
                                UserManager.saveResponse(getApplicationContext(),"");
                                String message = response.getString("message");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(loader!=null&&loader.isShowing()){
                                            loader.hide();
                                        }
                                        Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A malformed or empty response reaches here; nothing is saved or
                            // cleared.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(loader!=null&&loader.isShowing()){
                                        loader.hide();
                                    }
                                    Toast.makeText(getApplicationContext(),"Some error occured, try after sometime.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure() {
                        // A transport failure changes no stored state and only shows the generic
                        // toast.
                        Log.e(TAG, "onFailure: Response");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(loader!=null&&loader.isShowing()){
                                    loader.hide();
                                }
                                Toast.makeText(getApplicationContext(),"Some error occured, try after sometime.", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });

            } catch (Exception e){
                // Exceptions from building or starting the request are printed only.
                e.printStackTrace();
            }
        } else if(v.getId() == binding.remember.getId()) {
            // Persists the current checked state of the remember control on each click.
            UserManager.saveUserRemember(this,binding.remember.isChecked());
        }
    }


}
