package com.telredex.ownadslib;

import com.telredex.ownadslib.model.AdEntity;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The own-ads repository: one JSON entity per app path key and the icons it names, both relative
 * to the base URL.
 */
public interface GitHubAdsRepository {
    @GET("{appPathKey}/ads.json")
    Call<AdEntity.AdEntityView> getAdsEntities(@Path("appPathKey") String appPathKey);

    @GET("icons/{icon}")
    Call<ResponseBody> getImage(@Path("icon") String icon);
}
