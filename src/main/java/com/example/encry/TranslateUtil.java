/*
 * Holds stateless static helpers: dp/px conversion based on screen density, a fixed numeric
 * transform from a decimal password to a digit string, byte and megabyte size formatting, and
 * view-index labels.
 */
package com.example.encry;

import android.content.Context;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;

public class TranslateUtil {

    /**
     * dip转px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * px转dip
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 密码加密
     */
    public static String psdEncrypt(String password) {
        BigInteger secretCode = new BigInteger("EA280B59", 16);
        BigInteger psdWord = new BigInteger(password, 10);
        // not() flips every bit of the password, the result is XORed with the fixed key, and
        // longValue keeps the low 64 bits. Only the last eight hex digits of that text are read
        // below, so it needs at least eight.
        String res = Long.toHexString(secretCode.xor(psdWord.not()).longValue());
        // Bytes are read from the right. If res ends in 0a1b2c3d, then h0=61, h1=44, h2=27 and
        // h3=10.
        int h0 = Integer.parseInt(res.substring(res.length() - 2), 16);
        int h1 = Integer.parseInt(res.substring(res.length() - 4, res.length() - 2), 16);
        int h2 = Integer.parseInt(res.substring(res.length() - 6, res.length() - 4), 16);
        int h3 = Integer.parseInt(res.substring(res.length() - 8, res.length() - 6), 16);
        StringBuilder s = new StringBuilder();
        // Bytes are written high to low, each padded to three digits, so the example gives
        // 010027044061. Every result is twelve digits.
        s.append(appendZero(h3));
        s.append(appendZero(h2));
        s.append(appendZero(h1));
        s.append(appendZero(h0));
        return s.toString();
    }

    private static String appendZero(int num) {
        String s = String.valueOf(num);
        switch (s.length()) {
            case 1:
                s = "00" + s;
                break;
            case 2:
                s = "0" + s;
                break;
        }
        return s;
    }

    /**
     * 字节数转MB(保留两位小数)
     */
    public static String getSizeInMB(long length) {
        double sizeInMB = length / 1024.0 / 1024;
        // Going through String.valueOf builds the BigDecimal from the double's decimal text. For
        // example, 1572864 bytes is 1.5, which prints as 1.50.
        BigDecimal bd = new BigDecimal(String.valueOf(sizeInMB));
        BigDecimal bd2 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return String.valueOf(bd2);
    }

    /**
     * MB转GB
     */
    public static String MBToGB(int size) {
        DecimalFormat df = new DecimalFormat("##0.00");
        return df.format(size / 1024f) + "GB";
    }

    /**
     * 根据点sign映射翻译名称
     */
    public static String getPointNameByIndex(int index) {
        switch (index) {
            case 1:
                return "2D矫正前";
            case 2:
                return "3D矫正前";
            case 3:
                return "2D矫正后";
            case 4:
                return "3D矫正后";
            case 5:
                return "3D左";
            case 6:
                return "3D后";
            case 7:
                return "3D右";
            // Any index outside 1 to 7, including zero and negative values, gets the generic
            // label: 9 gives 视角9.
            default:
                return "视角" + index;
        }
    }
}
