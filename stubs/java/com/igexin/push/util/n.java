// Stand-in for a type of the Getui push SDK (not served), with only what i.java uses.
package com.igexin.push.util;

public class n {
    public static boolean b() {
        return false;
    }
}
