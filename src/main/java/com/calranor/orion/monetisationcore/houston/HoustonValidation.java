/*
 * Builds the Houston request that validates a purchase receipt, sending signature, receipt, price,
 * username, public key and platform as strings; the answer goes to OnPurchaseValidatedListener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

public class HoustonValidation extends HoustonRequest
{
    public HoustonValidation(String signature, String receipt, String price, String username,
                             String publicKey, MonetisationEvents events, String platform)
    {
        super("/validation", events::OnPurchaseValidatedListener, "signature", signature, "receipt", receipt, "price", price,
                "username", username, "publicKey", publicKey, "platform", platform);
    }
}
