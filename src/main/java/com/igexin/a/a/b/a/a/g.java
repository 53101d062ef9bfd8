/*
 * Relays callbacks from the output-stream object to the manager: tasks go to its timing list,
 * completion posts message 3, and a write error requests a disconnect.
 */
package com.igexin.a.a.b.a.a;

class g implements com.igexin.a.a.b.a.a.a.c {
   final d a_4;

   g(d manager) {
      this.a_4 = manager;
   }

   public void a(k task) {
      d.access$2300(this.a_4, task);
   }

   public void a(com.igexin.a.a.b.e socketConfig) {
      this.a_4.n.sendEmptyMessage(3);
   }

   public void a(Exception exception) {
      com.igexin.a.a.c.a.b("SocketManager|write exception : " + exception.toString());
      this.a_4.b();
   }
}
