/*
 * Runnable that calls access$2700 on the outer a_2 instance when run.
 */
package com.inmobi.ads2;

public final class a$2
  implements Runnable
{
  final a_2 a;

  public a$2(a_2 outer)
  {
    a = outer;
  }
  
  @Override
  public final void run()
  {
    a_2.access$2700(a);
  }
}
