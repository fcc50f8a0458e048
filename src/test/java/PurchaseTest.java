/*
 * Checks the purchase plug-in against the host's billing service, which lists two products in
 * setUp. It covers product details as JSON and purchases answered unpaid or paid, with the paid
 * purchase then consumed. It also covers the store page, SMS view, Google account check and log
 * call. UnityPlayer.messages shows what reached Unity, and host.out shows what Android displayed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In-app purchases through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The trailing space lets a method name and its arguments be appended directly.
     */
    private static final String SHOP = "com.sollavel.inapppurchase.unityPurchaseActivity ";
    /**
     * The exact text that addProduct produces for each product, which detail replies must match.
     */
    private static final String GEM = "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"1.99\",\"title\":\"Gem\"}";
    private static final String MSG = "{\"productId\":\"seldon.message.send\",\"type\":\"inapp\",\"price\":\"0.99\",\"title\":\"Msg\"}";
    private final UnityHost host = new UnityHost();

    @Before
    public void setUp() throws Exception {
        host.start();
        host.line("product gem 1.99 Gem");
        host.line("product seldon.message.send 0.99 Msg");
    }

    @Test
    public void detailInfoSendsDetailsOrNotReady() throws Exception {
        host.line(SHOP + "IAPDetailInfo gem Shop OnDetail");
        // An SKU the store doesn't list gets IAP_NOTREADY instead of details.
        host.line(SHOP + "IAPDetailInfo unlisted Shop OnDetail");
        assertEquals("[Shop.OnDetail: " + GEM + ", Shop.OnDetail: IAP_NOTREADY]", UnityPlayer.messages.toString());
    }

    @Test
    public void detailInfoListSendsArray() throws Exception {
        host.line(SHOP + "IAPDetailInfoList gem,seldon.message.send Shop OnList");
        assertEquals("Shop.OnList: [" + GEM + "," + MSG + "]", UnityPlayer.messages.get(0));
    }

    @Test
    public void purchaseBeforeDetailInfoIsNotReady() throws Exception {
        host.line(SHOP + "purchase gem Shop OnBuy 1.99 order-1");
        // With no earlier IAPDetailInfo, this purchase call answers IAP_NOTREADY.
        assertEquals("[Shop.OnBuy: IAP_NOTREADY]", UnityPlayer.messages.toString());
    }

    @Test
    public void unpaidPurchaseIsCanceled() throws Exception {
        host.line(SHOP + "IAPDetailInfo gem Shop OnDetail");
        host.line(SHOP + "purchase gem Shop OnBuy 1.99 order-1");
        assertEquals("[purchase screen: gem -> unpaid]", host.out.toString());
        // Message 0 is the detail reply; the unpaid screen then leads to CANCELED.
        assertEquals("Shop.OnBuy: CANCELED", UnityPlayer.messages.get(1));
    }

    @Test
    public void paidPurchaseDeliversDataAndIsConsumed() throws Exception {
        host.paid = true;
        host.line(SHOP + "IAPDetailInfo gem Shop OnDetail");
        host.line(SHOP + "purchase gem Shop OnBuy 1.99 order-1");
        // The payload comes from the purchase call's last argument. Afterwards getPurchases lists
        // nothing owned, which shows the plug-in consumed the purchase.
        JSONObject data = new JSONObject(UnityPlayer.messages.get(1).substring("Shop.OnBuy: ".length()));
        assertEquals("gem", data.getString("productId"));
        assertEquals("order-1", data.getString("developerPayload"));
        assertTrue(host.billing.getPurchases(3, "com.sollavel.gcm", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void mainEntryPurchaseAsksForGivenSkuAndPayload() throws Exception {
        // mainEntry's purchase reaches the screen without an earlier IAPDetailInfo, passing the
        // given SKU and payload through.
        host.line("com.sollavel.inapppurchase.mainEntry purchase gem Shop OnBuy 1.99 order-2");
        assertEquals("[purchase screen: gem -> unpaid]", host.out.toString());
        assertEquals("[Shop.OnBuy: CANCELED]", UnityPlayer.messages.toString());
        host.paid = true;
        host.line("com.sollavel.inapppurchase.mainEntry purchase seldon.message.send Shop OnBuy 0.99 order-3");
        assertEquals("order-3", new JSONObject(UnityPlayer.messages.get(1).substring("Shop.OnBuy: ".length()))
                .getString("developerPayload"));
    }

    @Test
    public void launchPlaystoreOpensStorePage() throws Exception {
        host.line("com.sollavel.inapppurchase.mainEntry purchase gem Shop OnBuy 1.99 order-2");
        host.line(SHOP + "launchPlaystore");
        // out[0] is the purchase-screen line from the first purchase, so the store view is the
        // second line.
        assertEquals("startActivity: android.intent.action.VIEW market://details?id=com.example.shop", host.out.get(1));
    }

    @Test
    public void testLogSendsPackageAndMessage() throws Exception {
        host.line(SHOP + "testLog Shop OnLog hello");
        assertEquals("[Shop.OnLog: com.sollavel.gcm:hello]", UnityPlayer.messages.toString());
    }

    @Test
    public void smsViewOpensForUrl() throws Exception {
        host.line(SHOP + "call_sms_for_mol sms:5551234");
        assertEquals("[startActivity: android.intent.action.VIEW sms:5551234]", host.out.toString());
    }

    @Test
    public void googleAccountIsFoundOnlyWhenPresent() throws Exception {
        // Only a com.google account counts: the first call finds no account and the second finds
        // one of another type.
        host.line(SHOP + "IsGoogleAccount Shop OnAccount");
        host.line("account com.example player");
        host.line(SHOP + "IsGoogleAccount Shop OnAccount");
        host.line("account com.google player@example.com");
        host.line(SHOP + "IsGoogleAccount Shop OnAccount");
        assertEquals("[Shop.OnAccount: FALSE, Shop.OnAccount: FALSE, Shop.OnAccount: TRUE]", UnityPlayer.messages.toString());
    }

    @Test
    public void iapHandlerPurchasesAndConsumesMessageItem() throws Exception {
        host.line(SHOP + "IAPDetailInfo gem Shop OnDetail");
        host.line("com.sollavel.inapppurchase.iapHandler purchaseItem");
        host.line("com.sollavel.inapppurchase.iapHandler consumePurchase");
        // Both handler calls return true. purchaseItem opens the screen for seldon.message.send,
        // not the gem that IAPDetailInfo asked about.
        assertEquals("[returned: true, purchase screen: seldon.message.send -> unpaid, returned: true]", host.out.toString());
    }

    @Test
    public void deprecatedDetailInfoSendsListWhileBound() throws Exception {
        host.line("com.sollavel.inapppurchase.mainEntry purchase gem Shop OnBuy 1.99 order-2");
        host.line(SHOP + "IAPDetailInfo_deprecated gem,seldon.message.send Shop OnList");
        // This call joins details with a comma and a space, unlike IAPDetailInfoList's plain
        // comma.
        assertEquals("Shop.OnList: [" + GEM + ", " + MSG + "]", UnityPlayer.messages.get(1));
    }
}
