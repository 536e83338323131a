/*
 * Models an SQL expression node as a name (an operator, keyword or function) plus a Vector of
 * child nodes, and toString renders the node back to SQL text. The layout is chosen by name and
 * child count: "?" prints bare, names indexed by SqlFunctions use call syntax, IS NULL forms are
 * postfix, other single-child names are prefix, multi-child nodes are joined infix, and a
 * three-child BETWEEN form reads "a BETWEEN b AND c". Names other than ANY, ALL, UNION or a
 * function name are wrapped in parentheses.
 */
package unnamed;

import java.util.Locale;
import java.util.Vector;

public class CompositeExpression implements ExpressionNode {
    public Vector children = null;
    public final String name;

    public CompositeExpression(String str) {
        this.name = str;
    }

    /**
     * children stays null until the first add; getChild and getChildCount treat null as empty.
     */
    public void addChild(ExpressionNode child) {
        if (this.children == null) {
            this.children = new Vector();
        }
        this.children.addElement(child);
    }

    public final String toFunctionString() {
        // For name "MAX" with children a and b this gives "MAX(a,b)"; with no children it gives
        // "MAX()".
        StringBuilder sb = new StringBuilder(this.name + "(");
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            sb.append(getChild(i).toString());
            sb.append(i < childCount - 1 ? "," : "");
        }
        sb.append(")");
        return sb.toString();
    }

    public ExpressionNode getChild(int i) {
        Vector vector = this.children;
        // Returns null instead of throwing when there are no children or i is past the end.
        if (vector != null && i < vector.size()) {
            return (ExpressionNode) this.children.elementAt(i);
        }
        return null;
    }

    public Vector getChildren() {
        return this.children;
    }

    public String getName() {
        return this.name;
    }

    public int getChildCount() {
        Vector vector = this.children;
        if (vector == null) {
            return 0;
        }
        return vector.size();
    }

    public final boolean isNotKeyword(String str) {
        // Locale.ENGLISH keeps the uppercasing independent of the device's default locale.
        String upperCase = str.toUpperCase(Locale.ENGLISH);
        return (upperCase.equals("ANY") || upperCase.equals("ALL") || upperCase.equals("UNION") || SqlFunctions.isFunctionName(upperCase)) ? false : true;
    }

    public void setChildren(Vector vector) {
        this.children = vector;
    }

    @Override // java.lang.Object
    public String toString() {
        // The "?" placeholder is printed bare, with no parentheses.
        if (this.name.equals("?")) {
            return this.name;
        }
        if (SqlFunctions.functionIndex(this.name) >= 0) {
            return toFunctionString();
        }
        StringBuilder sb = new StringBuilder();
        if (isNotKeyword(this.name)) {
            sb.append("(");
        }
        int childCount = getChildCount();
        if (childCount == 1) {
            ExpressionNode child = getChild(0);
            if (child instanceof ValueNode) {
                if (SqlFunctions.isFunctionName(this.name)) {
                    sb.append(this.name);
                    sb.append("(");
                    sb.append(child);
                    sb.append(")");
                } else if (this.name.equals("IS NULL") || this.name.equals("IS NOT NULL")) {
                    sb.append(child);
                    sb.append(" ");
                    sb.append(this.name);
                } else if (this.name.equals(",")) {
                    sb.append(child);
                } else {
                    sb.append(this.name);
                    sb.append(" ");
                    sb.append(child);
                }
            } else if (child instanceof SubqueryNode) {
                sb.append(this.name);
                sb.append(" (");
                sb.append(child);
                sb.append(")");
            } else if (this.name.equals("IS NULL") || this.name.equals("IS NOT NULL")) {
                sb.append(child.toString());
                sb.append(" ");
                sb.append(this.name);
            } else if (this.name.equals(",")) {
                sb.append(child.toString());
            } else {
                sb.append(this.name);
                sb.append(" ");
                sb.append(child.toString());
            }
        } else if (childCount != 3 || !this.name.toUpperCase(Locale.ENGLISH).endsWith("BETWEEN")) {
            // z selects the list form. For NOT IN over x, 1 and 2 it prints "x NOT IN (1, 2)": the
            // name and "(" go before the second child, the remaining children are comma-separated,
            // and ")" closes the list.
            boolean z = this.name.equals("") || this.name.equals("NOT IN");
            int childCount2 = getChildCount();
            for (int i = 0; i < childCount2; i++) {
                if (z && i == 1) {
                    sb.append(" ");
                    sb.append(this.name);
                    sb.append(" (");
                }
                ExpressionNode child2 = getChild(i);
                // Subqueries get their own parentheses, except inside the list form, which already
                // supplies them.
                if ((child2 instanceof SubqueryNode) && !z) {
                    sb.append("(");
                    sb.append(child2);
                    sb.append(")");
                } else {
                    sb.append(child2.toString());
                }
                if (i < childCount2 - 1) {
                    // Comma nodes join with ", ", and other names join with the name between
                    // spaces, so AND over a and b gives "a AND b".
                    if (this.name.equals(",") || (z && i > 0)) {
                        sb.append(", ");
                    } else if (!z) {
                        sb.append(" ");
                        sb.append(this.name);
                        sb.append(" ");
                    }
                }
            }
            if (z) {
                sb.append(")");
            }
        } else {
            // Only the suffix is checked, so NOT BETWEEN also lands here, for example "x NOT
            // BETWEEN 1 AND 5".
            sb.append(getChild(0).toString());
            sb.append(" ");
            sb.append(this.name);
            sb.append(" ");
            sb.append(getChild(1).toString());
            sb.append(" AND ");
            sb.append(getChild(2).toString());
        }
        // Repeats the opening test, so the parentheses always balance.
        if (isNotKeyword(this.name)) {
            sb.append(")");
        }
        return sb.toString();
    }

    public CompositeExpression(String str, ExpressionNode child) {
        this.name = str;
        addChild(child);
    }

    public CompositeExpression(String str, ExpressionNode first, ExpressionNode second) {
        this.name = str;
        addChild(first);
        addChild(second);
    }
}
