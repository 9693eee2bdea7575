/*
 * Pairs an int id with a result string in two public mutable fields.
 */
package customclasses;

public class ClassWrapper {
	
	public int id;
	public String result;

}
