package cn.com.lorvatix.sdk.hke;

/**
 * Connection abstraction that exposes only the fingerprint alias.
 */
interface ApiConnection {

    String fingerprintAlias();
}
