/*
 * Plain holder filled by the Simple XML library from one entry of a top list; every element is
 * optional, so a missing one leaves 0 or null.
 */
package de.alnelio.freewifi.client;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class TopListEntry {

	@Element(required=false)
	private int position;

	@Element(required=false)
	private int amount;

	@Element(required=false)
	private String nickName;

	@Element(required=false)
	private String iid;

	@Element(required=false)
	private String description;

	public int getPosition() {
		return position;
	}

	public int getAmount() {
		return amount;
	}

	public String getNickName() {
		return nickName;
	}

	public String getIid() {
		return iid;
	}

	public String getDescription() {
		return description;
	}
}
