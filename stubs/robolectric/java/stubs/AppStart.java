package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.eldero.android.utils.Constant;
import com.eldero.android.weexlib.ElderoWeex;
import com.eldero.android.weexlib.intent.WXPageActivity;

import io.dcloud.host.EntryActivity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.jis.JisServer;

/**
 * The start (not a test: surefire's default includes do not match its name). Robolectric creates the
 * manifest's application; this starts the JIS stand-in and points the JS SDK at it, launches the
 * manifest's launcher activity, the DCloud entry page, and runs the calls of the file named by
 * -Dcalls, one a line:
 * <pre>
 *   feature action [json args]       plus.bridge.exec(feature, action, args) on the entry page; args[0] is the callback id
 *   weex module method [json args]   a call of the top Weex page's script on a module
 *   push open {extras}               the person opens a push notification with these extras
 * </pre>
 * "$last" in a line stands for the message of the last callback; blank lines and # lines are skipped.
 * It prints every synchronous return and callback, and starts each activity the app starts (pausing
 * the one below; a page that finishes is closed and the one below resumed). A line waits up to 3 s
 * for its callback.
 * <pre>mvn -B -q test -Dtest=AppStart -Dcalls=stubs/calls.txt -Dsurefire.failIfNoSpecifiedTests=false</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static final long WAIT_MS = 3000;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private Application mApp;
    private EntryActivity mEntry;
    private int mWeexCallbacks;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Name the calls file: -Dcalls=stubs/calls.txt");
        }
        // Robolectric reports each broadcast's receivers on System.err; the start leaves that out.
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = %s; Matching wrappers") ? this : super.format(format, args);
            }
        });
        mApp = RuntimeEnvironment.getApplication();
        System.out.println("application " + mApp.getClass().getName());
        JisServer jis = new JisServer();
        ElderoWeex.initJSSDK(mApp, Constant.APPMARK, jis.baseUrl(), null, null, null);
        start(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));
        mEntry = (EntryActivity) mStack.get(0).get();
        settle(null);
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            List<EntryActivity.Answer> answers = mEntry.answers();
            if (!answers.isEmpty()) {
                line = line.replace("$last", String.valueOf(answers.get(answers.size() - 1).message));
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 4);
            try {
                run(words);
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        }
        settle(null);
        jis.close();
    }

    private void run(String[] words) throws Exception {
        if (words[0].equals("weex")) {
            WXPageActivity page = null;
            for (ActivityController<? extends Activity> controller : mStack) {
                if (controller.get() instanceof WXPageActivity) {
                    page = (WXPageActivity) controller.get();
                }
            }
            if (page == null) {
                throw new IllegalStateException("no Weex page is open");
            }
            int before = mWeexCallbacks;
            Object result = page.getWXSDKInstance().callModuleMethod(words[1], words[2], words.length > 3 ? words[3] : null,
                    data -> {
                        mWeexCallbacks++;
                        System.out.println("weex callback " + JSON.toJSONString(data));
                    });
            if (result != null) {
                System.out.println("weex return " + JSON.toJSONString(result));
            }
            settle(() -> mWeexCallbacks > before);
        } else if (words[0].equals("push") && words[1].equals("open")) {
            JPushInterface.openNotification(mApp, line(words, 2));
            settle(null);
        } else {
            String args = line(words, 2);
            String callbackId = new JSONArray(args.isEmpty() ? "[]" : args).optString(0, null);
            int before = count(callbackId);
            if (mEntry.exec(words[0], words[1], args) == null) {
                settle(() -> count(callbackId) > before);
            }
        }
    }

    private static String line(String[] words, int from) {
        StringBuilder rest = new StringBuilder();
        for (int i = from; i < words.length; i++) {
            rest.append(rest.length() == 0 ? "" : " ").append(words[i]);
        }
        return rest.toString();
    }

    private int count(String callbackId) {
        int n = 0;
        for (EntryActivity.Answer answer : mEntry.answers()) {
            n += answer.callbackId.equals(callbackId) ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper and starts and closes activities, until answered (null: no wait). */
    private void settle(BooleanSupplier answered) throws Exception {
        long end = System.currentTimeMillis() + (answered == null ? 0 : WAIT_MS);
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            boolean changed = false;
            while ((started = shadowOf(mApp).getNextStartedActivity()) != null) {
                start(started);
                changed = true;
            }
            ActivityController<? extends Activity> top = mStack.get(mStack.size() - 1);
            if (mStack.size() > 1 && top.get().isFinishing()) {
                top.pause().stop().destroy();
                mStack.remove(top);
                System.out.println("closed " + top.get().getClass().getSimpleName());
                mStack.get(mStack.size() - 1).resume();
                changed = true;
            }
            if (changed || (answered != null && answered.getAsBoolean())) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).pause();
        }
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        mStack.add(Robolectric.buildActivity(activity, intent).setup());
        String url = intent.getStringExtra(WXPageActivity.EXTRA_URL);
        System.out.println("opened " + activity.getSimpleName() + (url == null ? "" : " " + url));
    }
}
