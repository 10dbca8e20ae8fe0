/*
 * Declares an empty public class with no fields or methods.
 */
package com.tellazo;

public class ImageMes {
}
