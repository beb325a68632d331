package com.alrilix.pigeon.location;

/**
 * One row of cities.csv (cid,name,zip,pid); pid is the province the city belongs to.
 */
public class City {

	private int		cid;

	private String	name;

	private String	zip;

	/**
	 * pid equals Province.getPid of the owning province.
	 */
	private int		pid;

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * zip has no getter; it is only filled from the CSV row.
	 */
	public void setZip(String zip) {
		this.zip = zip;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

}
