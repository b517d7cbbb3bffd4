/*
 * Declares an empty class with no fields or methods.
 */
package veltavia;

public class PositionJob {
}
