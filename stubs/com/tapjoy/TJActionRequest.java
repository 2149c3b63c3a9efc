/*
 * Stand-in for the Tapjoy SDK's TJActionRequest (not served on Maven Central): a purchase or
 * reward request from placement content. The stand-in's content makes none.
 */
package com.tapjoy;

public interface TJActionRequest {
}
