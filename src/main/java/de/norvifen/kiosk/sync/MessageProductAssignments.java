/*
 * Declares a class with no fields or methods.
 */
package de.norvifen.kiosk.sync;

public class MessageProductAssignments {
}
