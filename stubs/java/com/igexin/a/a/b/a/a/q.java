// Stand-in for a type of the Getui push SDK (not served), with only what i.java uses.
package com.igexin.a.a.b.a.a;

public enum q {
    INTERRUPT_SUCCESS
}
