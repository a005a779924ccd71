/*
 * Wraps the Checkout billing library for one activity. The constructor starts checkout, registers
 * this object as the purchase-flow listener, loads the in-app inventory and reports the owned SKU
 * ids to IPurchaseLoadedListener. purchase buys a SKU that is not yet owned, or consumes it when
 * it is owned. Results come back through onSuccess or onError, which reload the inventory after a
 * success or a response of 7 and then notify IPurchaseListener. The activity must forward its
 * results through onResultActivity and call stop when done; stop clears both listeners, so later
 * callbacks reach neither.
 */
package com.belbelix.caseopener.utils;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.belbelix.caseopener.CasesApp;

import java.util.ArrayList;
import java.util.List;

import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class PurchaseHelper implements RequestListener<Purchase>, Inventory.Listener {
    private final String TAG = "TAG_" + getClass().getSimpleName();
    private final ActivityCheckout checkout;
    private Inventory inventory;
    private IPurchaseLoadedListener loadedListener;
    private IPurchaseListener purchaseListener;

    public PurchaseHelper(Activity activity, IPurchaseLoadedListener loadedListener, IPurchaseListener purchaseListener) {
        this.loadedListener = loadedListener;
        this.purchaseListener = purchaseListener;
        checkout = Checkout.forActivity(activity, CasesApp.getCheckout());
        checkout.start();
        checkout.createPurchaseFlow(this);
        inventory = checkout.loadInventory();
        inventory.whenLoaded(this);
    }

    /**
     * Reloads the inventory so that onLoaded runs again and reports the updated list of owned
     * SKUs.
     */
    private void purchased() {
        inventory.load().whenLoaded(this);
    }

    @Override
    public void onError(int response, Exception e) {
        Log.i(TAG, "PurchaseListener.onError " + response);
        e.printStackTrace();
        if (response == 7) {
            purchased();
            if (purchaseListener != null) purchaseListener.alreadyPurchased();
        } else {
            if (purchaseListener != null) {
                purchaseListener.onError(response, e);
            }
        }
    }

    @Override
    public void onLoaded(Inventory.Products products) {
        Log.i(TAG, "InventoryLoadedListener.onLoaded");
        if (loadedListener == null) return;
        Inventory.Product product = products.get(ProductTypes.IN_APP);
        if (!product.supported) {
            Log.i(TAG, "Error. Billing not supported!");
            loadedListener.errorBillingNotSupported();
            return;
        }

        List<String> list = new ArrayList<>();
        for (Sku sku: product.getSkus()) {
            Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
            Log.i(TAG, "Purchase is exist: " + (purchase != null) + " for sku.id: " + sku.id);
            if (purchase != null) list.add(sku.id);
        }
        loadedListener.purchasedList(list, product);
    }

    /**
     * Forwards activity results to checkout so that a started purchase flow can finish and reach
     * onSuccess or onError.
     */
    public void onResultActivity(int requestTag, int responseCode, Intent data) {
        checkout.onActivityResult(requestTag, responseCode, data);
    }

    @Override
    public void onSuccess(Purchase purchase) {
        Log.i(TAG, "PurchaseListener.onSuccess");
        purchased();
        if (purchaseListener != null) purchaseListener.onSuccess(purchase);
    }

    /**
     * Works from whatever products the inventory currently holds; unsupported billing or an
     * unknown SKU id only logs and returns. The buy or consume step runs once checkout reports
     * that it is ready.
     */
    public void purchase(String sku_id) {
        if (checkout != null && inventory != null) {
            Inventory.Product product = inventory.getProducts().get(ProductTypes.IN_APP);
            if (!product.supported) {
                Log.i(TAG, "Error. Billing not supported!");
                return;
            }
            Sku sku = null;
            for (Sku skuItem : product.getSkus())
                if (sku_id.equals(skuItem.id)) {
                    sku = skuItem;
                    break;
                }
            if (sku == null) {
                Log.i(TAG, "Error. Sku not found!");
                return;
            }
            final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
            Log.i(TAG, "purchase is null " + (purchase == null));
            final Sku finalSku = sku;
            checkout.whenReady(new Checkout.ListenerAdapter() {
                @Override
                public void onReady(@NonNull BillingRequests billingRequests) {
                    // A SKU with no PURCHASED purchase is bought through the flow this object
                    // listens to, and an owned one is consumed instead. A consume success calls
                    // onSuccess with null, so IPurchaseListener.onSuccess must accept a null
                    // purchase.
                    if (purchase == null) {
                        billingRequests.purchase(finalSku, null, checkout.getPurchaseFlow());
                    } else {
                        billingRequests.consume(purchase.token, new RequestListener<Object>() {
                            @Override
                            public void onError(int response, Exception e) {
                                PurchaseHelper.this.onError(response, e);
                            }

                            @Override
                            public void onSuccess(Object result) {
                                PurchaseHelper.this.onSuccess(null);
                            }
                        });
                    }
                }
            });
        } else {
            Log.i(TAG, "Error. Checkout not init!");
        }
    }

    /**
     * Clears both listeners before stopping checkout, so callbacks that arrive afterwards are
     * dropped instead of reaching the caller.
     */
    public void stop() {
        purchaseListener = null;
        loadedListener = null;
        checkout.stop();
    }

    public interface IPurchaseLoadedListener {
        void purchasedList(List<String> successSkuList, Inventory.Product product);
        void errorBillingNotSupported();
    }

    /**
     * Receives purchase results through RequestListener<Purchase>, plus alreadyPurchased when the
     * response is 7.
     */
    public interface IPurchaseListener extends RequestListener<Purchase> {
        void alreadyPurchased();
    }
}
