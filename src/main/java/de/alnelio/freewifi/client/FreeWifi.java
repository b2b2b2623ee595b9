/*
 * Holds one wireless network as sent to and read from the server. Simple XML fills the fields from
 * reply elements, each optional, and Client.postFreeWifi reads the getters to build its form
 * fields. The BSSID is kept as a number rather than colon text. equals and hashCode cover every
 * field but id, so two records for the same network with different server ids compare equal.
 */
package de.alnelio.freewifi.client;

import java.util.Date;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class FreeWifi {

	/**
	 * All elements are optional: a missing one leaves 0 or null.
	 */
	@Element(required=false)
	private long id;
	
	@Element(required=false)
	private Date created;
	
	@Element(required=false)
	private Date updated;
	
	/**
	 * Holds the MAC address as a number; its 48 bits fit in a long.
	 */
	@Element(required=false)
	private long bssid;
	
	@Element(required=false)
	private String ssid;
	
	@Element(required=false)
	private String capabilities;
	
	@Element(required=false)
	private String passwd;
	
	@Element(required=false)
	private double lat;
	
	@Element(required=false)
	private double lon;
	
	@Element(required=false)
	private int status;

	/**
	 * Used by Persister to create instances while reading replies.
	 */
	public FreeWifi() {
		super();
	}
	
	/**
	 * Strips the colons and reads the rest as hex, so 0a:1b:2c:3d:4e:5f becomes 0x0a1b2c3d4e5f,
	 * and text that is not hex throws NumberFormatException. Location stays 0,0, which
	 * SubmitThread treats as not yet known.
	 */
	public FreeWifi(String ssid, String bssid, String capabilities, int status) {
		this.ssid = ssid;
		this.bssid = Long.valueOf(bssid.replaceAll(":", ""), 16);
		this.capabilities = capabilities;
		this.status = status;
	}

	/**
	 * Sets every field but id and created, which are left unset here.
	 */
	public FreeWifi(String ssid, long bssid, String capabilities, String passwd, double lat,
			double lon, int status, Date updated) {
		super();
		this.ssid = ssid;
		this.bssid = bssid;
		this.capabilities = capabilities;
		this.passwd = passwd;
		this.lat = lat;
		this.lon = lon;
		this.status = status;
		this.updated = updated;
	}
	
	public long getBssid() {
		return bssid;
	}

	public void setBssid(long bssid) {
		this.bssid = bssid;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	@Override
	public String toString() {
		return "FreeWifi [id=" + id + ", created=" + created + ", updated="
				+ updated + ", bssid=" + bssid + ", ssid=" + ssid
				+ ", capabilities=" + capabilities + ", passwd=" + passwd
				+ ", lat=" + lat + ", lon=" + lon + ", status=" + status + "]";
	}
	
	/**
	 * Mixes the same fields as equals, so the two must change together. Longs and double bit
	 * patterns are folded by xoring their high and low halves.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (bssid ^ (bssid >>> 32));
		result = prime * result
				+ ((capabilities == null) ? 0 : capabilities.hashCode());
		result = prime * result + ((created == null) ? 0 : created.hashCode());
		long temp;
		temp = Double.doubleToLongBits(lat);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(lon);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result + ((passwd == null) ? 0 : passwd.hashCode());
		result = prime * result + ((ssid == null) ? 0 : ssid.hashCode());
		result = prime * result + status;
		result = prime * result + ((updated != null)? updated.hashCode() : 0);
		return result;
	}

	/**
	 * Needs the exact same class. Doubles are compared by bit pattern, so 0.0 and -0.0 differ
	 * while NaN equals NaN, matching hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FreeWifi other = (FreeWifi) obj;
		if (bssid != other.bssid)
			return false;
		if (capabilities == null) {
			if (other.capabilities != null)
				return false;
		} else if (!capabilities.equals(other.capabilities))
			return false;
		if (created == null) {
			if (other.created != null)
				return false;
		} else if (!created.equals(other.created))
			return false;
		if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
			return false;
		if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(other.lon))
			return false;
		if (passwd == null) {
			if (other.passwd != null)
				return false;
		} else if (!passwd.equals(other.passwd))
			return false;
		if (ssid == null) {
			if (other.ssid != null)
				return false;
		} else if (!ssid.equals(other.ssid))
			return false;
		if (status != other.status)
			return false;
		if (updated == null) {
			if (other.updated != null)
				return false;
		} else if (!updated.equals(other.updated))
			return false;
		return true;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
