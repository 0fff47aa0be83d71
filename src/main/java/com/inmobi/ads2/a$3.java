/*
 * When the outer instance's i is set, runs i.a() and then access$2300 on it.
 */
package com.inmobi.ads2;

public final class a$3
  implements Runnable
{
  final a_2 a;

  public a$3(a_2 outer)
  {
    a = outer;
  }
  
  @Override
  public final void run()
  {
    if (a.i != null)
    {
      a.i.a();
      a_2.access$2300(a);
    }
  }
}
