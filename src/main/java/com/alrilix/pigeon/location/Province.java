package com.alrilix.pigeon.location;

/**
 * One row of provinces.csv (pid,name), listed by LocationSelector.
 */
public class Province {

	/**
	 * Cities refer to a province through this pid.
	 */
	private int		pid;

	private String	name;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
