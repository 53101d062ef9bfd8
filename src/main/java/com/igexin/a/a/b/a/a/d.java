/*
 * Keeps one process-wide socket session, reached through a(). When a socket arrives as message 2,
 * objects built on its input and output streams are handed to the scheduler from
 * com.igexin.a.a.b.c.c(). Outgoing tasks are queued in c_3 under lock a_4. Timed tasks are held in
 * list d, sorted by comparator p, and a single alarm is set for them; a(String) checks them when
 * that alarm fires. Connect, disconnect and teardown are posted as message codes to handler n on
 * the main looper, so the public calls b, c, d and a(boolean) only post a message.
 */
package com.igexin.a.a.b.a.a;

import android.os.Message;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class d {
   /**
    * Created lazily by the synchronized a(). m guards list d and the alarm delay o.
    */
   private static d l;
   private static final Object m = new Object();
   j h;
   l i;
   c j;
   public Lock a_4;
   public Condition b;
   public ConcurrentLinkedQueue c_3;
   public List d;
   private final Comparator p;
   /**
    * Delay in milliseconds to the next alarm. It comes from the head task's y, in seconds, or from
    * the smallest D.b result.
    */
   private long o;
   /**
    * Set when teardown through g() starts, so that teardown runs once; message 1 clears it.
    */
   boolean k;
   private Socket g;
   private com.igexin.a.a.b.d f;
   private com.igexin.a.a.b.b e_3;
   i n;

   private d() {
      this.a_4 = new ReentrantLock();
      this.b = this.a_4.newCondition();
      this.c_3 = new ConcurrentLinkedQueue();
      this.d = new ArrayList();
      this.p = new h(this);
      this.n = new i(this);
   }

   public static synchronized d a() {
      if (l == null) {
         l = new d();
      }
      return l;
   }

   private void a(Socket socket) {
      try {
         // If j.g() returns true, the socket is ignored and neither stream is opened.
         if (this.j.g()) {
            return;
         }

         this.g = socket;
         this.f = new com.igexin.a.a.b.d();
         this.b(socket);
         this.c(socket);
      } catch (Exception exception) {
         com.igexin.a.a.c.a.b("2.8SocketManager|" + exception.toString());
         // A failure opening either stream posts a disconnect (message 4) instead of leaving a
         // half-built session.
         this.b();
      }

   }

   private void b(k task) {
      // Only tasks with a positive y and a non-null D are timed; any other task goes straight to
      // o().
      if (task.y > 0L && task.D != null) {
         long time = System.currentTimeMillis();
         task.b(time);
         synchronized(m) {
            this.d.add(task);
            Collections.sort(this.d, this.p);
            // Sorting first makes o follow the task at index 0. For example, a head task with y =
            // 30 gives o = 30000.
            this.o = TimeUnit.SECONDS.toMillis(((k)this.d.get(0)).y);
            // An alarm is set only when the list goes from empty to one task. Later additions rely
            // on the alarm already pending, which a(String) re-arms.
            if (this.o > 0L && this.d.size() == 1) {
               com.igexin.a.a.c.a.b("SocketManager|add : " + task.toString() + " --- " + task.c.getClass().getSimpleName() + " set alarm delay = " + (this.o + com.igexin.a.a.d.e.v));
               com.igexin.a.a.b.c.c().b(this.o + time + com.igexin.a.a.d.e.v);
            }
         }
      } else {
         task.o();
      }

   }

   private void b(Socket socket) throws IOException {
      this.h = new j(new m(socket.getInputStream()), this.e_3, this.f);
      this.h.a(new f(this));
      com.igexin.a.a.b.c.c().a(this.h, true);
   }

   private void c(Socket socket) throws IOException {
      this.i = new l(new n(socket.getOutputStream()), this.e_3, this.f);
      this.i.a(new g(this));
      com.igexin.a.a.b.c.c().a(this.i, true);
   }

   final void e() {
      com.igexin.a.a.c.a.b("SocketManager | tcp is disconnect, wake up, reconnect tcp");
      this.j = new c(new e(this));
      com.igexin.a.a.b.c.c().a(this.j, true);
   }

   /**
    * Calls h() on j, i and h, calls a() on i.j and h.i, then closes the socket. Each step swallows
    * its own exception so the later steps still run.
    */
   final void f() {
      if (this.j != null) {
         this.j.h();
      }

      if (this.i != null) {
         this.i.h();
         if (this.i.j != null) {
            try {
               this.i.j.a();
            } catch (Exception ignored) {
            }
         }
      }

      if (this.h != null) {
         this.h.h();
         if (this.h.i != null) {
            try {
               this.h.i.a();
            } catch (Exception ignored) {
            }
         }
      }

      if (this.g != null) {
         try {
            if (!this.g.isClosed()) {
               this.g.close();
            }
         } catch (Exception ignored) {
         }
      }

   }

   final void g() {
      if (!this.k) {
         this.k = true;
         this.h();
         com.igexin.push.core.a.e.a().b(false);
      }

   }

   /**
    * Unlinks each stream holder before dropping it and leaves every connection field null, which
    * handler case 4 reads as no session.
    */
   private void h() {
      if (this.i != null) {
         this.i.j = null;
         this.i = null;
      }

      if (this.h != null) {
         this.h.i = null;
         this.h = null;
      }

      this.j = null;
      this.g = null;
      this.f = null;
   }

   final boolean i() {
      // A null part counts as finished, so with nothing built this returns true.
      return (this.j == null || this.j.e) && (this.h == null || this.h.e) && (this.i == null || this.i.e);
   }

   final boolean j() {
      return this.g != null && !this.g.isClosed();
   }

   final void k() {
      // Cancels the pending alarm, then passes every timed task and every queued task to o() and
      // empties both collections. The queue is read through the singleton l.
      com.igexin.a.a.b.c.c().f();
      com.igexin.a.a.c.a.b("SocketManager|cancel alrm +++");
      synchronized(m) {
         if (!this.d.isEmpty()) {
            Iterator iterator = this.d.iterator();

            while(iterator.hasNext()) {
               k timerTask = (k)iterator.next();
               timerTask.o();
            }

            this.d.clear();
         }
      }

      if (!l.c_3.isEmpty()) {
         Iterator iterator = l.c_3.iterator();

         while(iterator.hasNext()) {
            k pendingTask = (k)iterator.next();
            pendingTask.o();
         }

         l.c_3.clear();
      }

   }

   public void a(k task) {
      try {
         this.a_4.lock();
         this.c_3.offer(task);
         // The task is offered and b is signalled while a_4 is held, so a thread waiting on b
         // wakes with the task already queued.
         this.b.signalAll();
      } catch (Exception exception) {
         com.igexin.a.a.c.a.b("SocketManager|add socket task : " + exception.toString());
      } finally {
         try {
            this.a_4.unlock();
         } catch (Exception ignored) {
         }

      }

   }

   public void a(com.igexin.a.a.b.b listener) {
      this.e_3 = listener;
      if (this.h != null) {
         this.h.j = listener;
      }

      if (this.i != null) {
         this.i.i = listener;
      }

   }

   /**
    * Runs when the alarm fires. The first task whose D.a returns true is removed, passed to D.a,
    * and triggers a disconnect. Otherwise, while o is not negative, o is lowered to the smallest
    * D.b delay; for example, o = 30000 with delays of 20000 and 45000 ends at 20000.
    */
   public void a(String timerClass) {
      long time = System.currentTimeMillis();
      synchronized(m) {
         com.igexin.a.a.c.a.b("2.8SocketManager|class : " + timerClass + " arrive---");
         boolean timeout = false;
         Iterator iterator = this.d.iterator();

         while(iterator.hasNext()) {
            k timerTask = (k)iterator.next();
            if (!timerTask.D.a(time, timerTask)) {
               long delay = timerTask.D.b(time, timerTask);
               if (this.o >= 0L && this.o <= delay) {
                  continue;
               }

               this.o = delay;
            } else {
               timerTask.o();
               timerTask.D.a(timerTask);
               timeout = true;
               iterator.remove();
               break;
            }
         }

         com.igexin.a.a.b.c.c().f();
         if (timeout) {
            com.igexin.a.a.c.a.b("2.8SocketManager|remove timer task, time out");
            this.d();
         } else {
            k nextTimerTask;
            // With no timeout, the head task is passed to o(), submitted through a(k) and removed,
            // even though its D.a returned false.
            if (this.d.size() > 0) {
               nextTimerTask = (k)this.d.get(0);
               nextTimerTask.o();
               com.igexin.a.a.b.c.c().a(nextTimerTask);
               this.d.remove(nextTimerTask);
               com.igexin.a.a.c.a.b("2.8SocketManager|remove : " + nextTimerTask.toString() + " -- " + nextTimerTask.c.getClass().getSimpleName());
            }

            int size = this.d.size();
            com.igexin.a.a.c.a.b("2.8SocketManagerremove timer task, timerTask size = " + size);
            if (size > 0 && this.o > 0L) {
               com.igexin.a.a.c.a.b("SocketManager|time task list not empty, set alarm delay = " + this.o);
               // The alarm is set o ms plus e.v after the time read on entry.
               com.igexin.a.a.b.c.c().b(this.o + time + com.igexin.a.a.d.e.v);
            }
         }

      }
   }

   public synchronized void a(boolean asyn) {
      Message msg = Message.obtain();
      // Message 5 carries the flag boxed as a Boolean, and the handler passes it on when it
      // reconnects.
      msg.obj = asyn;
      msg.what = 5;
      this.n.sendMessage(msg);
   }

   public synchronized void b() {
      this.n.sendEmptyMessage(4);
   }

   public void c() {
      this.n.sendEmptyMessage(0);
   }

   public synchronized void d() {
      com.igexin.a.a.c.a.b("SocketManager|alarm timeout, disconnect tcp #########");
      // Posts the same message 4 as b(); d() only adds its own log line.
      this.n.sendEmptyMessage(4);
   }

   // Entry points for the callback and handler classes into the private task and socket handling
   static void access$2300(d manager, k task) {
      manager.b(task);
   }

   static void access$2400(d manager, Socket socket) {
      manager.a(socket);
   }
}
