package com.belbelix.caseopener;

import android.app.Application;
import android.content.Context;

import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.DBHelper;
import com.telredex.ownadslib.OwnAdsRepository;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

import java.util.Collections;

/**
 * The application: holds the app context and the app-level billing checkout, and starts the
 * database, the contract exceptions and the own-ads update.
 */
public class CasesApp extends Application {
    /**
     * Path of this app's entry in the own-ads repository.
     */
    private static final String OWN_ADS_PATH_KEY = "caseopener";
    private static Context appContext;
    private static Checkout checkout;

    public static Context getAppContext() {
        return appContext;
    }

    public static Checkout getCheckout() {
        return checkout;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        CasesSQLiteHelper.init(this);
        DBHelper.initContractExceptions();
        OwnAdsRepository.init(this, OWN_ADS_PATH_KEY);

        Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // The store's public key is not part of these sources. This marker is no key, so
                // no purchase signature verifies and the remove-ads purchase stays unpaid.
                return "MISSING_PUBLIC_KEY";
            }
        });
        checkout = Checkout.forApplication(billing, Products.create()
                .add(ProductTypes.IN_APP, Collections.singletonList(getString(R.string.product_disable_ads))));
    }
}
