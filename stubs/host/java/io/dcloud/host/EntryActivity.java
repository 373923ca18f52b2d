// Stand-in for the DCloud host's entry activity (the uni-app runtime and its page), which no registry serves.
package io.dcloud.host;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's launcher and its one page. It creates each feature that assets/data/dcloud_properties.xml
 * registers ({@code <feature name="..." value="class"/>}), runs the page's bridge calls
 * plus.bridge.exec(feature, action, args) as the feature's public method action(IWebview, JSONArray),
 * forwards its pause and resume to the features, and prints each synchronous return and callback.
 */
public class EntryActivity extends Activity implements IWebview {

    public static final String PROPERTIES = "data/dcloud_properties.xml";

    /** One callback the page received. */
    public static final class Answer {
        public final String callbackId;
        public final int status;
        public final Object message;
        public final boolean keepCallback;

        Answer(String callbackId, int status, Object message, boolean keepCallback) {
            this.callbackId = callbackId;
            this.status = status;
            this.message = message;
            this.keepCallback = keepCallback;
        }

        @Override
        public String toString() {
            return "callback " + callbackId + " " + (status == JSUtil.OK ? "OK" : "ERROR") + " " + message
                    + (keepCallback ? " (kept)" : "");
        }
    }

    private final Map<String, StandardFeature> mFeatures = new LinkedHashMap<>();
    private final List<Answer> mAnswers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getAssets().open(PROPERTIES)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    StandardFeature feature = (StandardFeature) Class.forName(parser.getAttributeValue(null, "value"))
                            .getDeclaredConstructor().newInstance();
                    feature.attach(this);
                    mFeatures.put(parser.getAttributeValue(null, "name"), feature);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + PROPERTIES, e);
        }
    }

    /** Runs plus.bridge.exec(feature, action, jsonArgs); answers the action's return value. */
    public Object exec(String feature, String action, String jsonArgs) throws Exception {
        StandardFeature target = mFeatures.get(feature);
        if (target == null) {
            throw new IllegalArgumentException("No feature " + feature);
        }
        JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.isEmpty() ? "[]" : jsonArgs);
        Object result;
        try {
            result = target.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(target, this, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (result != null) {
            System.out.println("return " + result);
        }
        return result;
    }

    /** The callbacks received so far, oldest first. */
    public List<Answer> answers() {
        return mAnswers;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onCallback(String callbackId, int status, Object message, boolean keepCallback) {
        Answer answer = new Answer(callbackId, status, message, keepCallback);
        mAnswers.add(answer);
        System.out.println(answer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (StandardFeature feature : mFeatures.values()) {
            feature.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (StandardFeature feature : mFeatures.values()) {
            feature.onResume();
        }
    }
}
