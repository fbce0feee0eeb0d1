// Stand-in for a type of the Getui push SDK (not served), with only what i.java uses.
package com.igexin.a.a.b.a.a.a;

public interface c {
    void a(Exception ex);

    void a(com.igexin.a.a.b.d socket);

    void a(com.igexin.a.a.b.a.a.m e);
}
