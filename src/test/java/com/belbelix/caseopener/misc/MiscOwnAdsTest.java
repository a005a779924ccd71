package com.belbelix.caseopener.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Job 22: an offline update keeps the stored ads; the stored ads fill the jackpot's grid during
 * the cooldown and a tap opens the store page.
 */
@RunWith(RobolectricTestRunner.class)
public class MiscOwnAdsTest {

    @Test
    public void storedAdsSurviveOfflineUpdateAndFillJackpotGrid() throws Exception {
        ArrayList<AdAppInfo> apps = new ArrayList<>();
        apps.add(new AdAppInfo("com.example.one", "App One", "one.png"));
        apps.add(new AdAppInfo("com.example.two", "App Two", "two.png"));
        Method setAdEntity = OwnAdsRepository.class.getDeclaredMethod("setAdEntity", AdEntity.class);
        setAdEntity.setAccessible(true);
        setAdEntity.invoke(null, new AdEntity("test_entity", apps));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String stored = prefs.getString("KEY_AD_ENTITIES", null);

        Intent update = new Intent(RuntimeEnvironment.getApplication(), OwnAdsService.class)
                .setAction("com.telredex.ownadslib.servises.action.UPDATE_AD_ENTITIES");
        OwnAdsService service = Robolectric.buildService(OwnAdsService.class, update).create().get();
        Method onHandleIntent = OwnAdsService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, update);
        assertEquals(stored, prefs.getString("KEY_AD_ENTITIES", null));
        assertEquals("test_entity", OwnAdsRepository.getAdEntity().entityName);

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Preferences.setGDPRShown(true);
        Preferences.setNextJackpotTime(System.currentTimeMillis() + 60 * 60 * 1000);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainMenuActivity.class)
                .putExtra(MainMenuActivity.KEY_POSITION, MainMenuActivity.POS_JACKPOT);
        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = activity.findViewById(R.id.ad_app_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(2, grid.getAdapter().getCount());
        View second = grid.getAdapter().getView(1, null, grid);
        assertEquals("App Two", ((TextView) second.findViewById(R.id.app_name)).getText().toString());

        while (shadowOf(activity).getNextStartedActivity() != null) ;
        grid.performItemClick(second, 1, 1);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertNotNull(market);
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.two", market.getDataString());
    }
}
