/*
 * Wrong-password failure with a fixed error code and a remaining-retry counter that stays 0 until
 * it is set.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Keep;

/**
 * 密码错误
 */
@Keep
public class HKEPasswordInvalidException extends HKEException {
    @Keep
    public HKEPasswordInvalidException(String message) {
        super(268501004, message);
    }

    /**
     * Not set by the constructor; whoever builds the exception must set it separately.
     */
    private int leftPasswordRetryTime;

    @Keep

    public int getLeftPasswordRetryIime() {
        return leftPasswordRetryTime;
    }

    @Keep

    public void setLeftPasswordRetryTime(int leftPasswordRetryTime) {
        this.leftPasswordRetryTime = leftPasswordRetryTime;
    }
}
