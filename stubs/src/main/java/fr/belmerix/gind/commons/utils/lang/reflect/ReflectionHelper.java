package fr.belmerix.gind.commons.utils.lang.reflect;

import java.lang.reflect.Method;

/**
 * Stand-in for the platform's commons library: finds the method that is running.
 */
public final class ReflectionHelper {
    private ReflectionHelper() {
    }

    /**
     * Returns the method of obj's class from which this is called.
     */
    public static Method getCurrentMethod(Object obj) {
        StackWalker.StackFrame caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.skip(1).findFirst().orElseThrow());
        try {
            return caller.getDeclaringClass().getDeclaredMethod(caller.getMethodName(), caller.getMethodType().parameterArray());
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }
}
