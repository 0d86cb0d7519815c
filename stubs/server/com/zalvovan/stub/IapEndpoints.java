/*
 * Stand-in for the game's billing (IAP) server under the constant iapUrl: SKU catalogue, transaction registration,
 * Google Play receipt check, delivery (consume), subscription verify and status, and the fraud check. Part of
 * PlatformServer. It reaches no store: a receipt is paid only when a test has marked its purchase token paid with
 * markPaid(); every other receipt check answers unpaid. Replies are {"resultCode","resultMessage","resultData"}.
 */
package com.zalvovan.stub;

import com.zalvovan.stub.PlatformServer.Player;
import com.zalvovan.stub.PlatformServer.Reply;
import com.zalvovan.stub.PlatformServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the catalogue, transactions, paid tokens and subscriptions in memory, one instance per
 * server reached through of(); every route first matches GameToken, PlayerId and GameCode against
 * a signed-in player. A purchase runs registerTransaction, then receipt, then consume: receipt
 * decodes the Base64 purchase data, needs a token marked by markPaid, and may create the
 * transaction under the client's id; consume delivers only verified ones. No store is contacted,
 * and the three SKUs added in register() are fixed.
 */
public final class IapEndpoints implements PlatformServer.Endpoints {
  private static final Map<PlatformServer, IapEndpoints> BY_SERVER = new ConcurrentHashMap<>();

  /** An item on sale. kindType "P" is a subscription of groupId; maxCount > 0 limits deliveries per player. */
  public static final class Sku {
    public final String itemId, productId, kindType, dispAmount, groupId;
    public final int groupLevel, maxCount;

    public Sku(String itemId, String productId, String kindType, String dispAmount, String groupId, int groupLevel, int maxCount) {
      this.itemId = itemId;
      this.productId = productId;
      this.kindType = kindType;
      this.dispAmount = dispAmount;
      this.groupId = groupId;
      this.groupLevel = groupLevel;
      this.maxCount = maxCount;
    }
  }

  private static final class Transaction {
    final long id;
    final String playerId;
    final Sku sku;
    volatile String token;
    volatile boolean verified, delivered;

    Transaction(long id, String playerId, Sku sku) {
      this.id = id;
      this.playerId = playerId;
      this.sku = sku;
    }
  }

  private PlatformServer server;
  /** The app the store knows for this game; registration replies carry it as applicationId. */
  public volatile String applicationId = "com.zalvovan.bnsmasia";
  public final Map<String, Sku> skus = new ConcurrentHashMap<>();
  public final Set<String> fraudPlayers = ConcurrentHashMap.newKeySet();
  private final Set<String> paidTokens = ConcurrentHashMap.newKeySet();
  private final Map<Long, Transaction> transactions = new ConcurrentHashMap<>();
  /** Subscriptions by purchase token. */
  private final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1000000001L);

  public static IapEndpoints of(PlatformServer server) {
    return BY_SERVER.get(server);
  }

  /** Test use only: the store has been paid for this purchase token. */
  public void markPaid(String purchaseToken) {
    paidTokens.add(purchaseToken);
  }

  public void addSku(Sku sku) {
    skus.put(sku.itemId, sku);
  }

  @Override
  public void register(PlatformServer server) {
    this.server = server;
    BY_SERVER.put(server, this);
    SecureRandom random = new SecureRandom();
    byte[] key = new byte[16];
    byte[] iv = new byte[16];
    random.nextBytes(key);
    random.nextBytes(iv);
    server.constants.put("iapUrl", server.url() + "/iap");
    server.constants.put("iapKey", Base64.getEncoder().encodeToString(key));
    server.constants.put("iapIv", Base64.getEncoder().encodeToString(iv));
    addSku(new Sku("gem_100", "com.zalvovan.bnsmasia.gem100", "D", "1.00 USD", "", 0, 0));
    addSku(new Sku("vip_1", "com.zalvovan.bnsmasia.vip1", "P", "5.00 USD", "vip", 1, 0));
    addSku(new Sku("vip_2", "com.zalvovan.bnsmasia.vip2", "P", "9.00 USD", "vip", 2, 0));
    server.route("POST", "/iap/skus", r -> signedIn(r, this::skuList));
    server.route("POST", "/iap/transactions", r -> signedIn(r, this::registerTransaction));
    server.route("POST", "/iap/googleplay/receipt", r -> signedIn(r, this::receipt));
    server.route("POST", "/iap/transactions/consume", r -> signedIn(r, this::consume));
    server.route("POST", "/iap/googleplay/verify", r -> signedIn(r, this::verify));
    server.route("POST", "/iap/subscriptions/status", r -> signedIn(r, this::status));
    server.route("POST", "/iap/fraud", r -> signedIn(r, (p, body) -> reply(0, "",
        new JSONObject().put("fraud", fraudPlayers.contains(p.playerId))
            .put("message", fraudPlayers.contains(p.playerId) ? "Purchases are held for this account." : ""))));
  }

  private interface PlayerHandler {
    Reply handle(Player player, JSONObject body) throws Exception;
  }

  private static Reply reply(int code, String message, JSONObject data) throws Exception {
    return Reply.json(200, new JSONObject().put("resultCode", code).put("resultMessage", message).put("resultData", data));
  }

  private Reply signedIn(Request r, PlayerHandler handler) throws Exception {
    String token = r.header("GameToken");
    for (Player p : server.players.values()) {
      if (token != null && token.equals(p.accessToken) && p.playerId.equals(r.header("PlayerId"))
          && server.gameCode.equals(r.header("GameCode"))) {
        return handler.handle(p, r.json());
      }
    }
    return reply(401, "not signed in", new JSONObject());
  }

  private Sku byProductId(String productId) {
    for (Sku sku : skus.values()) {
      if (sku.productId.equals(productId)) {
        return sku;
      }
    }
    return null;
  }

  private Reply skuList(Player player, JSONObject body) throws Exception {
    String kind = body.optString("kindType");
    JSONArray list = new JSONArray();
    for (Sku sku : skus.values()) {
      if (kind.isEmpty() || kind.equals("ALL") || kind.equals(sku.kindType)) {
        list.put(new JSONObject().put("itemId", sku.itemId).put("productId", sku.productId)
            .put("kindType", sku.kindType).put("dispAmount", sku.dispAmount));
      }
    }
    return list.length() == 0 ? reply(1000, "no sku", new JSONObject()) : reply(0, "", new JSONObject().put("skus", list));
  }

  private Reply registerTransaction(Player player, JSONObject body) throws Exception {
    Sku sku = skus.get(body.optString("itemId"));
    if (sku == null) {
      return reply(1001, "unknown item " + body.optString("itemId"), new JSONObject().put("resCode", 1001));
    }
    long delivered = transactions.values().stream()
        .filter(t -> t.delivered && t.sku == sku && t.playerId.equals(player.playerId)).count();
    if (sku.maxCount > 0 && delivered >= sku.maxCount) {
      return reply(98, "purchase count limit reached", new JSONObject().put("resCode", 98));
    }
    Transaction t = new Transaction(nextId.getAndIncrement(), player.playerId, sku);
    transactions.put(t.id, t);
    return reply(0, "", new JSONObject().put("resCode", 0).put("applicationId", applicationId).put("transactionId", t.id)
        .put("productId", sku.productId).put("itemId", sku.itemId).put("kindType", sku.kindType)
        .put("groupId", sku.groupId).put("groupLevel", sku.groupLevel));
  }

  private Reply receipt(Player player, JSONObject body) throws Exception {
    String token = body.optString("purchaseToken");
    JSONObject receipt;
    try {
      receipt = new JSONObject(new String(Base64.getDecoder().decode(body.optString("purchaseData")), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return reply(2003, "receipt is not readable", new JSONObject());
    }
    if (token.isEmpty() || !token.equals(receipt.optString("purchaseToken"))
        || !body.optString("productId").equals(receipt.optString("productId"))) {
      return reply(2003, "receipt does not match the purchase", new JSONObject());
    }
    if (!paidTokens.contains(token)) {
      return reply(2001, "the store has no payment for this purchase", new JSONObject());
    }
    Transaction t = transactions.get(body.optLong("transactionId"));
    if (t == null) {
      Sku sku = byProductId(body.optString("productId"));
      if (sku == null) {
        return reply(1001, "unknown product", new JSONObject());
      }
      t = new Transaction(body.optLong("transactionId"), player.playerId, sku);
      transactions.put(t.id, t);
    }
    if (!t.playerId.equals(player.playerId) || !t.sku.productId.equals(body.optString("productId"))) {
      return reply(2002, "transaction belongs to another purchase", new JSONObject());
    }
    t.token = token;
    t.verified = true;
    if ("P".equals(t.sku.kindType) && !subscriptions.containsKey(token)) {
      long now = System.currentTimeMillis();
      // A subscription is recorded once per token, always active with auto-renew and a fixed
      // 30-day expiry from now; nothing here renews, expires or cancels it, so verify and status
      // return it unchanged.
      subscriptions.put(token, new JSONObject().put("groupId", t.sku.groupId).put("groupLevel", t.sku.groupLevel)
          .put("itemId", t.sku.itemId).put("storeType", "googleplay").put("productId", t.sku.productId)
          .put("originalPurchaseToken", token).put("purchaseToken", token).put("gameCode", server.gameCode)
          .put("playerId", player.playerId).put("subscriptionState", "active").put("autoRenew", true)
          .put("startDate", now).put("expiresDate", now + 30L * 24 * 3600 * 1000));
    }
    return reply(0, "", new JSONObject().put("transactionId", t.id));
  }

  /** Per transaction: 0 delivered now, 4 delivered before, 2 not paid, 1 unknown; overall 0, or -7 if none was delivered now. */
  private Reply consume(Player player, JSONObject body) throws Exception {
    JSONArray in = body.optJSONArray("transactions");
    JSONArray out = new JSONArray();
    int overall = -7;
    for (int i = 0; in != null && i < in.length(); i++) {
      JSONObject item = in.getJSONObject(i);
      Transaction t = transactions.get(item.optLong("transactionId"));
      int result = 1;
      if (t != null && t.playerId.equals(player.playerId)) {
        result = t.delivered ? 4 : t.verified ? 0 : 2;
        t.delivered |= t.verified;
      }
      overall = result == 0 ? 0 : overall;
      out.put(new JSONObject(item.toString()).put("transactionId", item.optString("transactionId")).put("result", result));
    }
    return reply(0, "", new JSONObject().put("result", overall).put("transactions", out));
  }

  private Reply verify(Player player, JSONObject body) throws Exception {
    JSONArray in = body.optJSONArray("subscriptions");
    JSONArray out = new JSONArray();
    for (int i = 0; in != null && i < in.length(); i++) {
      JSONObject known = subscriptions.get(in.getJSONObject(i).optString("purchaseToken"));
      if (known != null) {
        out.put(known);
      }
    }
    return reply(0, "", new JSONObject().put("subscriptions", out));
  }

  private Reply status(Player player, JSONObject body) throws Exception {
    String filter = body.optString("filter");
    JSONArray out = new JSONArray();
    for (JSONObject s : subscriptions.values()) {
      if (s.getString("playerId").equals(player.playerId) && (filter.isEmpty() || filter.equals(s.getString("productId")))) {
        out.put(s);
      }
    }
    return reply(0, "", new JSONObject().put("subscriptions", out));
  }
}
