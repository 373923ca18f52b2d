/*
 * Selects the service environment; native code receives the ordinal, so the declaration order
 * matters.
 */
package cn.com.lorvatix.sdk.hke;

public enum  HKEServiceType {
    PRODUCT,
    TEST,
    DEBUG
}
