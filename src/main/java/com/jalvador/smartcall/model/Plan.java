/*
 * Plan data read through the Jackson base model. It holds a name, per-timeframe descriptions
 * listing labelled options with an availability flag, and extra options with a mobile flag. Every
 * nested type is Serializable, so a whole Plan can be serialized.
 */
package com.jalvador.smartcall.model;

import be.mt.corelib.model.JacksonModel;

import java.io.Serializable;
import java.util.List;

public class Plan extends JacksonModel implements Serializable {
	
	public String name;
	public List<Description> description;
	public ExtraOptions extra_options;
	
	public static class ExtraOptions implements Serializable {
		
		public boolean mobile;
		
	}
	
	public static class Description implements Serializable {
		
		public String timeframe;
		public List<Option> options;
		
		public static class Option implements Serializable {
			
			public boolean available;
			
			public String label;
			
		}
		
	}

}
