/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.calletro.ocvpnaio;

public abstract class ReservedClassJ {
}
