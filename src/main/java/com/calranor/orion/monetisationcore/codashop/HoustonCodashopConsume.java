/*
 * Builds the Houston request that consumes one Codashop order, sending game key, user id and order
 * id as JSON strings; the outcome goes to OnCodashopTransactionConsumedListener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.houston.HoustonRequest;

public class HoustonCodashopConsume extends HoustonRequest
{
    public HoustonCodashopConsume(String gameKey, String userId, String orderId, MonetisationEvents events)
    {
        super("/codashop/consume", events::OnCodashopTransactionConsumedListener, "gameKey", gameKey, "userId", userId, "orderId", orderId);
    }
}
