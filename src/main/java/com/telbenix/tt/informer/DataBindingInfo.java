/*
 * An empty public class with no fields or methods.
 */
package com.telbenix.tt.informer;

public class DataBindingInfo {
}
