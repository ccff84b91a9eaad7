/*
 * Mutable holder of one family member's display name and user id, set and read through plain
 * accessors.
 */
package jp.co.dratenix.r_skyknight.data;

/**
 * A member of the login user's family, as the card's family change lists them.
 */
public class FamilyData {

	private String name;
	private int user_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}
}
