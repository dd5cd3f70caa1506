/*
 * Key for one 10-degree tile, compared by its two corner values and written out as the tile's
 * asset file name.
 */
package com.jalnenor.airport;

/**
 * Defines a 10-degree square tile by the latitude and longitude
 */
class TileKey {
    public int latTile;
    public int lonTile;

    public TileKey(int latTile, int lonTile) {
        this.latTile = latTile;
        this.lonTile = lonTile;
    }

    public TileKey() {
    }

    @Override
    public boolean equals(Object o) {
        TileKey other = (TileKey) o;
        return other.latTile == this.latTile && other.lonTile == this.lonTile;
    }

    @Override
    public String toString() {
        // A sign is always written, so 50 and -110 give "+50-110" and zero gives "+0".
        return (latTile < 0 ? latTile + "" : "+" + latTile) +
                (lonTile < 0 ? lonTile + "" : "+" + lonTile);
    }
}
