package customclasses;

/**
 * Immutable district record, as the server sends it: its id, title and the two timestamps.
 */
public class ClassDistricts {

	public final int id;
	public final String title, created_at, updated_at;

	public ClassDistricts(int id, String title, String created_at, String updated_at) {

		this.id = id;
		this.title = title;
		this.created_at = created_at;
		this.updated_at = updated_at;

	}

}
