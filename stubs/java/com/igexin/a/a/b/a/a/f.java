// Stand-in for a type of the Getui push SDK (not served), with only what i.java uses.
package com.igexin.a.a.b.a.a;

import android.os.Handler;

public class f {
    public Handler m;

    public void i() {
    }

    static void access$13300(f owner, com.igexin.a.a.b.a.a.m e) {
    }
}
