package cn.com.lorvatix.sdk.hke;

/**
 * Connection abstraction that exposes only a description string.
 */
interface ApiConnection {

    String getDescription();
}
