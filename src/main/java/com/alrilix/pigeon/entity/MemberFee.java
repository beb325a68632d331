/*
 * Records one membership fee payment for a member, mapped to T_MEMBERFEE, with the amount, the
 * year it applies to, and the membership period the payment covers. It is a plain holder of fields
 * and does no calculation.
 */
package com.alrilix.pigeon.entity;

import com.alrilix.simpleorm.Table;
import com.alrilix.simpleorm.TableColumn;
import com.alrilix.simpleorm.TableKeyColumn;

import java.io.Serializable;
import java.util.Calendar;

@Table(name = "T_MEMBERFEE")
public class MemberFee implements Serializable {

	private static final long serialVersionUID = 1L;

	@TableKeyColumn(name = "ID")
	private String id;

	/**
	 * The member is referenced both by id and by number, and nothing here keeps the two
	 * consistent.
	 */
	@TableColumn(name = "MEMEBER_ID", length = 36)
	private String memberId;

	@TableColumn(name = "MEMBER_NO", length = 20)
	private String memberNumber;

	@TableColumn(name = "ANNUAL")
	private int annual;

	/**
	 * The payment date and both membership dates default to the moment of construction. A new fee
	 * therefore starts with identical dates until they are set.
	 */
	@TableColumn(name = "PAY_DATE")
	private Calendar payDate = Calendar.getInstance();

	/**
	 * The amount is held as a whole number and starts at zero until set.
	 */
	@TableColumn(name = "AMOUNT")
	private int amount = 0;

	@TableColumn(name = "MEMSHIP_START")
	private Calendar membershipStartDate = Calendar.getInstance();

	@TableColumn(name = "MEMSHIP_DUE")
	private Calendar membershipDueDate = Calendar.getInstance();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMemberNumber() {
		return memberNumber;
	}

	public void setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}

	public int getAnnual() {
		return annual;
	}

	public void setAnnual(int annual) {
		this.annual = annual;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public Calendar getPayDate() {
		return payDate;
	}

	public void setPayDate(Calendar payDate) {
		this.payDate = payDate;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Calendar getMembershipStartDate() {
		return membershipStartDate;
	}

	public void setMembershipStartDate(Calendar membershipStartDate) {
		this.membershipStartDate = membershipStartDate;
	}

	public Calendar getMembershipDueDate() {
		return membershipDueDate;
	}

	public void setMembershipDueDate(Calendar membershipDueDate) {
		this.membershipDueDate = membershipDueDate;
	}

}
