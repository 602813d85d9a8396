/*
 * Checks AmazonBillingService end to end against the shadowed Appstore and a Houston server
 * started anew for each test. A dynamic proxy records every MonetisationEvents call in a queue,
 * and expect takes them one at a time. Each test must therefore consume every callback in the
 * order the service sends them. setUp resets the shadow's static state, points houston.url at the
 * new server, initialises with game id 7 and language fr, and consumes the first inventory answer.
 */
package com.calranor.orion.monetisationcore.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import appstore.ShadowPurchasingService;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import houston.HoustonServer;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingServiceTest
{
    /** Each callback as {listener, status name, last argument}. */
    private final BlockingQueue<String[]> callbacks = new LinkedBlockingQueue<>();
    private AmazonBillingService billing;
    private HoustonServer houston;

    @Before
    public void setUp() throws Exception
    {
        // The shadow keeps receipts and the paid flag in static fields, which would otherwise
        // carry over from the previous test.
        ShadowPurchasingService.reset();
        houston = new HoustonServer();
        System.setProperty("houston.url", houston.url);
        billing = start(7);
        billing.queryInventory(List.of("gems_100", "no_ads", "vip_monthly"));
        // This answer is consumed here so that no test mistakes it for the answer to its own first
        // call.
        expect("OnInventoryReceivedListener", "SUCCESSFUL");
    }

    @After
    public void tearDown()
    {
        // Frees the server's port so each test's server is independent.
        houston.stop();
    }

    private AmazonBillingService start(int gameId) throws Exception
    {
        // Records the method name, the status name from args[1] and the last argument. The last
        // argument is the payload for every listener, including the four-argument
        // OnProductConsumedListener.
        AmazonBillingService service = new AmazonBillingService((MonetisationEvents) Proxy.newProxyInstance(
                MonetisationEvents.class.getClassLoader(), new Class<?>[] { MonetisationEvents.class },
                (proxy, method, args) -> callbacks.add(new String[] { method.getName(), (String) args[1], (String) args[args.length - 1] })));
        // Each service gets its own Activity; waiting for OnInitialisedListener here keeps that
        // callback out of the caller's expectations.
        service.initialise(Robolectric.buildActivity(Activity.class).setup().get(), gameId, "fr", false);
        expect("OnInitialisedListener", "SUCCESSFUL");
        return service;
    }

    /** Waits for the next callback, checks its listener and status name, and returns its payload. */
    private String expect(String listener, String statusName) throws Exception
    {
        // poll gives null after ten seconds, so a missing callback fails with a
        // NullPointerException instead of hanging.
        String[] callback = callbacks.poll(10, TimeUnit.SECONDS);
        // Joining listener and status into one string shows both in a failure message, for example
        // OnProductPurchasedListener FAILED.
        assertEquals(listener + " " + statusName, callback[0] + " " + callback[1]);
        return callback[2];
    }

    private static String first(String payload, String key) throws Exception
    {
        // The payload must be a JSON array with at least one element; only the first is read.
        return new JSONArray(payload).getJSONObject(0).getString(key);
    }

    private JSONObject buy(String sku) throws Exception
    {
        // The flag must be set before purchaseProduct, since the shadow decides payment at the
        // moment of purchase.
        ShadowPurchasingService.paid = true;
        billing.purchaseProduct(sku);
        return new JSONArray(expect("OnProductPurchasedListener", "SUCCESSFUL")).getJSONObject(0);
    }

    @Test
    public void inventoryListsOnlyKnownSkus() throws Exception
    {
        billing.queryInventory(List.of("gems_100", "missing"));
        String products = expect("OnInventoryReceivedListener", "SUCCESSFUL");
        // The test expects missing to be dropped, leaving only gems_100, whose price is the
        // catalogue string $0.99.
        assertEquals(1, new JSONArray(products).length());
        assertEquals("$0.99", first(products, "price"));
    }

    @Test
    public void purchaseFailsForUnknownSkuAndWhenUnpaid() throws Exception
    {
        ShadowPurchasingService.paid = true;
        billing.purchaseProduct("missing");
        // The store would answer INVALID_SKU; FAILED shows it was not asked.
        assertEquals("", expect("OnProductPurchasedListener", "FAILED"));
        ShadowPurchasingService.paid = false;
        billing.purchaseProduct("gems_100");
        // A known SKU with paid false makes the shadow answer FAILED with no receipt.
        assertEquals("", expect("OnProductPurchasedListener", "FAILED"));
    }

    @Test
    public void paidPurchaseIsConsumedOnce() throws Exception
    {
        JSONObject transaction = buy("gems_100");
        // The user id comes from the catalogue's user through UserData, which AmazonTransaction
        // copies into userId.
        assertEquals("amzn-user-1", transaction.getString("userId"));
        String id = transaction.getString("transactionId");
        billing.consumePurchase(id);
        assertEquals(id, new JSONObject(expect("OnProductConsumedListener", "SUCCESSFUL")).getString("transactionId"));
        billing.consumePurchase(id);
        assertEquals("", expect("OnProductConsumedListener", "FAILED"));
        billing.queryPurchases();
        // After the consume, queryPurchases must no longer list this purchase.
        assertEquals("[]", expect("OnPurchasesListener", "SUCCESSFUL"));
    }

    @Test
    public void acknowledgeFinishesTheTransactionOnce() throws Exception
    {
        String id = buy("no_ads").getString("transactionId");
        billing.acknowledgePurchase(id);
        assertEquals(id, new JSONObject(expect("OnTransactionFinishedListener", "SUCCESSFUL")).getString("transactionId"));
        billing.acknowledgePurchase(id);
        assertEquals("", expect("OnTransactionFinishedListener", "FAILED"));
    }

    @Test
    public void pendingPurchasesListOnlyNewReceipts() throws Exception
    {
        String id = buy("no_ads").getString("transactionId");
        billing.queryPendingPurchases();
        assertEquals(id, first(expect("OnPendingPurchasesListener", "SUCCESSFUL"), "transactionId"));
        // The assertions need pending purchases to list a receipt only once, while queryPurchases
        // lists it again. The shadow's getPurchaseUpdates behaves this way with reset false and
        // reset true.
        billing.queryPendingPurchases();
        assertEquals("[]", expect("OnPendingPurchasesListener", "SUCCESSFUL"));
        billing.queryPurchases();
        assertEquals(id, first(expect("OnPurchasesListener", "SUCCESSFUL"), "transactionId"));
    }

    @Test
    public void historyIsNotSupported() throws Exception
    {
        billing.queryPurchaseHistory();
        assertEquals("", expect("OnPurchaseHistoryListener", "NOT_SUPPORTED"));
    }

    @Test
    public void onlyValidatedSubscriptionsAreActive() throws Exception
    {
        // The username is set before buying, so validation and the later subscription query carry
        // the same username. The server files subscriptions under that username together with the
        // platform.
        billing.setApplicationUsername("player-1");
        JSONObject transaction = buy("vip_monthly");
        // A receipt that is not JSON must fail, and since nothing is stored the active list below
        // stays [].
        billing.validatePurchase("vip_monthly", "signature", "{not json", "key");
        assertEquals("", expect("OnPurchaseValidatedListener", "FAILED"));
        billing.getActiveSubscriptions();
        assertEquals("[]", expect("OnActiveSubscriptionsListener", "SUCCESSFUL"));
        // The purchased transaction's own JSON is sent, and its type must be SUBSCRIPTION for the
        // server to record it for getActiveSubscriptions.
        billing.validatePurchase("vip_monthly", "signature", transaction.toString(), "key");
        expect("OnPurchaseValidatedListener", "SUCCESSFUL");
        billing.getActiveSubscriptions();
        assertEquals(transaction.getString("transactionId"), first(expect("OnActiveSubscriptionsListener", "SUCCESSFUL"), "transactionId"));
    }

    @Test
    public void dynamicStoreAnswersInTheGameLanguage() throws Exception
    {
        billing.getProductsDynamicStore();
        // The service was initialised with fr, and the server picks the title in that language,
        // falling back to en.
        assertEquals("Pack de départ", first(expect("OnDynamicStoreProductsListener", "SUCCESSFUL"), "title"));
        billing.getFeedDynamicStore();
        assertEquals("weekend_gems", first(expect("OnDynamicStoreFeedListener", "SUCCESSFUL"), "id"));
        // start(99) makes a second service with another game id. The server answers 404 for a game
        // id missing from store.json, which is reported as FAILED.
        start(99).getFeedDynamicStore();
        assertEquals("", expect("OnDynamicStoreFeedListener", "FAILED"));
    }

    @Test
    public void codashopOrderIsConsumedOnce() throws Exception
    {
        billing.codashopSimulatePurchase("game-key", "player-1", "gems_100", "0.99", "USD");
        // Order ids count up from order-1 on each fresh server.
        String orderId = new JSONObject(expect("OnCodashopPurchaseSimulatedListener", "SUCCESSFUL")).getString("orderId");
        billing.codashopGetPendingTransactions("game-key", "player-1");
        assertEquals(orderId, first(expect("OnCodashopPendingTransactionsListener", "SUCCESSFUL"), "orderId"));
        billing.codashopConsumeTransaction("game-key", "player-1", orderId);
        expect("OnCodashopTransactionConsumedListener", "SUCCESSFUL");
        billing.codashopConsumeTransaction("game-key", "player-1", orderId);
        // The first consume removed the order, so the second finds nothing and the server answers
        // 404.
        assertEquals("", expect("OnCodashopTransactionConsumedListener", "FAILED"));
    }

    @Test
    public void unreachableHoustonFails() throws Exception
    {
        // With the server stopped the connection is refused, and HoustonRequest catches the
        // exception and reports FAILED.
        houston.stop();
        billing.getActiveSubscriptions();
        assertEquals("", expect("OnActiveSubscriptionsListener", "FAILED"));
    }
}
