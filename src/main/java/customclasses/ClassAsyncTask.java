/*
 * Holds a request URL and the customer record that goes with it, as two public mutable fields.
 */
package customclasses;

public class ClassAsyncTask {

	public String url;
	public ClassCustomers customer;

}
