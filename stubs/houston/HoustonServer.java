/*
 * Stand-in for Houston, the maker's backend, which can't be had here: an HTTP server on 127.0.0.1
 * at a free port, with its state in memory and the dynamic store read from store.json.
 */
package houston;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoustonServer
{
    public final String url;
    private final HttpServer server;
    private final Map<String, JSONArray> subscriptions = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private int lastOrder;

    public HoustonServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        int code;
        Object answer;
        try
        {
            answer = answer(exchange.getRequestURI().getPath(), new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            code = answer == null ? 404 : 200;
        }
        catch (Exception e)
        {
            answer = e.getMessage();
            code = 400;
        }
        byte[] body = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String owner(JSONObject json)
    {
        return json.optString("gameKey") + "/" + json.optString("userId");
    }

    /** Returns null for what is unknown (404); an exception answers 400. */
    private Object answer(String path, JSONObject request) throws Exception
    {
        String subscriber = request.optString("username") + "/" + request.optString("platform");
        switch (path)
        {
            case "/validation":
                JSONObject receipt = new JSONObject(request.getString("receipt"));
                if (receipt.has("cancelDate") || !receipt.has("transactionId") || !receipt.has("sku"))
                {
                    throw new JSONException("invalid receipt");
                }
                if ("SUBSCRIPTION".equals(receipt.optString("type")))
                {
                    subscriptions.computeIfAbsent(subscriber, k -> new JSONArray()).put(receipt);
                }
                return receipt;
            case "/subscriptions":
                return subscriptions.getOrDefault(subscriber, new JSONArray());
            case "/dynamicstore/packs":
            case "/dynamicstore/feed":
                JSONObject game = new JSONObject(Files.readString(Path.of("stubs/houston/store.json"))).optJSONObject(request.optString("gameId"));
                if (game == null)
                {
                    return null;
                }
                JSONArray items = game.getJSONArray(path.substring("/dynamicstore/".length()));
                for (int i = 0; i < items.length(); i++)
                {
                    JSONObject title = items.getJSONObject(i).getJSONObject("title");
                    items.getJSONObject(i).put("title", title.optString(request.optString("language"), title.optString("en")));
                }
                return items;
            case "/codashop/simulate":
                JSONObject order = request.put("orderId", "order-" + ++lastOrder);
                orders.put(order.getString("orderId"), order);
                return order;
            case "/codashop/transactions":
                JSONArray pending = new JSONArray();
                for (JSONObject each : orders.values())
                {
                    if (owner(each).equals(owner(request)))
                    {
                        pending.put(each);
                    }
                }
                return pending;
            case "/codashop/consume":
                JSONObject consumed = orders.get(request.optString("orderId"));
                return consumed != null && owner(consumed).equals(owner(request)) ? orders.remove(consumed.getString("orderId")) : null;
            default:
                return null;
        }
    }
}
