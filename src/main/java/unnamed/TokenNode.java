/*
 * Mutable node carrying text, a type, start and end positions, a depth, a count and left and right
 * links. toString returns text, which stays null until it is set.
 */
package unnamed;

public class TokenNode {
    public int count;
    public int depth;
    public int end;
    public TokenNode left;
    public TokenNode right;
    public int start;
    public String text;
    public int type;

    /**
     * Ignores its argument and returns a node with every field at its default.
     */
    public static TokenNode create(int i) {
        return new TokenNode();
    }

    @Override // java.lang.Object
    public String toString() {
        return this.text;
    }
}
