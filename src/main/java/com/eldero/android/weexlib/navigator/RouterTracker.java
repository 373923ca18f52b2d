package com.eldero.android.weexlib.navigator;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of open Weex pages, each with its url: WXPageActivity adds itself when created and
 * leaves when destroyed; the navigator pops through it.
 */
public class RouterTracker {

    private static final RouterTracker INSTANCE = new RouterTracker();

    /**
     * The two lists run in parallel: index i in each is the same page. add and remove keep them in
     * step.
     */
    private final List<Activity> mPages = new ArrayList<>();
    private final List<String> mUrls = new ArrayList<>();

    public static RouterTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void add(Activity page, String url) {
        mPages.add(page);
        mUrls.add(url);
    }

    public synchronized void remove(Activity page) {
        int index = mPages.indexOf(page);
        if (index >= 0) {
            mPages.remove(index);
            mUrls.remove(index);
        }
    }

    /** Closes the top page that is not already closing. */
    public synchronized void pop() {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            // A finishing page stays listed until its onDestroy runs, so it is skipped rather than
            // finished twice.
            if (!mPages.get(i).isFinishing()) {
                mPages.get(i).finish();
                return;
            }
        }
    }

    /** Closes the pages above the topmost page showing url; nothing when no page shows it. */
    public synchronized void pop(String url) {
        // lastIndexOf picks the topmost page when the url is open more than once.
        int index = mUrls.lastIndexOf(url);
        if (index < 0) {
            return;
        }
        for (int i = mPages.size() - 1; i > index; i--) {
            // finish only starts closing; each entry goes when that page's onDestroy runs.
            mPages.get(i).finish();
        }
    }

    /** Closes every page. */
    public synchronized void popAll() {
        for (int i = mPages.size() - 1; i >= 0; i--) {
            mPages.get(i).finish();
        }
    }
}
