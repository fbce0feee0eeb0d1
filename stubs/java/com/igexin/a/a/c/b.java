// Stand-in for a type of the Getui push SDK (not served), with only what i.java uses: its log.
package com.igexin.a.a.c;

public class b {
    public static void a(String message) {
    }
}
