/*
 * Subclasses the JPush common service without adding behavior.
 */
package com.dalnerio.bzzwfwzx.jpush;

import cn.jpush.android.service.JCommonService;

public class MyJPushCommonService extends JCommonService {

}
