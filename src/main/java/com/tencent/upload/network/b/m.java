/*
 * A Runnable that logs a session error with the session id and socket status. It then calls
 * session a with the stored request, that status and the message "NDK Network Error".
 */
package com.tencent.upload.network.b;

final class m implements Runnable {
    private com.tencent.upload.network.base.d b;
    private h c;
    private int a;

    m(h session, int socketStatus, com.tencent.upload.network.base.d request) {
        this.c = session;
        this.a = socketStatus;
        this.b = request;
    }

    @Override
    public final void run() {
        com.tencent.upload.common.a_2.a_3.c(this.c.j(), "Session Error. sid=" + this.c.o + " socket_status=" + this.a);
        this.c.a(this.b, this.a, "NDK Network Error");
    }
}
