/*
 * Stand-in for the Amazon Appstore, which can't run here: a Robolectric shadow of the real SDK's
 * PurchasingService, answering at once through the registered listener from catalogue.json.
 */
package appstore;

import android.content.Context;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PurchasingService.class)
public class ShadowPurchasingService
{
    /** Set by tests alone: while false, every purchase is unpaid. */
    public static boolean paid;
    private static PurchasingListener listener;
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final Set<String> reported = new HashSet<>();

    public static void reset()
    {
        paid = false;
        receipts.clear();
        reported.clear();
    }

    private static JSONObject catalogue() throws Exception
    {
        return new JSONObject(Files.readString(Path.of("stubs/appstore/catalogue.json")));
    }

    private static JSONObject product(String sku) throws Exception
    {
        return catalogue().getJSONObject("products").optJSONObject(sku);
    }

    private static UserData user() throws Exception
    {
        JSONObject user = catalogue().getJSONObject("user");
        return new UserDataBuilder().setUserId(user.getString("userId")).setMarketplace(user.getString("marketplace")).build();
    }

    @Implementation
    protected static void registerListener(Context context, PurchasingListener purchasingListener)
    {
        listener = purchasingListener;
    }

    /**
     * The listener is called before this returns, on the caller's thread, whereas the Appstore SDK
     * delivers its response asynchronously after the call.
     */
    @Implementation
    protected static RequestId getUserData() throws Exception
    {
        RequestId requestId = new RequestId();
        listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(user()).build());
        return requestId;
    }

    @Implementation
    protected static RequestId getProductData(Set<String> skus) throws Exception
    {
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus)
        {
            JSONObject product = product(sku);
            if (product != null)
            {
                // The small icon URL is always empty here, unlike products from the Appstore.
                found.put(sku, new ProductBuilder().setSku(sku).setProductType(ProductType.valueOf(product.getString("type")))
                        .setTitle(product.getString("title")).setDescription(product.getString("description"))
                        .setPrice(product.getString("price")).setSmallIconUrl("").build());
            }
        }
        Set<String> unavailable = new HashSet<>(skus);
        unavailable.removeAll(found.keySet());
        RequestId requestId = new RequestId();
        listener.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(found)
                .setUnavailableSkus(unavailable).build());
        return requestId;
    }

    /**
     * No purchase screen appears and paid alone decides. An entitlement bought again gets a fresh
     * receipt, where the Appstore answers ALREADY_PURCHASED.
     */
    @Implementation
    protected static RequestId purchase(String sku) throws Exception
    {
        RequestId requestId = new RequestId();
        PurchaseResponseBuilder response = new PurchaseResponseBuilder().setRequestId(requestId).setUserData(user())
                .setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        JSONObject product = product(sku);
        if (product == null)
        {
            response.setRequestStatus(PurchaseResponse.RequestStatus.INVALID_SKU);
        }
        else if (paid)
        {
            Receipt receipt = new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
                    .setProductType(ProductType.valueOf(product.getString("type"))).setPurchaseDate(new Date()).build();
            receipts.put(receipt.getReceiptId(), receipt);
            response.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        }
        listener.onPurchaseResponse(response.build());
        return requestId;
    }

    /** reset=true lists every recorded receipt, reset=false those not listed before. */
    @Implementation
    protected static RequestId getPurchaseUpdates(boolean reset) throws Exception
    {
        List<Receipt> list = new ArrayList<>();
        for (Receipt receipt : receipts.values())
        {
            if (reported.add(receipt.getReceiptId()) || reset)
            {
                list.add(receipt);
            }
        }
        RequestId requestId = new RequestId();
        listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(user())
                .setReceipts(list).build());
        return requestId;
    }

    @Implementation
    protected static void notifyFulfillment(String receiptId, FulfillmentResult result)
    {
        Receipt receipt = receipts.get(receiptId);
        if (receipt != null && result == FulfillmentResult.FULFILLED && receipt.getProductType() == ProductType.CONSUMABLE)
        {
            receipts.remove(receiptId);
        }
    }
}
