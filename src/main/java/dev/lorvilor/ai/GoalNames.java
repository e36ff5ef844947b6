package dev.lorvilor.ai;

/**
 * Resolves a goal's simple class name.
 *
 * <p>{@link Class#getSimpleName()} can throw a {@link LinkageError} when the
 * inner-class metadata is inconsistent; in that case the name is cut from the
 * fully qualified class name instead.</p>
 */
public final class GoalNames {

    private GoalNames() {
    }

    public static String of(Object goal) {
        Class<?> type = goal.getClass();
        try {
            return type.getSimpleName();
        } catch (LinkageError e) {
            String name = type.getName();
            // Nested classes keep their "$" part. For example, "a.b.Outer$Inner" becomes
            // "Outer$Inner". A name without a "." is returned whole.
            return name.substring(name.lastIndexOf('.') + 1);
        }
    }
}
