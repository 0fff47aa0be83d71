/*
 * Declares one no-argument refresh method with no result.
 */
package com.lorsarix.sms;

public interface Refreshable {
   void refresh();
}
