package de.alnelio.wifi;

/** Securities for SDK levels below 8; the V8 handling applies to them as well. */
public class ConfigurationSecuritiesOld extends ConfigurationSecuritiesV8 {
}
