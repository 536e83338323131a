/*
 * Menu subtype that declares no extra methods and serves only as a type.
 */
package unnamed;

import android.view.Menu;

public interface ExtendedMenu extends Menu {

}
