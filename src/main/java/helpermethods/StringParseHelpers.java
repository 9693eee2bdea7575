/*
 * Prepares strings for embedding in hand-built SQL statements.
 */
package helpermethods;

import android.content.Context;

public class StringParseHelpers {

	Context context;
	
	public StringParseHelpers(Context context) {
		this.context = context;
	}
	
	/**
	 * Each single quote is doubled so the value can sit inside a single-quoted SQL literal. For
	 * example, O'Neil becomes O''Neil. The only entry in the metaCharacters list is the single
	 * quote. A null input throws a NullPointerException at the contains call.
	 */
	public String escapeMetaCharacters(String inputString){
        final String[] metaCharacters = {"'"};
        for (int i = 0 ; i < metaCharacters.length ; i++){
            if(inputString.contains(metaCharacters[i])){
            	inputString = inputString.replace(metaCharacters[i], "''");
            }
        }
        return inputString;
    }

}
