package unnamed;

import java.lang.reflect.AccessibleObject;

/**
 * Makes non-public members accessible for reflection. The implementation used
 * depends on the major Java version of the running VM.
 */
public abstract class ReflectionAccessor {

    /**
     * Chosen once, during class initialization. A VM reporting a major version below 9 gets
     * PreJava9ReflectionAccessor; version 9 and above get Java9ReflectionAccessor.
     */
    public static final ReflectionAccessor accessor = (JavaVersion.getMajorJavaVersion() < 9) ? new PreJava9ReflectionAccessor() : new Java9ReflectionAccessor();

    /**
     * Returns the accessor chosen for the current VM.
     * @return the accessor
     */
    public static ReflectionAccessor getAccessor() {
        return accessor;
    }

    /**
     * Makes the given member accessible for reflection.
     * @param o  the member
     */
    public abstract void makeAccessible(AccessibleObject o);
}
