/*
 * Checks that ElderoWeex.initJSSDK registers the Weex modules, resolves the jislogin class from
 * manifest meta-data and builds the login and user-center URLs. It then drives DHUser, jislogin
 * and navigator on WXPageActivity pages through callModuleMethod, the way a page script would.
 * Each test starts a fresh JisServer, and setUp hands its base URL to initJSSDK. AppLogin.calls is
 * cleared before every test so that it records only that test's calls. Answers that arrive on
 * other threads, from storage or HTTP, are polled with await, which keeps idling the main looper
 * so that posted callbacks can run.
 */
package com.eldero.android.weexlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.eldero.android.complat.http.callback.RequestCallBack;
import com.eldero.android.complat.utils.SPUtils;
import com.eldero.android.utils.Constant;
import com.eldero.android.weexlib.intent.WXPageActivity;
import com.eldero.android.weexlib.jislogin.JisLoginModule;
import com.taobao.weex.WXSDKEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.jis.JisServer;

/** The engine start and the modules called by name on a page's instance. */
@RunWith(RobolectricTestRunner.class)
public class ElderoWeexTest {

    /** The app's own jislogin class, named in the manifest meta-data; records what it is told. */
    public static class AppLogin extends JisLoginModule {
        /**
         * Static, so it outlives a single module instance; its order is the order in which the
         * module was told, and the last test compares it element by element.
         */
        static final List<String> calls = new ArrayList<>();

        @Override public void loginWithInfo(String userinfo) { calls.add("login " + userinfo); }

        @Override public void updateWithInfo(String userinfo) { calls.add("update " + userinfo); }

        @Override public void logout() { calls.add("logout"); }
    }

    private Application app;
    /**
     * Created in setUp and closed in tearDown, so each test talks to its own server and base URL.
     */
    private JisServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // This must run before initJSSDK on the next line, because initJSSDK reads this key when
        // choosing the jislogin class; the first test changes it and calls initJSSDK again to get
        // a different class.
        setMetaData("HANWEBJSSDK_JISLOGIN", AppLogin.class.getName());
        AppLogin.calls.clear();
        server = new JisServer();
        ElderoWeex.initJSSDK(app, "app1", server.baseUrl(), null, null, null);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void setMetaData(String key, String value) {
        // Writes into the package info that Robolectric serves to later meta-data reads; it
        // assumes metaData is not null, which the first test breaks only at its very end.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times with 25 ms sleeps, about 5 s in all; on timeout it returns
        // quietly, so the assertion that follows reports the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Runs callbacks that other threads have posted to the main looper since the last
            // turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static WXPageActivity page(Intent intent) {
        // setup() carries the activity through create, start and resume, so its Weex instance
        // exists before any module is called.
        return Robolectric.buildActivity(WXPageActivity.class, intent).setup().get();
    }

    private WXPageActivity page(String url) {
        return page(new Intent(app, WXPageActivity.class).putExtra("url", url));
    }

    /** Calls module.method on the page as its script does; answers come in the list returned. */
    private static List<Map<String, Object>> call(Activity page, String module, String method, String args) {
        List<Map<String, Object>> answers = new ArrayList<>();
        ((WXPageActivity) page).getWXSDKInstance().callModuleMethod(module, method, args,
                data -> answers.add(data instanceof Map ? (Map<String, Object>) data : Map.of("value", data)));
        // Only flushes work posted to the main thread; answers that come back from the server or
        // from storage still need await.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    private static String message(List<Map<String, Object>> answers) {
        // Requires exactly one answer, so a callback that fires twice or never fails here.
        assertEquals(1, answers.size());
        return (String) answers.get(0).get("message");
    }

    @Test
    public void initJSSDKRegistersEveryModuleAndPicksTheManifestsJisLogin() {
        // Seventeen names; a null class for any name fails with that name as the message.
        for (String name : new String[]{"event", "DHCommunication", "DHDevice", "DHLocation", "DHLauncher", "DHUser",
                "DHNotification", "DHPay", "DHQRScan", "DHRequest", "DHStorage", "crypto", "captcha", "navigator",
                "auth", "jislogin", "bindingx"}) {
            assertTrue(name, WXSDKEngine.getModuleClass(name) != null);
        }
        assertEquals(AppLogin.class, WXSDKEngine.getModuleClass("jislogin"));
        // With the three trailing arguments null, the URL is baseUrl + "weex/login.js?appmark=" +
        // the appmark.
        assertEquals(server.baseUrl() + "weex/login.js?appmark=app1", Constant.LOGIN_WEEX_URL);

        // A class the app does not hold leaves the bundled module; no base URL takes the manifest's.
        setMetaData("HANWEBJSSDK_JISLOGIN", "com.example.Missing");
        ElderoWeex.initJSSDK(app);
        assertEquals(JisLoginModule.class, WXSDKEngine.getModuleClass("jislogin"));
        assertEquals("https://jis.example.org/jis/weex/usercenter.js", Constant.USERCENTER_WEEX_URL);
        // The four-argument form adds platform and tenantid to the manifest base URL, encoding the
        // tenant id: "t 1" becomes "t%201".
        ElderoWeex.initJSSDK(app, "app2", "android", "t 1");
        assertEquals("https://jis.example.org/jis/weex/login.js?appmark=app2&platform=android&tenantid=t%201",
                Constant.LOGIN_WEEX_URL);

        // An app that declares no meta-data at all gets the bundled module.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        // With metaData null the lookup finds no key and falls back to JisLoginModule rather than
        // failing.
        ElderoWeex.initJSSDK(app, "app3", server.baseUrl(), null, null, null);
        assertEquals(JisLoginModule.class, WXSDKEngine.getModuleClass("jislogin"));
    }

    @Test
    public void refreshTokenWritesTheNewTokenPairBack() throws Exception {
        List<String> answers = new ArrayList<>();
        RequestCallBack<String> callback = new RequestCallBack<String>() {
            @Override public void onSuccess(String result) { answers.add(result); }

            @Override public void onFail(int code, String msg) { answers.add(code + " " + msg); }
        };
        // Synchronized because the storage adapter calls back on its own thread.
        List<String> stored = Collections.synchronizedList(new ArrayList<>());
        // The storage answers on its own thread: the refresh waits for the user it reads.
        WXSDKEngine.getIWXStorageAdapter().setItem("userInfo", "{\"name\":\"张三\",\"token\":\"t0\",\"refreshtoken\":\"r0\"}", null);
        ElderoWeex.refreshToken(callback);
        await(() -> !answers.isEmpty());
        JSONObject data = new JSONObject(answers.get(0));
        WXSDKEngine.getIWXStorageAdapter().getItem("userInfo", result -> stored.add((String) result.get("data")));
        await(() -> !stored.isEmpty());
        JSONObject user = new JSONObject(stored.get(0));
        assertEquals("张三", user.getString("name"));
        // The stored record takes the server's new token pair and keeps its other fields, such as
        // name.
        assertEquals(data.getString("token"), user.getString("token"));
        assertEquals(data.getString("refreshtoken"), user.getString("refreshtoken"));
        assertNotEquals("t0", user.getString("token"));

        // Without a refresh token the server refuses and the storage stays.
        answers.clear();
        // This record has no refreshtoken; onFail formats its result as "code msg", so a refusal
        // starts with "401 ".
        WXSDKEngine.getIWXStorageAdapter().setItem("userInfo", "{\"token\":\"t0\"}", null);
        ElderoWeex.refreshToken(callback);
        await(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("401 "));
    }

    @Test
    public void loginAndUserCenterPagesOpen() {
        // Started from the Application rather than an Activity, which is why the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        ElderoWeex.intnetLogin(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Constant.LOGIN_WEEX_URL, started.getStringExtra("url"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        WXPageActivity page = page("http://h/a.js");
        ShadowActivity shadow = shadowOf(page);
        ElderoWeex.intentUserInfo(page);
        ShadowActivity.IntentForResult result = shadow.getNextStartedActivityForResult();
        // The user center opens with request code 1122, the same code that loginApp and navigator
        // push use.
        assertEquals(1122, result.requestCode);
        assertEquals(Constant.USERCENTER_WEEX_URL, result.intent.getStringExtra("url"));
        ElderoWeex.intnetLoginForResult(page, 7);
        result = shadow.getNextStartedActivityForResult();
        assertEquals(7, result.requestCode);
        assertEquals(Constant.LOGIN_WEEX_URL, result.intent.getStringExtra("url"));
        ElderoWeex.intentUserInfoForResult(page, 8);
        assertEquals(8, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void loginAppOpensTheLoginPageAndAnswersWhenItReturns() throws Exception {
        WXPageActivity page = page("http://h/a.js");
        assertEquals("未登录", message(call(page, "DHUser", "getUserInfo", "[]")));

        // Not logged in: the login page opens; it returns without a login.
        List<Map<String, Object>> answers = call(page, "DHUser", "loginApp", "[]");
        // loginApp gives no answer until the login page returns a result to this page.
        assertTrue(answers.isEmpty());
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(1122, opened.requestCode);
        assertEquals(Constant.LOGIN_WEEX_URL, opened.intent.getStringExtra("url"));
        shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // Returning with RESULT_OK but with no user stored still answers as not logged in.
        assertEquals("未登录", message(answers));

        // Logged in on the login page, which then closes: the answer is the ticket.
        List<Map<String, Object>> ticketAnswers = call(page, "DHUser", "loginApp", "[]");
        opened = shadowOf(page).getNextStartedActivityForResult();
        WXPageActivity login = page(opened.intent);
        // A type 1 user with a token is stored where the first page's DHUser can read it, so the
        // returning loginApp fetches a ticket from the server.
        call(login, "jislogin", "loginWithInfo", "[{\"usertype\":1,\"token\":\"tk\",\"name\":\"张三\"}]");
        call(login, "navigator", "close", "[{}]");
        assertTrue(login.isFinishing());
        // Closing through the navigator sets RESULT_OK on the login page, and that result is
        // handed back to the first page on the next line.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, null);
        // The ticket request goes to the server off the main thread, so the test polls instead of
        // only idling.
        await(() -> !ticketAnswers.isEmpty());
        assertEquals("请求票据接口成功！", message(ticketAnswers));
        // The ticket sits two levels down, under data and then data again.
        Map<?, ?> ticket = (Map<?, ?>) ((Map<?, ?>) ticketAnswers.get(0).get("data")).get("data");
        assertTrue(((String) ticket.get("ticket")).startsWith("ST-"));

        // Once logged in, loginApp answers at once and opens nothing.
        assertEquals("已登录", message(call(page, "DHUser", "loginApp", "[]")));
        assertEquals("注销成功", message(call(page, "DHUser", "logoutApp", "[]")));
        // Logging out a second time answers as not logged in rather than repeating the success.
        assertEquals("未登录", message(call(page, "DHUser", "logoutApp", "[]")));
    }

    @Test
    public void getTicketByUserType() throws Exception {
        WXPageActivity page = page("http://h/a.js");
        String other = "{\"usertype\":2,\"name\":\"李四\"}";
        // Any usertype other than 1 is answered by getTicket with the stored user string itself,
        // and no server call is made.
        call(page, "jislogin", "loginWithInfo", "[" + other + "]");
        List<Map<String, Object>> answers = call(page, "DHUser", "getTicket", "[]");
        assertEquals("已登录", message(answers));
        assertEquals(other, answers.get(0).get("data"));

        // A type 1 user without a token is refused: a toast, and the error answered.
        call(page, "jislogin", "loginWithInfo", "[{\"usertype\":1,\"name\":\"王五\"}]");
        List<Map<String, Object>> refused = call(page, "DHUser", "getTicket", "[]");
        await(() -> !refused.isEmpty());
        assertEquals("请求票据接口失败", message(refused));
        assertEquals(false, refused.get(0).get("result"));
        assertEquals("请求票据接口失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jisloginStoresTheUserAndTellsTheApp() throws Exception {
        WXPageActivity page = page("http://h/a.js");
        SPUtils user = SPUtils.init("user_info");
        String info = "{\"usertype\":2,\"name\":\"张三\"}";
        call(page, "jislogin", "loginWithInfo", "[" + info + "]");
        // loginWithInfo stores the raw string under "userinfo" and its usertype under "type" in
        // the "user_info" preferences.
        assertEquals(info, user.getString("userinfo", ""));
        assertEquals(2, user.getInt("type", 0));
        String updated = "{\"usertype\":1,\"name\":\"张三\"}";
        call(page, "jislogin", "updateWithInfo", "[" + updated + "]");
        assertEquals(updated, user.getString("userinfo", ""));
        assertEquals(1, user.getInt("type", 0));

        // Bad JSON is not stored, yet the app is still told.
        call(page, "jislogin", "loginWithInfo", "[\"{bad\"]");
        assertEquals(updated, user.getString("userinfo", ""));
        call(page, "jislogin", "logout", "[]");
        // logout empties the stored string.
        assertEquals("", user.getString("userinfo", ""));
        assertEquals(List.of("login " + info, "update " + updated, "login {bad", "logout"), AppLogin.calls);
    }

    @Test
    public void navigatorPushesPopsAndCloses() throws Exception {
        WXPageActivity a = page("http://h/a.js");
        // Only a .js URL opens a page, with request code 1122; the title and hideBar options ride
        // along in the intent.
        call(a, "navigator", "push", "[{\"url\":\"http://h/b.js\",\"title\":\"B\",\"hideBar\":true}]");
        ShadowActivity.IntentForResult pushed = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("http://h/b.js", pushed.intent.getStringExtra("url"));
        assertEquals(1122, pushed.requestCode);
        // A .html URL opens nothing and gives no answer, while an empty argument answers
        // "WX_FAILED".
        assertTrue(call(a, "navigator", "push", "[{\"url\":\"http://h/b.html\"}]").isEmpty());
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("WX_FAILED", call(a, "navigator", "push", "[\"\"]").get(0).get("value"));

        WXPageActivity b = page(pushed.intent);
        WXPageActivity c = page("http://h/c.js");
        WXPageActivity d = page("http://h/d.js");
        // The argument is a JSON string rather than an object, and pop still finishes only the
        // calling page.
        call(d, "navigator", "pop", "[\"{}\"]");
        assertTrue(d.isFinishing());
        assertFalse(c.isFinishing());
        // Popping to a URL finishes the pages stacked above the page showing that URL, here c and
        // b, and leaves a open.
        call(c, "navigator", "pop", "[{\"url\":\"http://h/a.js\"}]");
        assertTrue(b.isFinishing() && c.isFinishing());
        assertFalse(a.isFinishing());
        assertEquals("WX_SUCCESS", call(a, "navigator", "popAll", "[\"\"]").get(0).get("value"));
        assertTrue(a.isFinishing());

        WXPageActivity e = page("http://h/e.js");
        // close answers with an empty map and finishes the page.
        assertTrue(call(e, "navigator", "close", "[{}]").get(0).isEmpty());
        assertTrue(e.isFinishing());
    }
}
