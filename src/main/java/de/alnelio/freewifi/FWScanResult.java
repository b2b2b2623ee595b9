package de.alnelio.freewifi;

import android.net.wifi.ScanResult;
import android.os.Bundle;

import de.alnelio.wifi.ConfigurationSecurities;

/**
 * A scan entry with local flags. It is built from a ScanResult or from bundle fields; in the
 * second case getScanResult returns null.
 */
public class FWScanResult {

  /**
   * One instance is shared by all results.
   */
  private static ConfigurationSecurities secs =
    ConfigurationSecurities.newInstance();

  String bssid;
  String ssid;
  private String capabilities;
  private ScanResult sr;
  /** Is this wifi known to be free? */
  public boolean isFree = false ;
  /** Already connected to this wifi? */
  public boolean isConnected = false ;
  /** Checked the internet connection for this wifi when set. */
  public boolean isChecked = false ;
  public boolean connectFailed = false;

  public FWScanResult(ScanResult sr) {
    this.sr = sr;
    bssid = sr.BSSID;
    ssid = sr.SSID;
    capabilities = sr.capabilities;
  }

  /** Create a new FWScanResult from individual elements (from a bundle, for example). */
  public FWScanResult(String ssid, String bssid, String capabilities) {
    this.bssid = bssid;
    this.ssid = ssid;
    this.capabilities = capabilities;
  }

  /** @return BSSID of the wlan access point (=MAC). */
  public String getBssid() { return bssid; }
  public String getSsid() { return ssid; }
  public String getCapabilities() { return capabilities; }
  /** @return True iff an open network, not a free network and not already checked. */
  public boolean isCheckOpenWifi() {
    // Openness is derived only from the capabilities string.
    return !isFree && secs.isOpenNetwork(secs.getScanResultSecurity(getCapabilities())) &&
        !isChecked ;
  }
  public boolean isOpen() {
    return secs.isOpenNetwork(secs.getScanResultSecurity(getCapabilities()));
  }
  public ScanResult getScanResult() { return sr; }

  /** Copy this result to {@code b} with fw.prefix. */
  public void putToBundle(Bundle b) {
    b.putString("fw.bssid", getBssid());
    b.putString("fw.ssid", getSsid());
    b.putString("fw.cap", getCapabilities());
    b.putBoolean("fw.free", isFree);
    b.putBoolean("fw.connected", isConnected);
  }

  /** Create a new instance from Bundle with fw.prefix.
   * @return The new instance or null if basics not found in Bundle. */
  public static FWScanResult createFromBundle(Bundle latestBundle) {
    FWScanResult f = null;
    // Only fw.bssid is required. Missing other keys come back as null or false.
    if (latestBundle.containsKey("fw.bssid")) {
      String ssid = latestBundle.getString("fw.ssid");
      String bssid = latestBundle.getString("fw.bssid");
      String capabilities = latestBundle.getString("fw.cap");
      f = new FWScanResult(ssid, bssid, capabilities);
      f.isFree = latestBundle.getBoolean("fw.free");
      f.isConnected = latestBundle.getBoolean("fw.connected");
    }
    return f;
  }
}
