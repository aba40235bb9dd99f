// Stand-in for Fabric Loader's mixin bootstrap: a Java agent that applies the mixin configs named in every
// fabric.mod.json with sponge-mixin, so the mod's mixins are woven into the stand-in classes at load time.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "com/google/", "org/junit/", "org/opentest4j/", "org/apiguardian/", "org/apache/maven/",
            "org/slf4j/", "org/lwjgl/", "com/jcraft/", "net/fabricmc/loader/impl/"};
    static IMixinTransformerFactory factory;
    private final IMixinTransformer transformer;
    private final Method defineClass;

    private MixinAgent(IMixinTransformer transformer, Method defineClass) {
        this.transformer = transformer;
        this.defineClass = defineClass;
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        FabricLoaderImpl.readMods().forEach(mod -> mod.mixins().forEach(Mixins::addConfiguration));
        // Without DEFAULT nothing is applied; gotoPhase is not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        // Classes that Mixin generates for a target (copies of a mixin's nested classes) have no class file,
        // so they are defined by hand, which needs java.lang opened to this agent.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new MixinAgent(factory.createTransformer(), defineClass));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null) return null;
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) return null;
        }
        try {
            String className = name.replace('/', '.');
            byte[] transformed = transformer.transformClassBytes(className, className, bytes);
            defineGeneratedClasses(loader, name, transformed);
            return transformed == bytes ? null : transformed;
        } catch (Throwable error) {
            // The JVM would swallow the error and load the class unpatched; an invalid class fails the load instead.
            System.err.println("Mixin could not transform " + name);
            error.printStackTrace();
            return new byte[4];
        }
    }

    private void defineGeneratedClasses(ClassLoader loader, String target, byte[] bytes) throws Exception {
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            // Constant-pool tag 7 is a class reference.
            if (offset == 0 || bytes[offset - 1] != 7) continue;
            String referenced = reader.readUTF8(offset, buffer);
            if (!referenced.startsWith(target + "$") || loader.getResource(referenced + ".class") != null) continue;
            String className = referenced.replace('/', '.');
            byte[] generated = transformer.transformClassBytes(className, className, null);
            if (generated != null) defineClass.invoke(loader, className, generated, 0, generated.length);
        }
    }
}
