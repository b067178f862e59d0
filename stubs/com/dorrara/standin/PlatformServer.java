/*
 * All requests pass through the one synchronized handle method, which logs each into mRequests
 * before choosing a reply by path suffix, so tests can check calls through getRequests. start must
 * run before any request, and stop lets a test cut the network.
 */
package com.dorrara.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the platform's game, sign-in and payment servers (api, payment, paysvc and mobile
 * hosts), which are not here. One HTTPS server on 127.0.0.1:443 with the key in -Dserver.keystore;
 * a hosts file points the SDK's host names at it. It answers from what each request carries:
 * sign-in makes a guest player with tokens, dialogs and settings act on that player, payment info
 * comes from the items it is given, codes it issued are redeemed once, and signed requests are
 * checked with the app's secret. Billing stays unpaid: the pay page never completes a payment.
 */
public class PlatformServer {
	public static final String REDIRECT_URL = "http://sdkhost.example/callback";
	static final String GUEST = "0", NO_SNS = "1";

	private final String mAppId;
	private final String mSecret;
	private HttpsServer mServer;
	private int mNext = 0;
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();
	private final Map<String, String> mRefreshTokens = new HashMap<String, String>();
	private final Map<String, String> mUserTypes = new HashMap<String, String>();
	private final Map<String, List<String>> mItemMethods = new LinkedHashMap<String, List<String>>();
	private final Map<String, String> mItemNames = new LinkedHashMap<String, String>();
	private final Map<String, String> mCodes = new HashMap<String, String>();
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

	public PlatformServer(String appId, String secret) {
		mAppId = appId;
		mSecret = secret;
	}

	public synchronized void addItem(String itemId, String name, String... methods) {
		mItemNames.put(itemId, name);
		List<String> list = new ArrayList<String>();
		Collections.addAll(list, methods);
		mItemMethods.put(itemId, list);
	}

	public synchronized void issueCode(String code, String itemId) {
		mCodes.put(code, itemId);
	}

	/** Each request handled, as "path params", oldest first. */
	public List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	public void start() throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(context));
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, e.toString());
			}
		});
		mServer.start();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		if ("POST".equals(exchange.getRequestMethod())) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			exchange.getRequestBody().transferTo(body);
			query = body.toString(StandardCharsets.UTF_8.name());
		}
		Map<String, String> p = parseForm(query);
		mRequests.add(path + " " + p);
		String player = mAccessTokens.get(p.get("access_token"));

		if (path.endsWith("/sns/login")) {
			if (!mAppId.equals(p.get("game_id"))) {
				redirect(exchange, "error", "invalid_game");
				return;
			}
			player = "player" + (++mNext);
			mUserTypes.put(player, GUEST);
			String refresh = UUID.randomUUID().toString();
			mRefreshTokens.put(refresh, player);
			JSONObject sig = new JSONObject().put("player_id", player);
			redirect(exchange, "access_token", newAccessToken(player), "refresh_token", refresh, "expires_in", "3600",
					"player_id", player, "user_type", GUEST, "sig", sign(sig));
		} else if (path.endsWith("/sns/dialog") || path.endsWith("/sns/dialogOnly")) {
			if (path.endsWith("/sns/dialog") && player == null) {
				redirect(exchange, "error", "invalid_token");
			} else if ("apprequests".equals(p.get("dialog_type"))) {
				redirect(exchange, "request_id", String.valueOf(++mNext));
			} else {
				redirect(exchange, "post_id", String.valueOf(++mNext));
			}
		} else if (path.endsWith("/account/setting")) {
			if (player == null) {
				redirect(exchange, "error", "invalid_token");
				return;
			}
			// Settings register a guest account.
			mUserTypes.put(player, NO_SNS);
			redirect(exchange, "user_type", NO_SNS);
		} else if (path.endsWith("/sns/refreshtoken")) {
			String owner = mRefreshTokens.get(p.get("refresh_token"));
			if (owner == null || !mAppId.equals(p.get("game_id"))) {
				send(exchange, 401, "{\"error\":\"invalid_refresh_token\"}");
				return;
			}
			JSONObject result = new JSONObject().put("access_token", newAccessToken(owner)).put("expires_in", "3600");
			send(exchange, 200, new JSONObject().put("result", result).toString());
		} else if (path.endsWith("/sns/me")) {
			if (player == null) {
				send(exchange, 401, "{\"error\":\"invalid_token\"}");
				return;
			}
			send(exchange, 200, new JSONObject().put("player_id", player).put("user_type", mUserTypes.get(player)).toString());
		} else if (path.endsWith("/devices/upload")) {
			send(exchange, 200, "{\"result\":\"ok\"}");
		} else if (path.endsWith("/ad/lrec")) {
			send(exchange, 200, "<html><script>var haveAd = \"" + !mItemNames.isEmpty() + "\";</script></html>");
		} else if (path.endsWith("/promo/index")) {
			send(exchange, 200, "<html><script>var serverLoaded = \"true\";</script></html>");
		} else if (path.endsWith("/" + mAppId + "/payment/itemLists")) {
			JSONObject items = new JSONObject();
			for (Map.Entry<String, List<String>> e : mItemMethods.entrySet()) {
				items.put(e.getKey(), new JSONArray(e.getValue()));
			}
			send(exchange, 200, cache(p).put("items", items).toString());
		} else if (path.endsWith("/" + mAppId + "/payment/productDetail")) {
			send(exchange, 200, cache(p).put("items", new JSONObject(mItemNames)).toString());
		} else if (path.endsWith("/" + mAppId + "/payment/pay")) {
			redirect(exchange, "error", "unpaid");
		} else if (path.endsWith("/" + mAppId + "/payment/redeem")) {
			String item = mCodes.remove(p.get("code"));
			if (item == null) {
				send(exchange, 200, "{\"error_id\":\"invalid_code\",\"msg\":\"This code is not valid.\"}");
				return;
			}
			send(exchange, 200, new JSONObject().put("payment_sig", paymentSig(item, p.get("snid"))).toString());
		} else if (path.endsWith("/" + mAppId + "/payment/verify")) {
			JSONObject request = verify(p.get("signedRequest"));
			boolean ok = request != null && verify(request.optString("payment_sig")) != null;
			send(exchange, ok ? 200 : 403, ok ? "{\"result\":\"ok\"}" : "{\"error\":\"invalid_signature\"}");
		} else if (path.endsWith("/" + mAppId + "/googlewallet/record")) {
			JSONObject request = verify(p.get("signedRequest"));
			if (request == null) {
				send(exchange, 403, "{\"error\":\"invalid_signature\"}");
				return;
			}
			send(exchange, 200, paymentSig(request.optString("productId"), p.get("snid")));
		} else {
			send(exchange, 404, "{\"error\":\"not_found\"}");
		}
	}

	private String newAccessToken(String player) {
		String token = UUID.randomUUID().toString();
		mAccessTokens.put(token, player);
		return token;
	}

	private static JSONObject cache(Map<String, String> p) throws Exception {
		return new JSONObject().put("receive_ts", System.currentTimeMillis() / 1000).put("lang", p.get("lang"));
	}

	private String paymentSig(String item, String snid) throws Exception {
		return sign(new JSONObject().put("order_id", "order" + (++mNext)).put("product_id", item).put("snid", snid));
	}

	/** A signed request as the SDK reads it: base64url(HMAC-SHA256(payload)) "." base64(JSON). */
	private String sign(JSONObject json) throws Exception {
		String payload = Base64.getEncoder().encodeToString(json.put("algorithm", "HMAC-SHA256").toString().getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().encodeToString(hmac(payload)) + "." + payload;
	}

	private JSONObject verify(String signed) throws Exception {
		String[] pieces = (signed == null) ? new String[0] : signed.split("\\.");
		if (pieces.length != 2 || !Base64.getUrlEncoder().encodeToString(hmac(pieces[1])).equals(pieces[0].trim())) {
			return null;
		}
		return new JSONObject(new String(Base64.getMimeDecoder().decode(pieces[1]), StandardCharsets.UTF_8));
	}

	private byte[] hmac(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(mSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> parseForm(String query) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					values.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void redirect(HttpExchange exchange, String... keyValues) throws Exception {
		StringBuilder location = new StringBuilder(REDIRECT_URL);
		for (int i = 0; i < keyValues.length; i += 2) {
			location.append(i == 0 ? '?' : '&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
		}
		exchange.getResponseHeaders().set("Location", location.toString());
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, int status, String body) {
		try {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} catch (Exception e) {
			exchange.close();
		}
	}
}
