/*
 * Receives every result of a store backend as three values: the status as a number, the same
 * status by name, and a JSON payload. Each kind of request has its own listener. For the Houston
 * requests the status is either 0 SUCCESSFUL or 1 FAILED, and the payload is an empty string on
 * failure.
 */
package com.calranor.orion.monetisationcore;

/**
 * Implemented by the game: every result of a store backend arrives here as (status ordinal,
 * status name, JSON payload).
 */
public interface MonetisationEvents
{
    void OnInitialisedListener(int status, String statusName, String payload);
    void OnInventoryReceivedListener(int status, String statusName, String payload);
    void OnProductPurchasedListener(int status, String statusName, String payload);
    void OnPurchasesListener(int status, String statusName, String payload);
    void OnPendingPurchasesListener(int status, String statusName, String payload);
    void OnPurchaseHistoryListener(int status, String statusName, String payload);
    /**
     * The only listener with four arguments: the transaction id sits before the payload, so
     * callers that read the last argument still get the payload.
     */
    void OnProductConsumedListener(int status, String statusName, String transactionId, String payload);
    void OnTransactionFinishedListener(int status, String statusName, String payload);
    void OnPurchaseValidatedListener(int status, String statusName, String payload);
    void OnDynamicStoreProductsListener(int status, String statusName, String payload);
    void OnDynamicStoreFeedListener(int status, String statusName, String payload);
    void OnActiveSubscriptionsListener(int status, String statusName, String payload);
    void OnCodashopPurchaseSimulatedListener(int status, String statusName, String payload);
    void OnCodashopPendingTransactionsListener(int status, String statusName, String payload);
    void OnCodashopTransactionConsumedListener(int status, String statusName, String payload);
}
