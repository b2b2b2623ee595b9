/*
 * Gives Simple XML a Date transform for timestamps ending in an offset such as +0000; for other
 * types it returns null, leaving them to the default handling.
 */
package de.alnelio.freewifi.client;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

public class MyMatcher implements Matcher{
	
	@Override
	public Transform match(Class type) throws Exception {
		if(type.equals(Date.class)){
			return new ISO8601Transform();
		}
		return null;
	}

	public class ISO8601Transform implements Transform<Date>{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		
		@Override
		public Date read(String value) throws Exception {
			// The Z pattern letter accepts only numeric offsets, so a Z suffix becomes +0000
			// first.
			if(value.contains("Z")){
				return format.parse(value.replace("Z", "+0000"));
			}
			return format.parse(value);
		}
		
		@Override
		public String write(Date value) throws Exception {
			return format.format(value);
		}
		
	}
}
