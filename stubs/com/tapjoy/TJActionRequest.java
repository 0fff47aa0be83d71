// Stand-in for the Tapjoy SDK TJActionRequest.
package com.tapjoy;

public interface TJActionRequest {
}
