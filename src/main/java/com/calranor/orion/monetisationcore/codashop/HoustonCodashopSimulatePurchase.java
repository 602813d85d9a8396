/*
 * Builds the Houston request that records a simulated Codashop purchase for a game key and user,
 * answered through OnCodashopPurchaseSimulatedListener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.houston.HoustonRequest;

public class HoustonCodashopSimulatePurchase extends HoustonRequest
{
    public HoustonCodashopSimulatePurchase(String gameKey, String userId, String sku, String price,
                                           String currency, MonetisationEvents events)
    {
        // Price and currency travel as strings exactly as given, for example "0.99" and "USD",
        // with no parsing.
        super("/codashop/simulate", events::OnCodashopPurchaseSimulatedListener, "gameKey", gameKey, "userId", userId, "sku", sku,
                "price", price, "currency", currency);
    }
}
