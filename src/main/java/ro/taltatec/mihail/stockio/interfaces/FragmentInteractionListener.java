/*
 * Declares a single callback that passes a request code and a Bundle of arguments.
 */
package ro.taltatec.mihail.stockio.interfaces;

import android.os.Bundle;

public interface FragmentInteractionListener {
    void onFragmentInteraction(int requestCode, Bundle args);
}
