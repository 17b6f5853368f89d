/*
 * Declares an empty public class with no fields or methods.
 */
package us.ba3.me;

public class CoordinateBounds
{
}
