/*
 * Robolectric tests of the IAP entry points against the test platform server and its IAP
 * endpoints. The store is either absent or replaced with PaidBillingClient. setUp clears by
 * reflection the state that the GooglePlayIAPImpl singleton and IAP keep between tests. A purchase
 * first registers a transaction on the server, then calls IAP, then runs the helper activity that
 * the code started, as Android would. Listener results come back through Answer, deep links are
 * injected through ActivityManager, and the links the SDK sends out are collected per host.
 */
package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.TestSdk;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.TestKits;
import com.zalvovan.stub.IapEndpoints;
import com.zalvovan.stub.PlatformServer;
import com.zalvovan.uiview.contents.internal.promotion.PromotionPreference;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
  private PlatformServer server;
  private IapEndpoints iap;
  private Activity activity;
  /**
   * Maps each host to the list that TestKits.deepLinks fills with the links sent to it. awaitLink
   * takes entries from the front of that list.
   */
  private final Map<String, List<Uri>> links = new ConcurrentHashMap<>();

  /** The last answer of a listener, with its list when it has one. */
  private static final class Answer {
    final AtomicReference<IAPResult> result = new AtomicReference<>();
    volatile Object value;

    /**
     * value is written before the atomic result, so a thread that sees the result through the
     * volatile read also sees its value.
     */
    void set(IAPResult r, Object v) {
      value = v;
      result.set(r);
    }

    /**
     * Takes the answer and resets it to null, so the next await waits for a fresh answer instead
     * of returning this one again.
     */
    IAPResult await() throws Exception {
      TestSdk.await(() -> result.get() != null);
      IAPResult r = result.getAndSet(null);
      assertNotNull("no answer", r);
      return r;
    }
  }

  private final Answer answer = new Answer();

  /**
   * getDeclaredField looks only at the object's own class, not its superclasses. The same holds
   * for setField.
   */
  private static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  private static void setField(Object o, String name, Object value) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  @Before
  public void setUp() throws Exception {
    server = TestSdk.server();
    iap = IapEndpoints.of(server);
    GooglePlayIAPImpl impl = GooglePlayIAPImpl.getInstance();
    // The singleton outlives a test. Dropping its billing manager and clearing the queue, the
    // isOnProceess flag and the exclusions makes each test start without a store connection.
    setField(impl, "mBillingManager", null);
    ((Collection<?>) field(impl, "blockingQueue")).clear();
    ((AtomicBoolean) field(impl, "isOnProceess")).set(false);
    ((Collection<?>) field(impl, "excludeSubscriptionResult")).clear();
    TestSdk.setStatic(IAP.class, "mInProgress", false);
  }

  @After
  public void tearDown() {
    server.stop();
  }

  private void signedIn() throws Exception {
    // Signs in and starts collecting the deep links sent to testkit and app.event.manager.
    activity = TestSdk.signedIn();
    listen("testkit", "app.event.manager");
  }

  /** Deep links to these hosts are kept in links. */
  private void listen(String... hosts) {
    for (String host : hosts) {
      links.put(host, TestKits.deepLinks(host));
    }
  }

  private PaidBillingClient paidStore() throws Exception {
    // mBillingManager must already be set, after sign-in or start, because field throws on a null
    // object. The manager becomes the client's purchases-updated listener.
    Object manager = field(GooglePlayIAPImpl.getInstance(), "mBillingManager");
    PaidBillingClient client = new PaidBillingClient((com.android.billingclient.api.PurchasesUpdatedListener) manager);
    setField(manager, "mBillingClient", client);
    return client;
  }

  /** Starts the helper activity that GooglePlayIAPImpl asked for, as Android would. */
  private void runHelperActivity(String requestType) throws Exception {
    // The intent must name GooglePlayIAP with the expected requestType. Setting it up with that
    // intent runs its work, and the activity must have finished itself by the end of setup.
    TestSdk.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(GooglePlayIAP.class.getName(), intent.getComponent().getClassName());
    assertEquals(requestType, intent.getStringExtra("requestType"));
    assertTrue(Robolectric.buildActivity(GooglePlayIAP.class, intent).setup().get().isFinishing());
  }

  private JSONObject server(Consumer<OnResponseCallback> call) throws Exception {
    // Hands a callback to a Network call, waits for the reply body and returns it parsed. The code
    // and message are ignored.
    AtomicReference<String> body = new AtomicReference<>();
    call.accept((code, message, reply) -> body.set(reply));
    TestSdk.await(() -> body.get() != null);
    return new JSONObject(body.get());
  }

  private PurchaseData register(String itemId) throws Exception {
    TransactionData data = new TransactionData();
    data.setItemId(itemId);
    // Registers a transaction for the item on the server and wraps the reply's resultData as
    // PurchaseData.
    return new PurchaseData(server(cb -> new Network().sendTransaction(data, '6', cb)).getJSONObject("resultData").toString());
  }

  private Purchase buy(String itemId, PaidBillingClient store) throws Exception {
    IAP.purchase(register(itemId), answer::set);
    runHelperActivity("purchase");
    IAPResult result = answer.await();
    assertTrue(result.toString(), result.isSuccess());
    return (Purchase) answer.value;
  }

  private void deepLink(String pathAndQuery) throws Exception {
    // Feeds ActivityManager a view intent for the iap host, as if the app had received the link.
    ActivityManager.getInstance().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("nmbnsmasia://iap/" + pathAndQuery)));
  }

  private Uri awaitLink(String host) throws Exception {
    // listen must have been called for the host first; otherwise got is null and the wait throws.
    List<Uri> got = links.get(host);
    TestSdk.await(() -> !got.isEmpty());
    return got.remove(0);
  }

  private final List<Object> seenDialogs = new ArrayList<>();

  /** The message of the next alert (progress dialogs aside). */
  private String awaitAlert() throws Exception {
    // Keeps the last shown alert that is neither a progress dialog nor seen before. Marking it as
    // seen makes the next call wait for a newer one.
    AtomicReference<AlertDialog> alert = new AtomicReference<>();
    TestSdk.await(() -> {
      for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
        if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && !seenDialogs.contains(d)) {
          alert.set((AlertDialog) d);
        }
      }
      return alert.get() != null;
    });
    seenDialogs.add(alert.get());
    return shadowOf(alert.get()).getMessage().toString();
  }

  @Test
  public void sessionStartConnectsTheStoreAndSendsVersionLogs() throws Exception {
    TestSdk.start();
    assertNotNull(field(GooglePlayIAPImpl.getInstance(), "mBillingManager"));
    // The start sent its logs to the log kit; to read them, they are sent again to a stand-in log kit.
    List<JSONObject> logs = TestKits.platformLogs();
    IAP.getInstance().onCreatedSession();
    TestSdk.await(() -> logs.size() >= 2);
    List<String> versions = new ArrayList<>();
    for (JSONObject log : logs) {
      // Only entries with I_LogId 6 are kept, as kit name plus version. Exactly the two expected
      // entries must appear, in this order.
      if (log.getInt("I_LogId") == 6) {
        versions.add(log.getJSONObject("I_LogDes").getString("kitName") + " " + log.getJSONObject("I_LogDes").getString("version"));
      }
    }
    assertEquals(List.of("IAP 4.7.0.3.2", "IAP_googleplay PlayBilling"), versions);
  }

  @Test
  public void signInPrefetchesTheSkuListThatPromotionReads() throws Exception {
    signedIn();
    PromotionPreference promotion = PromotionPreference.with(activity);
    TestSdk.await(() -> promotion.getSkuList() != null);
    // Sign-in saves the sku list for promotion as a JSON array of three entries.
    JSONArray saved = new JSONArray(promotion.getSkuList());
    assertEquals(3, saved.length());
    assertTrue(saved.toString(), saved.toString().contains("{\"productCode\":\"gem_100\",\"dispAmount\":\"1.00 USD\"}"));
    // With the server's skus cleared, the next signed-session callback stores an empty string in
    // place of the list.
    iap.skus.clear();
    IAP.getInstance().onSignedSession();
    TestSdk.await(() -> "".equals(promotion.getSkuList()));
    assertEquals("", promotion.getSkuList());
  }

  @Test
  public void skuListCarriesTheStorePrices() throws Exception {
    signedIn();
    paidStore();
    IAP.skuList(answer::set);
    assertTrue(answer.await().isSuccess());
    @SuppressWarnings("unchecked") List<IAPSku> skus = (List<IAPSku>) answer.value;
    assertEquals(3, skus.size());
    for (IAPSku sku : skus) {
      // Each display amount must be the "$1.99" from the store client, not a server amount such as
      // the "1.00 USD" seen in the previous test.
      assertEquals(sku.getItemId(), "$1.99", sku.getDispAmount());
    }
  }

  @Test
  public void withoutAStoreEveryMarketStepIsUnavailable() throws Exception {
    signedIn();
    IAP.purchase(register("gem_100"), answer::set);
    runHelperActivity("purchase");
    IAPResult result = answer.await();
    // With no store, a purchase fails with MARKET_ERROR and detail code 3, while server
    // registration still works.
    assertEquals(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), result.getResponse());
    assertEquals(3, result.getDetailCode());
    assertEquals("gem_100", register("gem_100").getItemId());
    IAP.getRemainTransactions(answer::set);
    assertEquals(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), answer.await().getResponse());
    IAP.restoreSubscriptions(answer::set);
    assertEquals(3, answer.await().getDetailCode());
    // A PurchaseData whose applicationId is not this app's is refused with a parameter message.
    IAP.purchase(new PurchaseData("{\"resCode\":0,\"applicationId\":\"other.app\",\"productId\":\"p\"}"), answer::set);
    assertEquals("Invalid parameter - applicationId is invalid.", answer.await().getMessage());
    assertEquals(1001, register("no_such_item").getResult()); // a refusal's resCode reaches the game
  }

  @Test
  public void paidPurchaseIsSavedConsumedOnTheStoreAndRemains() throws Exception {
    signedIn();
    PaidBillingClient store = paidStore();
    PurchaseData data = register("gem_100");
    IAP.purchase(data, answer::set);
    runHelperActivity("purchase");
    assertTrue(answer.await().isSuccess());
    Purchase purchase = (Purchase) answer.value;
    // The purchase keeps the registered transaction id and the store's first token, "token-1". It
    // is consumed on the store, yet it stays as the one remaining transaction.
    assertEquals(data.getTransactionId(), purchase.getTransactionId());
    assertEquals("token-1", purchase.getToken());
    assertTrue("consumed on the store", store.owned.isEmpty());
    IAP.getRemainTransactions(answer::set);
    assertTrue(answer.await().isSuccess());
    @SuppressWarnings("unchecked") List<Purchase> remain = (List<Purchase>) answer.value;
    assertEquals(1, remain.size());
    assertEquals("token-1", remain.get(0).getToken());
  }

  @Test
  public void consumeItemsDropsWhatTheServerDelivered() throws Exception {
    signedIn();
    Purchase purchase = buy("gem_100", paidStore());
    iap.markPaid(purchase.getToken());
    assertEquals(0, server(cb -> new Network().sendReceipt(purchase, cb)).getInt("resultCode"));
    // consumeItems runs twice with the same delivered list: the first call must succeed and the
    // second must not. In this loop -7 only means "not success". The saved transactions are empty
    // after each call.
    for (int expected : new int[] {0, -7}) {
      JSONObject reply = server(cb -> new Network().sendConsume(List.of(purchase), cb));
      IAP.consumeItems(new ConsumeData(reply.getJSONObject("resultData").toString()), r -> answer.set(r, null));
      IAPResult result = answer.await();
      assertEquals(result.toString(), expected == 0, result.isSuccess());
      assertTrue(DataManager.loadTransactions(activity).isEmpty());
    }
  }

  @Test
  public void paidDeepLinkPurchaseIsVerifiedDeliveredAndRewarded() throws Exception {
    // Adds an extra sku, "limited", before sign-in.
    iap.addSku(new IapEndpoints.Sku("limited", "com.zalvovan.bnsmasia.limited", "D", "2.00 USD", "", 0, 1));
    signedIn();
    paidStore();
    // Marks "token-1", the first token the store hands out, as paid on the server, so the
    // verification step passes.
    iap.markPaid("token-1");
    deepLink("purchase?productCode=limited&type=D&purchaseResult=testkit");
    runHelperActivity("purchase");
    Uri result = awaitLink("testkit");
    assertEquals("/purchaseResult", result.getPath());
    assertEquals("0", result.getQueryParameter("resultCode"));
    assertEquals("limited", result.getQueryParameter("productCode"));
    // Success reports resultCode 0 and the product to the purchaseResult host, sends a fixed link
    // to app.event.manager and leaves no saved transaction.
    assertEquals("nmbnsmasia://app.event.manager/purchase?resultCode=0", awaitLink("app.event.manager").toString());
    assertTrue(DataManager.loadTransactions(activity).isEmpty());
    deepLink("purchase?productCode=limited&type=D&purchaseResult=testkit");
    // A second attempt at the limited item ends in an alert with code 98, and 98 is also sent to
    // testkit.
    assertEquals("The purchase failed.(98)\nYou have reached the purchase limit for this item.", awaitAlert());
    assertEquals("98", awaitLink("testkit").getQueryParameter("resultCode"));
  }

  @Test
  public void unpaidDeepLinkPurchasesEndInAnAlertAndTheirResult() throws Exception {
    signedIn();
    deepLink("purchase?productCode=gem_100&type=D&purchaseResult=testkit");
    runHelperActivity("purchase");
    // With no store, the deep link purchase ends in code 5. With a store that issues the unpaid
    // "not-paid" token, it ends in code 7 and the transaction stays saved.
    assertEquals("The purchase failed.(5)", awaitAlert());
    assertEquals("5", awaitLink("testkit").getQueryParameter("resultCode"));
    paidStore().nextToken = "not-paid";
    deepLink("purchase?productCode=gem_100&type=D&purchaseResult=testkit");
    runHelperActivity("purchase");
    assertEquals("The purchase failed.(7)", awaitAlert());
    assertEquals("7", awaitLink("testkit").getQueryParameter("resultCode"));
    assertEquals(1, DataManager.loadTransactions(activity).size());
  }

  @Test
  public void buyLimitLinksGoThroughTheTermsOfServiceAndBack() throws Exception {
    // buyLimitUrl is removed from the server constants before sign-in, and a terms-of-service
    // version is then written to preferences.
    server.constants.remove("buyLimitUrl");
    signedIn();
    PreferencesManager.update(activity, "ZalvovanS.Tos", "ZalvovanS.TosVersion", "2.0.0");
    deepLink("purchase?productCode=gem_100&type=D&purchaseResult=testkit");
    runHelperActivity("purchase"); // the terms-of-service kit answered: this game has no buy limit
    assertEquals("5", awaitLink("testkit").getQueryParameter("resultCode"));
    assertEquals("The purchase failed.(5)", awaitAlert());
    // Links to termsofservice are collected only from here on.
    listen("termsofservice");
    deepLink("purchase?productCode=gem_100&type=D&purchaseResult=testkit");
    // The purchase link is forwarded to the terms kit as buylimit/isshow, with its parameters and
    // host=iap.
    assertEquals("nmbnsmasia://termsofservice/buylimit/isshow?productCode=gem_100&type=D&purchaseResult=testkit&host=iap",
        awaitLink("termsofservice").toString());
    // Each answer deep-linked back moves the flow one step on: from isshow to level, and from
    // level with result -1 to a show request with location 11004 and no result.
    deepLink("buylimit/isshow?productCode=gem_100&type=D&purchaseResult=testkit&host=iap&result=true");
    assertEquals("/buylimit/level", awaitLink("termsofservice").getPath());
    deepLink("buylimit/level?productCode=gem_100&type=D&purchaseResult=testkit&result=-1");
    Uri show = awaitLink("termsofservice");
    assertEquals("/show", show.getPath());
    assertEquals("11004", show.getQueryParameter("location"));
    assertNull(show.getQueryParameter("result"));
    // A showResult with viewState 0 ends the flow with -8632100 to testkit. An isshow without host
    // or result ends in an alert with -8630001.
    deepLink("showResult?productCode=gem_100&purchaseResult=testkit&location=11004&viewState=0");
    assertEquals("-8632100", awaitLink("testkit").getQueryParameter("resultCode"));
    deepLink("buylimit/isshow?productCode=gem_100&purchaseResult=testkit");
    assertEquals("The purchase failed.(-8630001)", awaitAlert());
    assertEquals("-8630001", awaitLink("testkit").getQueryParameter("resultCode"));
  }

  @Test
  public void subscriptionsArePurchasedDeliveredRestoredAndReplaced() throws Exception {
    signedIn();
    PaidBillingClient store = paidStore();
    IAP.purchase(register("vip_1"), answer::set);
    // Before any subscription status has been fetched, a subscription purchase is refused with
    // -8610120; after getSubscriptionStatus it goes through.
    assertEquals(-8610120, answer.await().getResponse());
    IAP.getSubscriptionStatus(answer::set);
    assertTrue(answer.await().isSuccess());
    Purchase vip1 = buy("vip_1", store);
    assertEquals("subs", vip1.getItemType());
    iap.markPaid("token-1");
    assertEquals(0, server(cb -> new Network().sendReceipt(vip1, cb)).getInt("resultCode"));
    JSONObject delivered = server(cb -> new Network().sendConsume(List.of(vip1), cb));
    IAP.consumeItems(new ConsumeData(delivered.getJSONObject("resultData").toString()), r -> answer.set(r, null));
    assertTrue(answer.await().isSuccess());
    IAP.getRemainTransactions(answer::set);
    assertTrue(answer.await().isSuccess());
    // A subscription that has been delivered is left out of the remaining transactions.
    assertEquals("a delivered subscription stays excluded", 0, ((List<?>) answer.value).size());

    IAP.getSubscriptionStatus(answer::set);
    assertTrue(answer.await().isSuccess());
    // The status lists vip_1, restore returns token-1 as originalPurchaseToken, and buying vip_1
    // again is refused with -8610101.
    assertEquals("vip_1", ((List<Map<String, Object>>) answer.value).get(0).get("itemId"));
    IAP.restoreSubscriptions(answer::set);
    assertTrue(answer.await().isSuccess());
    assertEquals("token-1", ((List<Map<String, Object>>) answer.value).get(0).get("originalPurchaseToken"));
    IAP.purchase(register("vip_1"), answer::set);
    assertEquals(-8610101, answer.await().getResponse());

    // Replacing the subscription with vip_2 buys the store's "token-2", which must be acknowledged
    // on the store.
    store.nextToken = "token-2";
    IAP.replaceSubscriptions(register("vip_2"), answer::set);
    runHelperActivity("replaceSubscriptions");
    assertTrue(answer.await().isSuccess());
    assertEquals("com.zalvovan.bnsmasia.vip2", ((Purchase) answer.value).getProductId());
    assertTrue(store.owned.get("token-2").isAcknowledged());
  }

  @Test
  public void antiFraudHoldsAFlaggedPlayer() throws Exception {
    signedIn();
    // An unflagged player passes. Once the player id is flagged, an alert shows, and the answer
    // read after dismissing it is BILL_VERIFY_ERROR.
    IAP.antiFraud(r -> answer.set(r, null));
    assertTrue(answer.await().isSuccess());
    iap.fraudPlayers.add(com.zalvovan.core.SessionImpl.getInstance().getPlayerID());
    IAP.antiFraud(r -> answer.set(r, null));
    assertEquals("Purchases are held for this account.", awaitAlert());
    ((AlertDialog) seenDialogs.get(0)).dismiss();
    assertEquals(IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), answer.await().getResponse());
  }

  @Test
  public void aBillingServerThatIsDownFailsTheServerSteps() throws Exception {
    signedIn();
    // With the server stopped, each server step answers 65539. No subscription status is saved,
    // and a deep link purchase ends in an alert that shows that code.
    server.stop();
    IAP.getSubscriptionStatus(answer::set);
    assertEquals(65539, answer.await().getResponse());
    assertNull(DataManager.loadSubscriptionStatus(activity, com.zalvovan.core.SessionImpl.getInstance().getPlayerID()));
    IAP.skuList(answer::set);
    assertEquals(65539, answer.await().getResponse());
    deepLink("purchase?productCode=gem_100&type=D&purchaseResult=testkit");
    assertEquals("The purchase failed.(65539)", awaitAlert());
  }
}
