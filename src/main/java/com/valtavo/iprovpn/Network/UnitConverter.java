/*
 * Contract for converting a rate in bytes per second into another unit.
 */
package com.valtavo.iprovpn.Network;

public interface UnitConverter  {
    double convert(double xbps);
}
