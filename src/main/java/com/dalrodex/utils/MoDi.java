/*
 * Builds objects by reflective constructor injection, guided by a mapper whose performMappings
 * registers type bindings. getInjector lazily creates one process-wide MoDi, which loads the
 * mapper (an override set beforehand, else a class found by name) and runs its mappings once.
 * getInstance then recurses through internalGetInstance and instansiate: each requested type is
 * looked up in the mappings, built with its Inject-annotated or sole no-arg constructor, and its
 * parameters resolved the same way, with Context and Application filled from the stored context. A
 * per-request set of types under construction detects cycles, and singletons are cached in the
 * mapper.
 */
package com.dalrodex.utils;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MoDi is a simple java annotation driven dependency injection framework
 * that supports constructor injection.
 */
public class MoDi {
    /**
     * A concrete AbstractMapper class needs to exist and needs to be in one additional file: "norrolio.common.MoDiMapper"
     * Notice that you must make sure the mapper class is a public class and that it has a public no arg constructor.
     * 
     */
    public abstract static class AbstractMapper {
        
        /**
         * Binding target for a mapped key: the concrete class to construct and whether one shared
         * result is cached.
         */
        private static class Implementation {
            public final Class<?> implementationType; 
            public final boolean isSingleton;
            
            public Implementation(Class<?> implType, boolean areSingleton) {
                isSingleton = areSingleton;
                implementationType = implType;
            }
        }
        
        /**
         * Binding to a ready-made object; it is marked singleton with its runtime class as type,
         * but internalGetInstance returns the object directly and never constructs anything for
         * it.
         */
        private static class InstanceImplementation extends Implementation {
            public final Object instance;

            public InstanceImplementation(Object instance) {
                // Calling getClass() means a null instance throws NullPointerException here, at
                // mapping time.
                super(instance.getClass(), true);
                
                this.instance = instance;
            }
            
        }
        
        /**
         * Keyed by the requested, often interface, class; a later map call for the same key
         * replaces the earlier binding.
         */
        private Map<Class<?>, Implementation> mMappings = new ConcurrentHashMap<Class<?>, Implementation>();
        /**
         * Singletons built so far, keyed by the requested type rather than the implementation, so
         * two keys mapped as singletons to the same class give two separate objects.
         */
        private Map<Class<?>, Object> mInstansiatedSingletons = new ConcurrentHashMap<Class<?>, Object>();

        /**
         * Called once by the MoDi constructor right after the mapper is obtained; subclasses
         * register their bindings here with the map methods.
         */
        protected abstract void performMappings();

        /**
         * Binds a concrete class to itself with a new object per request; abstract classes and
         * interfaces are rejected because they cannot be constructed.
         */
        protected <T, TT extends T> void map(Class<TT> type) {
            if(Modifier.isAbstract(type.getModifiers())) {
                throw new IllegalArgumentException("Unable to map from " + type.getName() + " because it is abstract");
            }
            mMappings.put(type, new Implementation(type, false));
        }

        protected <T, TT extends T> void map(Class<T> from, Class<TT> to) {
            if(Modifier.isAbstract(to.getModifiers())) {
                throw new IllegalArgumentException("Unable to map from " + from.getName() + " to " + to.getName() + " because " + to.getName() + " is abstract");
            }
            mMappings.put(from, new Implementation(to, false));
        }

        /**
         * Like map(type), but the first object built is cached and returned on every later request
         * for type.
         */
        protected void mapSingleton(Class<?> type) {
            if(Modifier.isAbstract(type.getModifiers())) {
                throw new IllegalArgumentException("Unable to mapSingleton of an abstract class: " + type.getName());
            }
            mMappings.put(type, new Implementation(type, true));
        }

        protected <T, TT extends T> void mapSingleton(Class<T> from, Class<TT> to) {
            if(Modifier.isAbstract(to.getModifiers())) {
                throw new IllegalArgumentException("Unable to mapSingleton from " + from.getName() + " to " + to.getName() + " because " + to.getName() + " is abstract");
            }
            mMappings.put(from, new Implementation(to, true));
        }

        /**
         * No abstract check is needed here since the object already exists.
         */
        protected <T, TT extends T> void mapToInstance(Class<T> type, TT instance) {
            mMappings.put(type, new InstanceImplementation(instance));
        }
        
    }
    
    /**
     * Raised when a type is requested again while it is still being built in the same getInstance
     * call. Example: A's constructor needs B and B's needs A; resolving A adds A, then B, then
     * meets A again and throws with rootType A.
     */
    public class CycleDetectedException extends IllegalStateException {

        private static final long serialVersionUID = -7288376012510377726L;

        public CycleDetectedException(Class<?> rootType, Class<?> currentTypeInProgress) {
            super("Detected circular dependency! type: " + currentTypeInProgress + " was first requested instansiation in type " + rootType);
        }
        
    }
    
    /**
     * The one injector, created on the first getInjector call; reset clears it so the next call
     * builds a new one.
     */
    private static MoDi sInstance;
    /**
     * Guards creation of sInstance, setting of sOverrideMapper and creation of singletons.
     */
    private static final Object sLock = new Object();
    private Context mContext;
    private AbstractMapper mMapper;
    
    protected MoDi(Context context) {
        // The application context is kept so injected objects do not hold a shorter-lived context;
        // the given context is used when it is null.
        mContext = context.getApplicationContext();
        if (mContext == null) {
            if (L.isEnabled()) {
                L.w("MoDi context.getApplication() returned null! using context instead");
            }
            mContext = context;
        }
        
        // The mapper must exist before performMappings runs, so overrideMapper must have been
        // called before this constructor.
        mMapper = initMapper();
        
        mMapper.performMappings();
    }
    
    /**
     * The context is used only on the first call; later calls return the existing injector
     * whatever context they pass.
     */
    public static MoDi getInjector(Context context) {
        // Double-checked lock
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new MoDi(context);
                }
            }
        }
        
        return sInstance;
    }
    
    /**
     * Builds one object of type, resolving constructor arguments recursively; rootType is the type
     * first asked for and appears only in error messages, and requesterInstansiationChain holds
     * the types whose construction is in progress.
     */
    private Object instansiate(Class<?> type, Class<?> rootType, Set<Class<?>> requesterInstansiationChain) {
        final Object result;
        Constructor<?> ctor = null;
        Object[] args = null; 
        Constructor<?>[] ctors = type.getDeclaredConstructors();
        
        if(requesterInstansiationChain.contains(type)) {
            throw new CycleDetectedException(rootType, type);
        }
        
        // Added before arguments are resolved, so a dependency that leads back to type is caught
        // by the check above.
        requesterInstansiationChain.add(type);
        
        for (Constructor<?> c : ctors) {
            if(c.getAnnotation(Inject.class) != null) {
                ctor = c;
                break;
            }
        }
        
        // Defaulting to a case where exactly one ctor exists and there are no args
        if(ctor == null && ctors.length == 1 && ctors[0].getParameterTypes().length == 0) {
            // Without an annotated constructor, a class whose only constructor takes no arguments
            // is used as is; a class with several constructors and none annotated fails below.
            ctor = ctors[0];
        }

        // getDeclaredConstructors returns an empty array for interfaces, arrays and primitive
        // types; those go to Class.newInstance further down.
        if(ctors.length == 0) { // Defaulting to an implicit none-arg ctor
            // Allowed implicitly
        } else {
            if(ctor == null) {
                throw new IllegalArgumentException("unable to instantiate root class" + rootType.getName() + " since the class " + type.getName() + " doesn't contain an @Inject annoted ctor nor a parameterless ctor.");
            }

            final Class<?>[] parameterTypes = ctor.getParameterTypes();
            args = new Object[parameterTypes.length];
            for(int i = 0; i < parameterTypes.length; ++i) {
                // Both parameter types receive the same stored context object; every other
                // parameter is resolved through the mappings.
                if(parameterTypes[i].equals(Context.class) || parameterTypes[i].equals(Application.class)) {
                    args[i] = mContext;
                } else {
                    args[i] = internalGetInstance(parameterTypes[i], rootType, requesterInstansiationChain);
                }
            }
        }
        
        // Removed once arguments are built, so the same type may appear again elsewhere in the
        // graph, for example as two parameters of one constructor, without being taken for a
        // cycle.
        requesterInstansiationChain.remove(type);
        
        try {
            if(ctors.length == 0) {
                result = type.newInstance();
            } else {
                // Lets private and protected constructors be invoked.
                ctor.setAccessible(true);
                result = ctor.newInstance(args);
            }
        } catch (IllegalArgumentException e) {
            L.e(e, "Cannot instansiate mapped class " + type.getName());
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            L.e(e, "Cannot instansiate mapped class " + type.getName());
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            L.e(e, "Cannot instansiate mapped class " + type.getName());
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            L.e(e, "Cannot instansiate mapped class " + type.getName());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        
        return result;
    }
    
    /**
     * Unmapped types are constructed directly, fixed instances are returned, an implementation
     * with its own mapping is resolved through that mapping, singletons come from the cache and
     * other bindings get a fresh object.
     */
    private <T> T internalGetInstance(Class<T> type, Class<?> rootType, Set<Class<?>> requesterInstansiationChain) {
        AbstractMapper.Implementation impl = mMapper.mMappings.get(type);
        final T result;
        
        if(impl == null) {
            // Try to instansiate the class blindly
            result = (T) instansiate(type, rootType, requesterInstansiationChain);
        } else {
            // Have some implementation
            if(!(impl instanceof AbstractMapper.InstanceImplementation)) {
                if(!impl.implementationType.equals(type) && mMapper.mMappings.containsKey(impl.implementationType)) {
                    // The mapping is expressing an indirection, recursively solve the impl
                    result = getInstance((Class<T>)impl.implementationType);
                } else if(impl.isSingleton) {
                    // Checked again under sLock so two threads asking for the same singleton build
                    // it only once.
                    if(!mMapper.mInstansiatedSingletons.containsKey(type)) {
                        synchronized (sLock) {
                            if(!mMapper.mInstansiatedSingletons.containsKey(type)) {
                                result = (T) instansiate(impl.implementationType, rootType,  requesterInstansiationChain);
                                mMapper.mInstansiatedSingletons.put(type, result);
                            } else {
                                // Another thread created the singleton meanwhile
                                result = (T) mMapper.mInstansiatedSingletons.get(type);
                            }
                        }
                    } else {
                        result = (T) mMapper.mInstansiatedSingletons.get(type);
                    }
                } else {
                    result = (T) instansiate(impl.implementationType, rootType, requesterInstansiationChain);
                }
            } else { 
                result = (T) ((AbstractMapper.InstanceImplementation) impl).instance;
            }
            
        }

        return result;
    }
    
    /**
     * Set by overrideMapper and read by initMapper in the MoDi constructor, replacing the mapper
     * found by name.
     */
    private static AbstractMapper sOverrideMapper;
    public static void overrideMapper(AbstractMapper mapper) {
        // Stays true unless the override was stored, so any call after the injector exists throws.
        boolean hasStarted = true;
        // Double-checked lock
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sOverrideMapper = mapper;
                    hasStarted = false;
                }
            }
        }

        if (hasStarted) {
            throw new IllegalStateException("You can only override a mapper BEFORE invoking getInjector()");
        }
    }
    
    /** Resets all global state persistant in MoDi. */
    public static void reset() {
        synchronized (sLock) {
            sInstance = null;
            sOverrideMapper = null;
        }
    }
    
    /**
     * Each call starts an empty in-progress set, with type as root for error messages.
     */
    public <T> T getInstance(Class<T> type) {
        Set<Class<?>> set = new HashSet<Class<?>>();
        return internalGetInstance(type, type, set);
    }

    /**
     * The named class must extend AbstractMapper and have an accessible no-arg constructor; a
     * missing class or failed construction becomes IllegalArgumentException.
     */
    protected AbstractMapper initMapper() {
        AbstractMapper mapper;
        if (sOverrideMapper == null) {
            // Creating a mapper by reflection (having MoDiMapper extend the AbstractMapper)
            String mapperName = "norrolio.common.MoDiMapper";
            Class<?> clazz;
            try {
                clazz = Class.forName(mapperName);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(mapperName + " was not found, make sure you specify the fully qualified name of the class.");
            }
            try {
                mapper = (AbstractMapper) clazz.newInstance();
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        } else {
            mapper = sOverrideMapper;
        }
        
        return mapper;
    }

}
