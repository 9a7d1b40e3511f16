/*
 * Plain holder of the signed-in user's profile, every field a string with no checks, so any may be
 * null or empty.
 */
package com.telbeza.lonestar.repository.models;

/**
 * Profile of the signed-in user, filled by UserInfoFetcherService.
 */
public class User {

	private String userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String profession;
	private String speciality;
	/**
	 * Kept as the text it was received as; nothing here parses it as a date.
	 */
	private String accCreationDate;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getProfession() {
		return profession;
	}

	public void setProfession(String profession) {
		this.profession = profession;
	}

	public String getSpeciality() {
		return speciality;
	}

	public void setSpeciality(String speciality) {
		this.speciality = speciality;
	}

	public String getAccCreationDate() {
		return accCreationDate;
	}

	public void setAccCreationDate(String accCreationDate) {
		this.accCreationDate = accCreationDate;
	}
}
