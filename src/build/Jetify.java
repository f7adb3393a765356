
/*
 * Rewrites a jar in place so that references to a fixed set of android.support classes, and to
 * anything under android/support/annotation/, use their androidx names instead. Every entry of the
 * input is copied into a sibling .tmp file. Class files first pass through ASM's ClassRemapper
 * with the remapper defined below. The finished temporary file then replaces the input, so a run
 * that fails part way never reaches the move and leaves the input jar unchanged.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/** Rewrites the few android.support classes an old AAR uses to their androidx names. Usage: Jetify in.jar */
public class Jetify {
    /**
     * Keys and values are JVM internal names with slashes, which is the form the Remapper
     * receives. Nested classes are matched by their outer class's key.
     */
    static final Map<String, String> MAP = Map.of(
            "android/support/v4/app/Fragment", "androidx/fragment/app/Fragment",
            "android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat",
            "android/support/v7/app/ActionBar", "androidx/appcompat/app/ActionBar",
            "android/support/v7/app/AppCompatActivity", "androidx/appcompat/app/AppCompatActivity",
            "android/support/v7/widget/Toolbar", "androidx/appcompat/widget/Toolbar");

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), tmp = Paths.get(args[0] + ".tmp");
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // Example: android/support/v7/widget/Toolbar$SavedState matches the Toolbar key
                // followed by '$' and becomes androidx/appcompat/widget/Toolbar$SavedState. The
                // '$' check stops a longer name that merely starts with a key from matching.
                for (Map.Entry<String, String> e : MAP.entrySet())
                    if (name.equals(e.getKey()) || name.startsWith(e.getKey() + "$"))
                        return e.getValue() + name.substring(e.getKey().length());
                if (name.startsWith("android/support/annotation/"))
                    return "androidx/annotation/" + name.substring("android/support/annotation/".length());
                // Any other support name stops the run with an exception, so classes that use an
                // unlisted support type cannot silently keep it.
                if (name.startsWith("android/support/")) throw new IllegalStateException("unmapped " + name);
                return name;
            }
        };
        try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(in));
             ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                byte[] b = zin.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // Flags 0 mean ASM recomputes neither max stack sizes nor frames. Renaming
                    // types leaves both valid, so the values read are written back as they are.
                    ClassWriter w = new ClassWriter(0);
                    new ClassReader(b).accept(new ClassRemapper(w, remapper), 0);
                    b = w.toByteArray();
                }
                // The fresh entry carries only the name, so the rewritten class's new length is
                // not checked against sizes recorded in the old entry.
                zout.putNextEntry(new ZipEntry(e.getName()));
                zout.write(b);
            }
        }
        Files.move(tmp, in, StandardCopyOption.REPLACE_EXISTING);
    }
}
