/*
 * Builds the Houston request for the active subscriptions of a username on a platform within a
 * game, answered through OnActiveSubscriptionsListener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

public class HoustonSubscription extends HoustonRequest
{
    public HoustonSubscription(String username, int gameId, String platform, MonetisationEvents events)
    {
        super("/subscriptions", events::OnActiveSubscriptionsListener, "username", username, "gameId", gameId, "platform", platform);
    }
}
