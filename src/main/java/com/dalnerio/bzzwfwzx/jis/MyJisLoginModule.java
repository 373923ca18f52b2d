/*
 * Forwards login info to JISPlugin.onLoginWithInfo; update and logout do nothing.
 */
package com.dalnerio.bzzwfwzx.jis;

import com.eldero.android.weexlib.jislogin.JisLoginModule;

public class MyJisLoginModule extends JisLoginModule {
    @Override
    public void loginWithInfo(String userInfo) {
        JISPlugin.onLoginWithInfo(userInfo);
    }

    @Override
    public void updateWithInfo(String userInfo) {

    }

    @Override
    public void logout() {

    }
}
