/*
 * Builds, loads and instantiates entity classes generated at run time. On the first
 * getCosmicEntityElement call, createAllCosmicEntities takes every definition from
 * CosmicClassDefinitionRepository and has a CosmicClassBuilder emit a class file for each. The
 * byte array DexClient returns for them is packed as classes.dex in a jar under the storage path.
 * Each class is then loaded through a DexClassLoader and cached by entity type id. Later calls
 * only look up the cache and call the class's public int constructor. reset drops the cache, the
 * loader and the flag, so the next lookup rebuilds everything.
 */
package neon.core.entity.cosmic;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import zallatia.common.Debug;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import neon.core.entity.NeonEntityElement;
import neon.core.entity.cosmic.tools.CosmicClassBuilder;
import neon.core.entity.cosmic.tools.CosmicClassContent;
import neon.core.entity.cosmic.tools.CosmicClassDefinition;
import neon.core.entity.cosmic.tools.DexClient;
import neon.core.repository.CosmicClassDefinitionRepository;

public class CosmicEntityElementProvider
{
    /**
     * Name of the jar written into dexInternalStoragePath; each rebuild writes to the same path.
     */
    private static final String JAR_FILE_NAME = "cosmic-entities.jar";
    /**
     * Entry name that DexClassLoader reads the dex payload from inside the jar; it is also written
     * to the manifest's Dex-Location.
     */
    private static final String DEX_IN_JAR_NAME = "classes.dex";
    /**
     * Path under which a manifest would appear among the jar resources; makeManifest removes it so
     * it is not written twice.
     */
    private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";
    private static final Attributes.Name CREATED_BY = new Attributes.Name("Created-By");

    /**
     * Directory holding the jar and the builders' temporary class files.
     */
    private final String dexInternalStoragePath;
    /**
     * Directory DexClassLoader uses for its optimized dex output.
     */
    private final String optimizedDexOutputPath;

    /**
     * Loaded classes keyed by entity type id; a duplicate id keeps the class loaded last.
     */
    private SparseArray<Class<?>> _cosmicClasses;
    /**
     * Loader of the cached classes; reset drops the reference.
     */
    private DexClassLoader _cosmicClassLoader;
    /**
     * True once the jar has been built and its classes loaded.
     */
    private boolean _initialized;

    public CosmicEntityElementProvider(String dexInternalStoragePath, String optimizedDexOutputPath)
    {
        _cosmicClasses = new SparseArray<>();
        this.dexInternalStoragePath = dexInternalStoragePath;
        this.optimizedDexOutputPath = optimizedDexOutputPath;
    }

    /**
     * Returns a new instance of the class generated for entityTypeId, or null when no definition
     * had that id. It needs a public constructor taking an int, which CosmicClassBuilder
     * generates. Reflection and build errors propagate to the caller, and each call creates a
     * fresh instance.
     */
    public NeonEntityElement getCosmicEntityElement(int entityTypeId)
            throws Exception
    {
        NeonEntityElement cosmicEntityElement = null;

        // The flag is set only after a successful build, so a thrown exception leaves it false and
        // the next call builds again, over any classes already put in the cache.
        if (!_initialized)
        {
            createAllCosmicEntities();
            _initialized = true;
        }

        Class<?> cosmicClass = getCosmicClass(entityTypeId);
        if (cosmicClass != null) {
            Constructor<?> constructor = cosmicClass.getConstructor(int.class);
            // The cast throws ClassCastException if the loaded class is not a NeonEntityElement.
            cosmicEntityElement = (NeonEntityElement) constructor.newInstance(entityTypeId);
        }

        return cosmicEntityElement;
    }

    /**
     * Forgets every loaded class; the jar file on disk stays and is rewritten by the next build.
     */
    public void reset()
    {
        _cosmicClasses.clear();
        _cosmicClassLoader = null;
        _initialized = false;
    }

    /**
     * Flushes and closes the stream, except System.out, which openOutput may return and which must
     * stay open; null is ignored.
     */
    private void closeOutput(OutputStream stream)
            throws IOException
    {
        if (stream != null) {
            stream.flush();

            if (!stream.equals(System.out)) {
                stream.close();
            }
        }
    }

    /**
     * Runs the whole pipeline once: generate each class file, convert them all into one dex, write
     * the jar, load each class, then delete its temporary files. A new repository is created on
     * every call.
     */
    private void createAllCosmicEntities()
            throws Exception
    {
        List<CosmicClassContent> cosmicClassContentCollection = new ArrayList<>();

        CosmicClassDefinitionRepository cosmicClassDefinitionRepository = new CosmicClassDefinitionRepository();
        List<CosmicClassDefinition> cosmicClassDefinitionCollection = cosmicClassDefinitionRepository.getCosmicClassDefinitons();

        for (CosmicClassDefinition cosmicClassDefinition : cosmicClassDefinitionCollection)
        {
            // Each builder writes its class file under dexInternalStoragePath and returns its
            // bytes.
            CosmicClassBuilder cosmicClassBuilder = new CosmicClassBuilder(this.dexInternalStoragePath, cosmicClassDefinition);
            CosmicClassContent cosmicClassContent = cosmicClassBuilder.createCosmicClass();
            cosmicClassContentCollection.add(cosmicClassContent);
        }

        String jarFileName = new StringBuilder(this.dexInternalStoragePath).append("/").append(JAR_FILE_NAME).toString();
        DexClient dxclient = new DexClient();
        // All classes go into one dex, so they share one jar and one loader.
        createJar(jarFileName, dxclient.classesToDex(cosmicClassContentCollection));

        // No native library path is given; the parent is this class's loader, so names outside the
        // jar, such as the generated classes' superclass, are resolved through it.
        _cosmicClassLoader = new DexClassLoader(jarFileName, optimizedDexOutputPath, null, getClass().getClassLoader());
        for (CosmicClassContent cosmicClassContent : cosmicClassContentCollection)
        {
            Class<?> cosmicClass = _cosmicClassLoader.loadClass(cosmicClassContent.getFullClassName());
            _cosmicClasses.put(cosmicClassContent.getEntityTypeId(), cosmicClass);

            // The class file is not needed once the class is loaded from the jar. replace turns
            // every ".class" in the path into ".java", for example dir/Order.class into
            // dir/Order.java.
            deleteFile(cosmicClassContent.getClassFileName());
            deleteFile(cosmicClassContent.getClassFileName().replace(".class", ".java"));

            // Prints to System.out for every class, whatever Debug.isDebug returns.
            describeClass(cosmicClass);
        }
    }

    /**
     * Writes a jar holding a manifest and the single classes.dex entry. It always returns true,
     * and failures surface as exceptions. The TreeMap keeps entries in name order.
     */
    private boolean createJar(String fileName, byte[] dexArray)
            throws Exception
    {
        TreeMap<String, byte[]> outputResources = new TreeMap<>();
        // Called while the map is still empty, so makeManifest always takes its fresh-manifest
        // branch here.
        Manifest manifest = makeManifest(outputResources);
        OutputStream out = openOutput(fileName);
        JarOutputStream jarOut = null;

        outputResources.put(DEX_IN_JAR_NAME, dexArray);

        try
        {
            // The JarOutputStream constructor writes the manifest as the first entry.
            jarOut = new JarOutputStream(out, manifest);
            for (Map.Entry<String, byte[]> e : outputResources.entrySet()) {
                String name = e.getKey();
                byte[] contents = e.getValue();
                JarEntry entry = new JarEntry(name);

                // The size is set ahead of writing, and the contents are written in full.
                entry.setSize(contents.length);
                jarOut.putNextEntry(entry);
                jarOut.write(contents);
                jarOut.closeEntry();
            }
        }
        finally
        {
            // Nested finally: out is closed even if finishing the jar throws, and also when the
            // JarOutputStream constructor failed and jarOut is still null.
            try
            {
                if (jarOut != null)
                {
                    jarOut.finish();
                    jarOut.flush();
                }
            }
            finally
            {
                closeOutput(out);
            }
        }

        return true;
    }

    /**
     * Deletes the file if present; the outcome is only reported on System.out in debug mode and is
     * never thrown.
     */
    private void deleteFile(@NonNull String fileName)
    {
        File file = new File(fileName);
        boolean isFileExists = file.exists();
        boolean fileDeleted = false;

        if (isFileExists)
        {
            fileDeleted = file.delete();
        }

        if (Debug.isDebug())
        {
            final StringBuilder sb = new StringBuilder(256);

            if (isFileExists)
            {
                sb.append(fileDeleted ? "File deleted: " : "File NOT deleted: ").append(fileName);
            }
            else
            {
                sb.append("File NOT exists: ").append(fileName);
            }

            System.out.println(sb.toString());
        }
    }

    /**
     * Debug dump of the constructors, the public methods (inherited ones included) and the class's
     * own fields (private ones included).
     */
    private void describeClass(Class<?> cosmicClass)
            throws Exception
    {
        System.out.println("==============================================================================");
        System.out.println(cosmicClass.getName());
        System.out.println("Constructors:");

        StringBuilder sb = new StringBuilder(100);
        for (Constructor<?> constr : cosmicClass.getConstructors())
        {
            sb.setLength(0);
            sb.append("  ").append(constr.toGenericString());
            System.out.println(sb.toString());
        }
        System.out.println("Methods:");
        for (Method mymethod : cosmicClass.getMethods())
        {
            sb.setLength(0);
            sb.append("  ");

            String nm = mymethod.getName();
            sb.append(nm);
            // Pads names to 50 columns: getName (7 chars) gets 43 spaces, and names of 50 or more
            // chars get none.
            for (int i = 0; i < 50 - nm.length(); i++) 
            {
                sb.append(" ");
            }
            sb.append(mymethod.toGenericString());
            System.out.println(sb.toString());
        }

        System.out.println("Fields:");
        for (Field myfield : cosmicClass.getDeclaredFields())
        {
            sb.setLength(0);
            sb.append("  ");

            String nm = myfield.getName();
            sb.append(nm);

            for (int i = 0; i < 50 - nm.length(); i++)
            {
                sb.append(" ");
            }
            sb.append(myfield.toGenericString());
            System.out.println(sb.toString());
        }
        
        System.out.println("");
    }

    /**
     * SparseArray.get returns null for an unknown id, which getCosmicEntityElement passes on as a
     * null result.
     */
    private Class getCosmicClass(int entityTypeId)
            throws ClassNotFoundException
    {
        return _cosmicClasses.get(entityTypeId);
    }

    /**
     * Builds the jar manifest. If the resources already contain one, it is parsed and removed from
     * the map so it is not also written as a regular entry. Otherwise a new manifest gets
     * Manifest-Version 1.0.
     */
    private Manifest makeManifest(@NonNull TreeMap<String, byte[]> outputResources)
            throws IOException
    {
        Manifest manifest;
        Attributes attribs;

        byte[] manifestBytes = outputResources.get(MANIFEST_NAME);

        if (manifestBytes == null)
        {
            manifest = new Manifest();
            attribs = manifest.getMainAttributes();
            attribs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        }
        else
        {
            manifest = new Manifest(new ByteArrayInputStream(manifestBytes));
            attribs = manifest.getMainAttributes();
            outputResources.remove(MANIFEST_NAME);
        }

        StringBuilder createdBy = new StringBuilder();
        // Appends to an existing Created-By, so "X" becomes "X + dx 1.4"; a fresh manifest gets
        // just "dx 1.4".
        if (attribs.getValue(CREATED_BY) != null)
        {
            createdBy.append(attribs.getValue(CREATED_BY)).append(" + ");
        }

        createdBy.append("dx ").append("1.4");
        attribs.put(CREATED_BY, createdBy.toString());
        attribs.putValue("Dex-Location", DEX_IN_JAR_NAME);

        return manifest;
    }

    /**
     * A name of "-", or one starting with "-.", selects standard output; any other name opens a
     * file, creating or truncating it.
     */
    private OutputStream openOutput(String name)
            throws IOException
    {
        if (name.equals("-") || name.startsWith("-."))
        {
            return System.out;
        }
        return new FileOutputStream(name);
    }
}
