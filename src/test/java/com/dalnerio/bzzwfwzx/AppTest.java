/*
 * Starts the app's entry activity under Robolectric and calls its plug-ins through page.exec as a
 * web page would. The answers are read as the activity collects them by callback id. Answers from
 * the SDK land on the main looper, so messages idles it before filtering. await polls for up to
 * about 30 s until exactly one answer for the id exists. The tests cover the startup wiring, the
 * HKE authenticate, sign and download flow, and the login page round trip. They also cover how
 * push registration ids and opened notifications are held while paused and delivered on resume.
 */
package com.dalnerio.bzzwfwzx;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.com.lorvatix.sdk.hke.HKEWithPasswordApi;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.service.JCommonService;

import com.dalnerio.bzzwfwzx.jis.MyJisLoginModule;
import com.eldero.android.utils.Constant;
import com.eldero.android.weexlib.intent.WXPageActivity;
import com.taobao.weex.WXSDKEngine;

import io.dcloud.common.util.JSUtil;
import io.dcloud.host.EntryActivity;
import io.dcloud.host.EntryActivity.Answer;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app's start, and its plug-ins called through the DCloud bridge as a page calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private Application app;
    private ActivityController<EntryActivity> entry;
    private EntryActivity page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // setup takes the activity through create, start and resume, so each test begins with the
        // page in the foreground.
        entry = Robolectric.buildActivity(EntryActivity.class).setup();
        page = entry.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages answered to callbackId so far, after running the main looper. */
    private List<Object> messages(String callbackId) {
        idle();
        List<Object> messages = new ArrayList<>();
        for (Answer answer : page.answers()) {
            if (answer.callbackId.equals(callbackId)) {
                messages.add(answer.message);
            }
        }
        return messages;
    }

    /** The one answer to callbackId, waiting for the SDK's thread. */
    private Answer await(String callbackId) throws InterruptedException {
        // 3000 polls of 10 ms, about 30 s. The size check then fails the test if the id got a
        // second answer.
        for (int i = 0; i < 3000 && messages(callbackId).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, messages(callbackId).size());
        for (Answer answer : page.answers()) {
            if (answer.callbackId.equals(callbackId)) {
                return answer;
            }
        }
        throw new AssertionError();
    }

    private String random(String callbackId, String user) throws Exception {
        // After the callback id, the arguments follow requestHKEServerRandom's order, without the
        // app id.
        page.exec("HKEPlugin", "requestHKEServerRandom", "[\"" + callbackId + "\",\"org-1\",\"0\",\"" + user + "\",\"\",\"login\"]");
        return (String) await(callbackId).message;
    }

    private JSONObject authenticate(String callbackId, String user) throws Exception {
        // The random is fetched under callback id r plus this id, so the two answers never share
        // an id.
        page.exec("HKEPlugin", "authenticate", "[\"" + callbackId + "\",\"" + random("r" + callbackId, user) + "\"]");
        return new JSONObject((String) await(callbackId).message);
    }

    @Test
    public void appStartsHkePushAndWeexAndOpensTheEntryPage() throws Exception {
        assertSame(app, MyApplicatioin.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(EntryActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(HKEWithPasswordApi.getInstance());
        assertEquals(MyJisLoginModule.class, WXSDKEngine.getModuleClass("jislogin"));
        assertEquals("https://jis.example.org/jis/weex/login.js?appmark=YOUR_APP_KEY", Constant.LOGIN_WEEX_URL);
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        // init answers during exec itself, returning the JSON string.
        assertEquals("\"init\"", page.exec("HKEPlugin", "init", "[]"));
    }

    @Test
    public void hkePluginAuthenticatesDownloadsAndSigns() throws Exception {
        page.exec("HKEPlugin", "init", "[]");
        JSONObject first = authenticate("a1", "user-1");
        // A first authentication for the user gives 101, the subject DN, and the certificate as
        // Base64 in aa.
        assertEquals(101, first.getInt("code"));
        assertEquals("O=org-1,CN=user-1", first.getString("dn"));
        // The arguments are callback id, text and a third value. The answer is a Base64 signature,
        // checked below against the certificate from aa.
        page.exec("HKEPlugin", "sign", "[\"s\",\"报文\",\"c2ln\"]");
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.getDecoder().decode(first.getString("aa")))));
        signature.update("报文".getBytes(UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode((String) await("s").message)));

        JSONObject second = authenticate("a2", "user-1");
        // A second authentication gives 200 and the same certificate, so it is kept between calls.
        assertEquals(200, second.getInt("code"));
        assertEquals(first.getString("aa"), second.getString("aa"));

        // Signed info without the random: 500 with the SDK's code. The certificate is downloaded already.
        page.exec("HKEPlugin", "authenticate", "[\"a3\",\"" + random("r3", "user-1").substring(1) + "\"]");
        // A refusal arrives as an error status whose JSON carries 500 and the SDK error number in
        // aa.
        Answer refused = await("a3");
        assertEquals(JSUtil.ERROR, refused.status);
        assertEquals(500, new JSONObject((String) refused.message).getInt("code"));
        assertEquals(268500999, new JSONObject((String) refused.message).getInt("aa"));
        page.exec("HKEPlugin", "downloadCertificate", "[\"d\"]");
        // Downloading when the certificate is already held answers with the bare SDK error number,
        // not JSON.
        assertEquals(268500998, await("d").message);
    }

    @Test
    public void downloadQueuedBehindAuthenticateTakesTheCertificateAndAuthenticateAnswers500() throws Exception {
        page.exec("HKEPlugin", "init", "[]");
        // authenticate is not awaited, so downloadCertificate is queued behind it. The download
        // gets the certificate, and authenticate then answers 500 with the same number a repeat
        // download gives.
        page.exec("HKEPlugin", "authenticate", "[\"a\",\"" + random("r", "user-2") + "\"]");
        page.exec("HKEPlugin", "downloadCertificate", "[\"d\"]");
        JSONObject certificate = new JSONObject((String) await("d").message);
        assertEquals("O=org-1,CN=user-2", certificate.getString("subjectDN"));
        JSONObject auth = new JSONObject((String) await("a").message);
        assertEquals(500, auth.getInt("code"));
        assertEquals(268500998, auth.getInt("aa"));
    }

    @Test
    public void loginOpensTheLoginPageWhoseLoginWithInfoAnswers() throws Exception {
        page.exec("JISPlugin", "login", "[\"l\"]");
        // login starts the login page for a result, with the login URL in its url extra.
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Constant.LOGIN_WEEX_URL, opened.intent.getStringExtra("url"));
        WXPageActivity login = Robolectric.buildActivity(WXPageActivity.class, opened.intent).setup().get();
        // Nothing is answered until the login page's module reports.
        assertTrue(messages("l").isEmpty());
        // loginWithInfo on the page's jislogin module completes the pending login callback with OK
        // and the info as a JSONObject.
        login.getWXSDKInstance().callModuleMethod("jislogin", "loginWithInfo", "[{\"usertype\":1,\"name\":\"张三\"}]");
        Answer answer = await("l");
        assertEquals(JSUtil.OK, answer.status);
        assertEquals("张三", ((JSONObject) answer.message).getString("name"));
    }

    @Test
    public void registrationIdIsAnsweredAtOnceAndAgainOnRegistration() throws Exception {
        String id = JPushInterface.getRegistrationID(app);
        page.exec("DCloudPlugin", "getRegistrationIDAsync", "[\"g\"]");
        // The current id is answered at once, during exec, as the latest answer.
        assertEquals(id, page.answers().get(page.answers().size() - 1).message);
        // A new registration in the foreground answers the same callback again with the id.
        JPushInterface.init(app);
        assertEquals(List.of(id, id), messages("g"));
        // A registration that comes while the app is in the background is not passed on.
        entry.pause();
        JPushInterface.init(app);
        assertEquals(2, messages("g").size());
    }

    @Test
    public void notificationOpenedInTheBackgroundIsSentOnResumeOrKept() throws Exception {
        // Opened in the foreground before any listener: kept for getLaunchAppCacheNotification.
        JPushInterface.openNotification(app, "{\"id\":0}");
        idle();
        page.exec("DCloudPlugin", "getLaunchAppCacheNotification", "[\"c0\"]");
        assertEquals(List.of("{\"id\":0}"), messages("c0"));

        entry.pause();
        JPushInterface.openNotification(app, "{\"id\":1}");
        idle();
        entry.resume();
        // A second read finds nothing, so a cached notification is handed out once.
        page.exec("DCloudPlugin", "getLaunchAppCacheNotification", "[\"c1\"]");
        page.exec("DCloudPlugin", "getLaunchAppCacheNotification", "[\"c2\"]");
        assertEquals(List.of("{\"id\":1}"), messages("c1"));
        assertTrue(messages("c2").isEmpty());

        // Once this listener is registered, notifications go to it rather than to the cache.
        page.exec("DCloudPlugin", "onNotificationOpened", "[\"o\"]");
        entry.pause();
        JPushInterface.openNotification(app, "{\"id\":2}");
        // Two opens while paused: only the last is delivered, on resume.
        JPushInterface.openNotification(app, "{\"id\":3}");
        assertTrue(messages("o").isEmpty());
        entry.resume();
        assertEquals(List.of("{\"id\":3}"), messages("o"));
        // keepCallback stays true so later notifications reach the same callback.
        assertTrue(page.answers().get(page.answers().size() - 1).keepCallback);
        // In the foreground this goes straight to the listener and nothing is cached, as the empty
        // c3 shows.
        JPushInterface.openNotification(app, "{\"id\":4}");
        page.exec("DCloudPlugin", "getLaunchAppCacheNotification", "[\"c3\"]");
        assertEquals(List.of("{\"id\":3}", "{\"id\":4}"), messages("o"));
        assertTrue(messages("c3").isEmpty());
    }

    @Test
    public void pushComponentsAreDeclaredAndLoad() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        List<ComponentInfo> components = new ArrayList<>(List.of(info.services));
        components.addAll(List.of(info.receivers));
        List<String> names = new ArrayList<>();
        for (ComponentInfo component : components) {
            // Each declared service and receiver must load by name through a no-argument
            // constructor and be a push common service or a broadcast receiver.
            Object loaded = Class.forName(component.name).getDeclaredConstructor().newInstance();
            assertTrue(component.name, loaded instanceof JCommonService || loaded instanceof BroadcastReceiver);
            names.add(component.name.substring(component.name.lastIndexOf('.') + 1));
        }
        // Services are added before receivers, so one service comes first, then the two receivers.
        assertEquals(List.of("MyJPushCommonService", "MyJPushMessageReceiver", "MyWakedResultReceiver"), names);
        // The first declared service is not exported.
        assertFalse(info.services[0].exported);
    }
}
