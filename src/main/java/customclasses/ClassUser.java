/*
 * Holds a user's identity, contact details and upload counts as immutable public fields. The
 * constructor takes userId third, between userName and todayUploads, not in the order the fields
 * are declared.
 */
package customclasses;

public class ClassUser {

	public final String bpCode, userName, phoneNumber, photoURL;
	public final int userId, todayUploads, totalUploads;

	public ClassUser(String bpCode, String userName, int userId, int todayUploads, int totalUploads, String phoneNumber, String photoURL) {

		this.bpCode = bpCode;
		this.userName = userName;
		this.userId = userId;
		this.todayUploads = todayUploads;
		this.totalUploads = totalUploads;
		this.phoneNumber = phoneNumber;
		this.photoURL = photoURL;

	}

}
