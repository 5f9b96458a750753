/*
 * Plain holder for one DNS choice: an id, a display type and two resolver addresses; toString
 * returns the type.
 */
package com.bratalor.beans;

public class DNSDetails {
    public String id;
    public String dns_type;
    public String dns_ip1;
    public String dns_ip2;

    public DNSDetails(String id, String dns_type, String dns_ip1, String dns_ip2) {
        this.id = id;
        this.dns_type = dns_type;
        this.dns_ip1 = dns_ip1;
        this.dns_ip2 = dns_ip2;
    }

    @Override
    public String toString() {
        return this.dns_type;
    }
}
