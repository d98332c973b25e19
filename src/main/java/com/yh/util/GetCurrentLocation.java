/*
 * An empty public class with no fields or methods.
 */
package com.yh.util;

public class GetCurrentLocation{
}
