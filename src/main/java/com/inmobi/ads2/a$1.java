/*
 * Runnable that runs e.c(), stops if e.d() returns 0, and otherwise passes its stored request,
 * then request.j, to the outer a_2.
 */
package com.inmobi.ads2;

import com.inmobi.commons.core.f.b_2;
import com.inmobi.commons.core.utilities.b.e;

public final class a$1
  implements Runnable
{
  final a_2 b;
  final b_2 a;

  public a$1(a_2 outer, b_2 request)
  {
    b = outer;
    a = request;
  }
  
  @Override
  public final void run()
  {
    e.c();
    if (e.d() == 0)
    {
      String value = a_2.e;
      return;
    }
    a_2.access$2500(b, a);
    a_2.access$2600(b, a.j);
  }
}
