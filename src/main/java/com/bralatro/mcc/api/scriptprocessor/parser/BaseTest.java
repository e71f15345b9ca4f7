/*
 * Shared base for scripted tests, holding order, timeout, label and duration. The String setters
 * let the XML handler pass raw attribute text, and missing or unparseable values become 0. Tests
 * sort by order, and getTotalDuration and getTotalTimeout give the span of the whole test, which
 * subclasses with several steps scale up.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

public abstract class BaseTest implements Comparable<BaseTest> {
	private int mOrder = 0;
	private long mTimeout = 0;
	private String mLabel = null;
	private long mDuration = 0;
	
	public int getOrder() {
		return mOrder;
	}
	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		mOrder = order;
	}
	
	public void setOrder(String order) {
		setOrder(tryParseInt(order));
	}
	
	public long getTimeout() {
		return mTimeout;
	}
	/**
	 * @param timeout the timeout to set
	 */
	public void setTimeout(long timeout) {
		mTimeout = timeout;
	}
	
	public void setTimeout(String timeout) {
		setTimeout(tryParseLong(timeout));
	}

	public String getLabel() {
		return mLabel;
	}
	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		mLabel = label;
	}
	
	public long getDuration() {
		return mDuration;
	}
	/**
	 * @param duration the duration to set
	 */
	public void setDuration(long duration) {
		mDuration = duration;
	}
	
	public void setDuration(String duration) {
		setDuration(tryParseLong(duration));
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for malformed text, so
	 * both return 0; for example "15" gives 15 and "abc" gives 0.
	 */
	public int tryParseInt(String s) {
		int retVal = 0;
		try {
			retVal = Integer.parseInt(s);
		} catch (NumberFormatException e) { }
		return retVal;
	}
	
	public long tryParseLong(String s) {
		long retVal = 0;
		try {
			retVal = Long.parseLong(s);
		} catch (NumberFormatException e) { }
		return retVal;
	}
	
	/**
	 * Only "true", in any letter case, gives true; null and any other text give false.
	 */
	public boolean tryParseBoolean(String s) {
		return Boolean.parseBoolean(s);
	}
	
	public String toString() {
		String className = this.getClass().getName();
        StringBuilder sb = new StringBuilder(className);
        sb.append(" (");
        sb.append("order=");
        sb.append(mOrder);
        sb.append("  ");
        sb.append("timeout=");
        sb.append(mTimeout);
        sb.append(" ");
        sb.append("label=");
        sb.append(mLabel);
        sb.append(" ");
        sb.append("duration=");
        sb.append(mDuration);
        sb.append(" ");
        sb.append("timeout=");
        sb.append(mTimeout);
        
        sb.append(")"); //end of the properties
        return sb.toString();
	}
	
	/**
	 * Orders are compared by subtraction, so order 2 against 5 gives -3 and 2 sorts first. Equal
	 * orders compare as 0, so a TreeSet treats the second test as a duplicate and keeps only the
	 * first one added.
	 */
	public int compareTo(BaseTest arg) {
		return this.mOrder - arg.mOrder;
	}
	
	/**
	 * Base span of a single run; it is overridden where a test repeats its duration over several
	 * items.
	 */
	public long getTotalDuration() {
		return mDuration;
	}
	
	public long getTotalTimeout() {
		return mTimeout;
	}
}
