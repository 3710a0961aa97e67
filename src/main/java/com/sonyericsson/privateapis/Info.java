/*
 * Declares an empty public class with no fields or methods.
 */
package com.sonyericsson.privateapis;

public class Info {

}
