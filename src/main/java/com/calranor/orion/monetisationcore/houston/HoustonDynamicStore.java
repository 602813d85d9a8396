/*
 * Builds a Houston dynamic store request for a game, platform and language; one class serves both
 * the packs and the feed.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

public class HoustonDynamicStore extends HoustonRequest
{
    public enum RequestType
    {
        Packs,
        Feed
    }

    public HoustonDynamicStore(int gameId, String platform, String language, MonetisationEvents events,
                               RequestType requestType)
    {
        // The enum picks both path and listener: Packs gives /dynamicstore/packs and
        // OnDynamicStoreProductsListener, while Feed gives /dynamicstore/feed and
        // OnDynamicStoreFeedListener.
        super("/dynamicstore/" + requestType.name().toLowerCase(),
                requestType == RequestType.Packs ? events::OnDynamicStoreProductsListener : events::OnDynamicStoreFeedListener,
                "gameId", gameId, "platform", platform, "language", language);
    }
}
