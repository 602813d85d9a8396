/*
 * Runs the game's side of the billing flow once and prints each callback. It uses a Robolectric
 * Activity, the shadowed Appstore and a local Houston server. A dynamic proxy implements
 * MonetisationEvents and queues the last argument of every callback, which is the payload. The
 * store calls at the start fire without waiting. After the queue is cleared, each Houston call is
 * followed by await, so answers pair with their calls in order. The Codashop order id taken from
 * one answer feeds a later consume.
 */
import android.app.Activity;

import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;

import houston.HoustonServer;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part, against the Appstore and Houston stand-ins: mvn -B test -Dtest=AmazonBillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingExample
{
    /** The payloads of the Houston answers, which come from the service's own thread. */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /**
     * Blocks for the next payload; after ten seconds without one it returns null instead of
     * hanging the run.
     */
    private String await() throws InterruptedException
    {
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception
    {
        // HoustonRequest reads this property each time it runs, so it must be set before the first
        // Houston call; the new server listens on a free local port.
        System.setProperty("houston.url", new HoustonServer().url);
        MonetisationEvents events = (MonetisationEvents) Proxy.newProxyInstance(
                MonetisationEvents.class.getClassLoader(), new Class<?>[] { MonetisationEvents.class },
                (proxy, method, args) ->
                {
                    System.out.println(method.getName() + " " + Arrays.toString(args));
                    // For OnProductConsumedListener the transaction id comes third, so taking the
                    // last argument still yields the payload.
                    answers.add((String) args[args.length - 1]);
                    return null;
                });
        AmazonBillingService billing = new AmazonBillingService(events);
        billing.initialise(Robolectric.buildActivity(Activity.class).setup().get(), 7, "fr", false);
        billing.queryInventory(List.of("gems_100", "no_ads", "unknown_sku"));
        billing.purchaseProduct("gems_100");
        billing.purchaseProduct("unknown_sku");
        billing.queryPurchases();
        billing.queryPendingPurchases();
        billing.queryPurchaseHistory();
        billing.consumePurchase("unknown-transaction");
        billing.acknowledgePurchase("unknown-transaction");
        // Drops the payloads queued so far, so that each await below takes the answer to the call
        // just before it.
        answers.clear();

        billing.setApplicationUsername("player-1");
        billing.validatePurchase("vip_monthly", "signature", "{\"transactionId\":\"sub-1\",\"sku\":\"vip_monthly\",\"type\":\"SUBSCRIPTION\",\"purchaseDate\":1765000000000}", "public-key");
        await();
        // A receipt that is not JSON is expected to come back FAILED with an empty payload.
        billing.validatePurchase("vip_monthly", "signature", "{malformed", "public-key");
        await();
        billing.getActiveSubscriptions();
        await();
        billing.getProductsDynamicStore();
        await();
        billing.getFeedDynamicStore();
        await();
        billing.codashopSimulatePurchase("game-key", "player-1", "gems_100", "0.99", "USD");
        // The simulated order's id, such as order-1 on a fresh server, is kept so that order can
        // be consumed below.
        String orderId = new JSONObject(await()).getString("orderId");
        billing.codashopSimulatePurchase("game-key", "player-1", "no_ads", "2.99", "USD");
        await();
        billing.codashopGetPendingTransactions("game-key", "player-1");
        await();
        billing.codashopConsumeTransaction("game-key", "player-1", orderId);
        await();
        // An order id the server does not hold makes it answer 404, which HoustonRequest reports
        // as FAILED.
        billing.codashopConsumeTransaction("game-key", "player-1", "unknown-order");
        await();
        billing.codashopGetPendingTransactions("game-key", "player-1");
        await();
        billing.finalise();
    }
}
