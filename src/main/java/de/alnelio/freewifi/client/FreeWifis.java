/*
 * Holds the wifi list read from a reply; null when none came.
 */
package de.alnelio.freewifi.client;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class FreeWifis {
	
	@ElementList(inline=true, required=false)
	public List<FreeWifi> freeWifis;

}
