/*
 * Declares an empty public class with no fields, methods or declared constructors.
 */
package com.sylefen.app;

public class DataBindingTriggerClass {
}
