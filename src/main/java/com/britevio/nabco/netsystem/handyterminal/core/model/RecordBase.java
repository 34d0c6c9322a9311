/*
 * Common abstract supertype of the record classes; it declares no members, so subclasses share
 * only the type.
 */
package com.britevio.nabco.netsystem.handyterminal.core.model;

public abstract class RecordBase {
}
