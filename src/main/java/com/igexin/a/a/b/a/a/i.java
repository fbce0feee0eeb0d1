/*
 * Callback bound to an owner f. An exception is logged and a.i() is called; a socket sends an
 * INTERRUPT_SUCCESS message on a.m; an m is forwarded unless n.b() is true.
 */
package com.igexin.a.a.b.a.a;

class i implements com.igexin.a.a.b.a.a.a.c {
    final f a;

    i(f owner) {
        this.a = owner;
    }

    @Override
    public void a(Exception ex) {
        com.igexin.a.a.c.b.a("GS-M|w ex = " + ex.toString());
        this.a.i();
    }

    @Override
    public void a(com.igexin.a.a.b.d socket) {
        this.a.m.sendEmptyMessage(q.INTERRUPT_SUCCESS.ordinal());
    }

    @Override
    public void a(m e) {
        if (!com.igexin.push.util.n.b()) {
            f.access$13300(this.a, e);
        }
    }
}
