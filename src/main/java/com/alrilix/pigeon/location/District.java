package com.alrilix.pigeon.location;

/**
 * One row of districts.csv (did,name,cid); cid is the city the district belongs to.
 */
public class District {

	private int		did;

	private String	name;

	/**
	 * cid equals City.getCid of the owning city.
	 */
	private int		cid;

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

}
