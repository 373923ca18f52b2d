package com.eldero.android.weexlib.intent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eldero.android.weexlib.navigator.RouterTracker;
import com.taobao.weex.WXSDKInstance;

/**
 * A Weex page: renders the url it is started with in its own WXSDKInstance, shows the title in a
 * bar unless hideBar, forwards activity results and its destruction to the instance's modules, and
 * stays in RouterTracker while open. It answers RESULT_OK when it closes.
 */
public class WXPageActivity extends Activity {

    /** The request code of a page started from another Activity, which LoginModule waits for. */
    public static final int REQUEST_CODE = 1122;
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_HIDE_BAR = "hideBar";

    private WXSDKInstance mInstance;

    public static void intentActivity(Context context, String url, String title) {
        intentActivity(context, url, title, false);
    }

    /**
     * Started from an Activity, the page is started for result with REQUEST_CODE; from any other
     * context, in a new task. A null hideBar shows the bar.
     */
    public static void intentActivity(Context context, String url, String title, Boolean hideBar) {
        Intent intent = intent(context, url, title, hideBar);
        // An Activity starter gets RESULT_OK under REQUEST_CODE when this page closes. Any other
        // context has no task to join, so the page starts in a new task.
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE);
        } else {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void intentActivityForResult(Activity activity, String url, String title, int requestCode) {
        activity.startActivityForResult(intent(activity, url, title, false), requestCode);
    }

    private static Intent intent(Context context, String url, String title, Boolean hideBar) {
        // Stored as a plain boolean, so a null hideBar and false both show the bar.
        return new Intent(context, WXPageActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_HIDE_BAR, Boolean.TRUE.equals(hideBar));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        if (!getIntent().getBooleanExtra(EXTRA_HIDE_BAR, false)) {
            TextView bar = new TextView(this);
            // A null or empty title leaves the bar blank rather than hiding it.
            bar.setText(TextUtils.isEmpty(title) ? "" : title);
            bar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            bar.setTextColor(Color.WHITE);
            bar.setBackgroundColor(Color.rgb(0x21, 0x96, 0xF3));
            bar.setGravity(Gravity.CENTER);
            // 48 dp in pixels: 144 px at density 3.
            int height = (int) (48 * getResources().getDisplayMetrics().density);
            root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        // Height 0 with weight 1 gives this container all the height below the bar.
        root.addView(new FrameLayout(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        mInstance = new WXSDKInstance(this);
        // The url serves as both page name and bundle url, with no options or initial data.
        mInstance.renderByUrl(url, url, null, null);
        // Paired with the remove in onDestroy, which keeps the tracker in step with the open
        // pages.
        RouterTracker.getInstance().add(this, url);
    }

    /** The instance rendering this page, on which its script calls modules. */
    public WXSDKInstance getWXSDKInstance() {
        return mInstance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that a module which started an Activity from this page gets the answer.
        mInstance.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Every close, back included, reports RESULT_OK with an empty Intent, so the caller cannot
        // tell how the page closed.
        setResult(RESULT_OK, new Intent());
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Leaves the tracker before the instance is torn down, so no pop reaches this page
        // afterwards.
        RouterTracker.getInstance().remove(this);
        mInstance.onActivityDestroy();
        super.onDestroy();
    }
}
