/*
 * Throws an ob4 whose message is the text followed by the index; for example, "bad index " and 3
 * give "bad index 3".
 */
package unnamed;

import yads.ob4;

public final class ExceptionHelper {
    public static void throwWithIndex(String str, int i) throws ob4 {
        StringBuilder sb = new StringBuilder(str);
        sb.append(i);
        throw new ob4(sb.toString(), null, true, 1);
    }
}
