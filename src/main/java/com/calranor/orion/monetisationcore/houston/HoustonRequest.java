/*
 * Base for every Houston call: subclasses pass only a path, a listener and the body's fields, and
 * run does one blocking HTTP POST and reports its outcome. The body is built once in the
 * constructor, while the server address is read only when run executes. run reports exactly once,
 * whether the request succeeded, got a non-2xx answer or threw.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON body to the Houston server named by the system property "houston.url". A 2xx
 * answer reports SUCCESSFUL (0) with the answer's body; anything else reports FAILED (1) with "".
 */
public class HoustonRequest implements Runnable
{
    /**
     * Has the shape of most MonetisationEvents methods, so subclasses can pass a method reference
     * such as events::OnActiveSubscriptionsListener.
     */
    public interface Listener
    {
        void report(int status, String statusName, String payload);
    }

    private final String path;
    private final Listener listener;
    private final JSONObject body = new JSONObject();

    /** keysAndValues alternates the body's field names and values. */
    protected HoustonRequest(String path, Listener listener, Object... keysAndValues)
    {
        this.path = path;
        this.listener = listener;
        try
        {
            // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException and
            // a key that is not a String throws ClassCastException; neither is caught here.
            for (int i = 0; i < keysAndValues.length; i += 2)
            {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        catch (JSONException e)
        {
            // The try wraps the whole loop, so the first pair JSONObject rejects ends it and every
            // later pair is left out of the body.
            Utils.LogWarning("[Houston] " + e.getMessage());
        }
    }

    @Override
    public void run()
    {
        String payload = null;
        try
        {
            // An unset property makes the URL begin with null, so opening it fails, and the catch
            // below turns that into FAILED.
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("houston.url") + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps only the hundreds: 201 gives 2 and counts as success, while
            // 404 gives 4 and leaves payload null without reading the body.
            if (connection.getResponseCode() / 100 == 2)
            {
                try (InputStream in = connection.getInputStream())
                {
                    payload = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        catch (Exception e)
        {
            Utils.LogWarning("[Houston] " + path + " failed: " + e);
        }

        // A 2xx answer with an empty body gives "", which is not null and still counts as
        // SUCCESSFUL.
        if (payload != null)
        {
            // The report sits outside the try, so an exception thrown by the listener reaches the
            // caller of run instead of being logged.
            listener.report(0, "SUCCESSFUL", payload);
        }
        else
        {
            listener.report(1, "FAILED", "");
        }
    }
}
