// Stand-in for Minecraft's language table (the engine is not served here). The default instance reads
// every assets/<namespace>/lang/en_us.json on the class path; inject(...) replaces the active one.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class Language {
    private static final Pattern UNSUPPORTED_FORMAT = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static volatile Language instance;

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /**
     * Loads the default table lazily on the first call; Minecraft loads it when the Language class
     * initialises.
     */
    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                current = instance;
            }
        }
        return current;
    }

    /**
     * Reads en_us.json from every namespace on the class path and throws if one cannot be read;
     * Minecraft's loadDefault reads only the minecraft namespace and logs read failures instead of
     * throwing.
     */
    public static Language loadDefault() {
        return loadFrom(Language.class.getClassLoader(), List.of("en_us"));
    }

    /** Reads the given language codes in order from the class path; a later code overrides an earlier one. */
    public static Language loadFrom(ClassLoader loader, List<String> codes) {
        Map<String, String> table = new LinkedHashMap<>();
        for (String code : codes) {
            for (URL file : find(loader, code)) {
                try (InputStream in = file.openStream()) {
                    loadFromJson(in, table::put);
                } catch (IOException | RuntimeException failure) {
                    throw new IllegalStateException("Could not read language file " + file, failure);
                }
            }
        }
        Map<String, String> frozen = Map.copyOf(table);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return frozen.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return frozen.containsKey(key); }
        };
    }

    /** Reads one flat JSON object of key to text; %d / %f style placeholders are read as %s. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet())
            output.accept(entry.getKey(), UNSUPPORTED_FORMAT.matcher(entry.getValue().getAsString()).replaceAll("%$1s"));
    }

    /** Every assets/<namespace>/lang/<code>.json in the class path folders and jars. */
    private static List<URL> find(ClassLoader loader, String code) {
        Pattern name = Pattern.compile("assets/[^/]+/lang/" + Pattern.quote(code) + "\\.json");
        Set<Path> roots = new LinkedHashSet<>();
        Set<URL> found = new LinkedHashSet<>();
        try {
            for (URL assets : Collections.list(loader.getResources("assets"))) {
                if (assets.getProtocol().equals("file")) roots.add(Path.of(assets.toURI()).getParent());
                else if (assets.getProtocol().equals("jar"))
                    roots.add(Path.of(((JarURLConnection) assets.openConnection()).getJarFileURL().toURI()));
            }
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator))
                if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath());
            for (Path root : roots) {
                if (Files.isDirectory(root.resolve("assets"))) {
                    try (Stream<Path> namespaces = Files.list(root.resolve("assets"))) {
                        for (Path file : namespaces.map(ns -> ns.resolve("lang").resolve(code + ".json")).toList())
                            if (Files.isRegularFile(file)) found.add(file.toUri().toURL());
                    }
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (JarFile jar = new JarFile(root.toFile())) {
                        for (JarEntry entry : Collections.list(jar.entries()))
                            if (name.matcher(entry.getName()).matches())
                                found.add(URI.create("jar:" + root.toUri() + "!/" + entry.getName()).toURL());
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } catch (URISyntaxException failure) {
            throw new IllegalStateException(failure);
        }
        return List.copyOf(found);
    }
}
