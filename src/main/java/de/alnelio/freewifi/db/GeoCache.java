package de.alnelio.freewifi.db;

import java.util.Date;

/**
 * Stores a rectangular geo area given by latMin, latMax, lonMin and lonMax together with the count of wifis in the area
 * and a timestamp.
 * A coordinate is inside the geo cache if its longitude lies between lonMin and lonMax and its latitude lies between
 * latMin and latMax.
 */

public class GeoCache {
    
    /**
     * The id stays -1 until setId is called.
     */
    long id = -1;

	double latMin;
	double latMax;
	double lonMin;
	double lonMax;

	int count;		// count of wifis within the geo area of that cache.
    Date since;
    
    /**
	 * @param latMin the lower latitude bound of the area
	 * @param latMax the upper latitude bound
	 * @param lonMin the lower longitude bound
	 * @param lonMax the upper longitude bound
	 * @param since the timestamp stored with this geo cache
     */
    public GeoCache(double latMin, double latMax, double lonMin, double lonMax, Date since) {
        // The count is not set here and stays 0 until setCount is called.
        super();
        this.latMin = latMin;
        this.latMax = latMax;
        this.lonMin = lonMin;
        this.lonMax = lonMax;
        this.since = since;
    }
    
    // Hilfsfunktionen
    
	/**
	 * converts a longitude difference in degrees at a certain latitude into kilometers
	 * @param latitude the latitude at which the difference is measured
	 * @param dLon the longitude difference in degrees
	 * @return the distance in km
	 */
	public static double lonInKm(double latitude, double dLon) {
		// One degree is taken as 111 km and scaled by the cosine of the latitude. For example, 2
		// degrees at latitude 60 gives 2 * 0.5 * 111 = 111 km.
		dLon = dLon * Math.cos(Math.toRadians(latitude)) * 111;
		return dLon;
	}
	
	/**
	 * converts kilometers at a certain latitude into a longitude difference in degrees
	 * @param latitude the latitude at which the distance is measured
	 * @param km this number of kilometers need to be calculated into degrees
	 * @return the longitude difference in degrees
	 */
	public static double kmInLon(double latitude, double km) {
		// This is the inverse of lonInKm. Near the poles the cosine approaches zero, so the result
		// grows very large.
		km = km / (Math.cos(Math.toRadians(latitude)) * 111);
		return km;
	}
	
	
/**
	 * calculates for kilometers the number of degrees of latitude
	 * @param km this number of kilometers need to be calculated into degrees
	 * @return the latitude difference in degrees
	 */
	public static double kmInLat(double km) {
		// For example, 5.55 km gives 0.05 degrees. Unlike longitude, this does not depend on the
		// latitude.
		return km / 111.0;
	}
	
	
	/**
	 * converts a number of degrees of latitude to km
	 * @param deg the number of degrees
	 * @return the distance in km
	 */
	public static double latInKm(double deg) {
		return deg * 111.0;
	}
    
    public double getDistanceToBorder(double lat, double lon) {
        // The bounds are strict, so a point on the border or outside the area gets 0.
        if (lat > latMin && lat < latMax &&
            lon > lonMin && lon < lonMax) {
            double latMinDist = Math.min(Math.abs(lat-latMin),Math.abs(latMax-lat));
            double lonMinDist = Math.min(Math.abs(lon-lonMin),Math.abs(lonMax-lon)); 
            // The result is the nearer of the latitude and longitude borders. The longitude
            // distance is scaled at the point's own latitude.
            double distanceToBorder = Math.min(latInKm(latMinDist),lonInKm(lat, lonMinDist));
            return distanceToBorder;
        } else
            return 0.0;
    }
    
    public double getMaxDistance() {
        double dLat = Math.abs(latMax-latMin);
        double dLon = Math.abs(lonMax-lonMin); 
        // The longitude width is scaled at the centre latitude. For example, 1 degree of latitude
        // by 2 degrees of longitude centred at 60 gives max(111, 111) = 111 km.
        double maxDist = Math.max(latInKm(dLat),lonInKm(getLatCentro(), dLon));
        return maxDist;
    }
    
	public double getLatCentro() {
		return (latMin + latMax) / 2;
	}


	public double getLonCentro() {
		return (lonMin + lonMax) / 2;
	}


	public double getLatMin() {
		return latMin;
	}


	public void setLatMin(double latMin) {
		this.latMin = latMin;
	}


	public double getLatMax() {
		return latMax;
	}


	public void setLatMax(double latMax) {
		this.latMax = latMax;
	}


	public double getLonMin() {
		return lonMin;
	}


	public void setLonMin(double lonMin) {
		this.lonMin = lonMin;
	}


	public double getLonMax() {
		return lonMax;
	}


	public void setLonMax(double lonMax) {
		this.lonMax = lonMax;
	}


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getSince() {
        return since;
    }

    public void setSince(Date since) {
        this.since = since;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(latMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(latMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lonMax);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lonMin);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((since == null) ? 0 : since.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        GeoCache other = (GeoCache) obj;
        if (Double.doubleToLongBits(latMax) != Double.doubleToLongBits(other.latMax))
            return false;
        if (Double.doubleToLongBits(latMin) != Double.doubleToLongBits(other.latMin))
            return false;
        if (Double.doubleToLongBits(lonMax) != Double.doubleToLongBits(other.lonMax))
            return false;
        if (Double.doubleToLongBits(lonMin) != Double.doubleToLongBits(other.lonMin))
            return false;
        if (since == null) {
            if (other.since != null)
                return false;
        } else if (!since.equals(other.since))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "GeoCache [id=" + id + ", latMin=" + latMin + ", latMax=" + latMax + ", lonMin=" + lonMin + ", lonMax="
                + lonMax + ", count=" + count + ", since=" + since + "]";
    }

}
