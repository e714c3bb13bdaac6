// Stand-in for Firebase Firestore (stubs/): reflection mapper between stored maps and Kotlin/Java
// beans (toObject, set(bean)); see README.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Property names come from public getters/setters (getFoo/isFoo/setFoo -> "foo", first letter
 * lower-cased; Kotlin's is_delivery()/set_delivery() -> "_delivery"), then from public fields.
 * Annotations count on the getter, the setter or the backing field.
 */
final class BeanMapper {
    private static final Object SKIP = new Object();
    private static final Map<Class<?>, Map<String, Prop>> CACHE = new ConcurrentHashMap<>();

    private BeanMapper() {
    }

    private static final class Prop {
        final String name;
        Method getter, setter;
        Field field;          // public field, used when there is no getter/setter
        Field backing;        // any declared field of the same property (annotations, @DocumentId fallback)
        boolean documentId, serverTimestamp, excluded;

        Prop(String name) {
            this.name = name;
        }
    }

    // ---- writing: any value -> stored form -----------------------------------------------------

    /** Normalizes a value for storage; beans become maps, FieldValue sentinels are kept. */
    @SuppressWarnings("unchecked")
    static Object serialize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean || v instanceof Long
                || v instanceof Double || v instanceof Timestamp || v instanceof FieldValue) return v;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Character || v instanceof CharSequence) return v.toString();
        if (v instanceof Date) return new Timestamp((Date) v);
        if (v instanceof Enum) return ((Enum<?>) v).name();
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            // Keys of any type are turned into strings with String.valueOf; the library rejects
            // maps whose keys are not strings.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), serialize(e.getValue()));
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<Object>) v) l.add(serialize(o));
            return l;
        }
        // Arrays are written as lists here; the library refuses to serialize arrays and asks for
        // lists instead.
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) v) l.add(serialize(o));
            return l;
        }
        return toMap(v);
    }

    /** A bean as a field map: @Exclude and @DocumentId skipped, null @ServerTimestamp -> now. */
    static Map<String, Object> toMap(Object bean) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Prop p : props(bean.getClass()).values()) {
            if (p.documentId || (p.getter == null && p.field == null)) continue;
            Object v = read(bean, p);
            // A null @ServerTimestamp property gets the device clock at the moment of
            // serialization; the library instead writes a server-timestamp sentinel that the
            // backend resolves.
            if (v == null && p.serverTimestamp) v = Timestamp.now();
            out.put(p.name, serialize(v));
        }
        return out;
    }

    private static Object read(Object bean, Prop p) {
        try {
            return p.getter != null ? p.getter.invoke(bean) : p.field.get(bean);
        } catch (InvocationTargetException e) {
            // Kotlin lateinit property not yet set: written as null.
            if (e.getCause() != null && e.getCause().getClass().getName().equals("kotlin.UninitializedPropertyAccessException")) return null;
            throw new RuntimeException("Could not read property " + p.name + " of " + bean.getClass().getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // ---- reading: stored map -> bean -----------------------------------------------------------

    @SuppressWarnings("unchecked")
    static <T> T toBean(Map<String, Object> data, Class<T> cls, String docId) {
        if (cls == Object.class || Map.class.isAssignableFrom(cls)) return (T) Values.thaw(data);
        T bean;
        try {
            Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            bean = c.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + cls.getName() + " has no no-argument constructor", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Constructor of " + cls.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create " + cls.getName(), e);
        }
        Map<String, Prop> props = props(cls);
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Prop p = props.get(e.getKey());
            // Stored keys with no matching property are dropped silently; the library logs a
            // warning for each one unless the class carries @IgnoreExtraProperties.
            if (p != null && !p.documentId) write(bean, p, e.getValue());
        }
        if (docId != null) {
            for (Prop p : props.values()) if (p.documentId) write(bean, p, docId);
        }
        return bean;
    }

    private static void write(Object bean, Prop p, Object value) {
        Method m = p.setter;
        Field f = m == null ? (p.field != null ? p.field : (p.documentId ? p.backing : null)) : null;
        if (m == null && f == null) return;
        Type type = m != null ? m.getGenericParameterTypes()[0] : f.getGenericType();
        Object v;
        try {
            v = convert(value, type);
        } catch (RuntimeException e) {
            throw new RuntimeException("Could not deserialize field '" + p.name + "' of " + bean.getClass().getName() + ": " + e.getMessage(), e);
        }
        if (v == SKIP) return;
        try {
            if (m != null) {
                m.invoke(bean, v);
            } else {
                f.setAccessible(true);
                f.set(bean, v);
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Setter for " + p.name + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Converts a stored value to the given Java type; SKIP when null meets a primitive. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object v, Type type) {
        Class<?> c = rawClass(type);
        if (v == null) return c.isPrimitive() ? SKIP : null;
        if (c == Object.class) return Values.thaw(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            // Narrowing goes through Number's xxxValue methods, so an out-of-range long wraps
            // silently (for example 4294967297L gives int 1); the library throws for values beyond
            // the 32-bit range.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
            if (c == String.class) return String.valueOf(v);
            if (c == Number.class) return n;
        }
        if ((c == boolean.class || c == Boolean.class) && v instanceof Boolean) return v;
        // Together with the Number branch above, numbers and booleans become text for String
        // targets; the library accepts only stored strings there and throws otherwise.
        if (c == String.class && (v instanceof String || v instanceof Boolean)) return v.toString();
        if (v instanceof Timestamp) {
            if (c == Date.class) return ((Timestamp) v).toDate();
            if (c == Timestamp.class) return v;
        }
        if (c.isEnum() && v instanceof String) return Enum.valueOf((Class<Enum>) c, (String) v);
        if (v instanceof List && (c.isAssignableFrom(ArrayList.class))) {
            Type elem = typeArg(type, 0);
            List<Object> out = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                Object x = convert(o, elem);
                out.add(x == SKIP ? null : x);
            }
            return out;
        }
        if (v instanceof Map) {
            if (c.isAssignableFrom(LinkedHashMap.class)) {
                Type val = typeArg(type, 1);
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) out.put(e.getKey(), convert(e.getValue(), val));
                return out;
            }
            if (!c.isPrimitive() && !c.isInterface() && !c.isArray() && !c.getName().startsWith("java.")) {
                return toBean((Map<String, Object>) v, c, null);
            }
        }
        if (c.isInstance(v)) return v;
        throw new IllegalArgumentException("cannot convert " + v.getClass().getSimpleName() + " to " + type.getTypeName());
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) return (Class<?>) t;
        if (t instanceof ParameterizedType) return rawClass(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return rawClass(((WildcardType) t).getUpperBounds()[0]);
        if (t instanceof GenericArrayType) return Object[].class;
        return Object.class; // type variable
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof WildcardType) return typeArg(((WildcardType) t).getUpperBounds()[0], i);
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) return args[i];
        }
        return Object.class;
    }

    // ---- class introspection -------------------------------------------------------------------

    private static Map<String, Prop> props(Class<?> cls) {
        Map<String, Prop> cached = CACHE.get(cls);
        if (cached != null) return cached;
        Map<String, Field> declared = new LinkedHashMap<>();
        for (Class<?> k = cls; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !declared.containsKey(f.getName())) declared.put(f.getName(), f);
            }
        }
        Map<String, Prop> props = new LinkedHashMap<>();
        for (Method m : cls.getMethods()) {
            int mod = m.getModifiers();
            if (Modifier.isStatic(mod) || m.isBridge() || m.isSynthetic() || m.getDeclaringClass() == Object.class) continue;
            String n = m.getName();
            int params = m.getParameterTypes().length;
            Class<?> ret = m.getReturnType();
            if (params == 0 && n.startsWith("get") && n.length() > 3 && ret != void.class) {
                prop(props, n.substring(3)).getter = m;
            } else if (params == 0 && n.startsWith("is") && n.length() > 2 && (ret == boolean.class || ret == Boolean.class)) {
                prop(props, n.substring(2)).getter = m;
            } else if (params == 1 && n.startsWith("set") && n.length() > 3) {
                Prop p = prop(props, n.substring(3));
                if (p.setter == null) p.setter = m;
            }
        }
        for (Field f : cls.getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
            Prop p = props.computeIfAbsent(f.getName(), Prop::new);
            if (p.getter == null && p.setter == null) p.field = f;
        }
        Map<String, Prop> result = new LinkedHashMap<>();
        for (Prop p : props.values()) {
            p.backing = backingField(p, declared);
            for (AccessibleObject a : new AccessibleObject[]{p.getter, p.setter, p.field, p.backing}) {
                if (a == null) continue;
                p.excluded |= a.isAnnotationPresent(Exclude.class);
                p.documentId |= a.isAnnotationPresent(DocumentId.class);
                p.serverTimestamp |= a.isAnnotationPresent(ServerTimestamp.class);
            }
            if (!p.excluded) result.put(p.name, p);
        }
        CACHE.put(cls, result);
        return result;
    }

    private static Prop prop(Map<String, Prop> props, String rest) {
        // Names come only from accessor or field names; the library's @PropertyName, which sets a
        // stored name, is not consulted, so it has no effect here.
        String name = Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
        return props.computeIfAbsent(name, Prop::new);
    }

    /** Kotlin backing field: "foo", "Foo" (for getFoo of var Foo) or the is-getter's own name. */
    private static Field backingField(Prop p, Map<String, Field> declared) {
        String n = p.name;
        Field f = declared.get(n);
        if (f == null && !n.isEmpty()) f = declared.get(Character.toUpperCase(n.charAt(0)) + n.substring(1));
        if (f == null && p.getter != null) f = declared.get(p.getter.getName());
        return f;
    }
}
