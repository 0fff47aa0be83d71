/*
 * Runnable that passes its stored string to access$2600 only if the commons a_2.c check accepts
 * it.
 */
package com.inmobi.ads2;

final class a$4
  implements Runnable
{
  final a_2 b;
  final String a;

  a$4(a_2 outer, String value)
  {
    b = outer;
    a = value;
  }
  
  @Override
  public final void run()
  {
    if (com.inmobi.commons.core.f.a_2.c(a))
    {
      a_2.access$2600(b, a);
    }
  }
}
