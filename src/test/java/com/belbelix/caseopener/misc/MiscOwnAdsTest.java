/*
 * Stores two ads with their icon files, runs an offline update of the ads library and checks that
 * the stored ads are kept. It then opens the jackpot during its cooldown and checks the ad grid:
 * two entries, the second one's name and decoded icon, and a store intent when it is tapped.
 * Native graphics mode is set so the icon files can be decoded.
 */
package com.belbelix.caseopener.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.Preferences;
import com.telredex.ownadslib.OwnAdsRepository;
import com.telredex.ownadslib.OwnAdsService;
import com.telredex.ownadslib.model.AdAppInfo;
import com.telredex.ownadslib.model.AdEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Job 22: an offline update keeps the stored ads; the stored ads fill the jackpot's grid during
 * the cooldown and a tap opens the store page. The icons are decoded from their files, which only
 * the host's native graphics do on this SDK.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiscOwnAdsTest {

    @Test
    public void storedAdsSurviveOfflineUpdateAndFillJackpotGrid() throws Exception {
        // The icons lie where OwnAdsService saves them: the app's private files.
        Context app = RuntimeEnvironment.getApplication();
        // Each icon file is a copy of a bundled case image, written into the app's private files
        // under the name the ad refers to.
        for (String name : new String[]{"one.png", "two.png"}) {
            InputStream in = app.getAssets().open("cases/blue.png");
            OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            in.close();
            out.close();
        }
        ArrayList<AdAppInfo> apps = new ArrayList<>();
        apps.add(new AdAppInfo("com.example.one", "App One", "one.png"));
        apps.add(new AdAppInfo("com.example.two", "App Two", "two.png"));
        // setAdEntity is not public, so it is reached by reflection and, being static, invoked
        // with a null target.
        Method setAdEntity = OwnAdsRepository.class.getDeclaredMethod("setAdEntity", AdEntity.class);
        setAdEntity.setAccessible(true);
        setAdEntity.invoke(null, new AdEntity("test_entity", apps));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored value under KEY_AD_ENTITIES, compared after the update to show it was left as
        // it was.
        String stored = prefs.getString("KEY_AD_ENTITIES", null);

        Intent update = new Intent(RuntimeEnvironment.getApplication(), OwnAdsService.class)
                .setAction("com.telredex.ownadslib.servises.action.UPDATE_AD_ENTITIES");
        OwnAdsService service = Robolectric.buildService(OwnAdsService.class, update).create().get();
        // onHandleIntent is invoked by reflection, so the update runs synchronously on the test
        // thread.
        Method onHandleIntent = OwnAdsService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, update);
        assertEquals(stored, prefs.getString("KEY_AD_ENTITIES", null));
        // The in-memory entity also keeps the name it was given before the update.
        assertEquals("test_entity", OwnAdsRepository.getAdEntity().entityName);

        // Gives every media source a duration of 100 and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Preferences.setGDPRShown(true);
        // Next jackpot an hour ahead puts the jackpot in its cooldown, when the ad grid is
        // expected to show.
        Preferences.setNextJackpotTime(System.currentTimeMillis() + 60 * 60 * 1000);
        // Opens the menu at the jackpot position through the same extra the jackpot notification
        // uses.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra(MainMenuActivity.KEY_POSITION, MainMenuActivity.POS_JACKPOT);
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = activity.findViewById(R.id.ad_app_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("App Two", ((TextView) second.findViewById(R.id.app_name)).getText().toString());
        // A drawable is present only if the icon file was decoded.
        assertNotNull(((ImageView) second.findViewById(R.id.app_image)).getDrawable());

        while (shadowOf(activity).getNextStartedActivity() != null) ;
        // The started-activity queue was drained just before, so the next started activity is the
        // one this tap starts.
        grid.performItemClick(second, 1, 1);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertNotNull(market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.two", market.getDataString());
    }
}
