package com.dalnerio.bzzwfwzx.jpush;

import cn.jpush.android.service.WakedResultReceiver;

/**
 * JPush通道被拉起结果的广播接收类
 */
public class MyWakedResultReceiver extends WakedResultReceiver {

}
