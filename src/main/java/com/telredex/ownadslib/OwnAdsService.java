/*
 * Refreshes the stored ad entity on an IntentService worker thread. startUpdateAdEntities queues
 * the UPDATE_AD_ENTITIES intent, and APP_PATH_KEY must be set through setAppPathKey before that
 * call. On that intent, the service makes a Retrofit request that returns an AdEntityView for the
 * key, downloads each ad app's icon into a private app file named after the icon path, and saves
 * an AdEntity holding only the apps whose icon was written. A failed request or empty body leaves
 * the previously stored entity untouched.
 */
package com.telredex.ownadslib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telredex.ownadslib.model.AdAppInfo;
import com.telredex.ownadslib.model.AdEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class OwnAdsService extends IntentService {
    private static final String ACTION_UPDATE_AD_ENTITIES = "com.telredex.ownadslib.servises.action.UPDATE_AD_ENTITIES";

    /**
     * The key is static and shared: OwnAdsRepository.init writes it, and the worker thread reads
     * it in updateAdEntities.
     */
    private static String APP_PATH_KEY;

    protected static void setAppPathKey(String appPathKey) {
        APP_PATH_KEY = appPathKey;
    }

    private final String TAG = this.getClass().getSimpleName();

    private GitHubAdsRepository gitHubAdsRepository;

    public OwnAdsService() {
        super("OwnAdsService");
    }


    /**
     * Starts this service to perform action UPDATE_AD_ENTITIES. If
     * the service is already performing a task this action will be added
     * to the service's work queue. The app path key must be set beforehand.
     *
     * @see IntentService
     */
    public static void startUpdateAdEntities(@NotNull Context context) {
        // The service is not started if no key has been set.
        if (APP_PATH_KEY == null)
            throw new RuntimeException("APP PATH KEY doesn't set!");

        Intent intent = new Intent(context, OwnAdsService.class);
        intent.setAction(ACTION_UPDATE_AD_ENTITIES);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String baseUrl = "https://raw.githubusercontent.com/example-user/repository-of-own-ads/master/";
        // A Retrofit client is built once per service instance, and its Gson converter turns the
        // response JSON into AdEntityView.
        gitHubAdsRepository = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(GitHubAdsRepository.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        // Intents with any other action are ignored.
        if (ACTION_UPDATE_AD_ENTITIES.equals(action)) {
            updateAdEntities();
        }
    }

    private void updateAdEntities() {
        AdEntity.AdEntityView adEntityView = null;
        try {
            // execute() is synchronous, which works on the IntentService worker thread; a non-2xx
            // response has a null body and ends the update at the null check.
            Response<AdEntity.AdEntityView> response = gitHubAdsRepository.getAdsEntities(APP_PATH_KEY).execute();
            adEntityView = response.body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (adEntityView == null) return;
        ArrayList<AdAppInfo> images = downloadIcons(adEntityView);
        AdEntity adEntity = new AdEntity(adEntityView.entity_name,
                images);
        OwnAdsRepository.setAdEntity(adEntity);
        Log.d(TAG, "own ads is ready");
    }

    @NotNull
    private ArrayList<AdAppInfo> downloadIcons(AdEntity.AdEntityView adEntityView) {
        ArrayList<AdAppInfo> images = new ArrayList<>();
        InputStream input = null;
        OutputStream output = null;
        // input and output are declared outside the loop and reset to null after closing, so a
        // later iteration never closes a stream a second time.
        for (AdAppInfo.AdAppInfoView adAppInfoView : adEntityView.ad_apps) {
            try {
                Response<ResponseBody> response = gitHubAdsRepository.getImage(adAppInfoView.icon).execute();
                if (response.isSuccessful()) {
                    input = response.body().byteStream();
                    // The icon path is used as the file name, and MODE_PRIVATE overwrites an
                    // existing file; a name containing a path separator makes openFileOutput
                    // throw, which the catch below handles.
                    output = openFileOutput(adAppInfoView.icon, MODE_PRIVATE);
                    copy(input, output);
                    // An app is added only after its icon has been copied completely, so a failed
                    // download drops that app from the entity.
                    images.add(adAppInfoView.getModel());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The nested finally closes output even when closing input throws.
                    try {
                        if (output != null) {
                            output.close();
                            output = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return images;
    }

    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        // Copying stops when read returns -1 at end of stream, so a 2500-byte icon is written in
        // chunks of 1024, 1024 and 452 bytes.
        while ((bytesRead = is.read(buffer)) > 0) {
            os.write(buffer, 0, bytesRead);
        }
    }
}
