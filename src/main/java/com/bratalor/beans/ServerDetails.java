/*
 * Serializable server entry with display fields and selection flags, which lets it travel between
 * screens as an Intent extra.
 */
package com.bratalor.beans;

import java.io.Serializable;
import java.util.Objects;

public class ServerDetails implements Serializable {
    public String id;
    public int image;
    public int ping_ms;
    public String name;
    public String ipAddress;
    public boolean is_selected = false;
    public boolean is_connected = false;
    public boolean should_remove_padding = false;
    public boolean is_server_selected;
    public String location_for_image;

    /**
     * Equality and hashCode use only ipAddress, so entries with the same address but different
     * names or pings count as equal. Two entries with null addresses are also equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServerDetails that = (ServerDetails) o;
        return Objects.equals(ipAddress, that.ipAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ipAddress);
    }

    @Override
    public String toString() {
        return "name===   " + name + "   ip===  " + ipAddress;
    }
}
