/*
 * Runs the notification, captcha, communication, device, location, QR scan, auth and jislogin
 * modules by name against one WXPageActivity, which is built in setUp after initJSSDK has
 * registered them. It checks what each module answers through its callback and what it shows or
 * starts along the way: dialogs, toasts and started intents. Dialog widgets are found by walking
 * the view tree of the dialog shown last, and buttons are clicked there. Runtime permissions are
 * granted or denied per test with grant before the guarded call. Server-backed calls are polled
 * with await, and timers are driven by advancing the main looper.
 */
package com.eldero.android.weexlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.OpenAuthTask;
import com.eldero.android.complat.utils.CaptchaUtils;
import com.eldero.android.complat.widget.qrcode.activity.CaptureActivity;
import com.eldero.android.weexlib.intent.WXPageActivity;
import com.eldero.android.weexlib.jislogin.JisLoginModule;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.amap.ShadowAmapLocationManager;
import stubs.jis.JisServer;

/** The dialog, device, location, QR, captcha, face and Alipay modules, called by name. */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /** A concrete jislogin module for the page. */
    public static class Login extends JisLoginModule {
        /**
         * No-op overrides, so login calls in these tests have no effect on the app's side.
         */
        @Override public void loginWithInfo(String userinfo) { }

        @Override public void updateWithInfo(String userinfo) { }

        @Override public void logout() { }
    }

    private Application app;
    private JisServer server;
    private WXPageActivity page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before initJSSDK so that the jislogin name resolves to Login.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("HANWEBJSSDK_JISLOGIN", Login.class.getName());
        server = new JisServer();
        ElderoWeex.initJSSDK(app, "app1", server.baseUrl(), null, null, null);
        // Built after initJSSDK so that the page's instance finds every module registered.
        page = Robolectric.buildActivity(WXPageActivity.class,
                new Intent(app, WXPageActivity.class).putExtra("url", "http://h/a.js")).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
    }

    /** Calls module.method on the page as its script does; answers come in the list returned. */
    private List<Map<String, Object>> call(String module, String method, String args) {
        List<Map<String, Object>> answers = new ArrayList<>();
        // Every answer here is cast to Map, so a module that answers a bare string would throw
        // inside the callback.
        page.getWXSDKInstance().callModuleMethod(module, method, args, data -> answers.add((Map<String, Object>) data));
        idle();
        return answers;
    }

    private static Object data(List<Map<String, Object>> answers) {
        // Exactly one answer is required; the payload is its "data" entry.
        assertEquals(1, answers.size());
        return answers.get(0).get("data");
    }

    /** The first view of the dialog shown last that matches. */
    private static View find(Predicate<View> match) {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), match);
    }

    /**
     * Depth-first and parent first; it returns the first match in child order, or null when no
     * view matches.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View view(String text) {
        // Matches the full text exactly; buttons are TextViews too, so a button can be found by
        // its label.
        return find(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static EditText field() {
        return (EditText) find(v -> v instanceof EditText);
    }

    private static Object buttonIndex(List<Map<String, Object>> answers) {
        return ((Map<?, ?>) data(answers)).get("buttonIndex");
    }

    /**
     * Toggles the permission on the Application; the modules check it at call time, so this must
     * come before the call.
     */
    private void grant(boolean granted, String permission) {
        if (granted) {
            shadowOf(app).grantPermissions(permission);
        } else {
            shadowOf(app).denyPermissions(permission);
        }
    }

    @Test
    public void notificationDialogsAnswerTheButtonClicked() {
        List<Map<String, Object>> answers = call("DHNotification", "alert", "[{\"title\":\"T\",\"message\":\"M\",\"buttonName\":\"好\"}]");
        // alert answers only when its button is clicked, not when it is shown.
        assertTrue(answers.isEmpty());
        assertTrue(view("M") != null && view("T") != null);
        view("好").performClick();
        assertEquals(0, buttonIndex(answers));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // confirm answers the index of the clicked label in buttonLabels: "确定" is 1 and "取消" is 0.
        answers = call("DHNotification", "confirm", "[{\"message\":\"M\",\"buttonLabels\":[\"取消\",\"确定\"]}]");
        view("确定").performClick();
        assertEquals(1, buttonIndex(answers));
        answers = call("DHNotification", "confirm", "[{\"message\":\"M\",\"buttonLabels\":[\"取消\",\"确定\"]}]");
        view("取消").performClick();
        assertEquals(0, buttonIndex(answers));
        answers = call("DHNotification", "confirm", "[{\"message\":\"M\",\"buttonLabels\":[\"知道了\"]}]");
        view("知道了").performClick();
        assertEquals(0, buttonIndex(answers));
        // No labels: no dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        // An empty buttonLabels shows no dialog, so the latest dialog is still the previous one.
        call("DHNotification", "confirm", "[{\"message\":\"N\",\"buttonLabels\":[]}]");
        assertEquals(last, ShadowDialog.getLatestDialog());

        answers = call("DHNotification", "prompt", "[{\"message\":\"名字\",\"buttonLabels\":[\"取消\",\"确定\"]}]");
        field().setText("张三");
        view("确定").performClick();
        // prompt answers both the clicked index and the text typed into its field.
        assertEquals(Map.of("buttonIndex", 1, "value", "张三"), data(answers));

        answers = call("DHNotification", "actionSheet", "[{\"title\":\"选\",\"otherButtons\":[\"a\",\"b\",\"c\"]}]");
        // actionSheet answers the index within otherButtons: "c" is the third entry, so 2.
        view("c").performClick();
        assertEquals(2, buttonIndex(answers));

        answers = call("DHNotification", "showPicker", "[{\"title\":\"城市\",\"index\":1,\"data\":[\"x\",\"y\",\"z\"]}]");
        view("确定").performClick();
        // The picker starts at index 1 ("y"), and confirming without moving answers 1.
        assertEquals(1, buttonIndex(answers));

        // showPreloader answers at once, and its dialog stays up until hidePreloader dismisses it.
        assertEquals(1, call("DHNotification", "showPreloader", "[\"加载中\"]").size());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing() && view("加载中") != null);
        assertEquals(1, call("DHNotification", "hidePreloader", "[]").size());
        assertFalse(loading.isShowing());
        assertEquals(1, call("DHNotification", "toast", "[\"你好\"]").size());
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void captchaDrawsAPictureAndAnswersOnlyTheRightCode() throws Exception {
        // The answer is a Base64-encoded image; decoding it proves its size follows the requested
        // width and height.
        String png = (String) data(call("captcha", "generateCaptchaWithSize", "[{\"width\":120,\"height\":40}]"));
        byte[] bytes = Base64.decode(png, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(120, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());

        List<Map<String, Object>> answers = call("captcha", "showCaptcha", "[]");
        // The code is read from the CaptchaUtils singleton, the same value the dialog checks
        // against.
        Field code = CaptchaUtils.class.getDeclaredField("mCode");
        code.setAccessible(true);
        String drawn = (String) code.get(CaptchaUtils.getInstance());
        // Picks a four-letter code that surely differs from the drawn one.
        field().setText(drawn.equals("AAAA") ? "BBBB" : "AAAA");
        view("确定").performClick();
        assertTrue(answers.isEmpty());
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A wrong entry gives no answer, shows a toast and clears the field.
        assertEquals("", field().getText().toString());
        // The lower-cased code is still accepted.
        field().setText(drawn.toLowerCase(Locale.ROOT));
        view("确定").performClick();
        assertEquals("验证成功", answers.get(0).get("message"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void communicationStartsTheDialSmsAndMailApps() {
        ShadowActivity shadow = shadowOf(page);
        // The phone number is trimmed before it goes into the tel: URI: " 10086 " becomes
        // "tel:10086".
        call("DHCommunication", "call", "[{\"phone\":\" 10086 \"}]");
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        call("DHCommunication", "sendSMS", "[{\"phone\":\"10010\"}]");
        assertEquals("smsto:10010", shadow.getNextStartedActivity().getDataString());

        // No mail app here: the toast.
        shadowOf(app).checkActivities(true);
        call("DHCommunication", "sendEmail", "[{\"to\":\"a@b.cn\"}]");
        assertNull(shadow.getNextStartedActivity());
        assertEquals("尚未找到邮件应用！", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        call("DHCommunication", "sendEmail", "[{\"to\":\"a@b.cn\"}]");
        assertEquals("mailto:a@b.cn", shadow.getNextStartedActivity().getDataString());
        // Without "to", nothing is started.
        call("DHCommunication", "sendEmail", "[{}]");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void deviceAnswersIdentityNetworkAndModel() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        grant(false, Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE denied there is no answer, only a toast.
        assertTrue(call("DHDevice", "deviceUUID", "[]").isEmpty());
        assertEquals("您已拒绝权限，无法使用该组件", ShadowToast.getTextOfLatestToast());
        grant(true, Manifest.permission.READ_PHONE_STATE);
        assertEquals("861234567890123", data(call("DHDevice", "deviceUUID", "[]")));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is reported as "wifi".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", data(call("DHDevice", "networkStatus", "[]")));

        ShadowBuild.setModel("EL-X1");
        assertEquals("EL-X1", data(call("DHDevice", "deviceModel", "[]")));
        assertEquals("android", data(call("DHDevice", "deviceType", "[]")));
    }

    @Test
    public void locationAnswersThePositionAndTheDistance() throws Exception {
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "北京市东城区东长安街1号");
        address.setLocality("北京市");
        address.setSubLocality("东城区");
        shadowOf(ShadowAmapLocationManager.geocoder()).setFromLocation(List.of(address));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());

        grant(false, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With coarse location denied, the call gives no answer and shows a toast.
        assertTrue(call("DHLocation", "currentLoaction", "[]").isEmpty());
        assertEquals("您已拒绝权限，无法使用定位组件", ShadowToast.getTextOfLatestToast());

        grant(true, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Map<String, Object>> answers = call("DHLocation", "currentLoaction", "[]");
        // The answer waits for a location fix; simulateLocation delivers one, and idle runs the
        // listener.
        assertTrue(answers.isEmpty());
        shadowOf(locations).simulateLocation(fix);
        idle();
        // The keys are spelled as the module writes them, including "detailAddres".
        assertEquals(Map.of("latitude", 39.9087, "longitude", 116.3975, "detailAddres", "北京市东城区东长安街1号",
                "cityName", "北京市", "region", "东城区"), data(answers));

        // One degree of latitude north of the fix: 111.19 km.
        assertEquals("111.19km", data(call("DHLocation", "distance", "[{\"latitude\":40.9087,\"longitude\":116.3975}]")));
    }

    @Test
    public void locationTimesOutWithoutAFix() {
        grant(true, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Map<String, Object>> answers = call("DHLocation", "currentLoaction", "[]");
        // At 14 s no answer has come yet; one more second reaches the timeout, which answers with
        // result false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("定位超时", answers.get(0).get("message"));
        assertEquals(false, answers.get(0).get("result"));
    }

    @Test
    public void qrScanReadsTheCodeInACameraFrame() throws Exception {
        grant(false, Manifest.permission.CAMERA);
        // With the camera denied, no scan screen starts and only a toast is shown.
        assertTrue(call("DHQRScan", "qrScan", "[]").isEmpty());
        assertNull(shadowOf(page).getNextStartedActivityForResult());
        assertEquals("您已拒绝权限，无法使用二维码组件", ShadowToast.getTextOfLatestToast());

        grant(true, Manifest.permission.CAMERA);
        List<Map<String, Object>> answers = call("DHQRScan", "qrScan", "[]");
        ShadowActivity.IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // The camera is read by reflection to learn the preview size that frames must match.
        Field field = CaptureActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A YUV 4:2:0 frame takes width*height luminance bytes plus half as many chroma bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A flat grey frame holds no code, so the capture screen keeps running.
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);
        assertFalse(capture.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("https://jis.example.org/q?id=7", BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane is overwritten with the code's modules, black as 0 and
                // white as 255.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        // Hands the capture screen's result back to the page, as the system would.
        shadowOf(page).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals("https://jis.example.org/q?id=7", data(answers));

        // A page opened later closes: the scan module lets its result pass, and loginApp answers.
        answers = call("DHUser", "loginApp", "[]");
        ShadowActivity.IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
        WXPageActivity login = Robolectric.buildActivity(WXPageActivity.class, opened.intent).setup().get();
        login.finish();
        shadowOf(page).receiveResult(opened.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals("未登录", answers.get(0).get("message"));
        // A result with no data from another screen passes the scan module by.
        answers = call("DHUser", "loginApp", "[]");
        // RESULT_OK with null data also passes through to loginApp.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("未登录", answers.get(0).get("message"));

        // A scan left with Back answers nothing.
        answers = call("DHQRScan", "qrScan", "[]");
        scan = shadowOf(page).getNextStartedActivityForResult();
        capture = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        // Back leaves RESULT_CANCELED, and the scan answers nothing.
        capture.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
        shadowOf(page).receiveResult(scan.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertTrue(answers.isEmpty());
    }

    @Test
    public void authWithFaceAnswersTheServersVerdict() throws Exception {
        // The server's verdict arrives off the main thread; the second identity differs only in
        // its last character and is refused.
        List<Map<String, Object>> answers = call("auth", "authWithFace", "[{\"name\":\"张三\",\"idcard\":\"11010519491231002X\"}]");
        await(() -> !answers.isEmpty());
        assertEquals("认证通过", data(answers));
        assertEquals("扫脸成功", answers.get(0).get("message"));

        List<Map<String, Object>> refused = call("auth", "authWithFace", "[{\"name\":\"张三\",\"idcard\":\"110105194912310021\"}]");
        await(() -> !refused.isEmpty());
        assertEquals(false, refused.get(0).get("result"));
        assertEquals("身份信息不符", refused.get(0).get("message"));
    }

    @Test
    public void alipayLoginAnswersTheAuthCodeOrTheFailure() {
        // With no answer queued, alipayLogin reports failure with result code 6001 in its message.
        List<Map<String, Object>> answers = call("jislogin", "alipayLogin", "[]");
        assertEquals(false, answers.get(0).get("result"));
        assertEquals("业务失败，结果码: 6001,结果信息: 用户取消", answers.get(0).get("message"));
        Bundle bundle = new Bundle();
        bundle.putString("auth_code", "ac-1");
        // Queues the next answer; the bundle's auth_code becomes the data, and the message carries
        // result code 9000.
        OpenAuthTask.answerNext(OpenAuthTask.OK, "成功", bundle);
        answers = call("jislogin", "alipayLogin", "[]");
        assertEquals("ac-1", data(answers));
        assertEquals("业务成功，结果码: 9000,结果信息: 成功", answers.get(0).get("message"));
    }
}
