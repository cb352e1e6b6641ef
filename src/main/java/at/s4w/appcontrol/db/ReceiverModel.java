/*
 * A plain holder for one receiver's fields, read and written by DatabaseHandler and the
 * activities; it has no behaviour of its own.
 */
package at.s4w.appcontrol.db;

/**
 * One stored receiver, a row of DatabaseHandler's receivers table.
 */
public class ReceiverModel {

	/**
	 * Row id; getReceiverModel, updateLastCon and deleteReceiverModelbyId find a receiver by it.
	 */
	private int id;
	private String macadress;
	private String password;
	private String friendlyName;
	/**
	 * Has a getter but no setter, so only the seven-argument constructor fills it.
	 */
	private String active;
	private String identifier;
	/**
	 * Sort key for the receiver list, which comes back most recent first; updateLastCon raises it.
	 */
	private int lastConnectionDate;
	/**
	 * Button count as text, for example "2"; the seven-argument constructor leaves it null, so
	 * only the setter fills it.
	 */
	private String buttonNumber;

	public ReceiverModel() {
	}

	public ReceiverModel(int id, String macadress, String password, String friendlyName, String active, String identifier,
			int lastConnectionDate) {
		this.id = id;
		this.macadress = macadress;
		this.password = password;
		this.friendlyName = friendlyName;
		this.active = active;
		this.identifier = identifier;
		this.lastConnectionDate = lastConnectionDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getMacadress() {
		return macadress;
	}

	public void setMacadress(String macadress) {
		this.macadress = macadress;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getActive() {
		return active;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public int getLastConnectionDate() {
		return lastConnectionDate;
	}

	public void setLastConnectionDate(int lastConnectionDate) {
		this.lastConnectionDate = lastConnectionDate;
	}

	public String getButtonNumber() {
		return buttonNumber;
	}

	public void setButtonNumber(String buttonNumber) {
		this.buttonNumber = buttonNumber;
	}
}
