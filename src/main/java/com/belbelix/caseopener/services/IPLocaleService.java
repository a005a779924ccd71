package com.belbelix.caseopener.services;

import com.belbelix.caseopener.model.IPLocale;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Country lookup by the caller's IP address.
 */
public interface IPLocaleService {
    @GET("json")
    Call<IPLocale> getLocale();
}
