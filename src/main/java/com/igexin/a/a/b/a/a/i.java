/*
 * Runs the manager's connection steps on the main looper, chosen by message code. Code 0 connects
 * when no socket is open, 1 clears the teardown flag, and 2 adopts a socket. Code 3 tears down
 * once every part has finished, 4 cancels the timers and then ends or closes the session, and 5
 * reconnects only if everything has already finished.
 */
package com.igexin.a.a.b.a.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.Socket;

class i extends Handler {
   final d a_4;

   public i(d manager) {
      super(Looper.getMainLooper());
      this.a_4 = manager;
   }

   public void handleMessage(Message msg) {
      switch (msg.what) {
         case 0:
            if (!this.a_4.j()) {
               this.a_4.e();
            }
            break;
         case 1:
            this.a_4.k = false;
            break;
         case 2:
            d.access$2400(this.a_4, (Socket)msg.obj);
            break;
         default:
            break;
         case 3:
            if (this.a_4.i()) {
               this.a_4.g();
            }
            break;
         case 4:
            this.a_4.k();
            // After the timers are cancelled, a session with no parts is reported straight to the
            // push core. A session whose parts have all finished is torn down. Otherwise f() stops
            // the parts and closes the socket.
            if (this.a_4.j == null && this.a_4.i == null && this.a_4.h == null) {
               com.igexin.push.core.a.e.a().e(false);
            } else if (this.a_4.i()) {
               this.a_4.g();
            } else {
               this.a_4.f();
            }
            break;
         case 5:
            if (this.a_4.i()) {
               com.igexin.a.a.c.a.b("SocketManager|tcp is already close, auto reconnect immediately ########");
               com.igexin.push.core.a.e.a().e((Boolean)msg.obj);
            } else {
               com.igexin.a.a.c.a.b("SocketManager|auto reconnect will run after tcp close ########");
            }
      }

   }
}
