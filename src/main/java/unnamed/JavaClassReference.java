/*
 * Wraps a Class object so it can be handed out wherever a ClassSource is expected.
 */
package unnamed;

public final class JavaClassReference implements ClassSource {
    public final Class jClass;

    public JavaClassReference(Class jClass) {
        this.jClass = jClass;
    }

    @Override
    public Class getJavaClass() {
        return this.jClass;
    }

    public boolean equals(Object other) {
        // Two wrappers are equal only when they hold equal classes, and hashCode matches that, so
        // wrappers work as map keys.
        return other instanceof JavaClassReference && this.jClass.equals(((JavaClassReference)other).jClass);
    }

    public int hashCode() {
        return this.jClass.hashCode();
    }

    public String toString() {
        return this.jClass + " (Kotlin reflection is not available)";
    }
}
