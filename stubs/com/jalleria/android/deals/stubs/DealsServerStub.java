/*
 * Stand-in for the rebate server (claims) and the share server (deliveries), which can't be had
 * here: a small HTTP server on 127.0.0.1 that keeps the deal codes it was started with, the
 * claims made with them and the shares sent to it.
 */
package com.jalleria.android.deals.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsServerStub {
    public static final String ALREADY_CLAIMED = "This rebate has already been claimed.";

    private final HttpServer mServer;
    private final Set<String> mCodes;
    /** One {app_id, device_id, code} per accepted claim. */
    public final List<String[]> claims = new CopyOnWriteArrayList<String[]>();
    /** Each share sent, with the device_id and app_id of its request added. */
    public final List<JSONObject> shares = new CopyOnWriteArrayList<JSONObject>();

    /** Listens on 127.0.0.1 at the given port (0 for a free one), accepting the given codes. */
    public DealsServerStub(int port, String... codes) throws IOException {
        mCodes = new HashSet<String>(Arrays.asList(codes));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/rebates/1/redeemed_rebates/claim", exchange -> answer(exchange, true));
        mServer.createContext("/api/share/1/deliver", exchange -> answer(exchange, false));
        mServer.start();
    }

    /** The value for the setting jalleria.api.server. */
    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange, boolean isClaim) throws IOException {
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = isClaim ? claim(request) : share(request);
        } catch (JSONException e) {
            reply = reply("error", "The request could not be read.");
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A silent attempt carries device_id and no coupon_code; a claim with a code nests the device. */
    private synchronized JSONObject claim(JSONObject request) throws JSONException {
        String appId = request.getString("app_id");
        boolean silent = !request.has("coupon_code");
        String deviceId = silent ? request.optString("device_id")
                : request.getJSONObject("device").optString("id");
        String code = request.optString("coupon_code");
        for (String[] claim : claims) {
            if (claim[0].equals(appId) && claim[1].equals(deviceId)) {
                return reply("error", ALREADY_CLAIMED);
            }
        }
        if (silent) {
            return reply("error", "Please enter your deal code.");
        }
        if (!mCodes.contains(code)) {
            return reply("error", "The deal code \"" + code + "\" is not valid.");
        }
        for (String[] claim : claims) {
            if (claim[2].equals(code)) {
                return reply("error", "This deal code has already been used on another device.");
            }
        }
        claims.add(new String[]{appId, deviceId, code});
        return reply("ok", "Your deal code has been accepted. Enjoy the deal!");
    }

    private synchronized JSONObject share(JSONObject request) throws JSONException {
        JSONArray sent = request.getJSONArray("shares");
        for (int i = 0; i < sent.length(); i++) {
            shares.add(sent.getJSONObject(i)
                    .put("device_id", request.optString("device_id"))
                    .put("app_id", request.optString("location")));
        }
        return reply("ok", "Shared.");
    }

    private static JSONObject reply(String status, String message) {
        return new JSONObject(Map.of("status", status, "message", message));
    }
}
