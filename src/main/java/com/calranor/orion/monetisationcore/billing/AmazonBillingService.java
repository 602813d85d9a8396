/*
 * Adapts the Amazon Appstore purchasing SDK to IBillingService: requests become SDK calls, and
 * each SDK callback becomes a MonetisationEvents call carrying a status ordinal, a status name and
 * a JSON string. Products from inventory queries are cached by SKU, and receipts from purchase and
 * purchase-update callbacks are cached by receipt ID. Purchasing, consuming and acknowledging only
 * go ahead for keys already cached, so inventory and purchase queries must run first. initialise
 * must precede everything, since it registers the listener and stores the game ID and language.
 * Houston and Codashop server requests run as tasks on one background thread.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * The SDK callbacks write the same two Hashtable fields that the public methods read, so this
 * state is shared between the listener and the caller.
 */
public class AmazonBillingService implements IBillingService
{
    /**
     * Receives every result; background tasks are handed the reference held at the moment they are
     * submitted.
     */
    private MonetisationEvents monetisationEvents;
    private Activity mainActivity;
    /**
     * Both queryPurchases and queryPendingPurchases share one SDK callback, so this records which
     * query asked last, and onPurchaseUpdatesResponse reads it to pick the listener; a second
     * query started before the first answers overwrites it.
     */
    private QueryPurchaseType queryPurchaseType;

    /**
     * Rebuilt on each successful product-data response; purchaseProduct and validatePurchase look
     * SKUs up here.
     */
    private Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Keyed by receipt ID, which is the transactionId that consumePurchase and acknowledgePurchase
     * expect; an entry is removed once fulfilment is reported.
     */
    private Hashtable<String, Receipt> availablePurchases = new Hashtable<>();
    /**
     * Set only by a successful user-data response, so transactions built in consume and
     * acknowledge carry null user data if that request never succeeded.
     */
    private UserData userData;

    /**
     * Null until setApplicationUsername is called; passed to the validation and subscription
     * tasks.
     */
    private String applicationUsername;
    private int houstonGameId;
    private String languageCode;

    /**
     * One worker thread, so server tasks run one at a time in submission order, off the caller's
     * thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private enum QueryPurchaseType
    {
        All,
        Pending
    }

    /**
     * Statuses for results produced locally without an SDK call; by declaration order their
     * ordinals are SUCCESSFUL 0, FAILED 1 and NOT_SUPPORTED 2.
     */
    private enum AmazonRequestStatus
    {
        SUCCESSFUL, // Represents a request that succeeded.
        FAILED, //Represents a request that failed.
        NOT_SUPPORTED   //Represents a request that is not supported.
    }

    public AmazonBillingService(final MonetisationEvents events)
    {
        this.monetisationEvents = events;
    }

    /**
     * Each callback logs the status and updates cached state only on SUCCESSFUL. It then reports
     * to a listener on every status, with an empty JSON string when the request did not succeed.
     */
    private PurchasingListener getPurchaseListener()
    {
        return new PurchasingListener()
        {
            @Override
            public void onUserDataResponse(UserDataResponse userDataResponse)
            {
                Utils.Log( "[onUserDataResponse] requestStatus: " + userDataResponse.getRequestStatus());
                if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL)
                {
                    // A failed response leaves any earlier user data in place.
                    AmazonBillingService.this.userData = userDataResponse.getUserData();
                }

                // Fired whatever the status, so the caller learns through the initialisation event
                // whether the user-data request succeeded.
                AmazonBillingService.this.monetisationEvents.OnInitialisedListener(
                        userDataResponse.getRequestStatus().ordinal(),
                        userDataResponse.getRequestStatus().name(),
                        ""
                );
            }

            @Override
            public void onProductDataResponse(ProductDataResponse productDataResponse)
            {
                String productsListJson = "";

                Utils.Log( "[onProductDataResponse] requestStatus: " + productDataResponse.getRequestStatus());
                if (productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL)
                {
                    // Clearing first means products missing from this response drop out of the
                    // table, and a later purchaseProduct for them fails locally.
                    availableProducts.clear();
                    Map<String, Product> products = productDataResponse.getProductData();
                    for (Map.Entry<String, Product> entry : products.entrySet())
                    {
                        Utils.Log("[Product] JSON: " + entry.getKey());
                        if (!availableProducts.containsKey(entry.getKey()))
                        {
                            availableProducts.put(entry.getKey(), new AmazonProduct(entry.getValue()));
                        }
                    }

                    // Built from the whole table after the loop, so the array follows the
                    // Hashtable's iteration order, not the order of the requested SKUs.
                    productsListJson = ConvertProductsToJsonString(getAvailableProducts());
                }

                AmazonBillingService.this.monetisationEvents.OnInventoryReceivedListener(
                        productDataResponse.getRequestStatus().ordinal(),
                        productDataResponse.getRequestStatus().name(),
                        productsListJson
                );
            }

            @Override
            public void onPurchaseResponse(PurchaseResponse purchaseResponse)
            {
                String transactionsListJson = "";

                Utils.Log( "[onPurchaseResponse] requestStatus: " + purchaseResponse.getRequestStatus());
                if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL)
                {
                    // A repeated receipt ID replaces the stored receipt, so the latest one is what
                    // consume or acknowledge will use.
                    availablePurchases.put(purchaseResponse.getReceipt().getReceiptId(), purchaseResponse.getReceipt());
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    // A one-element list gives purchase results the same array JSON shape as
                    // purchase-update results.
                    transactions.add(new AmazonTransaction(purchaseResponse.getReceipt(), purchaseResponse.getUserData()));
                    transactionsListJson = ConvertTransactionsToJsonString(transactions);
                }

                AmazonBillingService.this.monetisationEvents.OnProductPurchasedListener(
                        purchaseResponse.getRequestStatus().ordinal(),
                        purchaseResponse.getRequestStatus().name(),
                        transactionsListJson
                );
            }

            @Override
            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse)
            {
                String transactionsListJson = "";

                Utils.Log( "[onPurchaseUpdatesResponse] requestStatus: " + purchaseUpdatesResponse.getRequestStatus());
                if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
                {
                    ArrayList<AmazonTransaction> transactions = new ArrayList<>();
                    List<Receipt> receipts = purchaseUpdatesResponse.getReceipts();
                    for (Receipt receipt: receipts)
                    {
                        // A receipt already cached is kept rather than replaced, but every receipt
                        // is still reported: three receipts, one already cached, yield a
                        // three-element array and two new table entries.
                        if (!availablePurchases.containsKey(receipt.getReceiptId()))
                        {
                            availablePurchases.put(receipt.getReceiptId(), receipt);
                        }
                        transactions.add(new AmazonTransaction(receipt, purchaseUpdatesResponse.getUserData()));
                    }

                    transactionsListJson = ConvertTransactionsToJsonString(transactions);
                }

                // The shared callback is routed by the type stored by the query that started it.
                switch(queryPurchaseType)
                {
                    case All:
                        AmazonBillingService.this.monetisationEvents.OnPurchasesListener(
                            purchaseUpdatesResponse.getRequestStatus().ordinal(),
                            purchaseUpdatesResponse.getRequestStatus().name(),
                            transactionsListJson
                        );
                        break;
                    case Pending:
                        AmazonBillingService.this.monetisationEvents.OnPendingPurchasesListener(
                            purchaseUpdatesResponse.getRequestStatus().ordinal(),
                            purchaseUpdatesResponse.getRequestStatus().name(),
                            transactionsListJson
                        );
                        break;
                }
            }
        };
    }

    @Override
    public boolean isStoreAvailable()
    {
        // Reports true without checking the device.
        return true;
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        // Reports true without querying the SDK.
        return true;
    }

    @Override
    public void showSubscriptionInAppMessage()
    {
    }

    /**
     * The game ID and language are kept for later dynamic store requests, and the game ID is also
     * kept for subscription and Codashop requests. The user-data answer arrives in
     * onUserDataResponse, which fires the initialisation event.
     */
    @Override
    public void initialise(final Activity activity,
                           final int houstonGameId,
                           final String languageCode,
                           final boolean requestDynamicStoreProducts)
    {
        Utils.Log( "[initialise] Appstore SDK mode: " + LicensingService.getAppstoreSDKMode());
        // The activity must be stored before the listener is registered, because registration uses
        // its application context; the user-data request is sent right after.
        this.mainActivity = activity;
        this.houstonGameId = houstonGameId;
        this.languageCode = languageCode;

        //-- Set the Purchase Listener and start the connection with the billing client API
        PurchasingService.registerListener(mainActivity.getApplicationContext(), getPurchaseListener());

        //-- Send the request for user data
        PurchasingService.getUserData();
    }

    /**
     * Only clears these fields; the SDK listener and the executor are not touched here.
     */
    @Override
    public void finalise()
    {
        Utils.Log("[finalise] Ending the connection with the billing client API");
        monetisationEvents = null;

        mainActivity = null;
        userData = null;
        availableProducts = null;
        availablePurchases = null;
    }

    @Override
    public void queryInventory(final List<String> skuList)
    {
        // Turning the list into a set sends each SKU once; results arrive in
        // onProductDataResponse.
        PurchasingService.getProductData(new HashSet<>(skuList));
    }

    @Override
    public void queryPurchases()
    {
        // Set before the request so the callback routes the answer to OnPurchasesListener.
        queryPurchaseType = QueryPurchaseType.All;

        // Passing true asks the SDK for the full receipt history rather than only changes since
        // the previous query.
        PurchasingService.getPurchaseUpdates(true);
    }

    /**
     * Answers at once with NOT_SUPPORTED, ordinal 2, and an empty payload; no SDK call is made.
     */
    @Override
    public void queryPurchaseHistory()
    {
        // The history of inApp purchases is not covered by the API, will pass by the response callback with a empty string
        monetisationEvents.OnPurchaseHistoryListener(
                AmazonRequestStatus.NOT_SUPPORTED.ordinal(),
                AmazonRequestStatus.NOT_SUPPORTED.name(),
                "");
    }

    @Override
    public void queryPendingPurchases()
    {
        // Set before the request so the callback routes the answer to OnPendingPurchasesListener.
        queryPurchaseType = QueryPurchaseType.Pending;

        // Passing false asks only for updates since the previous purchase-update query.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void purchaseProduct(final String sku)
    {
        // Only SKUs from an earlier inventory response can be bought; success arrives later
        // through onPurchaseResponse. An unknown SKU is reported at once as FAILED, ordinal 1,
        // with an empty JSON string and no SDK call.
        if (availableProducts.containsKey(sku))
        {
            PurchasingService.purchase(sku);
        }
        else
        {
            Utils.LogWarning("Product not found for productId/Sku: " + sku + ". Make sure you call QueryInventory() first.");
            monetisationEvents.OnProductPurchasedListener(
                AmazonRequestStatus.FAILED.ordinal(),
                AmazonRequestStatus.FAILED.name(),
                ""
            );
        }
    }

    @Override
    public void consumePurchase(final String transactionId)
    {
        // The ID must be a receipt ID cached by a purchase or purchase-update callback. An unknown
        // ID, including one already consumed, reports FAILED with an empty ID and JSON.
        if (availablePurchases.containsKey(transactionId))
        {
            Receipt currentPurchase = availablePurchases.get(transactionId);
            // Combines the cached receipt with the current user data so the event can carry the
            // transaction after the table entry is gone.
            AmazonTransaction amazonTransaction = new AmazonTransaction(currentPurchase, userData);

            // Removing the entry before reporting means a second consume of the same ID takes the
            // failure branch.
            availablePurchases.remove(transactionId);
            // Success is reported to the listener straight after this call, without waiting for
            // any answer from the SDK.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            monetisationEvents.OnProductConsumedListener(
                AmazonRequestStatus.SUCCESSFUL.ordinal(),
                AmazonRequestStatus.SUCCESSFUL.name(),
                transactionId,
                amazonTransaction.toJson().toString()
            );
        }
        else
        {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + transactionId);
            monetisationEvents.OnProductConsumedListener(
                AmazonRequestStatus.FAILED.ordinal(),
                AmazonRequestStatus.FAILED.name(),
                "",
                ""
            );
        }
    }

    /**
     * Takes the same steps as consumePurchase, including reporting the receipt as fulfilled, but
     * reports through OnTransactionFinishedListener with no separate ID argument.
     */
    @Override
    public void acknowledgePurchase(final String transactionId)
    {
        if (availablePurchases.containsKey(transactionId))
        {
            Receipt currentPurchase = availablePurchases.get(transactionId);
            AmazonTransaction amazonTransaction = new AmazonTransaction(currentPurchase, userData);

            availablePurchases.remove(transactionId);
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);
            monetisationEvents.OnTransactionFinishedListener(
                AmazonRequestStatus.SUCCESSFUL.ordinal(),
                AmazonRequestStatus.SUCCESSFUL.name(),
                amazonTransaction.toJson().toString()
            );
        }
        else
        {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + transactionId);
            monetisationEvents.OnTransactionFinishedListener(
                AmazonRequestStatus.FAILED.ordinal(),
                AmazonRequestStatus.FAILED.name(),
                ""
            );
        }
    }

    @Override
    public void validatePurchase(final String sku,
                                 final String signature,
                                 final String originalJson,
                                 final String publicKey)
    {
        // An SKU missing from the inventory gives an empty price, and validation still goes ahead.
        AmazonProduct amazonProduct = getProductBySku(sku);
        String price = amazonProduct != null ? amazonProduct.price : "";

        // Runs on the background thread; HoustonValidation reports its result through the events
        // object, with the store passed as "amazon".
        executor.execute(new HoustonValidation(
                    signature,
                    originalJson,
                    price,
                    applicationUsername,
                    publicKey,
                    monetisationEvents,
                    "amazon"
                )
        );
    }

    @Override
    public void validatePurchaseV2(final String sku,
                                   final String receipt,
                                   final String publicKey,
                                   final String signature,
                                   final String forwardedFor,
                                   final String metadata)
    {
        //-- Method not available on Amazon
    }

    @Override
    public void setApplicationUsername(String username)
    {
        // Only tasks submitted afterwards see the new name, because each task receives the value
        // when it is created.
        this.applicationUsername = username;
        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    @Override
    public void getProductsDynamicStore()
    {
        // Requests the Packs data; getFeedDynamicStore below differs only in asking for Feed.
        executor.execute(
                new HoustonDynamicStore(
                        this.houstonGameId,
                        "Amazon",
                        this.languageCode,
                        monetisationEvents,
                        HoustonDynamicStore.RequestType.Packs
                )
        );
    }

    @Override
    public void getFeedDynamicStore()
    {
        executor.execute(
                new HoustonDynamicStore(
                        this.houstonGameId,
                        "Amazon",
                        this.languageCode,
                        monetisationEvents,
                        HoustonDynamicStore.RequestType.Feed
                )
        );
    }

    @Override
    public void getActiveSubscriptions()
    {
        // Uses the username and game ID as they stand at call time; the result comes back through
        // the events object.
        executor.execute(
            new HoustonSubscription(
                applicationUsername,
                houstonGameId,
                "amazon",
                monetisationEvents
            )
        );
    }

    @Override
    public void codashopGetPendingTransactions(final String gameKey, final String userId)
    {
        // Codashop tasks use no store state except the game ID and share the same single-thread
        // queue.
        executor.execute(
                new HoustonCodashopTransactions(
                        gameKey,
                        userId,
                        houstonGameId,
                        monetisationEvents
                )
        );
    }

    @Override
    public void codashopConsumeTransaction(final String gameKey,
                                           final String userId,
                                           final String orderId)
    {
        executor.execute(
                new HoustonCodashopConsume(
                        gameKey,
                        userId,
                        orderId,
                        monetisationEvents
                )
        );
    }

    @Override
    public void codashopSimulatePurchase(final String gameKey,
                                         final String userId,
                                         final String sku,
                                         final String price,
                                         final String currency)
    {
        executor.execute(
                new HoustonCodashopSimulatePurchase(
                        gameKey,
                        userId,
                        sku,
                        price,
                        currency,
                        monetisationEvents
                )
        );
    }

    /**
     * Returns null for an SKU not in the table; validatePurchase turns that into an empty price.
     */
    private AmazonProduct getProductBySku(final String sku)
    {
        AmazonProduct product = null;
        if (availableProducts.containsKey(sku))
        {
            product = availableProducts.get(sku);
        }

        return product;
    }

    private ArrayList<AmazonProduct> getAvailableProducts()
    {
        // Copies the values into a new list, so the JSON conversion iterates a snapshot rather
        // than the live table.
        return new ArrayList<>(availableProducts.values());
    }

    /**
     * Each product adds one element from its toJson, so an empty list yields "[]".
     */
    private String ConvertProductsToJsonString(ArrayList<AmazonProduct> productsList)
    {
        JSONArray products = new JSONArray();
        for (AmazonProduct product : productsList)
        {
            products.put(product.toJson());
        }

        return products.toString();
    }

    /**
     * Each transaction adds one element; for example, two transactions yield a two-element array,
     * and none yields "[]".
     */
    private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactions)
    {
        JSONArray jsonArray = new JSONArray();
        for (AmazonTransaction transaction : transactions)
        {
            jsonArray.put(transaction.toJson());
        }

        return jsonArray.toString();
    }
}
