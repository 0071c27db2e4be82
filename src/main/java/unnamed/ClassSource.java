package unnamed;

/** Something that refers to a Java class. */
public interface ClassSource {
    Class getJavaClass();
}
