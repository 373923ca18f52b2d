/*
 * Holds the SDK's shared enumerations for key usage, signature format, certificate algorithm and
 * hash, plus a table from int error codes to Chinese messages shown to users. Each enum constant
 * carries a fixed int code that is read through code(). Because code() reads that field and not
 * ordinal(), reordering the constants leaves the codes unchanged. CERT alone adds a factory that
 * picks a constant from an algorithm name and a key size.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.util.SparseArray;

public final class Constants {
  public enum KEY_USAGE {
    /**
     * 无用途
     */
    USAGE_NONE(0),
    /**
     * 签名
     */
    USAGE_SIGN(1),
    /**
     * 加密
     */
    USAGE_ENCRYPT(2),
    /**
     * 签名+加密
     */
    USAGE_SIGN_AND_ENCRYPT(3);
    /**
     * The fixed integer given to each constant. It matches the ordinal today, but only this field
     * is returned by code().
     */
    private final int code;

    KEY_USAGE(int code) {
      this.code = code;
    }

    /**
     * 取值
     *
     * @return int
     */
    public int code() {
      return code;
    }
  }

  public enum SIGN_FORMAT {
    /**
     * PKCS1
     */
    PKCS1(0),
    /**
     * PKCS7(附加原文)
     */
    PKCS7_A(1),
    /**
     * PKCS7(分离原文)
     */
    PKCS7_D(2);

    private final int code;

    SIGN_FORMAT(int code) {
      this.code = code;
    }

    /**
     * 取值
     *
     * @return int
     */
    public int code() {
      return code;
    }
  }

  public enum CERT {
    /**
     * 1024
     */
    RSA1024(0),
    /**
     * 2048
     */
    RSA2048(1),
    /**
     * SM2
     */
    SM2(2);

    private final int code;

    CERT(int code) {
      this.code = code;
    }

    /**
     * 获取算法
     */
    public static CERT getCert(String algorithm, int keySize) {
      // Matching ignores case, and for SM2 the key size is ignored. For example, getCert("sm2", 0)
      // returns SM2, getCert("RSA", 2048) returns RSA2048 with code 1, and getCert("RSA", 4096)
      // falls through to the exception. A null algorithm throws NullPointerException here, before
      // any check.
      if (algorithm.equalsIgnoreCase("SM2")) {
        return CERT.SM2;
      } else if (algorithm.equalsIgnoreCase("RSA")) {
        if (keySize == 1024) {
          return CERT.RSA1024;
        } else if (keySize == 2048) {
          return CERT.RSA2048;
        }
      }
      // Reached for any name other than SM2 or RSA, and for RSA sizes other than 1024 and 2048.
      // The message carries both inputs.
      throw new IllegalArgumentException(
          "Illegal algorithm " + algorithm + " " + keySize);
    }

    /**
     * 取值
     *
     * @return int
     */
    public int code() {
      return code;
    }
  }

  public enum HASH {
    /**
     * SHA1
     */
    SHA1(0),
    /**
     * SHA256
     */
    SHA256(1),
    /**
     * SM3
     */
    SM3(2);

    private final int code;

    HASH(int code) {
      this.code = code;
    }

    /**
     * 取值
     *
     * @return int
     */
    public int code() {
      return code;
    }
  }

  /**
   * 错误码对应的错误信息
   */
  private static final SparseArray<String> ERROR_MESSAGES = new SparseArray<String>();

  static {
    // SparseArray keys by primitive int without boxing. Each code below is put only once, so no
    // entry overwrites another, and get on a code not listed returns null.
    ERROR_MESSAGES.put(-1, "内部错误");
    ERROR_MESSAGES.put(268500993, "参数错误");
    ERROR_MESSAGES.put(268500994, "非法的响应数据");
    ERROR_MESSAGES.put(268500995, "未授权认证");
    ERROR_MESSAGES.put(268500996, "认证Session已过期");
    ERROR_MESSAGES.put(268500998, "已下载证书, 不允许重复下载");
    ERROR_MESSAGES.put(
        268500999, "服务器随机数签名验签失败");
    ERROR_MESSAGES.put(268566529, "请求公钥签名失败");
    ERROR_MESSAGES.put(268501000, "APP内部错误, " +
        "请重新启动应用后操作");
    ERROR_MESSAGES.put(
        268501001, "签名报文格式非法");
    ERROR_MESSAGES.put(268501003, "证书已过期, 请重新下载");
    ERROR_MESSAGES.put(268501004, "密码输入错误");
    ERROR_MESSAGES.put(268501005, "密码锁死");
    ERROR_MESSAGES.put(268501006, "需要使用密码");
    ERROR_MESSAGES.put(268566530, "请求公钥获取失败");
    ERROR_MESSAGES.put(268566531, "P10生成失败");
    ERROR_MESSAGES.put(268566532, "导入证书失败");
    ERROR_MESSAGES.put(268566533, "签名操作失败");
    ERROR_MESSAGES.put(268566534, "当前不存在证书");
    ERROR_MESSAGES.put(268566535, "指定的证书不存在");
    ERROR_MESSAGES.put(268566536, "解析本地证书失败");
    ERROR_MESSAGES.put(268632065, "网络连接失败");
    ERROR_MESSAGES.put(268632066, "SSL连接失败");
    ERROR_MESSAGES.put(268632067,
        "SSL连接验证服务器证书失败");
    ERROR_MESSAGES.put(268632068,
        "发送网络数据失败");
    ERROR_MESSAGES.put(268632069,
        "读取网络数据失败");

    ERROR_MESSAGES.put(823110, "InstanceID不匹配");
    ERROR_MESSAGES.put(823013, "身份认证失败,姓名与身份证号不匹配");
    ERROR_MESSAGES.put(823103, "查不到对应的APP");
    ERROR_MESSAGES.put(823149,
        "查不到手机对应的验证码，此用户可能未通过机构接口提交信息并发送验证码");

  }
}
