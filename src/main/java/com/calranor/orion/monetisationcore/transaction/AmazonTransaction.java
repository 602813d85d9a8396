/*
 * Turns an Appstore receipt and the optional user data into the JSON object the game receives for
 * one transaction. The object is filled once in the constructor, and toJson hands out that same
 * instance.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A receipt as the game sees it: transactionId is the receipt id, dates are in milliseconds, and
 * cancelDate, userId and marketplace are left out when unknown (userData may be null).
 */
public class AmazonTransaction
{
    private final JSONObject json = new JSONObject();

    public AmazonTransaction(Receipt receipt, UserData userData)
    {
        try
        {
            json.put("transactionId", receipt.getReceiptId());
            json.put("sku", receipt.getSku());
            json.put("type", receipt.getProductType().name());
            json.put("purchaseDate", receipt.getPurchaseDate().getTime());
            json.putOpt("cancelDate", receipt.getCancelDate() != null ? receipt.getCancelDate().getTime() : null);
            if (userData != null)
            {
                json.put("userId", userData.getUserId());
                json.put("marketplace", userData.getMarketplace());
            }
        }
        catch (JSONException e)
        {
            // A rejected put ends the try, so the keys after it are missing from the object.
            Utils.LogWarning("[AmazonTransaction] " + e.getMessage());
        }
    }

    /**
     * Returns the stored object itself, so a caller that changes it changes what later calls
     * return.
     */
    public JSONObject toJson()
    {
        return json;
    }
}
