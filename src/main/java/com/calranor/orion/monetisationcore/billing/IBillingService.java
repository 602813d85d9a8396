/*
 * Lists what the game can ask of a store backend: checks of store support, setup and teardown,
 * store queries and purchase steps. It also covers Houston requests for validation, the dynamic
 * store, subscriptions and Codashop orders. Every call returns nothing, and its outcome arrives
 * through the MonetisationEvents given to the backend.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

/**
 * A store backend, called by the game; results reach it through MonetisationEvents.
 */
public interface IBillingService
{
    boolean isStoreAvailable();
    boolean isSubscriptionSupported();
    void showSubscriptionInAppMessage();
    /**
     * The tests call this first and wait for OnInitialisedListener before any other call.
     */
    void initialise(Activity activity, int houstonGameId, String languageCode, boolean requestDynamicStoreProducts);
    void finalise();
    void queryInventory(List<String> skuList);
    void queryPurchases();
    void queryPurchaseHistory();
    void queryPendingPurchases();
    void purchaseProduct(String sku);
    void consumePurchase(String transactionId);
    void acknowledgePurchase(String transactionId);
    void validatePurchase(String sku, String signature, String originalJson, String publicKey);
    void validatePurchaseV2(String sku, String receipt, String publicKey, String signature, String forwardedFor, String metadata);
    void setApplicationUsername(String username);
    void getProductsDynamicStore();
    void getFeedDynamicStore();
    void getActiveSubscriptions();
    void codashopGetPendingTransactions(String gameKey, String userId);
    void codashopConsumeTransaction(String gameKey, String userId, String orderId);
    void codashopSimulatePurchase(String gameKey, String userId, String sku, String price, String currency);
}
