/*
 * Builds the Houston request listing a user's pending Codashop orders, answered through
 * OnCodashopPendingTransactionsListener.
 */
package com.calranor.orion.monetisationcore.codashop;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.houston.HoustonRequest;

public class HoustonCodashopTransactions extends HoustonRequest
{
    public HoustonCodashopTransactions(String gameKey, String userId, int gameId, MonetisationEvents events)
    {
        // gameId is an int, so the JSON body holds it as a number, unlike the string fields.
        super("/codashop/transactions", events::OnCodashopPendingTransactionsListener, "gameKey", gameKey, "userId", userId, "gameId", gameId);
    }
}
