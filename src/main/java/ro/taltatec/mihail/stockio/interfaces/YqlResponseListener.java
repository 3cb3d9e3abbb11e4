/*
 * Declares a callback that hands a request code and a JSON response to its implementer.
 */
package ro.taltatec.mihail.stockio.interfaces;

import org.json.JSONObject;

public interface YqlResponseListener {
    void onYqlResponseReceived(Integer requestCode, JSONObject response);
}
