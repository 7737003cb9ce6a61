/*
 * Declares an empty class with no fields or behaviour.
 */
package de.norvifen.kiosk.sync;

public class ContentProductAssignments {}
