/*
 * Shows native dialogs, pickers, a loading indicator and toasts for Weex JavaScript, and reports
 * the user's choice back through ElderoCallback. Each dialog method parses its options with
 * org.json using opt getters, so missing keys become empty strings, 0 or null. Any JSON array is
 * converted to a String[], then a JmDialog, JmBottomSheetDialog or JmWheelDialog is built whose
 * click listener calls one of the two private success helpers. Those helpers wrap the clicked
 * index as "buttonIndex", and the three-argument form also adds the text as "value". Malformed
 * JSON is only logged, so no dialog appears and no callback fires.
 */
package com.eldero.android.weexlib.notification;

import android.content.Context;

import com.eldero.android.complat.utils.ToastUtils;
import com.eldero.android.complat.widget.dialog.JmBottomSheetDialog;
import com.eldero.android.complat.widget.dialog.JmDialog;
import com.eldero.android.complat.widget.dialog.JmWheelDialog;
import com.eldero.android.utils.ElderoCallback;
import com.eldero.android.utils.LoadingUtils;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName NotificationModule
 * @Description 自定义的插件模块类
 **/
public class NotificationModule extends WXModule {

    /**
     * One-button alert that reports the button index without a value. A null context returns with
     * no callback.
     */
    @JSMethod
    public void alert(String options, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }

        try {
            JSONObject option = new JSONObject(options);
            String message = option.optString("message");
            String title = option.optString("title");
            String buttonName = option.optString("buttonName");

            // optString gives "" for absent keys, so a missing buttonName yields an empty button
            // label rather than an exception.
            JmDialog alertDialog = new JmDialog.Builder(mWXSDKInstance.getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(buttonName, (which, dialog, content) -> success(which, callback))
                    .create(false);
            alertDialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two or more labels give a negative button with label 0 and a positive button with label 1;
     * labels after the second are ignored. One label gives a single positive button. A missing or
     * empty buttonLabels array shows nothing and the callback never fires.
     */
    @JSMethod
    public void confirm(String options, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }

        try {
            JSONObject option = new JSONObject(options);
            String message = option.optString("message");
            String title = option.optString("title");
            JSONArray buttonLabels = option.optJSONArray("buttonLabels");

            // Stays null for a missing or empty array, which makes both branches below skip.
            // optString turns non-string entries into their string form.
            String[] buttonLabel = null;
            if (buttonLabels != null && buttonLabels.length() > 0) {
                buttonLabel = new String[buttonLabels.length()];
                for (int i = 0; i < buttonLabels.length(); i++) {
                    buttonLabel[i] = buttonLabels.optString(i);
                }
            }

            // For example, ["Cancel","OK"] puts "Cancel" on the negative button and "OK" on the
            // positive one. Both report buttonIndex and the dialog's content.
            if (buttonLabel != null && buttonLabel.length >= 2) {
                JmDialog confirmDialog = new JmDialog.Builder(mWXSDKInstance.getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setNegativeButton(buttonLabel[0], (which, dialog, content) -> success(which, content, callback))
                        .setPositiveButton(buttonLabel[1], (which, dialog, content) -> success(which, content, callback))
                        .create(false);
                confirmDialog.show();
            } else if (buttonLabel != null && buttonLabel.length == 1) {
                // The single-label confirm reports only buttonIndex, unlike the two-button case,
                // which also passes content as value.
                JmDialog confirmDialog = new JmDialog.Builder(mWXSDKInstance.getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(buttonLabel[0], (which, dialog, content) -> success(which, callback))
                        .create(false);
                confirmDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like confirm but adds an input field. Both branches, including the single-button one,
     * report the entered text as value.
     */
    @JSMethod
    public void prompt(String options, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }

        try {
            JSONObject option = new JSONObject(options);
            String message = option.optString("message");
            String title = option.optString("title");
            JSONArray buttonLabels = option.optJSONArray("buttonLabels");

            String[] buttonLabel = null;
            if (buttonLabels != null && buttonLabels.length() > 0) {
                buttonLabel = new String[buttonLabels.length()];
                for (int i = 0; i < buttonLabels.length(); i++) {
                    buttonLabel[i] = buttonLabels.optString(i);
                }
            }

            // Label selection matches confirm: index 0 goes on the negative button when there are
            // at least two labels, otherwise on the only positive button.
            if (buttonLabel != null && buttonLabel.length >= 2) {
                JmDialog promptDialog = new JmDialog.Builder(mWXSDKInstance.getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setEditText()
                        .setNegativeButton(buttonLabel[0], (which, dialog, content) -> success(which, content, callback))
                        .setPositiveButton(buttonLabel[1], (which, dialog, content) -> success(which, content, callback))
                        .create(false);
                promptDialog.show();
            } else if (buttonLabel != null && buttonLabel.length == 1) {
                JmDialog promptDialog = new JmDialog.Builder(mWXSDKInstance.getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setEditText()
                        .setPositiveButton(buttonLabel[0], (which, dialog, content) -> success(which, content, callback))
                        .create(false);
                promptDialog.show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bottom sheet of items from otherButtons. The clicked item's index is reported as buttonIndex
     * with no value.
     */
    @JSMethod
    public void actionSheet(String options, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }

        try {
            JSONObject option = new JSONObject(options);
            String title = option.optString("title");
            String cancelButton = option.optString("cancelButton");
            JSONArray otherButtons = option.optJSONArray("otherButtons");

            String[] otherButton = null;
            if (otherButtons != null && otherButtons.length() > 0) {
                otherButton = new String[otherButtons.length()];
                for (int i = 0; i < otherButtons.length(); i++) {
                    otherButton[i] = otherButtons.optString(i);
                }
            }

            // otherButton is null when otherButtons is missing or empty, and it is passed to
            // addItems as is.
            JmBottomSheetDialog sheetDialog = new JmBottomSheetDialog.Builder(mWXSDKInstance.getContext())
                    .setTitle(title)
                    .addItems(otherButton)
                    .setItemClickListener((dialog, which) -> success(which, callback))
                    .create();
            sheetDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * index defaults to 0 through optInt and sets the initially selected row. The chosen position
     * is reported under the same buttonIndex key the dialogs use.
     */
    @JSMethod
    public void showPicker(String options, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }

        try {
            JSONObject option = new JSONObject(options);
            String title = option.optString("title");
            int index = option.optInt("index");
            JSONArray data = option.optJSONArray("data");

            String[] datas = null;
            if (data != null && data.length() > 0) {
                datas = new String[data.length()];
                for (int i = 0; i < data.length(); i++) {
                    datas[i] = data.optString(i);
                }
            }

            JmWheelDialog pickerDialog = new JmWheelDialog.Builder(mWXSDKInstance.getContext())
                    .setTitle(title)
                    .setCurrentItem(index)
                    .addItems(datas)
                    .setItemClickListener((dialog, position) -> success(position, callback))
                    .create();
            pickerDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JSMethod
    public void showPreloader(String text, final JSCallback callback) {
        Context context = mWXSDKInstance.getContext();
        if (context == null) {
            return;
        }
        // The indicator stays up until hidePreloader calls LoadingUtils.cancel. The callback is
        // answered at once with an empty success message.
        LoadingUtils.show(mWXSDKInstance.getContext(), text);

        if (callback != null) {
            callback.invoke(ElderoCallback.success(""));
        }
    }

    @JSMethod
    public void hidePreloader(final JSCallback callback) {
        // Unlike the other methods, this one does not check the context before acting.
        LoadingUtils.cancel();
        if (callback != null) {
            callback.invoke(ElderoCallback.success(""));
        }
    }

    @JSMethod
    public void toast(String string, final JSCallback callback) {
        // The callback gets an empty success message right after the toast is requested, not when
        // it disappears.
        ToastUtils.showShort(string);
        if (callback != null) {
            callback.invoke(ElderoCallback.success(""));
        }
    }

    /**
     * Reply for choices that collect no text. For example, tapping item 1 sends {buttonIndex: 1}
     * with an empty info string.
     */
    private void success(int index, JSCallback callback) {
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("buttonIndex", index);
        if (callback != null) {
            callback.invoke(ElderoCallback.success(resultData, ""));
        }
    }

    /**
     * For example, a prompt answered with "abc" on button 1 sends {buttonIndex: 1, value: "abc"}.
     * The map is built even when callback is null; only the send is skipped.
     */
    private void success(int index, String info, JSCallback callback) {
        Map<String, Object> resultData = new HashMap<>();
        resultData.put("buttonIndex", index);
        resultData.put("value", info);
        if (callback != null) {
            callback.invoke(ElderoCallback.success(resultData, ""));
        }
    }
}
