/*
 * A plain mutable holder for one fix's coordinates, accuracy and fix type.
 */
package com.pribevia.qspider.location;

/**
 * One position fix, sent to the location relay.
 */
public class Geolocation {
	public double latitude;
	public double longitude;
	public float accuracy;
	public int fixtype;
}
