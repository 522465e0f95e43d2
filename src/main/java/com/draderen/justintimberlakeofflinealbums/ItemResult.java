package com.draderen.justintimberlakeofflinealbums;

/**
 * How a prompt about an item was closed.
 */
public enum ItemResult {
	OK, CANCEL
}
