/*
 * Single-method contract that produces a value from an EvaluationContext and a list.
 */
package unnamed;

import java.util.List;

public interface FunctionEvaluator {
    Object evaluate(EvaluationContext context, List list);
}
