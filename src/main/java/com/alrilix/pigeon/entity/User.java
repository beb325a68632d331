package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;

/**
 * Persisted user account: an operator, referee or administrator. The role is stored as its
 * ordinal.
 */
@Table(name = "T_USER")
public class User implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@TableKeyColumn(name = "ID")
	private String				id;

	@TableColumn(name = "NAME", length = 20)
	private String				name				= "";

	@TableColumn(name = "USER_NAME", length = 20)
	private String				userName			= "";

	@TableColumn(name = "PASSWORD", length = 50)
	private String				password			= "";

	/**
	 * The role is stored as its ordinal, so reordering or inserting Role constants changes the
	 * role of every saved row.
	 */
	@TableColumn(name = "ROLE")
	private Role				role				= Role.OPERATOR;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * The password is left out; userName "op1" with name "Front desk" gives "[op1][Front desk]".
	 */
	public String toString() {
		return String.format("[%s][%s]", userName, name);
	}
}
