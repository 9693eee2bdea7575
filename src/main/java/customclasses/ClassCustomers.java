/*
 * Holds one customer record as immutable public fields whose names and order mirror the columns of
 * the Customers and CurrentCustomer tables in ModelCustomers. The constructor copies each argument
 * into its field. The photo array keeps the caller's reference, so later changes to that array
 * show through this object. ModelCustomers builds these objects from cursor rows and binds their
 * fields when inserting or updating.
 */
package customclasses;

public class ClassCustomers {

	public final int id;
	public final String full_name, facebook_name, phone_number, reference_number, email, district, dob, nid, profession, institution, interests, last_place, brand;
	public final byte[] photo;
	public final String latitude, longitude;
	public final int session_time;
	public final String box_collected, timestamp;

	/**
	 * Argument order must match every call site in ModelCustomers. Those calls pass values by
	 * position, and most arguments are Strings, so a swap still compiles.
	 */
	public ClassCustomers(int id, String full_name, String facebook_name, String phone_number, String reference_number, String email,
			String district, String dob, String nid, String profession, String institution, String interests, String last_place, String brand,
			byte[] photo, String latitude, String longitude, int session_time, String box_collected, String timestamp) {

		this.id = id;
		this.full_name = full_name;
		this.facebook_name = facebook_name;
		this.phone_number = phone_number;
		this.reference_number = reference_number;
		this.email = email;
		this.district = district;
		this.dob = dob;
		this.nid = nid;
		this.profession = profession;
		this.institution = institution;
		this.interests = interests;
		this.last_place = last_place;
		this.brand = brand;
		this.photo = photo;
		this.latitude = latitude;
		this.longitude = longitude;
		this.session_time = session_time;
		this.box_collected = box_collected;
		this.timestamp = timestamp;

	}

}
